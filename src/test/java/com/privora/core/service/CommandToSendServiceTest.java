/*
 * Integration tests for ICommandToSendService that run against stored rows through the
 * ServiceTestSupport helpers. Before each test, setUp builds a company, a cashier, a point of sale
 * and one slot-machine device. command assembles an unsaved CommandToSend, stored persists one for
 * that shared device, and statusOf reads a row's status back by id. Each test seeds rows with
 * chosen statuses, command types and creation times, then calls one finder or cleaner and checks
 * which of its own rows were picked or changed. Rows left by other tests may be present, so result
 * lists are first narrowed with ids.
 */
package com.privora.core.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.Company;
import com.privora.core.entities.Device;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.Pos;
import com.privora.core.entities.User;
import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.entities.util.CmdCreditUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

class CommandToSendServiceTest extends ServiceTestSupport {

    /**
     * Computed once when the class loads, ten minutes before that moment. Tests use it as the
     * creation date of commands they expect the cleaners to treat as stale, while Instant.now()
     * marks fresh ones.
     */
    private static final Instant STALE = Instant.now().minus(Duration.ofMinutes(10));

    private static final DeviceCommandTypeDefinedValue CREDITS = DeviceCommandTypeDefinedValue.CREDITS;

    @Autowired
    private ICommandToSendService commandToSendService;

    private User cashier;

    private Pos pos;

    private Device device;

    @BeforeEach
    void setUp() {
        Company company = company();
        cashier = user(company, RoleDefinedValue.ROLE_CASHIER);
        pos = pos(company, cashier);
        device = device(pos, cashier, DeviceTypeDefinedValue.SLOT_MACHINE, false);
    }

    /**
     * Builds a command that is not yet saved, with created and updated dates equal and the cashier
     * as author of both. deviceSerial is copied from the target device, so lookups by serial match
     * the device that was passed in. orderDetail may be null, which the tests use as the case of a
     * command with no order.
     */
    private CommandToSend command(Device target, DeviceCommandTypeDefinedValue type, StatusDefinedValue status,
            Instant createdDate, OrderDetail orderDetail) {
        CommandToSend commandToSend = new CommandToSend();
        commandToSend.setStatus(status);
        commandToSend.setCreatedDate(createdDate);
        commandToSend.setUpdatedDate(createdDate);
        commandToSend.setCreatedBy(cashier);
        commandToSend.setUpdatedBy(cashier);
        // Fixed text with the same bracketed three-value shape, including the cashier id, that the
        // first test expects from CmdCreditUtil. Tests that need the real text overwrite it.
        commandToSend.setCommand("[1700000000000," + cashier.getId() + ",5]");
        commandToSend.setDevice(target);
        commandToSend.setDeviceSerial(target.getSerial());
        commandToSend.setOrderDetail(orderDetail);
        commandToSend.setTesting(false);
        commandToSend.setCommandType(type);
        return commandToSend;
    }

    private CommandToSend stored(DeviceCommandTypeDefinedValue type, StatusDefinedValue status, Instant createdDate) {
        return persist(command(device, type, status, createdDate, null));
    }

    private StatusDefinedValue statusOf(CommandToSend commandToSend) {
        // Looks the row up again by id, so the assertion sees the status the service wrote rather
        // than the local object's field.
        return find(CommandToSend.class, commandToSend.getId()).getStatus();
    }

    /** A credits-in order detail for the device, its order in the given status. */
    private OrderDetail creditsOrderDetail(StatusDefinedValue orderStatus) {
        // sale returns an id that is then used to load the order detail. The order and its
        // CREDITS_IN_FOR_DEVICE detail both get orderStatus, so the confirmation tests can vary
        // that single value.
        return find(OrderDetail.class, sale(cashier, pos, null, orderStatus, 5.0,
                detail(device, OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE, null, 5, 5.0, orderStatus)));
    }

    /**
     * Keeps only the ids of the given commands, in the order they appear in found. For example,
     * found ids [3, 7, 9] with mine [7, 9, 11] give [7, 9].
     */
    private static List<Long> ids(List<CommandToSend> found, CommandToSend... mine) {
        List<Long> myIds = Arrays.stream(mine).map(CommandToSend::getId).toList();
        return found.stream().map(CommandToSend::getId).filter(myIds::contains).toList();
    }

