/*
 * Tests IDeviceService against the database: create and update with their side rows, soft delete,
 * enabled lookups limited to a company, paged searches, and the current-total-to-pay query for a
 * box balance. Before each test, setUp makes a company, an admin and a point of sale. newDevice
 * builds an unsaved device whose initial hopper amount is chosen by the test. hopperOrders finds,
 * with SQL joins, the initial-hopper-amount order rows linked to a device, so tests can check
 * whether create or update added one.
 */
package com.privora.core.service;

import static com.privora.core.entities.counter.type.CounterTypeDefinedValue.*;
import static com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue.CREDITS_FROM_DEVICE;
import static com.privora.core.entities.status.StatusDefinedValue.PAID;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.Company;
import com.privora.core.entities.Device;
import com.privora.core.entities.Pos;
import com.privora.core.entities.User;
import com.privora.core.entities.device.communication.type.DeviceCommunicationTypeDefinedValue;
import com.privora.core.entities.device.firmware.DeviceFirmwareVersionDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.exception.PosNotFoundException;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

class DeviceServiceTest extends ServiceTestSupport {

    private static final StatusDefinedValue WAITING = StatusDefinedValue.WAITING_TO_BE_PAID;

    @Autowired
    IDeviceService deviceService;

    Company company;
    User admin;
    Pos pos;

    @BeforeEach
    void setUp() {
        company = company();
        admin = user(company, RoleDefinedValue.ROLE_ADMIN);
        pos = pos(company, admin);
    }

    /**
     * The hopper flag is true only for a positive amount. 0.25 is the unit value that the hopper
     * orders use: the tests expect 100 to become quantity 400 (100 / 0.25) and 20 to become 80.
     */
    private Device newDevice(double initialHopperAmount) {
        Device device = new Device(unique("device"), "front room", unique("serial"), 1.0, 0.25, 100, initialHopperAmount > 0,
            initialHopperAmount, DeviceTypeDefinedValue.SLOT_MACHINE, pos, "device-secret", false,
            DeviceCommunicationTypeDefinedValue.WIFI, null, null, DeviceFirmwareVersionDefinedValue.V1_1);
        Instant now = Instant.now();
        device.setStatus(StatusDefinedValue.ENABLED);
        device.setCreatedDate(now);
        device.setUpdatedDate(now);
        device.setCreatedBy(admin);
        device.setUpdatedBy(admin);
        return device;
    }

    private List<Map<String, Object>> hopperOrders(Device device) {
        // Joins each order to its details, the device link, the pos link and the user link. The
        // result holds one row per matching detail with the columns the assertions check.
        return jdbcTemplate.queryForList("""
                SELECT o.total_amount, o.status, od.quantity, od.amount, od.status AS detail_status, op.pos_id, ou.user_id
                  FROM orders o
                  JOIN order_details od ON od.order_id = o.id
                  JOIN order_detail_devices odd ON odd.order_detail_id = od.id
                  JOIN order_poses op ON op.order_id = o.id
                  JOIN order_users ou ON ou.order_id = o.id
                 WHERE odd.device_id = ? AND od.order_detail_type = 'DEVICE_INITIAL_HOPPER_AMOUNT'
                """, device.getId());
    }

    @Test
    void createSavesDeviceWithStatusRowAndHopperOrderOnlyForAPositiveAmount() {
        // plain has a zero amount, and withHopper has 100 and passes TRUE. Both must get a status
        // row with zero totals, but only withHopper gets a hopper order.
        Device plain = deviceService.create(newDevice(0.0));
        Device withHopper = deviceService.create(newDevice(100.0), Boolean.TRUE);

        Map<String, Object> status = jdbcTemplate.queryForMap(
            "SELECT pos_id, company_id, total_amount_in, total_amount_out, status FROM current_devices_status WHERE device_id = ?", plain.getId());
        assertThat(status).containsEntry("pos_id", pos.getId()).containsEntry("company_id", company.getId())
            .containsEntry("total_amount_in", 0.0).containsEntry("total_amount_out", 0.0).containsEntry("status", "ENABLED");
        assertThat(hopperOrders(plain)).isEmpty();

        // Exactly one hopper order is expected: order total 100 and status ENABLED, detail
        // quantity 400 at 0.25 with status PAID, linked to the device's pos and to the admin who
        // created the device.
        assertThat(hopperOrders(withHopper)).singleElement().satisfies(row -> assertThat(row)
            .containsEntry("total_amount", 100.0).containsEntry("status", "ENABLED").containsEntry("quantity", 400)
            .containsEntry("amount", 0.25).containsEntry("detail_status", "PAID")
            .containsEntry("pos_id", pos.getId()).containsEntry("user_id", admin.getId()));
    }

