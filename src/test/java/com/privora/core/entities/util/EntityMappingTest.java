/*
 * Drives the entity utility mappers end to end with in-memory entities and no database. A received
 * credit command is parsed into per-counter credit DTOs, those become orders priced by the
 * device's conversion rates, and the orders map to DTOs and back again. Other tests cover
 * confirmation commands, hopper orders, shift-schedule day flags, POS and user mapping with
 * cashier defaults, and a collector graph that links back to itself. The private builders at the
 * end give every user company id 10, every POS its creator's company, and every device the same
 * rates, hopper amount and firmware, so the expected numbers in the tests follow from them.
 */
package com.privora.core.entities.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.Company;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.Pos;
import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;
import com.privora.core.entities.counter.type.CounterTypeDefinedValue;
import com.privora.core.entities.device.firmware.DeviceFirmwareVersionDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.dto.CmdRcvCreditDto;
import com.privora.core.entities.dto.CollectorDeviceDto;
import com.privora.core.entities.dto.CollectorDto;
import com.privora.core.entities.dto.OrderDto;
import com.privora.core.entities.dto.PosDto;
import com.privora.core.entities.dto.ShiftScheduleDto;
import com.privora.core.entities.dto.UserDto;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EntityMappingTest {

    /**
     * Credit command shared by the tests. The second test shows how it parses: 7 becomes the user
     * id, 3 the last command-to-send id, the zero values yield no credits, and 5, 2 and 4 become
     * counters B, E and bill acceptor. The first element reappears at the head of the confirmation
     * command.
     */
    private static final String CREDITS = "[1700000000000,\"V1_1\",7,3,0,5,0,0,2,4]";

    @Test
    void creditsOfACommandBecomeOrdersThatMapToDtosAndBack() {
        User cashier = user(1L, RoleDefinedValue.ROLE_CASHIER);
        Pos pos = pos(cashier, 2L);
        Device device = device(pos, DeviceTypeDefinedValue.SLOT_MACHINE);
        BoxBalance boxBalance = new BoxBalance();
        boxBalance.setId(4L);
        boxBalance.setUser(cashier);

        // Only the three positive counters survive parsing, so the slot-machine conversion yields
        // three orders in counter order: B, E, bill acceptor.
        List<CmdRcvCreditDto> credits = CmdCreditUtil.buildDtoListFrom(device, command(CREDITS));
        List<Order> orders = OrderUtil.buildEntitiesFromSlotMachineCredits(boxBalance, cashier, pos, device, credits);

        assertThat(orders).hasSize(3);
        // Index 2 is the bill-acceptor order. Its total is the counter value 4 times the device's
        // money-in rate of 0.25, giving 1.0.
        Order billAcceptor = orders.get(2);
        assertThat(billAcceptor.getTotalAmount()).isEqualTo(4 * 0.25);
        assertThat(billAcceptor.getStatus()).isEqualTo(StatusDefinedValue.ENABLED);

        // The DTO carries nested box balance, user, POS and creator, plus exactly one detail whose
        // total equals the order total of 1.0.
        OrderDto dto = OrderUtil.buildDtoFrom(billAcceptor);
        assertThat(dto.getBoxBalance().getId()).isEqualTo(4L);
        assertThat(dto.getOrderUser().getUsername()).isEqualTo(cashier.getUsername());
        assertThat(dto.getOrderPos().getName()).isEqualTo(pos.getName());
        assertThat(dto.getCreatedBy().getId()).isEqualTo(cashier.getId());
        assertThat(dto.getOrderDetails()).singleElement()
                .satisfies(d -> assertThat(d.getTotal()).isEqualTo(1.0));

        // Mapping the DTO back must restore amount, date, the user and POS links and the single
        // CREDITS_FROM_DEVICE detail. That detail's quantity is the raw counter value 4, not the
        // priced amount.
        Order back = OrderUtil.buildEntityFrom(dto);
        assertThat(back.getTotalAmount()).isEqualTo(billAcceptor.getTotalAmount());
        assertThat(back.getTransactionDate()).isEqualTo(billAcceptor.getTransactionDate());
        assertThat(back.getOrderUser().getUser().getId()).isEqualTo(cashier.getId());
        assertThat(back.getOrderPos().getPos().getId()).isEqualTo(pos.getId());
        assertThat(back.getOrderDetails()).singleElement().satisfies(d -> {
            assertThat(d.getOrderDetailType()).isEqualTo(OrderDetailTypeDefinedValue.CREDITS_FROM_DEVICE);
            assertThat(d.getQuantity()).isEqualTo(4);
        });
    }

    @Test
    void commandCreditsKeepOnlyPositiveCountersAndRefuseWhatIsNotCredits() {
        Device device = device(pos(user(1L, RoleDefinedValue.ROLE_ADMIN), 2L), DeviceTypeDefinedValue.POT_O_GOLD_595);

        List<CmdRcvCreditDto> credits = CmdCreditUtil.buildDtoListFrom(device, command(CREDITS));
        assertThat(credits).extracting(CmdRcvCreditDto::getCounterType, CmdRcvCreditDto::getValue)
                .containsExactly(
                        org.assertj.core.groups.Tuple.tuple(CounterTypeDefinedValue.COUNTER_B, 5),
                        org.assertj.core.groups.Tuple.tuple(CounterTypeDefinedValue.COUNTER_E, 2),
                        org.assertj.core.groups.Tuple.tuple(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR, 4));
        // These two values come from the third and fourth elements of the command, 7 and 3.
        assertThat(credits.get(0).getUserId()).isEqualTo(7L);
        assertThat(credits.get(0).getLastCommandToSendId()).isEqualTo(3L);

        // The confirmation carries the billing counter type with value 0. Rendered back as a
        // command, it holds only the received command's first element, the user id 7 and that 0.
        CmdRcvCreditDto confirmation = CmdCreditUtil.buildConfirmationDtoFrom(device, command(CREDITS));
        assertThat(confirmation.getCounterType()).isEqualTo(CounterTypeDefinedValue.COUNTER_CREDITS_IN_FROM_BILLING);
        assertThat(confirmation.getValue()).isZero();
        assertThat(CmdCreditUtil.buildCommandFrom(confirmation)).isEqualTo("[1700000000000,7,0]");

        // Text that does not parse as the expected array is refused with IllegalArgumentException
        // rather than yielding an empty list.
        assertThatThrownBy(() -> CmdCreditUtil.buildDtoListFrom(device, command("not json")))
                .isInstanceOf(IllegalArgumentException.class);

        // An order built from the initial hopper amount yields a detail whose type the command
        // builder refuses. Once the type is switched to CREDITS_IN_FOR_DEVICE, the same detail
        // renders.
        Order order = OrderUtil.buildEntityFromInitialHopperAmount(user(1L, RoleDefinedValue.ROLE_ADMIN), device.getPos(), device);
        OrderDetail hopperDetail = order.getOrderDetails().get(0);
        assertThatThrownBy(() -> CmdCreditUtil.buildCommandFrom(hopperDetail))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Device not supported.");
        hopperDetail.setOrderDetailType(OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE);
        // The trailing 200 equals the device's initial hopper amount of 100.0 divided by its
        // money-out rate of 0.5.
        assertThat(CmdCreditUtil.buildCommandFrom(hopperDetail)).endsWith(",1,200]");
    }

    @Test
    void deviceCreditsArePricedAndStatusedByCounter() {
        User cashier = user(1L, RoleDefinedValue.ROLE_CASHIER);
        Pos pos = pos(cashier, 2L);
        Device device = device(pos, DeviceTypeDefinedValue.POT_O_GOLD_595);
        BoxBalance boxBalance = new BoxBalance();
        boxBalance.setUser(cashier);

        List<Order> orders = OrderUtil.buildEntitiesFromPotOfGoldCredits(boxBalance, cashier, pos, device,
                CmdCreditUtil.buildDtoListFrom(device, command(CREDITS)));

        // For POT_O_GOLD_595 each counter gets its own status: B is IGNORED, E is
        // WAITING_TO_BE_PAID and the bill acceptor is ENABLED.
        assertThat(orders).extracting(Order::getStatus).containsExactly(
                StatusDefinedValue.IGNORED, StatusDefinedValue.WAITING_TO_BE_PAID, StatusDefinedValue.ENABLED);
        // B and E are priced at the money-out rate 0.5. B's 5 credits give a total of 2.5, while
        // E's 2 credits go to the returned amount of 1.0 and leave the total at 0. The
        // bill-acceptor detail's unit amount is the money-in rate 0.25.
        assertThat(orders.get(0).getTotalAmount()).isEqualTo(5 * 0.5);
        assertThat(orders.get(1).getReturnedAmount()).isEqualTo(2 * 0.5);
        assertThat(orders.get(1).getTotalAmount()).isZero();
        assertThat(orders.get(2).getOrderDetails().get(0).getAmount()).isEqualTo(0.25);

        // Credits billed at a rate of 0.1: 0.3 buys three whole credits.
        device.setMoneyInConversionRate(0.1);
        // In doubles 0.3 / 0.1 is 2.9999999999999996, so the expected quantity 3 requires the
        // conversion not to truncate that quotient.
        assertThat(OrderUtil.buildEntityFromBillingRequestForCreditsIn(boxBalance, cashier, pos, device, 0.3, 0.3)
                .getOrderDetails().get(0).getQuantity()).isEqualTo(3);
    }

    @Test
    void shiftScheduleDaysTurnIntoFlagsAndBackInWeekOrder() {
        // Friday is set before Monday and Sunday is set false. This shows the stored string
        // follows week order rather than setter order, and lists only the true days.
        ShiftScheduleDto dto = new ShiftScheduleDto();
        dto.setFriday(true);
        dto.setMonday(true);
        dto.setSunday(false);
        dto.setFromTime(Instant.parse("2026-01-01T08:00:00Z"));
        dto.setToTime(Instant.parse("2026-01-01T16:00:00Z"));

        ShiftSchedule shiftSchedule = ShiftScheduleUtil.buildLightEntityFrom(dto);
        assertThat(shiftSchedule.getDays()).isEqualTo("MONDAY,FRIDAY");
        assertThat(shiftSchedule.getToTime()).isEqualTo(dto.getToTime());

        ShiftScheduleDto back = ShiftScheduleUtil.buildLightDtoFrom(shiftSchedule);
        assertThat(back.getMonday()).isTrue();
        assertThat(back.getFriday()).isTrue();
        // Days absent from the stored string come back as null rather than false.
        assertThat(back.getTuesday()).isNull();
    }

    @Test
    void posAndUserMappingsKeepEnabledUsersAndTheCreatorsDefaults() {
        User admin = user(1L, RoleDefinedValue.ROLE_ADMIN);
        User deleted = user(3L, RoleDefinedValue.ROLE_CASHIER);
        deleted.setStatus(StatusDefinedValue.DELETED);
        Pos pos = pos(admin, 2L);
        // The DELETED user must be filtered out of the DTO's user list, and the entity rebuilt
        // from that DTO has only the enabled user too.
        pos.setUsers(List.of(admin, deleted));

        PosDto posDto = PosUtil.buildDtoFrom(pos);
        assertThat(posDto.getUsers()).extracting(UserDto::getId).containsExactly(1L);
        // Company id 10 comes from the user builder, through the POS taking its creator's company.
        assertThat(posDto.getCompany().getId()).isEqualTo(10L);
        assertThat(PosUtil.buildEntityFrom(posDto).getUsers()).extracting(User::getId).containsExactly(1L);

        UserDto creator = UserUtil.buildDtoFrom(admin);
        creator.setLanguage("es");
        UserDto newUser = new UserDto();
        newUser.setUsername("new-cashier");
        // The cashier takes company and language from the creator and is linked to the very
        // creator instance. Its generated password must be all digits, with its length left
        // unchecked.
        UserDto cashier = UserUtil.buildCashierWithDefaults(creator, newUser);
        assertThat(cashier.getRole()).isEqualTo(RoleDefinedValue.ROLE_CASHIER);
        assertThat(cashier.getStatus()).isEqualTo(StatusDefinedValue.ENABLED);
        assertThat(cashier.getCompany().getId()).isEqualTo(10L);
        assertThat(cashier.getLanguage()).isEqualTo("es");
        assertThat(cashier.getCreatedBy()).isSameAs(creator);
        assertThat(cashier.getPassword()).matches("\\d+");
        // The creator DTO becomes the entity's created-by user, with id 1.
        assertThat(UserUtil.buildEntityFrom(cashier).getCreatedBy().getId()).isEqualTo(1L);
    }

    @Test
    void aCollectorWhoseDeviceLinkPointsBackPrintsHashesAndSerializes() throws Exception {
        // The device DTO points back at the collector that lists it, forming a cycle. The
        // hashCode, toString and Jackson calls below each have to finish instead of recursing
        // round it.
        CollectorDto collector = new CollectorDto(null, 50.0, 100.0, new ArrayList<>());
        collector.getCollectorDevices().add(new CollectorDeviceDto(collector, null, 5.0));

        assertThat(collector.hashCode()).isEqualTo(collector.hashCode());
        // The device's string form includes the parent collector's 100.0 maximum amount, reached
        // through the back link.
        assertThat(collector.getCollectorDevices().get(0).toString()).contains("maxAmountToCollect=100.0");
        assertThat(new ObjectMapper().writeValueAsString(collector)).contains("\"commissionPercentage\":5.0");
    }

    /**
     * Only the command text is set, which is enough for every parser call in these tests.
     */
    private static CommandReceived command(String text) {
        CommandReceived commandReceived = new CommandReceived();
        commandReceived.setCommand(text);
        return commandReceived;
    }

    /**
     * Each call creates its own Company object with id 10, so users share a company by id, not by
     * instance.
     */
    private static User user(Long id, RoleDefinedValue role) {
        Company company = new Company();
        company.setId(10L);
        User user = new User();
        user.setId(id);
        user.setStatus(StatusDefinedValue.ENABLED);
        user.setUsername("user" + id);
        user.setName("Name");
        user.setLastName("Last");
        user.setRole(role);
        user.setCompany(company);
        return user;
    }

    /**
     * The POS takes the creator's company instance, which is why the POS DTO reports company id
     * 10.
     */
    private static Pos pos(User by, Long id) {
        Pos pos = new Pos();
        pos.setId(id);
        pos.setName("pos" + id);
        pos.setAddress("Main St 1");
        pos.setCompany(by.getCompany());
        pos.setCreatedBy(by);
        return pos;
    }

    /**
     * Every device gets id 5, money-in rate 0.25, money-out rate 0.5, an initial hopper of 100.0
     * and firmware V1_1. The priced amounts asserted above are products of these rates.
     */
    private static Device device(Pos pos, DeviceTypeDefinedValue type) {
        Device device = new Device();
        device.setId(5L);
        device.setName("device");
        device.setSerial("SN-1");
        device.setDeviceType(type);
        device.setMoneyInConversionRate(0.25);
        device.setMoneyOutConversionRate(0.5);
        device.setInitialHopperAmount(100.0);
        device.setHasHopper(true);
        device.setTesting(false);
        device.setFirmwareVersion(DeviceFirmwareVersionDefinedValue.V1_1);
        device.setPos(pos);
        return device;
    }
}
