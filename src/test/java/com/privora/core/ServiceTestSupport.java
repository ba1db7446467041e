/*
 * Fixture base for the service tests. Helpers build companies, users, points of sale, shifts,
 * devices, open boxes, collectors and orders, and commit each one in its own TransactionTemplate
 * transaction. Results are read back through JPA or with plain SQL. Orders are created through the
 * program's own order service, so sale fixtures get whatever that service stores alongside an
 * order. Row helpers turn native query results into lists that compare directly with plain numbers
 * and text.
 */
package com.privora.core;

import com.privora.core.entities.ActionByBaseLongIdEntityProperties;
import com.privora.core.entities.BaseLongIdEntityProperties;
import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.Collector;
import com.privora.core.entities.CollectorDevice;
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
import com.privora.core.entities.device.communication.type.DeviceCommunicationTypeDefinedValue;
import com.privora.core.entities.device.firmware.DeviceFirmwareVersionDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.service.IOrderService;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Base of the tests: the program's own context on MariaDB, and rows committed through JPA. Each
 * test makes its own company, so the company-scoped queries see only that test's rows.
 */
@SpringBootTest
public abstract class ServiceTestSupport {

    @Autowired
    protected EntityManager entityManager;

    @Autowired
    protected TransactionTemplate transactionTemplate;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected IOrderService orderService;

    /**
     * Appends the first 8 characters of a random UUID, so names, usernames and serials differ
     * between tests that share one database.
     */
    protected static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    protected static List<Long> ids(Page<User> page) {
        return page.getContent().stream().map(User::getId).toList();
    }

    /** A result row with its numbers as doubles and everything else as text. */
    protected static List<Object> row(Object row) {
        // Casts the row to Object[], so it must be a multi-column result. Numbers of any type
        // become doubles, so a Long 5 and a BigDecimal 5.00 both compare as 5.0. A null value
        // becomes the text "null".
        return Arrays.stream((Object[]) row)
                .map(value -> value instanceof Number number ? (Object) number.doubleValue() : String.valueOf(value))
                .toList();
    }

    protected static List<List<Object>> rows(Iterable<?> rows) {
        List<List<Object>> result = new ArrayList<>();
        rows.forEach(r -> result.add(row(r)));
        return result;
    }

    protected static List<Long> ids(Iterable<?> rows, int column) {
        // Casts the column to the Double that row produced and narrows it to long, so the column
        // must hold a number; a null there is text and the cast fails.
        return rows(rows).stream().map(r -> ((Double) r.get(column)).longValue()).toList();
    }

    /**
     * Users that carry only their ids, as a caller passes the users to link.
     */
    protected static List<User> idOnly(User... users) {
        List<User> list = new ArrayList<>();
        for (User u : users) {
            User ref = new User();
            ref.setId(u.getId());
            list.add(ref);
        }
        return list;
    }

    protected <T> T persist(T entity) {
        // Persists and commits in a transaction of its own, so later service calls and JDBC
        // queries see the row. The same instance comes back, now carrying its generated id.
        return transactionTemplate.execute(status -> {
            entityManager.persist(entity);
            return entity;
        });
    }

    protected <T> T merge(T entity) {
        // merge returns a managed copy, not the argument, so callers must use the returned entity,
        // for example to read its id.
        return transactionTemplate.execute(status -> entityManager.merge(entity));
    }

    protected <T> T find(Class<T> type, Object id) {
        // Loads in a new transaction after earlier commits, so the entity shows what the services
        // stored; JPA find returns null when no row has the id.
        return transactionTemplate.execute(status -> entityManager.find(type, id));
    }

    /** Status and both dates of a row. */
    protected static <T extends BaseLongIdEntityProperties> T base(T entity, StatusDefinedValue status, Instant when) {
        entity.setStatus(status);
        entity.setCreatedDate(when);
        entity.setUpdatedDate(when);
        return entity;
    }

    private static <T extends BaseLongIdEntityProperties> T base(T entity) {
        // Defaults to ENABLED and the current time, which is the state the tested enabled-only
        // finders look for.
        return base(entity, StatusDefinedValue.ENABLED, Instant.now());
    }

    /** Status, both dates and both users of a row. */
    protected static <T extends ActionByBaseLongIdEntityProperties> T audit(T entity, User by, StatusDefinedValue status, Instant when) {
        base(entity, status, when);
        entity.setCreatedBy(by);
        entity.setUpdatedBy(by);
        return entity;
    }