    @Test
    void updateSavesChangesAndAddsHopperOrderOnlyWhenAsked() {
        Device device = deviceService.create(newDevice(0.0));

        device.setName("renamed-" + device.getId());
        device.setInitialHopperAmount(20.0);
        // The one-argument update saves the rename but adds no hopper order, even though the
        // amount is now 20. Only update with TRUE adds one, of 20 at quantity 80.
        deviceService.update(device);
        assertThat(find(Device.class, device.getId()).getName()).isEqualTo("renamed-" + device.getId());
        assertThat(hopperOrders(device)).isEmpty();

        deviceService.update(device, Boolean.TRUE);
        assertThat(hopperOrders(device)).singleElement().satisfies(row -> assertThat(row)
            .containsEntry("total_amount", 20.0).containsEntry("quantity", 80));
    }

    @Test
    void deleteMarksDeviceAndItsCollectorLinksDeletedAndRefusesOtherCompanies() {
        Device device = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, false);
        // Links the device to a collector, so the delete can be checked to also mark that
        // collector_devices row.
        link(collector(company, null, admin, 10.0), device, 10.0, admin);
        User operator = user(company, RoleDefinedValue.ROLE_OPERATOR);

        // A company id that does not own the device makes delete throw PosNotFoundException before
        // anything changes. The call that follows, with the right company, returns true.
        assertThatThrownBy(() -> deviceService.delete(device.getId(), company().getId(), operator.getId()))
            .isInstanceOf(PosNotFoundException.class);