    @Test
    void saveAllCreateAndUpdateStoreTheRowsWithTheCommandTextOfTheirOrderDetail() {
        OrderDetail orderDetail = creditsOrderDetail(StatusDefinedValue.PENDING_FOR_CONFIRMATION);
        // Builds the command text inside a transaction from an OrderDetail that is found again by
        // id. The pattern then requires some digits, the cashier id, and a final 5.
        String text = transactionTemplate.execute(status ->
                CmdCreditUtil.buildCommandFrom(entityManager.find(OrderDetail.class, orderDetail.getId())));
        assertThat(text).matches("\\[\\d+," + cashier.getId() + ",5]");

        CommandToSend toCreate = command(device, CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_ENCODED, Instant.now(),
                orderDetail);
        toCreate.setCommand(text);
        // create stores the row; update must then persist the status change, which statusOf
        // confirms from storage.
        CommandToSend created = commandToSendService.create(toCreate);
        CommandToSend found = find(CommandToSend.class, created.getId());

        found.setStatus(StatusDefinedValue.COMMAND_SENT);
        commandToSendService.update(found);
        assertThat(statusOf(created)).isEqualTo(StatusDefinedValue.COMMAND_SENT);

        // saveAll receives two unsaved commands of different types and must return both with
        // generated ids.
        List<CommandToSend> saved = commandToSendService.saveAll(List.of(
                command(device, DeviceCommandTypeDefinedValue.PING, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT,
                        Instant.now(), null),
                command(device, CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_ENCODED, Instant.now(), null)));
        assertThat(saved).allSatisfy(commandToSend -> assertThat(commandToSend.getId()).isNotNull());
    }

    @Test
    void findsTheOldestCommandWaitingToBeSentForTheSerialAndType() {
        // Decoys for the lookup: a CREDITS command already sent and a PING command still waiting.
        // Neither may be chosen for CREDITS.
        stored(CREDITS, StatusDefinedValue.COMMAND_SENT, Instant.now());
        stored(DeviceCommandTypeDefinedValue.PING, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT, Instant.now());
        // Two waiting CREDITS rows are stored one after the other, and the earlier one is the
        // expected result. Asking for the LOGS type, or for an unknown serial, must give an empty
        // Optional.
        CommandToSend first = stored(CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT, Instant.now());
        stored(CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT, Instant.now());

        assertThat(commandToSendService.findNextCommandToSendByDeviceSerialAndType(device.getSerial(), CREDITS))
                .hasValueSatisfying(found -> assertThat(found.getId()).isEqualTo(first.getId()));
        assertThat(commandToSendService.findNextCommandToSendByDeviceSerialAndType(device.getSerial(),
                DeviceCommandTypeDefinedValue.LOGS)).isEmpty();
        assertThat(commandToSendService.findNextCommandToSendByDeviceSerialAndType("other-serial", CREDITS)).isEmpty();
    }

    @Test
    void findsCreditsSentOnlyWhileTheirOrderAwaitsOrFailedConfirmation() {
        // Every command here is CREDITS. The expected hits are those marked COMMAND_SENT whose
        // order is PENDING_FOR_CONFIRMATION or CONFIRMATION_FAILED and whose serial matches. A
        // PAID order, a command that was never sent, and a command with no order detail must each
        // give empty.
        CommandToSend pending = persist(command(device, CREDITS, StatusDefinedValue.COMMAND_SENT, Instant.now(),
                creditsOrderDetail(StatusDefinedValue.PENDING_FOR_CONFIRMATION)));
        CommandToSend failed = persist(command(device, CREDITS, StatusDefinedValue.COMMAND_SENT, Instant.now(),
                creditsOrderDetail(StatusDefinedValue.CONFIRMATION_FAILED)));
        CommandToSend paid = persist(command(device, CREDITS, StatusDefinedValue.COMMAND_SENT, Instant.now(),
                creditsOrderDetail(StatusDefinedValue.PAID)));
        CommandToSend notSent = persist(command(device, CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT,
                Instant.now(), creditsOrderDetail(StatusDefinedValue.PENDING_FOR_CONFIRMATION)));
        CommandToSend noOrder = stored(CREDITS, StatusDefinedValue.COMMAND_SENT, Instant.now());

        assertThat(commandToSendService.findCreditsSentToConfirmByIdAndSerial(pending.getId(), device.getSerial()))
                .hasValueSatisfying(found -> assertThat(found.getId()).isEqualTo(pending.getId()));
        assertThat(commandToSendService.findCreditsSentToConfirmByIdAndSerial(failed.getId(), device.getSerial()))
                .isPresent();
        assertThat(commandToSendService.findCreditsSentToConfirmByIdAndSerial(pending.getId(), "other-serial"))
                .isEmpty();
        assertThat(Arrays.asList(paid, notSent, noOrder)).allSatisfy(commandToSend ->
                assertThat(commandToSendService.findCreditsSentToConfirmByIdAndSerial(commandToSend.getId(),
                        device.getSerial())).isEmpty());
    }

