package com.privora.core.service;

import static com.privora.core.entities.counter.type.CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR;
import static com.privora.core.entities.counter.type.CounterTypeDefinedValue.COUNTER_E;
import static com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue.CREDITS_FROM_DEVICE;
import static com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE;
import static com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue.PAID_CREDITS_OUT_FROM_DEVICE;
import static com.privora.core.entities.status.StatusDefinedValue.DELETED;
import static com.privora.core.entities.status.StatusDefinedValue.ENABLED;
import static com.privora.core.entities.status.StatusDefinedValue.PENDING_FOR_CONFIRMATION;
import static com.privora.core.entities.status.StatusDefinedValue.PENDING_ORDER_ADJUSTMENT;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.Pos;
import com.privora.core.entities.User;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.util.OrderDetailUtil;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

class OrderDetailServiceTest extends OrderTestSupport {

    @Autowired
    IOrderDetailService orderDetailService;

    private static Long id(Optional<OrderDetail> detail) {
        return detail.map(OrderDetail::getId).orElse(null);
    }

    private static List<Long> ids(Iterable<?> rows, int column) {
        return rows(rows).stream().map(r -> ((Double) r.get(column)).longValue()).toList();
    }

    @Test
    void findsDetailsByIdStatusAndOrder() {
        Order order = orderService.create(order(cashier, pos, IN_RANGE, ENABLED, 15, 15, 0,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 10, 1.0, ENABLED),
                detail(device, CREDITS_IN_FOR_DEVICE, null, 5, 1.0, PENDING_FOR_CONFIRMATION)));
        List<Long> details = detailIds(order.getId());
        Long enabled = details.get(0);
        Long pending = details.get(1);

