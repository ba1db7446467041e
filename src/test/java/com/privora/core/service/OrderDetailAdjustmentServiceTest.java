/*
 * Tests the adjustment service against a live database. Each test builds orders through the shared
 * support class and passes an adjustment built by adjustment either to create or to the listing
 * queries. It then reads the rows back with SQL or through box(). The box-balance tests rely on
 * newBox replacing the inherited box with known totals before each adjustedBox call, because every
 * order booked by sale goes to whatever box the field holds at that moment.
 */
package com.privora.core.service;

import static com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue.*;
import static com.privora.core.entities.status.StatusDefinedValue.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.privora.core.entities.*;
import com.privora.core.entities.adjustment.type.AdjustmentTypeDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.entities.util.OrderDetailAdjustmentUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;

/**
 * Inherits the company, pos, cashier Ann Lee, shift, box and slot machine that are rebuilt before
 * each test.
 */
class OrderDetailAdjustmentServiceTest extends OrderTestSupport {

    @Autowired
    IOrderDetailAdjustmentService adjustmentService;

    /** A new box with sold 50, paid 60, returned 10 and current 150, open or closed. */
    private void newBox(boolean closed) {
        // Reassigns the shared box field, so later sale calls book their orders against this box
        // and box() reads this box back.
        box = openBoxBalance(cashier, pos, shift);
        box.setTotalSoldAmount(50.0);
        box.setTotalPaidAmount(60.0);
        box.setTotalReturnedAmount(10.0);
        box.setCurrentAmount(150.0);
        // The closed flag decides the fifth value box() returns: the tests expect closing to equal
        // current on a closed box (145 and 141 below) and 0 on an open one.
        box.setIsClosed(closed);
        // The returned instance replaces the field, because its id is the one that box() and the
        // SQL filters use.
        box = merge(box);
    }

    /**
     * Builds an unsaved adjustment of the given detail, with the statuses and amounts before and
     * after; callers either pass it to create or persist it directly to seed the listing queries.
     */
    private OrderDetailAdjustment adjustment(Long detailId, User by, Instant when, double amountToAdjust,
            double adjusted, double paidToAdjust, double adjustedPaid, StatusDefinedValue from, StatusDefinedValue to) {
        OrderDetail detail = find(OrderDetail.class, detailId);
        // The audit fields name the cashier as creator whichever user is passed as by; only
        // updatedBy and adjustedBy take that user.
        OrderDetailAdjustment adjustment = audit(new OrderDetailAdjustment(), cashier, ENABLED, when);
        adjustment.setUpdatedBy(by);
        adjustment.setTransactionDate(when);
        adjustment.setAmountToAdjust(amountToAdjust);
        adjustment.setAdjustedAmount(adjusted);
        adjustment.setPaidAmountToAdjust(paidToAdjust);
        adjustment.setAdjustedPaidAmount(adjustedPaid);
        adjustment.setStatusToAdjust(from);
        adjustment.setAdjustedStatus(to);
        adjustment.setReason("counted again");
        // The adjustment type is looked up by the name of the detail type's constant, so valueOf
        // throws IllegalArgumentException for a detail type with no adjustment type of the same
        // name.
        adjustment.setAdjustmentType(AdjustmentTypeDefinedValue.valueOf(detail.getOrderDetailType().name()));
        adjustment.setOrderDetail(detail);
        adjustment.setAdjustedBy(by);
        adjustment.setPos(pos);
        // The device is read through the detail's device link, so the detail must have been saved
        // with one.
        adjustment.setDevice(detail.getOrderDetailDevice().getDevice());
        adjustment.setCompany(company);
        return adjustment;
    }

    /** Adjusts a new one-detail order of the box, unit amount 1 for credits in; returns the box afterwards. */
    private List<Double> adjustedBox(OrderDetailTypeDefinedValue type, StatusDefinedValue from, StatusDefinedValue to,
            double amountToAdjust, double adjusted, double adjustedPaid) {
        // Both branches give the detail a value equal to amountToAdjust: credits in use quantity
        // amountToAdjust at unit 1.0 (20 credits at 1.0), and other types use one unit worth
        // amountToAdjust (1 at 8.0).
        boolean creditsIn = type == CREDITS_IN_FOR_DEVICE;
        Long detailId = sale(device, IN_RANGE, from, type, null, creditsIn ? (int) amountToAdjust : 1,
                creditsIn ? 1.0 : amountToAdjust);
        // Only credits in carry a paid amount to adjust, equal to the amount; payouts pass 0,
        // matching sale, which books a payout as returned only.
        adjustmentService.create(adjustment(detailId, cashier, Instant.now(), amountToAdjust, adjusted,
                creditsIn ? amountToAdjust : 0, adjustedPaid, from, to));
        return box();
    }

