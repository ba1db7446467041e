/*
 * Tests ICurrentDeviceStatusService on current_devices_status rows, which setUp inserts directly
 * with SQL rather than through the service. The company has three devices spread over two points
 * of sale, with different money in and out and latest reports 0, 3 and 30 minutes old. A device of
 * another company is added so that any missing company filter would show up in the counts and
 * totals. Paged service results come back as raw rows, which dtos maps through
 * CurrentDeviceStatusUtil. statusRow reads a device's stored totals and report age back with SQL,
 * to check the two update methods.
 */
package com.privora.core.service;

import static com.privora.core.entities.counter.type.CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR;
import static com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue.*;
import static com.privora.core.entities.status.StatusDefinedValue.ENABLED;
import static com.privora.core.entities.status.StatusDefinedValue.PAID;
import static com.privora.core.entities.status.StatusDefinedValue.PENDING_FOR_CONFIRMATION;
import static org.assertj.core.api.Assertions.assertThat;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.Company;
import com.privora.core.entities.Device;
import com.privora.core.entities.Pos;
import com.privora.core.entities.User;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.dto.CurrentDeviceStatusDto;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.util.CurrentDeviceStatusUtil;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

class CurrentDeviceStatusServiceTest extends ServiceTestSupport {

    @Autowired
    ICurrentDeviceStatusService currentDeviceStatusService;

    Company company;
    User admin;
    Pos pos;
    Pos otherPos;
    Device connected;
    Device reconnecting;
    Device disconnected;