    protected static <T extends ActionByBaseLongIdEntityProperties> T audit(T entity, User by) {
        return audit(entity, by, StatusDefinedValue.ENABLED, Instant.now());
    }

    protected Company company() {
        // Tests also call this to get a second, empty company and check that company scoping
        // leaves their rows out.
        return persist(base(new Company()));
    }

    protected User user(Company company, RoleDefinedValue role) {
        User user = base(new User());
        // The username is unique per call and the password is stored as given. The name and last
        // name are fixed, and BoxBalanceServiceTest reads them back as "Name" and "Last".
        user.setUsername(unique("user"));
        user.setPassword("secret");
        user.setName("Name");
        user.setLastName("Last");
        user.setRole(role);
        user.setCompany(company);
        return persist(user);
    }

    protected Pos pos(Company company, User by) {
        Pos pos = base(new Pos());
        pos.setName(unique("pos"));
        pos.setAddress("Main St 1");
        // Neither external nor in offline mode; the unique name lets grouped-by-pos rows be told
        // apart.
        pos.setExternal(false);
        pos.setOfflineMode(false);
        pos.setCompany(company);
        pos.setCreatedBy(by);
        pos.setUpdatedBy(by);
        return persist(pos);
    }

    protected ShiftSchedule shiftSchedule(Company company, User by) {
        ShiftSchedule shiftSchedule = base(new ShiftSchedule());
        shiftSchedule.setName(unique("shift"));
        // Fixed MONDAY,FRIDAY days and an 08:00 to 16:00 UTC window, stored as instants.
        shiftSchedule.setDays("MONDAY,FRIDAY");
        shiftSchedule.setFromTime(Instant.parse("2026-01-01T08:00:00Z"));
        shiftSchedule.setToTime(Instant.parse("2026-01-01T16:00:00Z"));
        shiftSchedule.setCompany(company);
        shiftSchedule.setCreatedBy(by);
        shiftSchedule.setUpdatedBy(by);
        return persist(shiftSchedule);
    }

    protected Device device(Pos pos, User by, DeviceTypeDefinedValue type, boolean hasHopper) {
        Device device = base(new Device());
        device.setName(unique("device"));
        device.setSerial(unique("serial"));
        device.setMoneyInConversionRate(1.0);
        device.setMoneyOutConversionRate(1.0);
        device.setMaxCreditsToSend(100);
        device.setHasHopper(hasHopper);
        // A device with a hopper starts with 50.0, which CollectionServiceTest expects a
        // collection to copy as its initial hopper amount; a device without one starts with 0.0.
        device.setInitialHopperAmount(hasHopper ? 50.0 : 0.0);
        device.setDeviceType(type);
        device.setPos(pos);
        // Every device shares this secret, WIFI and V1_1; only the name and serial differ.
        device.setSecret("device-secret");
        device.setTesting(false);
        device.setCommunicationType(DeviceCommunicationTypeDefinedValue.WIFI);
        device.setFirmwareVersion(DeviceFirmwareVersionDefinedValue.V1_1);
        device.setCreatedBy(by);
        device.setUpdatedBy(by);
        return persist(device);
    }

    protected BoxBalance openBoxBalance(User user, Pos pos, ShiftSchedule shiftSchedule) {
        BoxBalance boxBalance = base(new BoxBalance());
        // Opened and not closed, with opening and current amounts of 100.0 and all totals at zero.
        // The company is read from the pos, so the pos must already have one.
        boxBalance.setIsOpened(true);
        boxBalance.setIsClosed(false);
        boxBalance.setOpeningTime(Instant.now());
        boxBalance.setOpeningAmount(100.0);
        boxBalance.setCurrentAmount(100.0);
        boxBalance.setTotalPaidAmount(0.0);
        boxBalance.setTotalReturnedAmount(0.0);
        boxBalance.setTotalSoldAmount(0.0);
        boxBalance.setClosingAmount(0.0);
        boxBalance.setUser(user);
        boxBalance.setPos(pos);
        boxBalance.setShiftSchedule(shiftSchedule);
        boxBalance.setCompany(pos.getCompany());
        boxBalance.setReopen(false);
        boxBalance.setCreatedBy(user);
        boxBalance.setUpdatedBy(user);
        return persist(boxBalance);
    }