    /**
     * The detail starts as 10 credits at 2.0, an order of 20 still pending adjustment; the
     * supervisor's adjustment raises it to 25 sold and 30 paid and enables it.
     */
    @Test
    void createMovesTheDetailItsOrderAndTheBoxAndResumesTheDevice() {
        newBox(false);
        Long detailId = sale(device, IN_RANGE, PENDING_ORDER_ADJUSTMENT, CREDITS_IN_FOR_DEVICE, null, 10, 2.0);
        User supervisor = userAt(pos, "Sue", "Boss");

        OrderDetailAdjustment created = adjustmentService.create(adjustment(detailId, supervisor, Instant.now(), 20,
                25, 20, 30, PENDING_ORDER_ADJUSTMENT, ENABLED));

        assertThat(jdbcTemplate.queryForMap("SELECT adjusted_amount, adjusted_status, order_detail_id FROM"
                + " order_details_adjustments WHERE id = ?", created.getId())).containsValues(25.0, "ENABLED", detailId);
        // The detail holds quantity 12 once 25 is spread at unit amount 2.0, the order's returned
        // 5 is 30 paid minus 25 total, and the supervisor becomes the detail's updater.
        assertThat(jdbcTemplate.queryForMap("SELECT od.quantity, od.status, od.updated_by_id, o.total_amount,"
                + " o.paid_amount, o.returned_amount, o.status AS order_status FROM order_details od JOIN orders o"
                + " ON o.id = od.order_id WHERE od.id = ?", detailId))
                .containsValues(12, "ENABLED", supervisor.getId(), 25.0, 30.0, 5.0, "ENABLED");
        // The pending detail was not in the box before, so enabling it adds the adjusted values:
        // sold 50+25, paid 60+30, returned 10+5 and current 150+25, while closing stays 0 on the
        // open box.
        assertThat(box()).containsExactly(75.0, 90.0, 15.0, 175.0, 0.0);
        // create also queues a resume command for the detail's device, credited to the adjusting
        // user and not to the cashier.
        assertThat(jdbcTemplate.queryForMap("SELECT command_type, status, device_serial, created_by_id FROM"
                + " commands_to_send WHERE device_id = ?", device.getId())).containsValues("RESUME_DEVICE_WORK",
                "COMMAND_WAITING_TO_BE_ENCODED", device.getSerial(), supervisor.getId());
    }

    @Test
    void creditsInAdjustmentsMoveTheBoxAsTheirStatusesSay() {
        newBox(false);
        // Each case starts from a fresh box of 50/60/10/150; pending to failed leaves sold, paid
        // and returned at 50, 60 and 10.
        assertThat(adjustedBox(CREDITS_IN_FOR_DEVICE, PENDING_ORDER_ADJUSTMENT, CONFIRMATION_FAILED, 20, 20, 20))
                .containsExactly(50.0, 60.0, 10.0, 50.0, 0.0);
        newBox(false);
        // Failed to enabled adds the adjusted values: sold +20, paid +30, returned +10 (30 paid
        // less 20) and current +20.
        assertThat(adjustedBox(CREDITS_IN_FOR_DEVICE, CONFIRMATION_FAILED, ENABLED, 20, 20, 30))
                .containsExactly(70.0, 90.0, 20.0, 170.0, 0.0);
        newBox(false);
        // Enabled to failed takes away the original 20 sold and 20 paid, not the adjusted 25 paid,
        // which leaves returned at 10 and current at 130.
        assertThat(adjustedBox(CREDITS_IN_FOR_DEVICE, ENABLED, CONFIRMATION_FAILED, 20, 20, 25))
                .containsExactly(30.0, 40.0, 10.0, 130.0, 0.0);
        newBox(true);
        // Enabled to enabled applies the differences: sold 20→15 gives −5, paid 20→22 gives +2,
        // returned 0→7 gives +7 and current moves −5; on the closed box closing follows current at
        // 145.
        assertThat(adjustedBox(CREDITS_IN_FOR_DEVICE, ENABLED, ENABLED, 20, 15, 22))
                .containsExactly(45.0, 62.0, 17.0, 145.0, 145.0);
    }

    @Test
    void paidCreditsOutAdjustmentsMoveTheDetailOrderAndBox() {
        newBox(true);
        // A failed payout that becomes paid adds its adjusted 9 to returned (10→19) and takes it
        // from current (150→141); sold and paid stay unchanged and closing follows current.
        assertThat(adjustedBox(PAID_CREDITS_OUT_FROM_DEVICE, CONFIRMATION_FAILED, PAID, 8, 9, 0))
                .containsExactly(50.0, 60.0, 19.0, 141.0, 141.0);
        // Filtering by box id finds only this order, because newBox opened a new box just before;
        // the detail keeps quantity 1 with amount 9, and its order books 9 returned with a zero
        // total.
        assertThat(jdbcTemplate.queryForMap("SELECT od.quantity, od.amount, o.returned_amount, o.total_amount FROM"
                + " order_details od JOIN orders o ON o.id = od.order_id WHERE o.box_balance_id = ?", box.getId()))
                .containsValues(1, 9.0, 9.0, 0.0);
        newBox(false);
        // Paid to failed moves returned from 10 down to 1 and current from 150 up to 159, both by
        // the adjusted 9 and not by the 8 to adjust.
        assertThat(adjustedBox(PAID_CREDITS_OUT_FROM_DEVICE, PAID, CONFIRMATION_FAILED, 8, 9, 0))
                .containsExactly(50.0, 60.0, 1.0, 159.0, 0.0);
        newBox(false);
        // Pending to paid with 8 adjusted down to 5 moves returned to 7 and current to 153, each
        // by the 3 between the two amounts.
        assertThat(adjustedBox(PAID_CREDITS_OUT_FROM_DEVICE, PENDING_ORDER_ADJUSTMENT, PAID, 8, 5, 0))
                .containsExactly(50.0, 60.0, 7.0, 153.0, 0.0);
    }

