package com.privora.core.service;

import static com.privora.core.entities.counter.type.CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR;
import static com.privora.core.entities.counter.type.CounterTypeDefinedValue.COUNTER_E;
import static com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue.CREDITS_FROM_DEVICE;
import static com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE;
import static com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue.PAID_CREDITS_OUT_FROM_DEVICE;
import static com.privora.core.entities.status.StatusDefinedValue.CONFIRMATION_FAILED;
import static com.privora.core.entities.status.StatusDefinedValue.ENABLED;
import static com.privora.core.entities.status.StatusDefinedValue.PAID;
import static com.privora.core.entities.status.StatusDefinedValue.PENDING_FOR_CONFIRMATION;
import static com.privora.core.entities.status.StatusDefinedValue.WAITING_TO_BE_PAID;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.Collection;
import com.privora.core.entities.Collector;
import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.Company;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.OrderDetailDevice;
import com.privora.core.entities.OrderPos;
import com.privora.core.entities.OrderUser;
import com.privora.core.entities.Pos;
import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;
import com.privora.core.entities.counter.type.CounterTypeDefinedValue;
import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * Order rows for the order, order detail and adjustment tests: a company with a cashier working at
 * a pos with an open box and a bill-acceptor slot machine.
 */
abstract class OrderTestSupport extends ServiceTestSupport {

    static final Instant FROM = Instant.parse("2026-05-01T00:00:00Z");
    static final Instant TO = Instant.parse("2026-05-31T00:00:00Z");
    static final Instant IN_RANGE = Instant.parse("2026-05-10T12:00:00Z");

    @Autowired
    IOrderService orderService;

    Company company;
    Pos pos;
    User cashier;
    ShiftSchedule shift;
    BoxBalance box;
    Device device;

