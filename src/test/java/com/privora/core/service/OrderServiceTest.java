/*
 * Drives the order service through creation, status updates, pay-backs, cleanup of stale
 * confirmations, reports and collection totals, checking each result against rows read by SQL or
 * against the box balance. OrderTestSupport is shared with the adjustment and detail tests. It
 * builds a fresh company, pos, cashier, shift, open box and slot machine before every test and
 * offers sale to book one-detail orders against that box. Tests that need more data add poses,
 * devices and users, and read the box back through box() after the service has run. The report
 * tests share reportRows so every query is checked against the same known orders.
 */
package com.privora.core.service;

import static com.privora.core.entities.counter.type.CounterTypeDefinedValue.*;
import static com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue.*;
import static com.privora.core.entities.status.StatusDefinedValue.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.*;
import com.privora.core.entities.counter.type.CounterTypeDefinedValue;
import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/** A company whose cashier Ann Lee works at a pos with an open box and a bill-acceptor slot machine. */
abstract class OrderTestSupport extends ServiceTestSupport {

    /**
     * The report queries take FROM and TO as their range; IN_RANGE lies between them, and rows
     * dated a day before FROM test the lower bound.
     */
    static final Instant FROM = Instant.parse("2026-05-01T00:00:00Z");
    static final Instant TO = Instant.parse("2026-05-31T00:00:00Z");
    static final Instant IN_RANGE = Instant.parse("2026-05-10T12:00:00Z");
    /**
     * First page of ten rows, large enough for every listing here.
     */
    static final PageRequest PAGE = PageRequest.of(0, 10);

    /**
     * These fields are rebuilt before each test; sale and box() read the current values, so a
     * subclass may replace box.
     */
    Company company;
    Pos pos;
    User cashier;
    ShiftSchedule shift;
    BoxBalance box;
    Device device;

    /**
     * The pos is created with an admin user before the cashier is placed at it, and the box is
     * then opened for that cashier, pos and shift.
     */
    @BeforeEach
    void setUpOrders() {
        company = company();
        pos = pos(company, user(company, RoleDefinedValue.ROLE_ADMIN));
        cashier = userAt(pos, "Ann", "Lee");
        shift = shiftSchedule(company, cashier);
        box = openBoxBalance(cashier, pos, shift);
        device = device(pos, cashier, DeviceTypeDefinedValue.SLOT_MACHINE, false);
    }

    /**
     * Creates a cashier-role user at the given pos with the given names and returns merge's
     * result, the stored user whose id the queries compare.
     */
    User userAt(Pos pos, String name, String lastName) {
        User user = user(company, RoleDefinedValue.ROLE_CASHIER);
        user.setPos(pos);
        user.setName(name);
        user.setLastName(lastName);
        return merge(user);
    }

    /** Creates the order of one detail, its amount counted as sold or, for payouts and counter E, returned. */
    Long sale(Device device, Instant when, StatusDefinedValue status, OrderDetailTypeDefinedValue type,
            CounterTypeDefinedValue counter, int quantity, double amount) {
        // The detail's value sets the order totals: a sale of 10 at 1.0 books total 10, paid 10
        // and returned 0.
        double value = quantity * amount;
        // Payout types and counter E lines book their value as returned only, so 4 at 1.0 on
        // counter E gives total 0, paid 0 and returned 4.
        boolean out = type == PAID_CREDITS_OUT_FROM_DEVICE || counter == COUNTER_E;
        // The order is always placed by the cashier at the shared pos and box, whatever pos the
        // device belongs to, and the detail takes the order's status.
        return saved(order(cashier, pos, box, when, status, out ? 0 : value, out ? 0 : value, out ? value : 0,
                detail(device, type, counter, quantity, amount, status)));
    }