    /**
     * Seeds four adjustments: the supervisor's and the cashier's, both in range and at two poses,
     * plus a deleted one and one dated a day before FROM, which the paged query must leave out.
     */
    @Test
    void pagesAndListsAdjustmentsWithTheirFilters() {
        Pos second = pos(company, cashier);
        Device other = device(second, cashier, DeviceTypeDefinedValue.POT_O_GOLD_595, false);
        User supervisor = userAt(pos, "Sue", "Boss");
        Long first = sale(device, IN_RANGE, ENABLED, CREDITS_IN_FOR_DEVICE, null, 10, 1.0);
        // This order is placed at the second pos but is booked against the first pos's box.
        Long atSecond = saved(order(cashier, second, box, IN_RANGE, ENABLED, 4, 4, 0,
                detail(other, CREDITS_IN_FOR_DEVICE, null, 4, 1.0, ENABLED)));
        OrderDetailAdjustment bySupervisor = persist(adjustment(first, supervisor, IN_RANGE, 10, 12, 10, 12, ENABLED,
                ENABLED));
        OrderDetailAdjustment byCashier = adjustment(atSecond, cashier, IN_RANGE, 4, 3, 4, 4, ENABLED, ENABLED);
        // adjustment always sets the first pos, so the pos is overridden here for the second-pos
        // filters below.
        byCashier.setPos(second);
        persist(byCashier);
        OrderDetailAdjustment deleted = adjustment(first, cashier, IN_RANGE, 10, 11, 10, 11, ENABLED, ENABLED);
        deleted.setStatus(DELETED);
        persist(deleted);
        persist(adjustment(first, cashier, FROM.minus(1, ChronoUnit.DAYS), 10, 11, 10, 11, ENABLED, ENABLED));
        Long companyId = company.getId();

        // Zero user, pos and device ids apply no filter, so only status and date range narrow the
        // result to the two in-range enabled adjustments.
        Page<Object> page = adjustmentService.findAll(companyId, 0L, 0L, 0L, FROM, TO, PAGE);
        assertThat(page.getTotalElements()).isEqualTo(2);
        // Column 17 holds the adjusting user's full name and column 18 the adjusted amount minus
        // the original: 12−10 = 2 for Sue Boss and 3−4 = −1 for Ann Lee.
        assertThat(rows(page)).extracting(r -> r.get(17), r -> r.get(18))
                .containsExactlyInAnyOrder(tuple("Sue Boss", 2.0), tuple("Ann Lee", -1.0));
        // Each row is also turned into a DTO through OrderDetailAdjustmentUtil, which keeps the
        // adjustment id and its transaction date.
        assertThat(page.getContent()).map(OrderDetailAdjustmentUtil::buildDtoFrom).extracting(dto -> dto.getId(),
                dto -> dto.getTransactionDate()).containsExactlyInAnyOrder(tuple(bySupervisor.getId(), IN_RANGE),
                tuple(byCashier.getId(), IN_RANGE));
        // Filtering by cashier, second pos and that pos's machine keeps only the cashier's
        // adjustment; the supervisor has none at the second pos.
        assertThat(ids(adjustmentService.findAll(companyId, cashier.getId(), second.getId(), other.getId(), FROM, TO,
                PAGE), 0)).containsExactly(byCashier.getId());
        assertThat(adjustmentService.findAll(companyId, supervisor.getId(), second.getId(), 0L, FROM, TO, PAGE)).isEmpty();

        // The filter lists give both poses, both users of the first pos and only the cashier at
        // the second pos; for the supervisor they give the first machine and none at the second
        // pos.
        assertThat(ids(adjustmentService.findAllPoses(companyId), 0)).containsExactlyInAnyOrder(pos.getId(), second.getId());
        assertThat(ids(adjustmentService.findAllUsersByPosId(pos.getId(), companyId), 0))
                .containsExactlyInAnyOrder(supervisor.getId(), cashier.getId());
        assertThat(ids(adjustmentService.findAllUsersByPosId(second.getId(), companyId), 0)).containsExactly(cashier.getId());
        assertThat(ids(adjustmentService.findAllDevicesByUserIdAndPosId(supervisor.getId(), 0L, companyId), 0))
                .containsExactly(device.getId());
        assertThat(adjustmentService.findAllDevicesByUserIdAndPosId(supervisor.getId(), second.getId(), companyId)).isEmpty();
    }
}