    @BeforeEach
    void setUpOrders() {
        company = company();
        User admin = user(company, RoleDefinedValue.ROLE_ADMIN);
        pos = pos(company, admin);
        cashier = userAt(pos, "Ann", "Lee");
        shift = shiftSchedule(company, admin);
        box = openBoxBalance(cashier, pos, shift);
        device = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, false);
    }

    User userAt(Pos pos, String name, String lastName) {
        User user = user(company, RoleDefinedValue.ROLE_CASHIER);
        user.setPos(pos);
        user.setName(name);
        user.setLastName(lastName);
        return merge(user);
    }

    static OrderDetail detail(Device device, OrderDetailTypeDefinedValue type, CounterTypeDefinedValue counter,
            int quantity, double amount, StatusDefinedValue status) {
        OrderDetail detail = new OrderDetail();
        detail.setOrderDetailType(type);
        detail.setQuantity(quantity);
        detail.setAmount(amount);
        detail.setStatus(status);
        detail.setLateConfirm(false);
        OrderDetailDevice detailDevice = new OrderDetailDevice();
        detailDevice.setDevice(device);
        detailDevice.setDeviceName(device.getName());
        detailDevice.setDeviceSerial(device.getSerial());
        detailDevice.setDeviceType(device.getDeviceType());
        detailDevice.setDeviceCounterType(counter);
        detailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
        detailDevice.setHasHopper(device.getHasHopper());
        detailDevice.setOrderDetail(detail);
        detail.setOrderDetailDevice(detailDevice);
        return detail;
    }

    /** An unsaved order of the user at the pos, in the cashier's box, with the given details. */
    Order order(User user, Pos pos, Instant when, StatusDefinedValue status, double total, double paid,
            double returned, OrderDetail... details) {
        Order order = new Order();
        order.setStatus(status);
        order.setCreatedDate(when);
        order.setUpdatedDate(when);
        order.setCreatedBy(cashier);
        order.setUpdatedBy(cashier);
        order.setTransactionDate(when);
        order.setTotalAmount(total);
        order.setPaidAmount(paid);
        order.setReturnedAmount(returned);
        order.setTesting(false);
        order.setLateConfirm(false);
        order.setBoxBalance(box);
        OrderUser orderUser = new OrderUser();
        orderUser.setUser(user);
        orderUser.setUsername(user.getUsername());
        orderUser.setName(user.getName());
        orderUser.setLastName(user.getLastName());
        orderUser.setRole(user.getRole());
        orderUser.setOrder(order);
        order.setOrderUser(orderUser);
        OrderPos orderPos = new OrderPos();
        orderPos.setPos(pos);
        orderPos.setName(pos.getName());
        orderPos.setAddress(pos.getAddress());
        orderPos.setOrder(order);
        order.setOrderPos(orderPos);
        for (OrderDetail detail : details) {
            detail.setOrder(order);
            detail.setCreatedDate(when);
            detail.setUpdatedDate(when);
            detail.setCreatedBy(cashier);
            detail.setUpdatedBy(cashier);
            order.getOrderDetails().add(detail);
        }
        return order;
    }

    /** Creates an order of the cashier at the pos with one detail of the device; returns the detail id. */
    Long created(Device device, Instant when, StatusDefinedValue status, double total, double paid, double returned,
            OrderDetailTypeDefinedValue type, CounterTypeDefinedValue counter, int quantity, double amount) {
        Order order = orderService.create(order(cashier, pos, when, status, total, paid, returned,
                detail(device, type, counter, quantity, amount, status)));
        return detailIds(order.getId()).get(0);
    }

    List<Long> detailIds(Long orderId) {
        return jdbcTemplate.queryForList("SELECT id FROM order_details WHERE order_id = ? ORDER BY id", Long.class,
                orderId);
    }

    String status(String table, Long id) {
        return jdbcTemplate.queryForObject("SELECT status FROM " + table + " WHERE id = ?", String.class, id);
    }

    Collection collection(Device device, Long lastDetailId) {
        Instant now = Instant.now();
        Collector collector = new Collector();
        collector.setUser(cashier);
        collector.setMaxAmountToGiveAway(100.0);
        collector.setMaxAmountToCollect(1000.0);
        collector.setStatus(ENABLED);
        collector.setCreatedDate(now);
        collector.setUpdatedDate(now);
        collector.setCreatedBy(cashier);
        collector.setUpdatedBy(cashier);
        persist(collector);
        Collection collection = new Collection();
        collection.setLastDeviceOrderDetail(find(OrderDetail.class, lastDetailId));
        collection.setCollector(collector);
        collection.setDevice(device);
        collection.setCollectorCommissionPercentage(5.0);
        collection.setInitialHopperAmount(0.0);
        collection.setGaveAwayAmount(10.0);
        collection.setCollectedAmount(200.0);
        collection.setTotalCreditsIn(0);
        collection.setTotalCreditsOut(0);
        collection.setTotalCollectedCreditsIn(0);
        collection.setTotalCollectedCreditsOut(0);
        collection.setTotalAmountIn(0.0);
        collection.setTotalAmountOut(0.0);
        collection.setTotalToDeliver(180.0);
        collection.setTransactionDate(now);
        collection.setPos(device.getPos());
        collection.setShiftSchedule(shift);
        collection.setCompany(company);
        collection.setTesting(false);
        collection.setStatus(ENABLED);
        collection.setCreatedDate(now);
        collection.setUpdatedDate(now);
        collection.setCreatedBy(cashier);
        collection.setUpdatedBy(cashier);
        return persist(collection);
    }

    /** A result row with its numbers as doubles and everything else as text. */
    static List<Object> row(Object row) {
        return Arrays.stream((Object[]) row)
                .map(value -> value instanceof Number number ? (Object) number.doubleValue() : String.valueOf(value))
                .toList();
    }

    static List<List<Object>> rows(Iterable<?> rows) {
        List<List<Object>> result = new ArrayList<>();
        rows.forEach(r -> result.add(row(r)));
        return result;
    }
}