        assertThat(id(orderDetailService.findEnabledById(enabled))).isEqualTo(enabled);
        assertThat(orderDetailService.findEnabledById(pending)).isEmpty();
        assertThat(id(orderDetailService.findByIdAndStatus(pending, PENDING_FOR_CONFIRMATION))).isEqualTo(pending);
        assertThat(orderDetailService.findByIdAndStatus(enabled, PENDING_FOR_CONFIRMATION)).isEmpty();
        assertThat(id(orderDetailService.findPendingForConfirmationById(pending))).isEqualTo(pending);
        assertThat(orderDetailService.findPendingForConfirmationById(enabled)).isEmpty();
        assertThat(orderDetailService.findEnabledByOrderId(order.getId())).extracting(OrderDetail::getId)
                .containsExactly(enabled);
    }

    @Test
    void findsTheLatestDetailPendingForConfirmationWhoseCommandWasSent() {
        Long older = creditsSent(IN_RANGE.minus(1, ChronoUnit.DAYS), true);
        Long latest = creditsSent(IN_RANGE, true);
        creditsSent(IN_RANGE.plus(1, ChronoUnit.DAYS), false);

        assertThat(id(orderDetailService.findLatestPendingForConfirmation(device.getId()))).isEqualTo(latest);
        assertThat(id(orderDetailService.findLatestPendingForConfirmation(device.getSerial()))).isEqualTo(latest);
        jdbcTemplate.update("UPDATE order_details SET status = 'ENABLED' WHERE id = ?", latest);
        assertThat(id(orderDetailService.findLatestPendingForConfirmation(device.getId()))).isEqualTo(older);
        assertThat(orderDetailService.findLatestPendingForConfirmation("no-such-serial")).isEmpty();
    }

    private Long creditsSent(Instant when, boolean sent) {
        Order order = orderService.createAndSendCredits(order(cashier, pos, when, PENDING_FOR_CONFIRMATION, 5, 5, 0,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 5, 1.0, PENDING_FOR_CONFIRMATION)));
        Long detailId = detailIds(order.getId()).get(0);
        if (sent) {
            jdbcTemplate.update("UPDATE commands_to_send SET status = 'COMMAND_SENT' WHERE order_detail_id = ?", detailId);
        }
        return detailId;
    }

    @Test
    void marksAndUnmarksTheDevicesUncollectedDetailsWithACollection() {
        Pos second = pos(company, cashier);
        device(second, cashier, DeviceTypeDefinedValue.SLOT_MACHINE, false);
        Long sale = created(device, IN_RANGE, ENABLED, 10, 10, 0, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 10, 1.0);
        Long payout = created(device, IN_RANGE, ENABLED, 0, 0, 4, CREDITS_FROM_DEVICE, COUNTER_E, 4, 1.0);
        Long userSale = created(device, IN_RANGE, ENABLED, 5, 5, 0, CREDITS_IN_FOR_DEVICE, null, 5, 1.0);
        Long elsewhere = detailIds(orderService.create(order(cashier, second, IN_RANGE, ENABLED, 3, 3, 0,
                detail(device, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 3, 1.0, ENABLED))).getId()).get(0);
        Long collectionId = collection(device, payout).getId();

        orderDetailService.updateProcessedCollection(device.getId(), collectionId);

        String processed = "SELECT processed_collection_id FROM order_details WHERE id = ?";
        assertThat(List.of(sale, payout)).allSatisfy(detail ->
                assertThat(jdbcTemplate.queryForObject(processed, Long.class, detail)).isEqualTo(collectionId));
        assertThat(List.of(userSale, elsewhere)).allSatisfy(detail ->
                assertThat(jdbcTemplate.queryForObject(processed, Long.class, detail)).isNull());
        assertThat(orderService.getTotalsForCollection(device.getId())).isNull();

        orderDetailService.removeProcessedCollection(collectionId);

        assertThat(List.of(sale, payout)).allSatisfy(detail ->
                assertThat(jdbcTemplate.queryForObject(processed, Long.class, detail)).isNull());
        assertThat(orderService.getTotalsForCollection(device.getId())).isNotNull();
    }

    private record Rows(Pos second, Device other, User bob, Long pendingSale, Long pendingPayout, Long sale,
            Long deleted, Long pendingBefore) {
    }

    /** Two details pending for adjustment, a sale at a second pos, a deleted sale and one pending before the range. */
    private Rows detailRows() {
        Pos second = pos(company, cashier);
        Device other = device(second, cashier, DeviceTypeDefinedValue.SLOT_MACHINE, false);
        User bob = userAt(pos, "Bob", "Ray");
        Long pendingSale = created(device, IN_RANGE, PENDING_ORDER_ADJUSTMENT, 10, 10, 0, CREDITS_IN_FOR_DEVICE, null,
                10, 1.0);
        Long pendingPayout = detailIds(orderService.create(order(bob, pos, IN_RANGE, PENDING_ORDER_ADJUSTMENT, 0, 0, 5,
                detail(device, PAID_CREDITS_OUT_FROM_DEVICE, null, 1, 5.0, PENDING_ORDER_ADJUSTMENT))).getId()).get(0);
        Long sale = detailIds(orderService.create(order(cashier, second, IN_RANGE, ENABLED, 6, 6, 0,
                detail(other, CREDITS_IN_FOR_DEVICE, null, 3, 2.0, ENABLED))).getId()).get(0);
        created(device, IN_RANGE, ENABLED, 4, 4, 0, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 4, 1.0);
        Long deleted = created(device, IN_RANGE, DELETED, 2, 2, 0, CREDITS_IN_FOR_DEVICE, null, 2, 1.0);
        Long pendingBefore = created(device, FROM.minus(1, ChronoUnit.DAYS), PENDING_ORDER_ADJUSTMENT, 7, 7, 0,
                CREDITS_IN_FOR_DEVICE, null, 7, 1.0);
        return new Rows(second, other, bob, pendingSale, pendingPayout, sale, deleted, pendingBefore);
    }

    @Test
    void pagesAndListsTheDetailsPendingForAdjustments() {
        Rows rows = detailRows();
        Long companyId = company.getId();

        Page<Object> page = orderDetailService.findPendingForAdjustments(0L, 0L, companyId, 0L, FROM, TO,
                PageRequest.of(0, 10));
        assertThat(page.getTotalElements()).isEqualTo(2);
        assertThat(rows(page)).extracting(r -> ((Double) r.get(0)).longValue(), r -> r.get(12), r -> r.get(13))
                .containsExactlyInAnyOrder(
                        tuple(rows.pendingSale(), "Ann Lee", 10.0),
                        tuple(rows.pendingPayout(), "Bob Ray", 5.0));
        assertThat(page.getContent()).map(OrderDetailUtil::buildDtoFrom)
                .extracting(dto -> dto.getOrder().getTransactionDate()).containsOnly(IN_RANGE);
        assertThat(ids(orderDetailService.findPendingForAdjustments(pos.getId(), rows.bob().getId(), companyId,
                device.getId(), FROM, TO, PageRequest.of(0, 10)), 0)).containsExactly(rows.pendingPayout());
        assertThat(orderDetailService.findPendingForAdjustments(rows.second().getId(), 0L, companyId, 0L, FROM, TO,
                PageRequest.of(0, 10))).isEmpty();
        assertThat(id(orderDetailService.findLatestPendingForAdjustments(rows.other().getId()))).isNull();
        assertThat(id(orderDetailService.findLatestPendingForAdjustments(device.getSerial())))
                .isIn(rows.pendingSale(), rows.pendingPayout());
        jdbcTemplate.update("UPDATE orders SET transaction_date = ? WHERE id = (SELECT order_id FROM order_details"
                + " WHERE id = ?)", Timestamp.from(IN_RANGE.plusSeconds(60)), rows.pendingPayout());
        assertThat(id(orderDetailService.findLatestPendingForAdjustments(device.getId()))).isEqualTo(rows.pendingPayout());

        assertThat(ids(orderDetailService.findPendingForAdjustmentPoses(companyId), 0)).containsExactly(pos.getId());
        assertThat(ids(orderDetailService.findPendingForAdjustmentUsersByPosId(companyId, 0L), 0))
                .containsExactlyInAnyOrder(cashier.getId(), rows.bob().getId());
        assertThat(orderDetailService.findPendingForAdjustmentUsersByPosId(companyId, rows.second().getId())).isEmpty();
        assertThat(ids(orderDetailService.findPendingForAdjustmentDevicesByUserIdAndPosId(companyId, 0L,
                rows.bob().getId()), 0)).containsExactly(device.getId());
    }

    @Test
    void pagesAndListsAllDetailsWithTheirFilters() {
        Rows rows = detailRows();
        Long companyId = company.getId();

        Page<Object> page = orderDetailService.findAll(0L, 0L, companyId, 0L, "", FROM, TO, PageRequest.of(0, 2));
        assertThat(page.getTotalElements()).isEqualTo(3);
        assertThat(page.getContent()).hasSize(2);
        assertThat(ids(orderDetailService.findAll(0L, 0L, companyId, 0L, "", FROM, TO, PageRequest.of(0, 10)), 0))
                .containsExactlyInAnyOrder(rows.pendingSale(), rows.pendingPayout(), rows.sale());
        assertThat(ids(orderDetailService.findAll(0L, 0L, companyId, 0L, "DELETED", FROM, TO, PageRequest.of(0, 10)), 0))
                .containsExactly(rows.deleted());
        assertThat(ids(orderDetailService.findAll(rows.second().getId(), cashier.getId(), companyId,
                rows.other().getId(), "ENABLED", FROM, TO, PageRequest.of(0, 10)), 0)).containsExactly(rows.sale());
        assertThat(ids(orderDetailService.findAll(0L, 0L, companyId, 0L, "", FROM.minus(2, ChronoUnit.DAYS),
                FROM, PageRequest.of(0, 10)), 0)).containsExactly(rows.pendingBefore());

        assertThat(ids(orderDetailService.findAllPoses(companyId), 0))
                .containsExactlyInAnyOrder(pos.getId(), rows.second().getId());
        assertThat(ids(orderDetailService.findAllUsersByPosId(companyId, rows.second().getId()), 0))
                .containsExactly(cashier.getId());
        assertThat(ids(orderDetailService.findAllDevicesByUserIdAndPosId(companyId, 0L, cashier.getId()), 0))
                .containsExactlyInAnyOrder(device.getId(), rows.other().getId());
        assertThat(ids(orderDetailService.findAllDevicesByUserIdAndPosId(companyId, pos.getId(), 0L), 0))
                .containsExactly(device.getId());
    }
}
