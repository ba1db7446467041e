/*
 * Tests the order-detail service's lookups by id and status, the searches for the latest detail
 * pending confirmation or adjustment, the marking of a device's details with a collection, and the
 * paged listings with their filter lists. Each test builds its rows through the inherited sale,
 * order and detail helpers against the shared pos, cashier and slot machine. It then compares what
 * the service returns with ids or values read by SQL. Zero ids are passed wherever a filter is not
 * wanted.
 */
package com.privora.core.service;

import static com.privora.core.entities.counter.type.CounterTypeDefinedValue.*;
import static com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue.*;
import static com.privora.core.entities.status.StatusDefinedValue.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.privora.core.entities.*;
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

    /**
     * Unwraps a found detail to its id, or to null when the Optional is empty, so lookups can be
     * compared against plain ids.
     */
    private static Long id(Optional<OrderDetail> detail) {
        return detail.map(OrderDetail::getId).orElse(null);
    }

    /**
     * One order holds an enabled detail and a detail pending confirmation; each finder must return
     * only the detail whose status it names.
     */
    @Test
    void findsDetailsByIdStatusAndOrder() {
        Long orderId = orderService.create(order(cashier, pos, box, IN_RANGE, ENABLED, 15, 15, 0,
                detail(device, CREDITS_IN_FOR_DEVICE, null, 10, 1.0, ENABLED),
                detail(device, CREDITS_IN_FOR_DEVICE, null, 5, 1.0, PENDING_FOR_CONFIRMATION))).getId();
        Long enabled = detailIds(orderId).get(0);
        Long pending = detailIds(orderId).get(1);

        assertThat(id(orderDetailService.findEnabledById(enabled))).isEqualTo(enabled);
        // A matching id alone is not enough: the enabled lookup does not find the pending detail.
        assertThat(orderDetailService.findEnabledById(pending)).isEmpty();
        assertThat(id(orderDetailService.findByIdAndStatus(pending, PENDING_FOR_CONFIRMATION))).isEqualTo(pending);
        assertThat(id(orderDetailService.findPendingForConfirmationById(pending))).isEqualTo(pending);
        assertThat(orderDetailService.findEnabledByOrderId(orderId)).extracting(OrderDetail::getId).containsExactly(enabled);
    }

    /**
     * Creates a pending credits-in order through createAndSendCredits, which queues a command for
     * its detail, marks that command sent when asked, and returns the detail id.
     */
    private Long creditsSent(Instant when, boolean sent) {
        Long detailId = detailIds(orderService.createAndSendCredits(order(cashier, pos, box, when, PENDING_FOR_CONFIRMATION,
                5, 5, 0, detail(device, CREDITS_IN_FOR_DEVICE, null, 5, 1.0, PENDING_FOR_CONFIRMATION))).getId()).get(0);
        if (sent) {
            // Only the commands switched here to COMMAND_SENT make a detail eligible for the
            // latest-pending search; the others stay waiting to be encoded.
            jdbcTemplate.update("UPDATE commands_to_send SET status = 'COMMAND_SENT' WHERE order_detail_id = ?", detailId);
        }
        return detailId;
    }

    /**
     * Three pending details are created a day apart; the newest has an unsent command, so the
     * middle one is the latest that qualifies.
     */
    @Test
    void findsTheLatestDetailPendingForConfirmationWhoseCommandWasSent() {
        Long older = creditsSent(IN_RANGE.minus(1, ChronoUnit.DAYS), true);
        Long latest = creditsSent(IN_RANGE, true);
        creditsSent(IN_RANGE.plus(1, ChronoUnit.DAYS), false);

        // The device can be named by id or by serial with the same result.
        assertThat(id(orderDetailService.findLatestPendingForConfirmation(device.getId()))).isEqualTo(latest);
        assertThat(id(orderDetailService.findLatestPendingForConfirmation(device.getSerial()))).isEqualTo(latest);
        // Enabling the latest detail drops it from the pending set, so the search falls back to
        // the older sent one.
        jdbcTemplate.update("UPDATE order_details SET status = 'ENABLED' WHERE id = ?", latest);
        assertThat(id(orderDetailService.findLatestPendingForConfirmation(device.getId()))).isEqualTo(older);
        // An unknown serial gives an empty Optional.
        assertThat(orderDetailService.findLatestPendingForConfirmation("no-such-serial")).isEmpty();
    }

    /**
     * Persists a collection for the shared device whose last device order detail is the given one,
     * paid by a new collector, and returns its id.
     */
    private Long collectionId(Long lastDetailId) {
        Collection collection = audit(new Collection(), cashier);
        collection.setLastDeviceOrderDetail(find(OrderDetail.class, lastDetailId));
        collection.setCollector(collector(company, shift, cashier, 1000.0));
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
        collection.setTransactionDate(Instant.now());
        collection.setPos(pos);
        collection.setShiftSchedule(shift);
        collection.setCompany(company);
        collection.setTesting(false);
        return persist(collection).getId();
    }

    /**
     * Of four details naming the shared device, only the two credits-from-device lines ordered at
     * its own pos get marked; the credits-in sale and the line ordered at the second pos stay
     * unmarked.
     */
    @Test
    void marksAndUnmarksTheDevicesUncollectedDetailsWithACollection() {
        Pos second = pos(company, cashier);
        device(second, cashier, DeviceTypeDefinedValue.SLOT_MACHINE, false);
        Long sale = sale(device, IN_RANGE, ENABLED, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 10, 1.0);
        Long payout = sale(device, IN_RANGE, ENABLED, CREDITS_FROM_DEVICE, COUNTER_E, 4, 1.0);
        Long userSale = sale(device, IN_RANGE, ENABLED, CREDITS_IN_FOR_DEVICE, null, 5, 1.0);
        // This detail is ordered at the second pos yet names the shared device, so its staying
        // unmarked shows that the order's pos matters as well as the device.
        Long atOtherPos = saved(order(cashier, second, box, IN_RANGE, ENABLED, 3, 3, 0,
                detail(device, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 3, 1.0, ENABLED)));
        // The collection points at the payout as its last detail.
        Long collectionId = collectionId(payout);
        String processed = "SELECT processed_collection_id FROM order_details WHERE id = ?";

        orderDetailService.updateProcessedCollection(device.getId(), collectionId);

        assertThat(List.of(sale, payout)).allSatisfy(detail ->
                assertThat(jdbcTemplate.queryForObject(processed, Long.class, detail)).isEqualTo(collectionId));
        assertThat(List.of(userSale, atOtherPos)).allSatisfy(detail ->
                assertThat(jdbcTemplate.queryForObject(processed, Long.class, detail)).isNull());
        // With both lines marked, the device has nothing left to collect, so the totals come back
        // null.
        assertThat(orderService.getTotalsForCollection(device.getId())).isNull();

        // Removing by collection id clears the mark from the same two details.
        orderDetailService.removeProcessedCollection(collectionId);

        assertThat(List.of(sale, payout)).allSatisfy(detail ->
                assertThat(jdbcTemplate.queryForObject(processed, Long.class, detail)).isNull());
    }

    /**
     * Holds the entities and ids that detailRows creates, so tests can name each row.
     */
    private record Rows(Pos second, Device other, User bob, Long pendingSale, Long pendingPayout, Long sale,
            Long deleted, Long pendingBefore) {
    }

    /** Two details pending for adjustment, a sale at a second pos, a deleted sale and one pending before the range. */
    private Rows detailRows() {
        // The second pos and its machine hold the only enabled credits-in sale outside the first
        // pos.
        Pos second = pos(company, cashier);
        Device other = device(second, cashier, DeviceTypeDefinedValue.SLOT_MACHINE, false);
        User bob = userAt(pos, "Bob", "Ray");
        Long pendingSale = sale(device, IN_RANGE, PENDING_ORDER_ADJUSTMENT, CREDITS_IN_FOR_DEVICE, null, 10, 1.0);
        // Bob's payout is one unit at 5.0, booked as returned 5 only, and is still pending
        // adjustment.
        Long pendingPayout = saved(order(bob, pos, box, IN_RANGE, PENDING_ORDER_ADJUSTMENT, 0, 0, 5,
                detail(device, PAID_CREDITS_OUT_FROM_DEVICE, null, 1, 5.0, PENDING_ORDER_ADJUSTMENT)));
        Long sale = saved(order(cashier, second, box, IN_RANGE, ENABLED, 6, 6, 0,
                detail(other, CREDITS_IN_FOR_DEVICE, null, 3, 2.0, ENABLED)));
        // An enabled credits-from-device line that none of the listings below return, so its id is
        // not kept.
        sale(device, IN_RANGE, ENABLED, CREDITS_FROM_DEVICE, COUNTER_BILL_ACCEPTOR, 4, 1.0);
        Long deleted = sale(device, IN_RANGE, DELETED, CREDITS_IN_FOR_DEVICE, null, 2, 1.0);
        // Pending like pendingSale but dated a day before FROM, so only a range ending at FROM
        // finds it.
        Long before = sale(device, FROM.minus(1, ChronoUnit.DAYS), PENDING_ORDER_ADJUSTMENT, CREDITS_IN_FOR_DEVICE,
                null, 7, 1.0);
        return new Rows(second, other, bob, pendingSale, pendingPayout, sale, deleted, before);
    }

    @Test
    void pagesAndListsTheDetailsPendingForAdjustments() {
        Rows rows = detailRows();
        Long companyId = company.getId();

        // Only the two in-range pending details come back; the one before FROM and the enabled or
        // deleted ones do not.
        Page<Object> page = orderDetailService.findPendingForAdjustments(0L, 0L, companyId, 0L, FROM, TO, PAGE);
        assertThat(page.getTotalElements()).isEqualTo(2);
        // Each row is turned into a DTO through OrderDetailUtil that carries the order's
        // transaction date and the ordering user's first name.
        assertThat(page.getContent()).map(OrderDetailUtil::buildDtoFrom).extracting(dto -> dto.getId(),
                dto -> dto.getOrder().getTransactionDate(), dto -> dto.getOrder().getOrderUser().getName())
                .containsExactlyInAnyOrder(tuple(rows.pendingSale(), IN_RANGE, "Ann"),
                        tuple(rows.pendingPayout(), IN_RANGE, "Bob"));
        // Filtering by first pos, Bob and the shared device leaves his payout; the second pos has
        // nothing pending.
        assertThat(ids(orderDetailService.findPendingForAdjustments(pos.getId(), rows.bob().getId(), companyId,
                device.getId(), FROM, TO, PAGE), 0)).containsExactly(rows.pendingPayout());
        assertThat(orderDetailService.findPendingForAdjustments(rows.second().getId(), 0L, companyId, 0L, FROM, TO,
                PAGE)).isEmpty();

        // Both pending details share the IN_RANGE date, so Bob's order is moved a minute later to
        // make it the single latest one.
        jdbcTemplate.update("UPDATE orders SET transaction_date = ? WHERE id = (SELECT order_id FROM order_details"
                + " WHERE id = ?)", Timestamp.from(IN_RANGE.plusSeconds(60)), rows.pendingPayout());
        assertThat(id(orderDetailService.findLatestPendingForAdjustments(device.getId()))).isEqualTo(rows.pendingPayout());
        assertThat(id(orderDetailService.findLatestPendingForAdjustments(device.getSerial()))).isEqualTo(rows.pendingPayout());
        // The second machine's only detail is enabled, so nothing is pending for it.
        assertThat(orderDetailService.findLatestPendingForAdjustments(rows.other().getId())).isEmpty();

        // The filter lists cover pending details only: just the first pos, its two users, nobody
        // at the second pos, and Bob's one machine.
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

        // With an empty status, three in-range details count: both pending ones and the second-pos
        // sale. The deleted line and the credits-from-device line are absent. A page of two
        // returns two of the three while reporting a total of 3.
        Page<Object> page = orderDetailService.findAll(0L, 0L, companyId, 0L, "", FROM, TO, PageRequest.of(0, 2));
        assertThat(page.getTotalElements()).isEqualTo(3);
        assertThat(page.getContent()).hasSize(2);
        assertThat(ids(orderDetailService.findAll(0L, 0L, companyId, 0L, "", FROM, TO, PAGE), 0))
                .containsExactlyInAnyOrder(rows.pendingSale(), rows.pendingPayout(), rows.sale());
        // Asking for DELETED returns the deleted sale that the empty status left out.
        assertThat(ids(orderDetailService.findAll(0L, 0L, companyId, 0L, "DELETED", FROM, TO, PAGE), 0))
                .containsExactly(rows.deleted());
        // All four filters together narrow the result to the second-pos sale.
        assertThat(ids(orderDetailService.findAll(rows.second().getId(), cashier.getId(), companyId,
                rows.other().getId(), "ENABLED", FROM, TO, PAGE), 0)).containsExactly(rows.sale());
        // A range from two days before FROM up to FROM finds only the detail dated a day before
        // FROM.
        assertThat(ids(orderDetailService.findAll(0L, 0L, companyId, 0L, "", FROM.minus(2, ChronoUnit.DAYS), FROM,
                PAGE), 0)).containsExactly(rows.pendingBefore());

        // Both poses appear; only the cashier is listed at the second pos, the cashier has both
        // machines, and the first pos has only the shared device.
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