    @Test
    void pagesTheOldestCommandWaitingToBeEncodedOfEachDevice() {
        // A second device, so the result can hold one row per device.
        Device otherDevice = device(pos, cashier, DeviceTypeDefinedValue.POT_O_GOLD_595, true);
        // first and second wait on the same device, so only first, the older one, is expected.
        // sent is in the wrong status and is left out.
        CommandToSend first = stored(CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_ENCODED, Instant.now());
        CommandToSend second = stored(CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_ENCODED, Instant.now());
        CommandToSend sent = stored(CREDITS, StatusDefinedValue.COMMAND_SENT, Instant.now());
        CommandToSend ofOther = persist(command(otherDevice, DeviceCommandTypeDefinedValue.BLOCK_DEVICE_WORK,
                StatusDefinedValue.COMMAND_WAITING_TO_BE_ENCODED, Instant.now(), null));

        // A page as large as Integer.MAX_VALUE takes in every waiting row, so ids can look for
        // this test's rows without paging.
        List<CommandToSend> page = commandToSendService.findAllWaitingToBeEncoded(PageRequest.of(0, Integer.MAX_VALUE))
                .getContent();

        assertThat(ids(page, first, second, sent, ofOther)).containsExactlyInAnyOrder(first.getId(), ofOther.getId());
        // With a page size of 1, the total still counts both devices that have a waiting row. It
        // is at least 2 because other tests' rows may add to it.
        assertThat(commandToSendService.findAllWaitingToBeEncoded(PageRequest.of(0, 1)).getTotalElements())
                .isGreaterThanOrEqualTo(2);
    }

    @Test
    void cleaningMarksOnlyStaleCommandsWaitingToBeSentAsFailed() {
        // Three rows: stale and waiting, fresh and waiting, and stale but already sent. After
        // cleaning, only the first must become CONFIRMATION_FAILED.
        CommandToSend stale = stored(CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT, STALE);
        CommandToSend fresh = stored(CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT, Instant.now());
        CommandToSend staleSent = stored(CREDITS, StatusDefinedValue.COMMAND_SENT, STALE);

        commandToSendService.cleanCommandsToSendWaitingToBeSent();

        assertThat(statusOf(stale)).isEqualTo(StatusDefinedValue.CONFIRMATION_FAILED);
        assertThat(statusOf(fresh)).isEqualTo(StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT);
        assertThat(statusOf(staleSent)).isEqualTo(StatusDefinedValue.COMMAND_SENT);
    }

    @Test
    void cleaningOneIdLeavesTheOtherStaleCommands() {
        // Both rows are equally stale, so only the id passed in decides which one is failed.
        CommandToSend cleaned = stored(CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT, STALE);
        CommandToSend other = stored(CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT, STALE);

        commandToSendService.cleanCommandsToSendWaitingToBeSent(cleaned.getId());

        assertThat(statusOf(cleaned)).isEqualTo(StatusDefinedValue.CONFIRMATION_FAILED);
        assertThat(statusOf(other)).isEqualTo(StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT);
    }

    @Test
    void cleaningBySerialAndTypeFailsOnlyTheNextCommandOnceItIsStale() {
        // next and later are both stale CREDITS rows on the same device, and otherType is a stale
        // PING row. Cleaning by serial and CREDITS is expected to fail only next.
        CommandToSend next = stored(CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT, STALE);
        CommandToSend later = stored(CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT, STALE);
        CommandToSend otherType = stored(DeviceCommandTypeDefinedValue.PING, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT,
                STALE);

        commandToSendService.cleanCommandsToSendWaitingToBeSent(device.getSerial(), CREDITS);

        assertThat(statusOf(next)).isEqualTo(StatusDefinedValue.CONFIRMATION_FAILED);
        assertThat(statusOf(later)).isEqualTo(StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT);
        assertThat(statusOf(otherType)).isEqualTo(StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT);

        // A new device, so its queue holds only the two rows made below.
        Device freshDevice = device(pos, cashier, DeviceTypeDefinedValue.SLOT_MACHINE, false);
        // freshNext is stored first with the current time, and staleLater second with the
        // ten-minute-old date. The expectation that both stay waiting means the row taken as next
        // is the earlier-stored fresh one, which is not stale, even though a later row has an
        // older creation date.
        CommandToSend freshNext = persist(command(freshDevice, CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT,
                Instant.now(), null));
        CommandToSend staleLater = persist(command(freshDevice, CREDITS, StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT,
                STALE, null));

        commandToSendService.cleanCommandsToSendWaitingToBeSent(freshDevice.getSerial(), CREDITS);

        assertThat(statusOf(freshNext)).isEqualTo(StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT);
        assertThat(statusOf(staleLater)).isEqualTo(StatusDefinedValue.COMMAND_WAITING_TO_BE_SENT);
    }
}