    @BeforeEach
    void setUp() {
        company = company();
        admin = user(company, RoleDefinedValue.ROLE_ADMIN);
        pos = pos(company, admin);
        otherPos = pos(company, admin);
        connected = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, false);
        reconnecting = device(pos, admin, DeviceTypeDefinedValue.POT_O_GOLD_595, false);
        disconnected = device(otherPos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true);
        // The arguments are money in, money out and minutes since the latest report. For
        // connected, 500 in and 320 out give the benefit figures checked later.
        status(connected, 500, 320, 0);
        status(reconnecting, 200, 0, 3);
        status(disconnected, 0, 0, 30);
        Company otherCompany = company();
        // This device belongs to another company and has 1000 in, so including it would visibly
        // change the counts and sums.
        status(device(pos(otherCompany, admin), admin, DeviceTypeDefinedValue.SLOT_MACHINE, false), 1000, 1, 0);
    }

    private void status(Device device, double in, double out, int minutesAgo) {
        // latest_report_date is set minutesAgo minutes before the database's current time. The
        // company and point-of-sale ids are taken from the device's own pos, so the row is
        // consistent with the device.
        jdbcTemplate.update("INSERT INTO current_devices_status (created_date, updated_date, latest_report_date, status, total_amount_in,"
                + " total_amount_out, company_id, device_id, pos_id) VALUES (NOW(), NOW(), NOW() - INTERVAL ? MINUTE, 'ENABLED', ?, ?, ?, ?, ?)",
            minutesAgo, in, out, device.getPos().getCompany().getId(), device.getId(), device.getPos().getId());
    }

    private Map<String, Object> statusRow(Device device) {
        // age is the number of whole seconds since the latest report, as the database computes it
        // when queried.
        return jdbcTemplate.queryForMap("SELECT total_amount_in, total_amount_out, TIMESTAMPDIFF(SECOND, latest_report_date, NOW()) AS age"
            + " FROM current_devices_status WHERE device_id = ?", device.getId());
    }

    private static List<CurrentDeviceStatusDto> dtos(Page<Object> page) {
        return page.getContent().stream().map(CurrentDeviceStatusUtil::buildDtoReportFrom).toList();
    }

    @Test
    void pagesStatusRowsByDeviceAndPosInTheCompany() {
        PageRequest page = PageRequest.of(0, 10, Sort.by("id"));

        // Passing 0L for both device and pos returns every row of the company, and the other
        // company's device is excluded.
        List<CurrentDeviceStatusDto> all = dtos(currentDeviceStatusService.findAllByDeviceIdAndPosId(0L, 0L, company.getId(), page));
        assertThat(all).extracting(dto -> dto.getDevice().getId())
            .containsExactly(connected.getId(), reconnecting.getId(), disconnected.getId());
        // The labels follow report age: 0 minutes gives CONNECTED, 3 gives RECONNECTING and 30
        // gives DISCONNECTED.
        assertThat(all).extracting(CurrentDeviceStatusDto::getDeviceStatus).containsExactly("CONNECTED", "RECONNECTING", "DISCONNECTED");
        CurrentDeviceStatusDto first = all.get(0);
        assertThat(first.getPos().getName()).isEqualTo(pos.getName());
        assertThat(first.getDevice().getSerial()).isEqualTo(connected.getSerial());
        // Benefits are in minus out: 500 − 320 = 180. The percentage is 180 / 500 × 100 = 36.
        assertThat(first.getBenefits()).isEqualTo(180.0);
        assertThat(first.getBenefitsPercentage()).isEqualTo(36.0);
        // disconnected has 0 in, and its percentage is expected to be zero rather than an error
        // from dividing by zero.
        assertThat(all.get(2).getBenefitsPercentage()).isZero();

        assertThat(dtos(currentDeviceStatusService.findAllByDeviceIdAndPosId(0L, pos.getId(), company.getId(), page)))
            .extracting(dto -> dto.getDevice().getId()).containsExactly(connected.getId(), reconnecting.getId());
        assertThat(dtos(currentDeviceStatusService.findAllByDeviceIdAndPosId(reconnecting.getId(), 0L, company.getId(), page)))
            .extracting(dto -> dto.getDevice().getId()).containsExactly(reconnecting.getId());

        // Page index 1 with size 2 skips two of the three rows, so one remains while the total
        // still reports 3.
        Page<Object> second = currentDeviceStatusService.findAllByDeviceIdAndPosId(0L, 0L, company.getId(), PageRequest.of(1, 2));
        assertThat(second.getTotalElements()).isEqualTo(3);
        assertThat(second.getContent()).hasSize(1);
    }

    @Test
    void totalsSumTheFilteredRows() {
        CurrentDeviceStatusDto all = CurrentDeviceStatusUtil.buildDtoReportFrom(
            currentDeviceStatusService.findTotalsByDeviceIdAndPosId(0L, 0L, company.getId()).orElseThrow());
        // Sums over the company only: in is 500 + 200 + 0 = 700, out is 320 + 0 + 0 = 320, and
        // benefits are 700 − 320 = 380. The other company's 1000 is not counted.
        assertThat(all.getTotalAmountIn()).isEqualTo(700.0);
        assertThat(all.getTotalAmountOut()).isEqualTo(320.0);
        assertThat(all.getBenefits()).isEqualTo(380.0);

        CurrentDeviceStatusDto oneDevice = CurrentDeviceStatusUtil.buildDtoReportFrom(
            currentDeviceStatusService.findTotalsByDeviceIdAndPosId(reconnecting.getId(), pos.getId(), company.getId()).orElseThrow());
        assertThat(oneDevice.getTotalAmountIn()).isEqualTo(200.0);
        assertThat(oneDevice.getBenefits()).isEqualTo(200.0);
    }

    @Test
    void listsPosesAndDevicesWithStatusRows() {
        // An extra point of sale with no status rows, which must not appear among the listed
        // poses.
        pos(company, admin);

        assertThat(ids(currentDeviceStatusService.findAllPoses(company.getId()), 0))
            .containsExactlyInAnyOrder(pos.getId(), otherPos.getId());
        assertThat(ids(currentDeviceStatusService.findAllDevicesByPosId(0L, company.getId()), 0))
            .containsExactlyInAnyOrder(connected.getId(), reconnecting.getId(), disconnected.getId());
        assertThat(rows(currentDeviceStatusService.findAllDevicesByPosId(otherPos.getId(), company.getId())))
            .containsExactly(List.of(disconnected.getId().doubleValue(), disconnected.getName(), disconnected.getSerial()));
    }

    @Test
    void updateDevicesTotalsRecomputesFromQualifyingOrdersOnly() {
        // connected receives 30 of enabled credits in and 20 from the bill-acceptor counter. It
        // also gets a paid credits-out detail of quantity 1 at 12.0. The 40 whose detail is still
        // PENDING_FOR_CONFIRMATION must be ignored.
        sale(admin, pos, null, ENABLED, 30, detail(connected, CREDITS_IN_FOR_DEVICE, null, 30, 1.0, ENABLED));
        sale(admin, pos, null, ENABLED, 20, detail(connected, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 20, 1.0, ENABLED));
        sale(admin, pos, null, PAID, 0, detail(connected, PAID_CREDITS_OUT_FROM_DEVICE, null, 1, 12.0, PAID));
        sale(admin, pos, null, ENABLED, 40, detail(connected, CREDITS_IN_FOR_DEVICE, null, 40, 1.0, PENDING_FOR_CONFIRMATION));
        // A paid initial-hopper-amount detail for reconnecting. The test expects its seeded 200 in
        // and 0 out to stay as they were, so this detail is not counted.
        sale(admin, pos, null, ENABLED, 99, detail(reconnecting, DEVICE_INITIAL_HOPPER_AMOUNT, null, 99, 1.0, PAID));
        // One order selling credits to two machines: each machine counts only its own credits.
        saved(order(admin, pos, null, Instant.now(), ENABLED, 15, 15, 0,
                detail(connected, CREDITS_IN_FOR_DEVICE, null, 10, 1.0, ENABLED),
                detail(disconnected, CREDITS_IN_FOR_DEVICE, null, 5, 1.0, ENABLED)));

        currentDeviceStatusService.updateDevicesTotals();

        // 30 + 20 + 10 from the shared order gives 60 in, with the pending 40 left out. Out is 12.
        assertThat(statusRow(connected)).containsEntry("total_amount_in", 60.0).containsEntry("total_amount_out", 12.0);
        assertThat(statusRow(disconnected)).containsEntry("total_amount_in", 5.0);
        assertThat(statusRow(reconnecting)).containsEntry("total_amount_in", 200.0).containsEntry("total_amount_out", 0.0);
    }

    @Test
    void updateLatestReportDateTouchesOnlyTheDeviceWithThatSerial() {
        // disconnected was last seen 30 minutes ago. After the call, its age must be under a
        // minute, while reconnecting keeps an age of at least 3 minutes, that is 180 seconds.
        currentDeviceStatusService.updateLatestReportDate(disconnected.getSerial());

        assertThat(((Number) statusRow(disconnected).get("age")).longValue()).isLessThan(60);
        assertThat(((Number) statusRow(reconnecting).get("age")).longValue()).isGreaterThanOrEqualTo(180);
    }
}