class OrderServiceTest extends OrderTestSupport {

    @Test
    void createStoresTheOrderWithItsUserPosDetailsAndDevices() {
        Order order = orderService.create(order(cashier, pos, IN_RANGE, ENABLED, 30, 40, 10,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 20, 1.0, ENABLED),
                detail(device, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 10, 1.0, ENABLED)));

        assertThat(jdbcTemplate.queryForMap("SELECT total_amount, paid_amount, returned_amount, box_balance_id, status"
                + " FROM orders WHERE id = ?", order.getId())).containsValues(30.0, 40.0, 10.0, box.getId(), "ENABLED");
        assertThat(jdbcTemplate.queryForObject("SELECT user_id FROM order_users WHERE order_id = ?", Long.class,
                order.getId())).isEqualTo(cashier.getId());
        assertThat(jdbcTemplate.queryForObject("SELECT name FROM order_poses WHERE order_id = ? AND pos_id = ?",
                String.class, order.getId(), pos.getId())).isEqualTo(pos.getName());
        assertThat(jdbcTemplate.queryForList("SELECT CONCAT(od.order_detail_type, ':', od.quantity, ':', odd.device_id)"
                + " FROM order_details od JOIN order_detail_devices odd ON odd.order_detail_id = od.id"
                + " WHERE od.order_id = ?", String.class, order.getId())).containsExactlyInAnyOrder(
                "CREDITS_IN_FOR_DEVICE:20:" + device.getId(), "CREDITS_FROM_DEVICE:10:" + device.getId());
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM commands_to_send WHERE order_detail_id IN ("
                + "SELECT id FROM order_details WHERE order_id = ?)", Integer.class, order.getId())).isZero();

        Order withoutUser = order(cashier, pos, IN_RANGE, ENABLED, 5, 5, 0,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 5, 1.0, ENABLED));
        withoutUser.setOrderUser(null);
        List<Order> all = orderService.createAll(new ArrayList<>(List.of(withoutUser,
                order(cashier, pos, IN_RANGE, ENABLED, 6, 6, 0, detail(device, CREDITS_IN_FOR_DEVICE, null, 6, 1.0, ENABLED)))));
        assertThat(all).hasSize(2).allSatisfy(o -> assertThat(detailIds(o.getId())).hasSize(1));
        assertThat(jdbcTemplate.queryForList("SELECT order_id FROM order_users WHERE order_id IN (?, ?)", Long.class,
                all.get(0).getId(), all.get(1).getId())).containsExactly(all.get(1).getId());
    }

    @Test
    void createAndSendCreditsQueuesACreditsCommandPerDetail() {
        Order order = orderService.createAndSendCredits(order(cashier, pos, IN_RANGE, PENDING_FOR_CONFIRMATION, 20, 20, 0,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 20, 1.0, PENDING_FOR_CONFIRMATION)));

        Long detailId = detailIds(order.getId()).get(0);
        assertThat(jdbcTemplate.queryForMap("SELECT device_id, device_serial, command_type, status, created_by_id"
                + " FROM commands_to_send WHERE order_detail_id = ?", detailId)).containsValues(device.getId(),
                device.getSerial(), "CREDITS", "COMMAND_WAITING_TO_BE_ENCODED", cashier.getId());
    }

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
        orders.put(command, List.of(
                order(cashier, pos, IN_RANGE, ENABLED, 10, 10, 0,
                        detail(device, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 10, 1.0, ENABLED)),
                order(cashier, pos, IN_RANGE, WAITING_TO_BE_PAID, 0, 0, 4,
                        detail(device, CREDITS_FROM_DEVICE, COUNTER_E, 4, 1.0, WAITING_TO_BE_PAID))));

        Map<CommandReceived, List<Order>> created = orderService.createAllFromCommandsReceived(orders);

        assertThat(created.get(command)).hasSize(2);
        List<Long> details = created.get(command).stream().map(o -> detailIds(o.getId()).get(0)).toList();
        assertThat(jdbcTemplate.queryForList("SELECT order_detail_id FROM order_detail_commands_received"
                + " WHERE command_received_id = ?", Long.class, command.getId())).containsExactlyInAnyOrderElementsOf(details);
        assertThat(find(CommandReceived.class, command.getId()).getSerial()).isEqualTo(device.getSerial());
    }

    @Test
    void updateCopiesTheOrderToItsDetailsAndCountsAnEnabledOrderInTheBox() {
        Order created = orderService.create(order(cashier, pos, IN_RANGE, PENDING_FOR_CONFIRMATION, 70, 100, 30,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 70, 1.0, PENDING_FOR_CONFIRMATION)));
        Long detailId = detailIds(created.getId()).get(0);
        assertThat(orderService.findEnabledById(created.getId())).isEmpty();
        assertThat(orderService.findByIdAndStatuses(created.getId(), List.of(ENABLED, PAID))).isEmpty();

        Order pending = orderService.findByIdAndStatuses(created.getId(), List.of(ENABLED, PENDING_FOR_CONFIRMATION))
                .orElseThrow();
        pending.setStatus(CONFIRMATION_FAILED);
        orderService.update(pending);
        assertThat(status("order_details", detailId)).isEqualTo("CONFIRMATION_FAILED");
        assertThat(find(BoxBalance.class, box.getId()).getCurrentAmount()).isEqualTo(100.0);

        Order failed = orderService.findByIdAndStatuses(created.getId(), List.of(CONFIRMATION_FAILED)).orElseThrow();
        failed.setStatus(ENABLED);
        failed.setLateConfirm(true);
        orderService.updateAll(new ArrayList<>(List.of(failed)));

        assertThat(orderService.findEnabledById(created.getId())).isPresent();
        OrderDetail detail = find(OrderDetail.class, detailId);
        assertThat(detail.getStatus()).isEqualTo(ENABLED);
        assertThat(detail.getLateConfirm()).isTrue();
        BoxBalance counted = find(BoxBalance.class, box.getId());
        assertThat(List.of(counted.getCurrentAmount(), counted.getTotalSoldAmount(), counted.getTotalPaidAmount(),
                counted.getTotalReturnedAmount())).containsExactly(170.0, 70.0, 100.0, 30.0);
    }

    @Test
    void createPayBackPaysTheDevicesWaitingDetailsUpToTheGivenOne() {
        Device other = device(pos, cashier, DeviceTypeDefinedValue.SLOT_MACHINE, false);
        Long first = created(device, IN_RANGE, WAITING_TO_BE_PAID, 0, 0, 4, CREDITS_FROM_DEVICE, COUNTER_E, 4, 1.0);
        Long last = created(device, IN_RANGE, WAITING_TO_BE_PAID, 0, 0, 3, CREDITS_FROM_DEVICE, COUNTER_E, 3, 1.0);
        Long later = created(device, IN_RANGE, WAITING_TO_BE_PAID, 0, 0, 2, CREDITS_FROM_DEVICE, COUNTER_E, 2, 1.0);
        Long otherDevice = created(other, IN_RANGE, WAITING_TO_BE_PAID, 0, 0, 1, CREDITS_FROM_DEVICE, COUNTER_E, 1, 1.0);
        User payer = userAt(pos, "Bob", "Ray");
        Order payBack = order(cashier, pos, Instant.now(), PAID, 0, 0, 7,
                detail(device, PAID_CREDITS_OUT_FROM_DEVICE, null, 1, 7.0, PAID));
        payBack.setUpdatedBy(payer);

        Order saved = orderService.createPayBack(payBack, device, last);

        assertThat(status("orders", saved.getId())).isEqualTo("PAID");
        for (Long paid : List.of(first, last)) {
            assertThat(jdbcTemplate.queryForMap("SELECT od.status, od.updated_by_id, o.status AS order_status,"
                    + " o.updated_by_id AS order_updated_by FROM order_details od JOIN orders o ON o.id = od.order_id"
                    + " WHERE od.id = ?", paid)).containsValues("PAID", payer.getId(), "PAID", payer.getId());
        }
        assertThat(status("order_details", later)).isEqualTo("WAITING_TO_BE_PAID");
        assertThat(status("order_details", otherDevice)).isEqualTo("WAITING_TO_BE_PAID");
        BoxBalance counted = find(BoxBalance.class, box.getId());
        assertThat(counted.getCurrentAmount()).isEqualTo(93.0);
        assertThat(counted.getTotalReturnedAmount()).isEqualTo(7.0);
    }

    @Test
    void cleanOrdersPendingToConfirmFailsCreditsInPendingForFiveMinutes() {
        Instant old = Instant.now().minus(10, ChronoUnit.MINUTES);
        Long stale = created(device, old, PENDING_FOR_CONFIRMATION, 5, 5, 0, CREDITS_IN_FOR_DEVICE, null, 5, 1.0);
        Long fresh = created(device, Instant.now(), PENDING_FOR_CONFIRMATION, 5, 5, 0, CREDITS_IN_FOR_DEVICE, null, 5, 1.0);
        Long otherType = created(device, old, PENDING_FOR_CONFIRMATION, 5, 5, 0, CREDITS_FROM_DEVICE,
                COUNTER_BILL_ACCEPTOR, 5, 1.0);

        orderService.cleanOrdersPendingToConfirm();

        assertThat(status("order_details", stale)).isEqualTo("CONFIRMATION_FAILED");
        assertThat(status("orders", find(OrderDetail.class, stale).getOrder().getId())).isEqualTo("CONFIRMATION_FAILED");
        for (Long untouched : List.of(fresh, otherType)) {
            assertThat(status("order_details", untouched)).isEqualTo("PENDING_FOR_CONFIRMATION");
            assertThat(status("orders", find(OrderDetail.class, untouched).getOrder().getId()))
                    .isEqualTo("PENDING_FOR_CONFIRMATION");
        }
    }

    /** Two poses, two cashiers and two devices with sales, a payout, a pending sale and one sale out of range. */
    private Pos reportRows() {
        Pos second = pos(company, cashier);
        Device potOfGold = device(second, cashier, DeviceTypeDefinedValue.POT_O_GOLD_595, false);
        User bob = userAt(pos, "Bob", "Ray");
        orderService.create(order(cashier, pos, IN_RANGE, ENABLED, 10, 10, 0,
                detail(device, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 10, 1.0, ENABLED)));
        orderService.create(order(cashier, pos, IN_RANGE, ENABLED, 20, 25, 5,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 20, 1.0, ENABLED)));
        orderService.create(order(bob, pos, IN_RANGE, PAID, 0, 0, 8,
                detail(device, PAID_CREDITS_OUT_FROM_DEVICE, null, 1, 8.0, PAID)));
        orderService.create(order(cashier, pos, IN_RANGE, ENABLED, 0, 0, 4,
                detail(device, CREDITS_FROM_DEVICE, COUNTER_E, 4, 1.0, ENABLED)));
        orderService.create(order(cashier, pos, IN_RANGE, PENDING_FOR_CONFIRMATION, 7, 7, 0,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 7, 1.0, PENDING_FOR_CONFIRMATION)));
        orderService.create(order(cashier, second, IN_RANGE, ENABLED, 10, 10, 0,
                detail(potOfGold, CREDITS_IN_FOR_DEVICE, null, 5, 2.0, ENABLED)));
        orderService.create(order(cashier, pos, FROM.minus(1, ChronoUnit.DAYS), ENABLED, 100, 100, 0,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 100, 1.0, ENABLED)));
        return second;
    }

    @Test
    void reportsBenefitsByCashierAndPos() {
        Pos second = reportRows();
        Long companyId = company.getId();
        Long userId = cashier.getId();

        Page<Object> page = orderService.findAllBenefitsByUserIdAndPosIdAndDateRange(0L, 0L, companyId, FROM, TO,
                PageRequest.of(0, 10));
        assertThat(page.getTotalElements()).isEqualTo(3);
        assertThat(rows(page)).containsExactlyInAnyOrder(
                List.of(pos.getName(), "Ann Lee", 10.0, 20.0, 30.0, 0.0, 30.0),
                List.of(pos.getName(), "Bob Ray", 0.0, 0.0, 0.0, 8.0, -8.0),
                List.of(second.getName(), "Ann Lee", 0.0, 10.0, 10.0, 0.0, 10.0));
        assertThat(rows(orderService.findAllBenefitsByUserIdAndPosIdAndDateRange(userId, second.getId(), companyId,
                FROM, TO, PageRequest.of(0, 10)))).containsExactly(List.of(second.getName(), "Ann Lee", 0.0, 10.0, 10.0, 0.0, 10.0));
        assertThat(row(orderService.findTotalBenefitsByUserIdAndPosIdAndDateRange(0L, 0L, companyId, FROM, TO)
                .orElseThrow())).containsExactly(10.0, 30.0, 40.0, 8.0, 32.0);
        assertThat(row(orderService.findTotalBenefitsByUserIdAndPosIdAndDateRange(userId, pos.getId(), companyId,
                FROM, TO).orElseThrow())).containsExactly(10.0, 20.0, 30.0, 0.0, 30.0);

        assertThat(rows(orderService.findAllBenefitsByPosIdAndDateRange(0L, companyId, FROM, TO, PageRequest.of(0, 10))))
                .containsExactlyInAnyOrder(List.of(pos.getName(), 10.0, 20.0, 30.0, 8.0, 22.0),
                        List.of(second.getName(), 0.0, 10.0, 10.0, 0.0, 10.0));
        assertThat(row(orderService.findTotalBenefitsByPosIdAndDateRange(second.getId(), companyId, FROM, TO)
                .orElseThrow())).containsExactly(0.0, 10.0, 10.0, 0.0, 10.0);

        assertThat(rows(orderService.findAllPosesGroupedByPoses(companyId))).containsExactlyInAnyOrder(
                List.of(pos.getId().doubleValue(), pos.getName()), List.of(second.getId().doubleValue(), second.getName()));
        assertThat(orderService.findAllUsersGroupedByPosesAndUsers(companyId, 0L)).hasSize(2);
        assertThat(rows(orderService.findAllUsersGroupedByPosesAndUsers(companyId, second.getId())))
                .containsExactly(List.of(userId.doubleValue(), "Ann", "Lee"));
    }

    @Test
    void listsOrdersByCashierPosAndStatus() {
        Pos second = reportRows();
        Long companyId = company.getId();

        Page<Object> all = orderService.findAllByUserIdAndPosIdAndDateRange(0L, 0L, companyId, FROM, TO, "",
                PageRequest.of(0, 10));
        assertThat(all.getTotalElements()).isEqualTo(5);
        assertThat(rows(all)).extracting(r -> r.subList(3, 6), r -> r.subList(7, 10)).contains(
                tuple(List.of(10.0, 10.0, 0.0), List.of(0.0, 1.0, "ENABLED")),
                tuple(List.of(0.0, 0.0, 8.0), List.of(1.0, 0.0, "PAID")),
                tuple(List.of(7.0, 7.0, 0.0), List.of(0.0, 0.0, "PENDING_FOR_CONFIRMATION")));
        assertThat(rows(orderService.findAllByUserIdAndPosIdAndDateRange(cashier.getId(), pos.getId(), companyId,
                FROM, TO, "PENDING_FOR_CONFIRMATION", PageRequest.of(0, 10)))).extracting(r -> r.get(9))
                .containsExactly("PENDING_FOR_CONFIRMATION");
        assertThat(orderService.findAllByUserIdAndPosIdAndDateRange(0L, 0L, companyId, FROM, TO, "ENABLED",
                PageRequest.of(0, 10)).getTotalElements()).isEqualTo(4);
        assertThat(orderService.findAllByUserIdAndPosIdAndDateRange(cashier.getId(), second.getId(), companyId,
                FROM, TO, "", PageRequest.of(0, 10)).getTotalElements()).isEqualTo(1);
    }

    @Test
    void reportsBenefitsAndCreditsByDevice() {
        Pos second = reportRows();
        Long companyId = company.getId();
        String potOfGold = DeviceTypeDefinedValue.POT_O_GOLD_595.name();
        Long potOfGoldId = rows(orderService.findAllDevicesByDeviceTypeAndPosId(companyId, second.getId(), ""))
                .stream().map(r -> ((Double) r.get(0)).longValue()).findFirst().orElseThrow();

        assertThat(rows(orderService.findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(0L, 0L, "", companyId,
                FROM, TO, PageRequest.of(0, 10)))).extracting(r -> r.get(1), r -> r.subList(5, 8)).containsExactlyInAnyOrder(
                tuple(device.getId().doubleValue(), List.of(30.0, 8.0, 22.0)),
                tuple(potOfGoldId.doubleValue(), List.of(10.0, 0.0, 10.0)));
        assertThat(row(orderService.findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(device.getId(),
                pos.getId(), "SLOT_MACHINE", companyId, FROM, TO).orElseThrow())).containsExactly(30.0, 8.0, 22.0);
        assertThat(orderService.findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(0L, 0L, potOfGold,
                companyId, FROM, TO, PageRequest.of(0, 10)).getTotalElements()).isEqualTo(1);

        assertThat(rows(orderService.findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(device.getId(), 0L, "",
                companyId, FROM, TO, PageRequest.of(0, 10)))).extracting(r -> r.subList(5, 9))
                .containsExactly(List.of(30.0, 4.0, 10.0, 20.0));
        assertThat(row(orderService.findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(0L, 0L, "", companyId,
                FROM, TO).orElseThrow())).containsExactly(35.0, 4.0, 10.0, 25.0);
        assertThat(row(orderService.findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(0L, second.getId(),
                potOfGold, companyId, FROM, TO).orElseThrow())).containsExactly(5.0, 0.0, 0.0, 5.0);

        assertThat(rows(orderService.findAllPosesByDeviceType(companyId, potOfGold)))
                .containsExactly(List.of(second.getId().doubleValue(), second.getName()));
        assertThat(orderService.findAllPosesByDeviceType(companyId, "")).hasSize(2);
        assertThat(orderService.findAllDevicesByDeviceTypeAndPosId(companyId, 0L, "")).hasSize(2);
        assertThat(rows(orderService.findAllDevicesByDeviceTypeAndPosId(companyId, 0L, "SLOT_MACHINE")))
                .extracting(r -> r.get(0)).containsExactly(device.getId().doubleValue());
    }

    @Test
    void getTotalsForCollectionSumsTheDevicesUncollectedSalesAndPayouts() {
        created(device, IN_RANGE, ENABLED, 10, 10, 0, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 10, 1.0);
        Long payout = created(device, IN_RANGE, ENABLED, 0, 0, 4, CREDITS_FROM_DEVICE, COUNTER_E, 4, 0.5);
        created(device, IN_RANGE, ENABLED, 20, 20, 0, CREDITS_IN_FOR_DEVICE, null, 20, 1.0);

        assertThat(row(orderService.getTotalsForCollection(device.getId())))
                .containsExactly(payout.doubleValue(), 10.0, 10.0, 2.0, 4.0);
        assertThat(orderService.getTotalsForCollection(device(pos, cashier, DeviceTypeDefinedValue.SLOT_MACHINE,
                false).getId())).isNull();
    }
}