    /** A collector user of the company on the shift, with its collector row. */
    protected Collector collector(Company company, ShiftSchedule shift, User by, double maxAmountToCollect) {
        // The collector user is saved first, then given the shift and merged, so the collector row
        // points at the managed user that has the shift. The give-away limit is fixed at 100.0.
        User user = user(company, RoleDefinedValue.ROLE_COLLECTOR);
        user.setShiftSchedule(shift);
        Collector collector = audit(new Collector(), by);
        collector.setUser(merge(user));
        collector.setMaxAmountToCollect(maxAmountToCollect);
        collector.setMaxAmountToGiveAway(100.0);
        return persist(collector);
    }

    protected CollectorDevice link(Collector collector, Device device, double commissionPercentage, User by) {
        // The commission percentage lives on the link row. CollectionServiceTest expects
        // collections to take their commission from this link at the time they are computed.
        return persist(audit(new CollectorDevice(collector, device, commissionPercentage), by));
    }

    /** An unsaved detail of the device, with the device's copy that the order service stores beside it. */
    protected static OrderDetail detail(Device device, OrderDetailTypeDefinedValue type, CounterTypeDefinedValue counter,
            int quantity, double amount, StatusDefinedValue status) {
        OrderDetail detail = new OrderDetail();
        detail.setOrderDetailType(type);
        detail.setQuantity(quantity);
        detail.setAmount(amount);
        detail.setStatus(status);
        detail.setLateConfirm(false);
        // Wires both directions: the detail device copies the device's name, serial, type and
        // hopper fields and points back at the detail, and the detail points at it.
        OrderDetailDevice detailDevice = new OrderDetailDevice();
        detailDevice.setDevice(device);
        detailDevice.setDeviceName(device.getName());
        detailDevice.setDeviceSerial(device.getSerial());
        detailDevice.setDeviceType(device.getDeviceType());
        // The counter type comes from the caller, not from the device, and may be null, as it is
        // for a credits-in sale.
        detailDevice.setDeviceCounterType(counter);
        detailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
        detailDevice.setHasHopper(device.getHasHopper());
        detailDevice.setOrderDetail(detail);
        detail.setOrderDetailDevice(detailDevice);
        return detail;
    }

    /** An unsaved order of the user at the pos, in the box, with the given details. */
    protected static Order order(User user, Pos pos, BoxBalance box, Instant when, StatusDefinedValue status, double total,
            double paid, double returned, OrderDetail... details) {
        Order order = audit(new Order(), user, status, when);
        order.setTransactionDate(when);
        order.setTotalAmount(total);
        order.setPaidAmount(paid);
        order.setReturnedAmount(returned);
        order.setTesting(false);
        order.setLateConfirm(false);
        order.setBoxBalance(box);
        // The order user and order pos are copies of the user's and pos's fields with back
        // references to the order, like the detail's device copy.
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
        orderPos.setOrder(order);
        order.setOrderPos(orderPos);
        for (OrderDetail detail : details) {
            // Each detail is audited by the order's user at the same instant but keeps its own
            // status; it then gets its back reference to the order.
            order.getOrderDetails().add(audit(detail, user, detail.getStatus(), when));
            detail.setOrder(order);
        }
        return order;
    }

    /** Creates, through the order service, the paid order of one detail at the pos now; returns the detail's id. */
    protected Long sale(User user, Pos pos, BoxBalance box, StatusDefinedValue status, double total, OrderDetail detail) {
        // Paid equals the total and nothing is returned, for example 50.0 total, 50.0 paid, 0
        // returned.
        return saved(order(user, pos, box, Instant.now(), status, total, total, 0, detail));
    }

    /** Creates the order and returns the id of its first detail. */
    protected Long saved(Order order) {
        // Takes the order id from the service's returned order, then reads the detail ids with
        // SQL. With a single detail this is that detail's id.
        return detailIds(orderService.create(order).getId()).get(0);
    }

    protected List<Long> detailIds(Long orderId) {
        // Ascending ids, so index 0 is the lowest-numbered detail of the order.
        return jdbcTemplate.queryForList("SELECT id FROM order_details WHERE order_id = ? ORDER BY id", Long.class,
                orderId);
    }
}
