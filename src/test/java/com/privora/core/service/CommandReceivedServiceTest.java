/*
 * Exercises the received-command service against a database shared with other tests: batch and
 * single saves with updates, lookup of a pending command by id and serial, paging by status, and
 * marking stale pending commands as failed. Every command is built from one fixed payload and the
 * serial of a POT_O_GOLD_595 device made in setUp, so CmdCreditUtil can read its credits for that
 * device type. Because the table may already hold rows from other tests, page checks keep only
 * this test's ids, and the stale checks use a creation time ten minutes back.
 */
package com.privora.core.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.Company;
import com.privora.core.entities.Device;
import com.privora.core.entities.counter.type.CounterTypeDefinedValue;
import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.dto.CmdRcvCreditDto;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.entities.util.CmdCreditUtil;

import jakarta.validation.ConstraintViolationException;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

class CommandReceivedServiceTest extends ServiceTestSupport {

    /**
     * Computed once when the class loads, ten minutes before that moment. The cleaning tests
     * expect this age to count as stale, while Instant.now() does not.
     */
    private static final Instant STALE = Instant.now().minus(Duration.ofMinutes(10));

    @Autowired
    private ICommandReceivedService commandReceivedService;

    private Device device;

    @BeforeEach
    void setUp() {
        Company company = company();
        var admin = user(company, RoleDefinedValue.ROLE_ADMIN);
        device = device(pos(company, admin), admin, DeviceTypeDefinedValue.POT_O_GOLD_595, false);
    }

    /**
     * Builds an unsaved command. Callers either save it through the service or through persist in
     * stored, so both write paths see the same field values.
     */
    private CommandReceived command(StatusDefinedValue status, Instant createdDate) {
        CommandReceived commandReceived = new CommandReceived();
        commandReceived.setStatus(status);
        commandReceived.setCreatedDate(createdDate);
        commandReceived.setCommand("[1700000000000,\"1.1\",7,0,3,0,0,0,2,0]");
        commandReceived.setSerial(device.getSerial());
        commandReceived.setTesting(false);
        commandReceived.setCommandType(DeviceCommandTypeDefinedValue.CREDITS);
        commandReceived.setConfirmation(false);
        return commandReceived;
    }

    private CommandReceived stored(StatusDefinedValue status, Instant createdDate) {
        return persist(command(status, createdDate));
    }

    private StatusDefinedValue statusOf(CommandReceived commandReceived) {
        return find(CommandReceived.class, commandReceived.getId()).getStatus();
    }

    /**
     * Keeps only the page rows whose ids belong to the given commands, in page order. Rows left by
     * other tests then cannot break exact-order assertions.
     */
    private static List<Long> ids(Page<CommandReceived> page, CommandReceived... mine) {
        List<Long> myIds = Arrays.stream(mine).map(CommandReceived::getId).toList();
        return page.getContent().stream().map(CommandReceived::getId).filter(myIds::contains).toList();
    }

    @Test
    void saveAllCreateAndUpdateStoreTheRowsWhoseCreditsAreReadForTheDeviceType() {
        List<CommandReceived> saved = commandReceivedService.saveAll(List.of(
                command(StatusDefinedValue.COMMAND_WAITING_TO_BE_DECODED, Instant.now()),
                command(StatusDefinedValue.PENDING_FOR_CONFIRMATION, Instant.now())));
        // Each saved row coming back with an id shows that the batch was written, not just
        // returned.
        assertThat(saved).allSatisfy(commandReceived -> assertThat(commandReceived.getId()).isNotNull());

        CommandReceived created = commandReceivedService.create(command(StatusDefinedValue.COMMAND_WAITING_TO_BE_DECODED,
                Instant.now()));
        CommandReceived found = find(CommandReceived.class, created.getId());
        // Read back from the database and decoded for this device's type, the stored payload must
        // give COUNTER_A 3 and COUNTER_E 2, in that order.
        assertThat(CmdCreditUtil.buildDtoListFrom(device, found))
                .extracting(CmdRcvCreditDto::getCounterType, CmdRcvCreditDto::getValue)
                .containsExactly(tuple(CounterTypeDefinedValue.COUNTER_A, 3), tuple(CounterTypeDefinedValue.COUNTER_E, 2));

        found.setStatus(StatusDefinedValue.COMMAND_DECODED);
        commandReceivedService.update(found);
        assertThat(statusOf(created)).isEqualTo(StatusDefinedValue.COMMAND_DECODED);
    }

    @Test
    void aFailingWriteSurfacesOnceTheRetriesAreSpent() {
        CommandReceived invalid = command(StatusDefinedValue.COMMAND_WAITING_TO_BE_DECODED, Instant.now());
        // A null serial fails bean validation, and the ConstraintViolationException must reach the
        // caller of create.
        invalid.setSerial(null);

        assertThatThrownBy(() -> commandReceivedService.create(invalid)).isInstanceOf(ConstraintViolationException.class);
    }