        assertThat(deviceService.delete(device.getId(), company.getId(), operator.getId())).isTrue();
        Device deleted = find(Device.class, device.getId());
        // The delete is soft: the device keeps its row with status DELETED, the operator is
        // recorded as updater on both rows, and the enabled lookup by serial no longer finds it.
        assertThat(deleted.getStatus()).isEqualTo(StatusDefinedValue.DELETED);
        assertThat(deleted.getUpdatedBy().getId()).isEqualTo(operator.getId());
        assertThat(jdbcTemplate.queryForMap("SELECT status, updated_by_id FROM collector_devices WHERE device_id = ?", device.getId()))
            .containsEntry("status", "DELETED").containsEntry("updated_by_id", operator.getId());
        assertThat(deviceService.findEnabledBySerial(device.getSerial())).isEmpty();
    }

    @Test
    void findsEnabledBySerialIdAndNameOnlyInItsCompany() {
        Device device = device(pos, admin, DeviceTypeDefinedValue.POT_O_GOLD_595, false);
        Company other = company();

        assertThat(deviceService.findEnabledBySerial(device.getSerial())).get().extracting(Device::getId).isEqualTo(device.getId());
        assertThat(deviceService.findEnabledByIdAndCompanyId(device.getId(), company.getId())).get()
            .extracting(Device::getName).isEqualTo(device.getName());
        assertThat(deviceService.findEnabledByNameAndCompanyId(device.getName(), company.getId())).get()
            .extracting(Device::getId).isEqualTo(device.getId());
        // The same device looked up by id or by name under another company must give empty.
        assertThat(deviceService.findEnabledByIdAndCompanyId(device.getId(), other.getId())).isEmpty();
        assertThat(deviceService.findEnabledByNameAndCompanyId(device.getName(), other.getId())).isEmpty();
    }

    @Test
    void pagesEnabledDevicesByCriteriaSlotMachinesWithHopperAndPos() {
        Device slotWithHopper = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true);
        Device slotWithoutHopper = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, false);
        Device pot = device(pos, admin, DeviceTypeDefinedValue.POT_O_GOLD_595, true);
        // Stored as enabled and then merged as DELETED, so every search below must skip it.
        Device deleted = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true);
        deleted.setStatus(StatusDefinedValue.DELETED);
        merge(deleted);
        Pos otherPos = pos(company, admin);
        Device onOtherPos = device(otherPos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, false);
        PageRequest page = PageRequest.of(0, 10, Sort.by("id"));

        // An empty criteria string matches all four enabled devices of the company, across both
        // points of sale, in id order because of the sort.
        assertThat(deviceService.findAllEnabledByCriteria("", company.getId(), page).getContent()).extracting(Device::getId)
            .containsExactly(slotWithHopper.getId(), slotWithoutHopper.getId(), pot.getId(), onOtherPos.getId());
        // The text 'pot_o' selects only the POT_O_GOLD_595 device, and the other pos's name
        // selects only the device on that pos.
        assertThat(deviceService.findAllEnabledByCriteria("pot_o", company.getId(), page).getContent()).extracting(Device::getId)
            .containsExactly(pot.getId());
        assertThat(deviceService.findAllEnabledByCriteria(otherPos.getName(), company.getId(), page).getContent()).extracting(Device::getId)
            .containsExactly(onOtherPos.getId());
        // Page 1 of size 3 holds only the fourth device, but the total still counts all 4.
        assertThat(deviceService.findAllEnabledByCriteria("", company.getId(), PageRequest.of(1, 3)).getTotalElements()).isEqualTo(4);

        // Only slotWithHopper qualifies: pot has a hopper but is not a slot machine,
        // slotWithoutHopper has none, and deleted is excluded.
        assertThat(deviceService.findEnabledSlotMachinesWithHopperByCriteria("", company.getId(), page).getContent())
            .extracting(Device::getId).containsExactly(slotWithHopper.getId());

        assertThat(deviceService.findAllEnabledByCriteriaAndPos("", pos.getId(), page).getContent()).extracting(Device::getId)
            .containsExactly(slotWithHopper.getId(), slotWithoutHopper.getId(), pot.getId());
        // After otherPos is marked DELETED, searching by it returns nothing, even though its
        // device is still enabled.
        otherPos.setStatus(StatusDefinedValue.DELETED);
        merge(otherPos);
        assertThat(deviceService.findAllEnabledByCriteriaAndPos("", otherPos.getId(), page).getContent()).isEmpty();
    }

    @Test
    void currentTotalToPaySumsWaitingCounterECreditsOfTheBoxBalance() {
        Device device = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true);
        User cashier = user(company, RoleDefinedValue.ROLE_CASHIER);
        BoxBalance boxBalance = openBoxBalance(cashier, pos, shiftSchedule(company, admin));
        BoxBalance otherBoxBalance = openBoxBalance(user(company, RoleDefinedValue.ROLE_CASHIER), pos, shiftSchedule(company, admin));

        // With no sales yet the row still exists: index 0 holds the device id, and the total at
        // index 5 is null rather than zero.
        Object[] nothingYet = (Object[]) deviceService.findEnabledWithCurrentTotalToPayByIdAndBoxBalance(device.getId(), boxBalance.getId()).orElseThrow();
        assertThat(nothingYet[0]).isEqualTo(device.getId());
        assertThat(nothingYet[5]).isNull();

        // Only WAITING, COUNTER_E details in boxBalance count. The COUNTER_A, PAID and
        // other-box-balance sales are decoys.
        sale(cashier, pos, boxBalance, WAITING, 5, detail(device, CREDITS_FROM_DEVICE, COUNTER_E, 4, 1.25, WAITING));
        long last = sale(cashier, pos, boxBalance, WAITING, 3, detail(device, CREDITS_FROM_DEVICE, COUNTER_E, 3, 1.0, WAITING));
        sale(cashier, pos, boxBalance, WAITING, 7, detail(device, CREDITS_FROM_DEVICE, COUNTER_A, 7, 1.0, WAITING));
        sale(cashier, pos, boxBalance, PAID, 9, detail(device, CREDITS_FROM_DEVICE, COUNTER_E, 9, 1.0, PAID));
        sale(cashier, pos, otherBoxBalance, WAITING, 11, detail(device, CREDITS_FROM_DEVICE, COUNTER_E, 11, 1.0, WAITING));

        Object[] row = (Object[]) deviceService.findEnabledWithCurrentTotalToPayByIdAndBoxBalance(device.getId(), boxBalance.getId()).orElseThrow();
        // The two qualifying sales give 4 × 1.25 = 5 plus 3 × 1.0 = 3, so 8.0. Index 6 holds the
        // id returned by the last qualifying sale, and index 7 holds the device type's name.
        assertThat(((Number) row[5]).doubleValue()).isEqualTo(8.0);
        assertThat(((Number) row[6]).longValue()).isEqualTo(last);
        assertThat(row[7]).isEqualTo("SLOT_MACHINE");

        // Once the device is marked DELETED, the same query gives empty instead of a row.
        device.setStatus(StatusDefinedValue.DELETED);
        merge(device);
        assertThat(deviceService.findEnabledWithCurrentTotalToPayByIdAndBoxBalance(device.getId(), boxBalance.getId())).isEmpty();
    }
}