    /** Sold, paid, returned, current and closing amounts of the box. */
    List<Double> box() {
        // Reads the stored box again so that the service's changes show, rather than the values
        // held in the field.
        BoxBalance stored = find(BoxBalance.class, box.getId());
        return List.of(stored.getTotalSoldAmount(), stored.getTotalPaidAmount(), stored.getTotalReturnedAmount(),
                stored.getCurrentAmount(), stored.getClosingAmount());
    }

    /**
     * Returns the status column of the row with the given id in the named table.
     */
    String status(String table, Long id) {
        return jdbcTemplate.queryForObject("SELECT status FROM " + table + " WHERE id = ?", String.class, id);
    }
}

class OrderServiceTest extends OrderTestSupport {

    /**
     * A create with two details stores the totals, the user and pos links and one device link per
     * detail, but queues no command.
     */
    @Test
    void createStoresTheOrderWithItsUserPosDetailsAndDevices() {
        Order order = orderService.create(order(cashier, pos, box, IN_RANGE, ENABLED, 30, 40, 10,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 20, 1.0, ENABLED),
                detail(device, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 10, 1.0, ENABLED)));

        assertThat(jdbcTemplate.queryForMap("SELECT o.total_amount, o.paid_amount, o.returned_amount, o.box_balance_id,"
                + " ou.user_id, op.pos_id FROM orders o JOIN order_users ou ON ou.order_id = o.id JOIN order_poses op"
                + " ON op.order_id = o.id WHERE o.id = ?", order.getId()))
                .containsValues(30.0, 40.0, 10.0, box.getId(), cashier.getId(), pos.getId());
        assertThat(jdbcTemplate.queryForList("SELECT CONCAT(od.order_detail_type, od.quantity, '@', odd.device_id)"
                + " FROM order_details od JOIN order_detail_devices odd ON odd.order_detail_id = od.id"
                + " WHERE od.order_id = ?", String.class, order.getId())).containsExactlyInAnyOrder(
                "CREDITS_IN_FOR_DEVICE20@" + device.getId(), "CREDITS_FROM_DEVICE10@" + device.getId());
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM commands_to_send WHERE device_id = ?",
                Integer.class, device.getId())).isZero();

        // createAll is given one order with no user: both orders are stored with their detail, and
        // only the second gets an order_users row.
        Order withoutUser = order(cashier, pos, box, IN_RANGE, ENABLED, 5, 5, 0,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 5, 1.0, ENABLED));
        withoutUser.setOrderUser(null);
        List<Order> all = orderService.createAll(new ArrayList<>(List.of(withoutUser, order(cashier, pos, box, IN_RANGE,
                ENABLED, 6, 6, 0, detail(device, CREDITS_IN_FOR_DEVICE, null, 6, 1.0, ENABLED)))));
        assertThat(all).allSatisfy(o -> assertThat(detailIds(o.getId())).hasSize(1));
        assertThat(jdbcTemplate.queryForList("SELECT order_id FROM order_users WHERE order_id IN (?, ?)", Long.class,
                all.get(0).getId(), all.get(1).getId())).containsExactly(all.get(1).getId());
    }

    /**
     * createAndSendCredits queues one CREDITS command for the detail, waiting to be encoded and
     * credited to the cashier.
     */
    @Test
    void createAndSendCreditsQueuesACreditsCommandPerDetail() {
        Long detailId = detailIds(orderService.createAndSendCredits(order(cashier, pos, box, IN_RANGE,
                PENDING_FOR_CONFIRMATION, 20, 20, 0, detail(device, CREDITS_IN_FOR_DEVICE, null, 20, 1.0,
                        PENDING_FOR_CONFIRMATION))).getId()).get(0);

        assertThat(jdbcTemplate.queryForMap("SELECT device_id, device_serial, command_type, status, created_by_id"
                + " FROM commands_to_send WHERE order_detail_id = ?", detailId)).containsValues(device.getId(),
                device.getSerial(), "CREDITS", "COMMAND_WAITING_TO_BE_ENCODED", cashier.getId());
    }

    /**
     * One command received for the device maps to two orders; each stored detail gets a link row
     * to that command.
     */
    @Test
    void createAllFromCommandsReceivedLinksEachDetailToItsCommand() {
        CommandReceived command = new CommandReceived();
        command.setStatus(ENABLED);
        command.setCreatedDate(Instant.now());
        command.setCommand("[1,2,3]");
        command.setSerial(device.getSerial());
        command.setTesting(false);
        command.setCommandType(DeviceCommandTypeDefinedValue.CREDITS);
        command.setConfirmation(false);
        persist(command);
        HashMap<CommandReceived, List<Order>> orders = new HashMap<>();
        orders.put(command, List.of(order(cashier, pos, box, IN_RANGE, ENABLED, 10, 10, 0,
                        detail(device, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 10, 1.0, ENABLED)),
                order(cashier, pos, box, IN_RANGE, WAITING_TO_BE_PAID, 0, 0, 4,
                        detail(device, CREDITS_FROM_DEVICE, COUNTER_E, 4, 1.0, WAITING_TO_BE_PAID))));

        Map<CommandReceived, List<Order>> created = orderService.createAllFromCommandsReceived(orders);

        // The link rows must match the detail of each created order, two in all.
        assertThat(jdbcTemplate.queryForList("SELECT order_detail_id FROM order_detail_commands_received"
                + " WHERE command_received_id = ?", Long.class, command.getId())).containsExactlyInAnyOrderElementsOf(
                created.get(command).stream().map(o -> detailIds(o.getId()).get(0)).toList()).hasSize(2);
    }

    /**
     * The order is created pending, which leaves the box alone; as the first box check shows, the
     * box then reads sold 0 and current 100.
     */
    @Test
    void updateCopiesTheOrderToItsDetailsAndCountsAnEnabledOrderInTheBox() {
        Long orderId = orderService.create(order(cashier, pos, box, IN_RANGE, PENDING_FOR_CONFIRMATION, 70, 100, 30,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 70, 1.0, PENDING_FOR_CONFIRMATION))).getId();
        Long detailId = detailIds(orderId).get(0);
        // Neither the enabled lookup nor a status list without PENDING_FOR_CONFIRMATION finds the
        // pending order.
        assertThat(orderService.findEnabledById(orderId)).isEmpty();
        assertThat(orderService.findByIdAndStatuses(orderId, List.of(ENABLED, PAID))).isEmpty();

        Order pending = orderService.findByIdAndStatuses(orderId, List.of(ENABLED, PENDING_FOR_CONFIRMATION)).orElseThrow();
        pending.setStatus(CONFIRMATION_FAILED);
        // update copies the order's status to its detail; a failed order is still not counted, so
        // the box stays at 0, 0, 0, 100.
        orderService.update(pending);
        assertThat(status("order_details", detailId)).isEqualTo("CONFIRMATION_FAILED");
        assertThat(box()).containsExactly(0.0, 0.0, 0.0, 100.0, 0.0);

        Order failed = orderService.findByIdAndStatuses(orderId, List.of(CONFIRMATION_FAILED)).orElseThrow();
        failed.setStatus(ENABLED);
        failed.setLateConfirm(true);
        // updateAll enables the order with late confirm, which is copied to the detail too, and
        // the box then counts it: sold +70, paid +100, returned +30 and current 100+70 = 170.
        orderService.updateAll(new ArrayList<>(List.of(failed)));

        assertThat(orderService.findEnabledById(orderId)).isPresent();
        assertThat(find(OrderDetail.class, detailId)).extracting(OrderDetail::getStatus, OrderDetail::getLateConfirm)
                .containsExactly(ENABLED, true);
        assertThat(box()).containsExactly(70.0, 100.0, 30.0, 170.0, 0.0);
    }

    /**
     * Three waiting counter E lines on the device (4, 3 and 2) and one line of 1 on another
     * machine; the pay-back names the second line as the last one to pay.
     */
    @Test
    void createPayBackPaysTheDevicesWaitingDetailsUpToTheGivenOne() {
        Device other = device(pos, cashier, DeviceTypeDefinedValue.SLOT_MACHINE, false);
        Long first = sale(device, IN_RANGE, WAITING_TO_BE_PAID, CREDITS_FROM_DEVICE, COUNTER_E, 4, 1.0);
        Long last = sale(device, IN_RANGE, WAITING_TO_BE_PAID, CREDITS_FROM_DEVICE, COUNTER_E, 3, 1.0);
        Long later = sale(device, IN_RANGE, WAITING_TO_BE_PAID, CREDITS_FROM_DEVICE, COUNTER_E, 2, 1.0);
        Long otherDevice = sale(other, IN_RANGE, WAITING_TO_BE_PAID, CREDITS_FROM_DEVICE, COUNTER_E, 1, 1.0);
        User payer = userAt(pos, "Bob", "Ray");
        Order payBack = order(cashier, pos, box, Instant.now(), PAID, 0, 0, 7,
                detail(device, PAID_CREDITS_OUT_FROM_DEVICE, null, 1, 7.0, PAID));
        // The pay-back's updatedBy becomes the updater of each detail and order it pays.
        payBack.setUpdatedBy(payer);

        assertThat(status("orders", orderService.createPayBack(payBack, device, last).getId())).isEqualTo("PAID");

        // The first two lines, 4 + 3 = 7, matching the pay-back, become PAID with Bob as their
        // updater.
        assertThat(List.of(first, last)).allSatisfy(paid -> assertThat(jdbcTemplate.queryForMap("SELECT od.status,"
                + " od.updated_by_id, o.status AS order_status, o.updated_by_id AS order_by FROM order_details od"
                + " JOIN orders o ON o.id = od.order_id WHERE od.id = ?", paid))
                .containsValues("PAID", payer.getId(), "PAID", payer.getId()));
        // The line created after the given one and the other machine's line stay waiting.
        assertThat(List.of(later, otherDevice)).allSatisfy(waiting ->
                assertThat(status("order_details", waiting)).isEqualTo("WAITING_TO_BE_PAID"));
        // Only the pay-back's 7 reaches the box: returned 0+7 and current 100−7 = 93.
        assertThat(box()).containsExactly(0.0, 0.0, 7.0, 93.0, 0.0);
    }

    @Test
    void cleanOrdersPendingToConfirmFailsCreditsInPendingForFiveMinutes() {
        Instant old = Instant.now().minus(10, ChronoUnit.MINUTES);
        // Ten minutes old, past the threshold that the test name gives.
        Long stale = sale(device, old, PENDING_FOR_CONFIRMATION, CREDITS_IN_FOR_DEVICE, null, 5, 1.0);
        Long fresh = sale(device, Instant.now(), PENDING_FOR_CONFIRMATION, CREDITS_IN_FOR_DEVICE, null, 5, 1.0);
        // Just as old but of another type, so cleanup leaves it alone.
        Long otherType = sale(device, old, PENDING_FOR_CONFIRMATION, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 5, 1.0);

        orderService.cleanOrdersPendingToConfirm();

        String statuses = "SELECT CONCAT(od.status, ' ', o.status) FROM order_details od JOIN orders o"
                + " ON o.id = od.order_id WHERE od.id = ?";
        // Both the stale detail and its order end up failed.
        assertThat(jdbcTemplate.queryForObject(statuses, String.class, stale))
                .isEqualTo("CONFIRMATION_FAILED CONFIRMATION_FAILED");
        assertThat(List.of(fresh, otherType)).allSatisfy(untouched -> assertThat(jdbcTemplate.queryForObject(
                statuses, String.class, untouched)).isEqualTo("PENDING_FOR_CONFIRMATION PENDING_FOR_CONFIRMATION"));
    }

    /** Sales, a payout by Bob, a counter E line and a pending sale at the pos, a sale at a second pos, one sale before the range. */
    private Pos reportRows() {
        // The second pos holds a pot-of-gold machine with one credits-in order of 5 at 2.0, worth
        // 10.
        Pos second = pos(company, cashier);
        Device potOfGold = device(second, cashier, DeviceTypeDefinedValue.POT_O_GOLD_595, false);
        sale(device, IN_RANGE, ENABLED, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 10, 1.0);
        // Ann's credits-in order has total 20 but paid 25 and returned 5; the reports below use
        // the 20.
        saved(order(cashier, pos, box, IN_RANGE, ENABLED, 20, 25, 5, detail(device, CREDITS_IN_FOR_DEVICE, null, 20, 1.0, ENABLED)));
        saved(order(userAt(pos, "Bob", "Ray"), pos, box, IN_RANGE, PAID, 0, 0, 8,
                detail(device, PAID_CREDITS_OUT_FROM_DEVICE, null, 1, 8.0, PAID)));
        // The counter E line of 4 and the pending sale of 7 are in range but show in none of the
        // benefit sums.
        sale(device, IN_RANGE, ENABLED, CREDITS_FROM_DEVICE, COUNTER_E, 4, 1.0);
        sale(device, IN_RANGE, PENDING_FOR_CONFIRMATION, CREDITS_IN_FOR_DEVICE, null, 7, 1.0);
        saved(order(cashier, second, box, IN_RANGE, ENABLED, 10, 10, 0, detail(potOfGold, CREDITS_IN_FOR_DEVICE, null, 5, 2.0, ENABLED)));
        // A sale of 100 a day before FROM, outside every ranged query.
        sale(device, FROM.minus(1, ChronoUnit.DAYS), ENABLED, CREDITS_IN_FOR_DEVICE, null, 100, 1.0);
        return second;
    }

    @Test
    void reportsBenefitsByCashierAndPos() {
        Pos second = reportRows();
        Long companyId = company.getId();

        // Grouped by pos and cashier, each row gives pos, user, the bill-acceptor 10, credits
        // sold, their sum, paid out and the net: Ann at the first pos has 10 + 20 = 30 less 0, Bob
        // has 0 less 8 = −8, and Ann at the second pos has 10.
        Page<Object> page = orderService.findAllBenefitsByUserIdAndPosIdAndDateRange(0L, 0L, companyId, FROM, TO, PAGE);
        assertThat(page.getTotalElements()).isEqualTo(3);
        assertThat(rows(page)).containsExactlyInAnyOrder(List.of(pos.getName(), "Ann Lee", 10.0, 20.0, 30.0, 0.0, 30.0),
                List.of(pos.getName(), "Bob Ray", 0.0, 0.0, 0.0, 8.0, -8.0),
                List.of(second.getName(), "Ann Lee", 0.0, 10.0, 10.0, 0.0, 10.0));
        assertThat(rows(orderService.findAllBenefitsByUserIdAndPosIdAndDateRange(cashier.getId(), second.getId(),
                companyId, FROM, TO, PAGE))).containsExactly(List.of(second.getName(), "Ann Lee", 0.0, 10.0, 10.0, 0.0, 10.0));
        // The totals add up the three rows: 10, 30, 40, 8 and 40 − 8 = 32; filtered to Ann at the
        // first pos, they match her row.
        assertThat(row(orderService.findTotalBenefitsByUserIdAndPosIdAndDateRange(0L, 0L, companyId, FROM, TO)
                .orElseThrow())).containsExactly(10.0, 30.0, 40.0, 8.0, 32.0);
        assertThat(row(orderService.findTotalBenefitsByUserIdAndPosIdAndDateRange(cashier.getId(), pos.getId(),
                companyId, FROM, TO).orElseThrow())).containsExactly(10.0, 20.0, 30.0, 0.0, 30.0);

        // By pos alone, Bob's payout falls into the first pos: 30 − 8 = 22.
        assertThat(rows(orderService.findAllBenefitsByPosIdAndDateRange(0L, companyId, FROM, TO, PAGE)))
                .containsExactlyInAnyOrder(List.of(pos.getName(), 10.0, 20.0, 30.0, 8.0, 22.0),
                        List.of(second.getName(), 0.0, 10.0, 10.0, 0.0, 10.0));
        assertThat(row(orderService.findTotalBenefitsByPosIdAndDateRange(second.getId(), companyId, FROM, TO)
                .orElseThrow())).containsExactly(0.0, 10.0, 10.0, 0.0, 10.0);

        // Two users have rows in range; at the second pos only Ann appears, with her id compared
        // as a double as the rows give it.
        assertThat(ids(orderService.findAllPosesGroupedByPoses(companyId), 0))
                .containsExactlyInAnyOrder(pos.getId(), second.getId());
        assertThat(orderService.findAllUsersGroupedByPosesAndUsers(companyId, 0L)).hasSize(2);
        assertThat(rows(orderService.findAllUsersGroupedByPosesAndUsers(companyId, second.getId())))
                .containsExactly(List.of(cashier.getId().doubleValue(), "Ann", "Lee"));
    }

    @Test
    void listsOrdersByCashierPosAndStatus() {
        Pos second = reportRows();
        Long companyId = company.getId();

        // With no status, five orders come back; columns 3 to 5 hold total, paid and returned, and
        // column 9 holds the status.
        Page<Object> all = orderService.findAllByUserIdAndPosIdAndDateRange(0L, 0L, companyId, FROM, TO, "", PAGE);
        assertThat(all.getTotalElements()).isEqualTo(5);
        assertThat(rows(all)).extracting(r -> r.subList(3, 6), r -> r.subList(7, 10)).contains(
                tuple(List.of(10.0, 10.0, 0.0), List.of(0.0, 1.0, "ENABLED")),
                tuple(List.of(0.0, 0.0, 8.0), List.of(1.0, 0.0, "PAID")),
                tuple(List.of(7.0, 7.0, 0.0), List.of(0.0, 0.0, "PENDING_FOR_CONFIRMATION")));
        assertThat(rows(orderService.findAllByUserIdAndPosIdAndDateRange(cashier.getId(), pos.getId(), companyId,
                FROM, TO, "PENDING_FOR_CONFIRMATION", PAGE))).extracting(r -> r.get(9))
                .containsExactly("PENDING_FOR_CONFIRMATION");
        // ENABLED alone gives four in-range orders: the bill-acceptor sale, Ann's 20, the counter
        // E line and the second-pos sale.
        assertThat(orderService.findAllByUserIdAndPosIdAndDateRange(0L, 0L, companyId, FROM, TO, "ENABLED", PAGE)
                .getTotalElements()).isEqualTo(4);
        // Ann at the second pos has one order.
        assertThat(orderService.findAllByUserIdAndPosIdAndDateRange(cashier.getId(), second.getId(), companyId, FROM,
                TO, "", PAGE).getTotalElements()).isEqualTo(1);
    }

    @Test
    void reportsBenefitsAndCreditsByDevice() {
        Pos second = reportRows();
        Long companyId = company.getId();
        String potOfGold = DeviceTypeDefinedValue.POT_O_GOLD_595.name();
        // The pot-of-gold id is taken from the device list of the second pos, as the first value
        // of its only row.
        Long potOfGoldId = ids(orderService.findAllDevicesByDeviceTypeAndPosId(companyId, second.getId(), ""), 0).get(0);

        // Device benefit rows put the device id in column 1 and in, out and net in columns 5 to 7:
        // the slot machine has 30 − 8 = 22 and the pot of gold has 10.
        assertThat(rows(orderService.findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(0L, 0L, "", companyId,
                FROM, TO, PAGE))).extracting(r -> r.get(1), r -> r.subList(5, 8)).containsExactlyInAnyOrder(
                tuple(device.getId().doubleValue(), List.of(30.0, 8.0, 22.0)),
                tuple(potOfGoldId.doubleValue(), List.of(10.0, 0.0, 10.0)));
        assertThat(row(orderService.findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(device.getId(),
                pos.getId(), "SLOT_MACHINE", companyId, FROM, TO).orElseThrow())).containsExactly(30.0, 8.0, 22.0);
        // Filtering by the pot-of-gold type keeps one device.
        assertThat(orderService.findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(0L, 0L, potOfGold,
                companyId, FROM, TO, PAGE).getTotalElements()).isEqualTo(1);

        // Credits count units, not money: the slot machine has 30 in, made of 10 from the bill
        // acceptor and 20 sold, and 4 out on counter E.
        assertThat(rows(orderService.findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(device.getId(), 0L, "",
                companyId, FROM, TO, PAGE))).extracting(r -> r.subList(5, 9)).containsExactly(List.of(30.0, 4.0, 10.0, 20.0));
        // Across all devices the pot of gold adds its 5 credits, not its worth of 10, giving 35 in
        // and 25 sold.
        assertThat(row(orderService.findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(0L, 0L, "", companyId,
                FROM, TO).orElseThrow())).containsExactly(35.0, 4.0, 10.0, 25.0);
        assertThat(row(orderService.findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(0L, second.getId(),
                potOfGold, companyId, FROM, TO).orElseThrow())).containsExactly(5.0, 0.0, 0.0, 5.0);

        // Only the second pos has a pot-of-gold device; an empty type lists both poses and both
        // machines.
        assertThat(rows(orderService.findAllPosesByDeviceType(companyId, potOfGold)))
                .containsExactly(List.of(second.getId().doubleValue(), second.getName()));
        assertThat(orderService.findAllPosesByDeviceType(companyId, "")).hasSize(2);
        assertThat(orderService.findAllDevicesByDeviceTypeAndPosId(companyId, 0L, "")).hasSize(2);
        assertThat(ids(orderService.findAllDevicesByDeviceTypeAndPosId(companyId, 0L, "SLOT_MACHINE"), 0))
                .containsExactly(device.getId());

        // One order selling credits to two machines: each machine counts only its own credits.
        Device other = device(pos, cashier, DeviceTypeDefinedValue.SLOT_MACHINE, false);
        // The order of 12 splits 5 to the slot machine and 7 to the new one, so the slot machine's
        // benefit rises by 5 to 35 and its net to 27, not by 12.
        saved(order(cashier, pos, box, IN_RANGE, ENABLED, 12, 12, 0, detail(device, CREDITS_IN_FOR_DEVICE, null, 5, 1.0,
                ENABLED), detail(other, CREDITS_IN_FOR_DEVICE, null, 7, 1.0, ENABLED)));
        assertThat(row(orderService.findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(device.getId(),
                pos.getId(), "SLOT_MACHINE", companyId, FROM, TO).orElseThrow())).containsExactly(35.0, 8.0, 27.0);
    }

    @Test
    void getTotalsForCollectionSumsTheDevicesUncollectedSalesAndPayouts() {
        sale(device, IN_RANGE, ENABLED, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 10, 1.0);
        // Four credits at 0.5 make a payout worth 2.0.
        Long payout = sale(device, IN_RANGE, ENABLED, CREDITS_FROM_DEVICE, COUNTER_E, 4, 0.5);
        sale(device, IN_RANGE, ENABLED, CREDITS_IN_FOR_DEVICE, null, 20, 1.0);

        // The row starts with the payout's detail id, then 10 and 10 for the bill-acceptor line,
        // then 2.0 and 4 for the payout; the credits-in sale of 20 does not count, even though it
        // was created last.
        assertThat(row(orderService.getTotalsForCollection(device.getId())))
                .containsExactly(payout.doubleValue(), 10.0, 10.0, 2.0, 4.0);
        // A machine with no details gets null, not a row of zeros.
        assertThat(orderService.getTotalsForCollection(device(pos, cashier, DeviceTypeDefinedValue.SLOT_MACHINE,
                false).getId())).isNull();
    }
}