    @Test
    void findsAPendingCommandOnlyByItsIdSerialAndPendingStatus() {
        CommandReceived pending = stored(StatusDefinedValue.PENDING_FOR_CONFIRMATION, Instant.now());
        CommandReceived decoded = stored(StatusDefinedValue.COMMAND_DECODED, Instant.now());

        assertThat(commandReceivedService.findPendingForConfirmationByIdAndSerial(pending.getId(), device.getSerial()))
                .hasValueSatisfying(found -> assertThat(found.getId()).isEqualTo(pending.getId()));
        // The right id with a different serial must miss, so both keys take part in the match.
        assertThat(commandReceivedService.findPendingForConfirmationByIdAndSerial(pending.getId(), "other-serial"))
                .isEmpty();
        // The right id and serial still miss when the status is COMMAND_DECODED.
        assertThat(commandReceivedService.findPendingForConfirmationByIdAndSerial(decoded.getId(), device.getSerial()))
                .isEmpty();
    }

    @Test
    void pagesTheCommandsWaitingToBeDecodedAndThosePendingForConfirmationOldestFirst() {
        CommandReceived waitingFirst = stored(StatusDefinedValue.COMMAND_WAITING_TO_BE_DECODED, Instant.now());
        CommandReceived pending = stored(StatusDefinedValue.PENDING_FOR_CONFIRMATION, Instant.now());
        CommandReceived waitingSecond = stored(StatusDefinedValue.COMMAND_WAITING_TO_BE_DECODED, Instant.now());
        CommandReceived decoded = stored(StatusDefinedValue.COMMAND_DECODED, Instant.now());
        // A page as large as Integer.MAX_VALUE returns every match in one page, so ids can filter
        // the whole result.
        PageRequest all = PageRequest.of(0, Integer.MAX_VALUE);

        Page<CommandReceived> waiting = commandReceivedService.findAllWaitingToBeDecoded(all);
        // containsExactly checks order: waitingFirst was stored before waitingSecond, and the
        // pending and decoded rows must be absent.
        assertThat(ids(waiting, waitingFirst, pending, waitingSecond, decoded))
                .containsExactly(waitingFirst.getId(), waitingSecond.getId());
        assertThat(waiting.getContent()).allSatisfy(commandReceived ->
                assertThat(commandReceived.getStatus()).isEqualTo(StatusDefinedValue.COMMAND_WAITING_TO_BE_DECODED));

        assertThat(ids(commandReceivedService.findAllPendingForConfirmation(all), waitingFirst, pending, waitingSecond,
                decoded)).containsExactly(pending.getId());
        // Other tests may add waiting rows, so the total for a one-row page is checked only as at
        // least 2.
        assertThat(commandReceivedService.findAllWaitingToBeDecoded(PageRequest.of(0, 1)).getTotalElements())
                .isGreaterThanOrEqualTo(2);
    }

    @Test
    void cleaningMarksOnlyStalePendingCommandsAsFailed() {
        CommandReceived stale = stored(StatusDefinedValue.PENDING_FOR_CONFIRMATION, STALE);
        CommandReceived fresh = stored(StatusDefinedValue.PENDING_FOR_CONFIRMATION, Instant.now());
        CommandReceived staleWaiting = stored(StatusDefinedValue.COMMAND_WAITING_TO_BE_DECODED, STALE);

        // Only PENDING_FOR_CONFIRMATION rows older than the cut-off change. The stale waiting row
        // shows that age alone does not trigger the change.
        commandReceivedService.cleanCommandsReceivedPendingToConfirm();

        assertThat(statusOf(stale)).isEqualTo(StatusDefinedValue.CONFIRMATION_FAILED);
        assertThat(statusOf(fresh)).isEqualTo(StatusDefinedValue.PENDING_FOR_CONFIRMATION);
        assertThat(statusOf(staleWaiting)).isEqualTo(StatusDefinedValue.COMMAND_WAITING_TO_BE_DECODED);
    }

    @Test
    void cleaningOneIdLeavesTheOtherStalePendingCommands() {
        CommandReceived cleaned = stored(StatusDefinedValue.PENDING_FOR_CONFIRMATION, STALE);
        CommandReceived other = stored(StatusDefinedValue.PENDING_FOR_CONFIRMATION, STALE);

        // The id overload limits the change to one command, even though the other command is just
        // as stale and pending.
        commandReceivedService.cleanCommandsReceivedPendingToConfirm(cleaned.getId());

        assertThat(statusOf(cleaned)).isEqualTo(StatusDefinedValue.CONFIRMATION_FAILED);
        assertThat(statusOf(other)).isEqualTo(StatusDefinedValue.PENDING_FOR_CONFIRMATION);
    }
}
