/*
 * Drives the collection workflow against committed rows. Bill-acceptor and counter sales are
 * stored through the order service, and a collector linked to a slot machine creates collections.
 * The tests follow those collections through the pending, pending-approval, approved and denied
 * states. Along the way they check the totals and commission the service computes, and the marking
 * and release of sale details through processed_collection_id. They also check the collector's
 * amount limit and the paged report and filter-list queries. 0L and an empty status string are
 * passed where the tests expect a filter to be dropped.
 */
package com.privora.core.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.Collection;
import com.privora.core.entities.Collector;
import com.privora.core.entities.CollectorDevice;
import com.privora.core.entities.Company;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.Pos;
import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;
import com.privora.core.entities.counter.type.CounterTypeDefinedValue;
import com.privora.core.entities.dto.ApprovedCollectionDto;
import com.privora.core.entities.dto.CollectionDto;
import com.privora.core.entities.dto.OrdersSoldByDeviceAfterCollectionDto;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.entities.util.CollectionUtil;
import com.privora.core.exception.CollectorNotFoundException;
import com.privora.core.exception.CollectorReachedTheMaxAmountToCollectException;
import com.privora.core.exception.DeviceNotFoundForCollectorException;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

class CollectionServiceTest extends ServiceTestSupport {

    /**
     * One row per page, so the tests read totalElements for counts and the content only for the
     * first row.
     */
    private static final PageRequest PAGE = PageRequest.of(0, 1);

    @Autowired
    ICollectionService collectionService;

    /**
     * Same type as the inherited orderService field, which this one hides.
     */
    @Autowired
    IOrderService orderService;

    Company company;
    User admin;
    User accountant;
    ShiftSchedule shift;
    Pos pos;
    BoxBalance boxBalance;
    Device machine;
    Collector collector;
    CollectorDevice machineLink;
    Instant from;
    Instant to;

    @BeforeEach
    void setUp() {
        company = company();
        admin = user(company, RoleDefinedValue.ROLE_ADMIN);
        accountant = user(company, RoleDefinedValue.ROLE_ACCOUNTING);
        shift = shiftSchedule(company, admin);
        pos = pos(company, admin);
        boxBalance = openBoxBalance(admin, pos, shift);
        machine = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true);
        // The setup collector may collect up to 1000.0 and is linked to the machine at 10%
        // commission. from and to bracket now by a day on each side, so every record made during a
        // test falls inside them.
        collector = collector(1000.0);
        machineLink = link(collector, machine, 10.0, admin);
        from = Instant.now().minus(1, ChronoUnit.DAYS);
        to = Instant.now().plus(1, ChronoUnit.DAYS);
    }

    // --- fixtures -------------------------------------------------------------------------

    private Collector collector(double maxAmountToCollect) {
        return collector(company, shift, admin, maxAmountToCollect);
    }

    /** A paid sale on the machine's counter, stored through the program's order service. */
    private Long sale(Device d, OrderDetailTypeDefinedValue type, CounterTypeDefinedValue counter, int quantity, double amount) {
        // The total is quantity × amount, for example 10 × 5.0 = 50.0, paid in full into the
        // setup's open box; returns the sale detail's id.
        return sale(admin, d.getPos(), boxBalance, StatusDefinedValue.ENABLED, quantity * amount,
                detail(d, type, counter, quantity, amount, StatusDefinedValue.ENABLED));
    }

    private Long billAcceptorSale(Device d, int quantity, double amount) {
        return sale(d, OrderDetailTypeDefinedValue.CREDITS_FROM_DEVICE, CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR, quantity, amount);
    }

    private Collection newCollection(Collector c, Device d, StatusDefinedValue status, double collected, double gaveAway) {
        // Audited by the collector's own user with the chosen status. Collected credit counters
        // start at 0; the tests then read back the totals, commission and amount to deliver that
        // create stored.
        Collection collection = audit(new Collection(), c.getUser(), status, Instant.now());
        collection.setCollector(c);
        collection.setCompany(company);
        collection.setDevice(d);
        collection.setTransactionDate(Instant.now());
        collection.setCollectedAmount(collected);
        collection.setGaveAwayAmount(gaveAway);
        collection.setTotalCollectedCreditsIn(0);
        collection.setTotalCollectedCreditsOut(0);
        return collectionService.create(collection);
    }

    private Long processedCollectionOf(Long detailId) {
        // Reads the link from a sale detail to the collection that took it; null means no
        // collection holds the detail.
        return jdbcTemplate.queryForObject("SELECT processed_collection_id FROM order_details WHERE id = ?", Long.class, detailId);
    }

    private Collection approve(Collection collection) {
        // Only collections awaiting approval are found here, so this throws for a pending or an
        // already approved collection.
        Collection toApprove = collectionService.findCollectionToApproveById(collection.getId()).orElseThrow();
        // The caller sets the approved status, approver and approval date before handing the
        // entity to approveCollection.
        toApprove.setStatus(StatusDefinedValue.DEVICE_COLLECTION_APPROVED);
        toApprove.setApprovedBy(accountant);
        toApprove.setUpdatedBy(accountant);
        toApprove.setApprovedTransactionDate(Instant.now());
        return collectionService.approveCollection(toApprove);
    }

    // --- tests ----------------------------------------------------------------------------

    @Test
    void createComputesTotalsAndMarksTheDeviceOrderDetails() {
        Long first = billAcceptorSale(machine, 10, 5.0);
        Long second = billAcceptorSale(machine, 4, 5.0);
        // COUNTER_E credits from the device count as amount out: 3 × 2.0 = 6.0 over 3 credits.
        Long out = sale(machine, OrderDetailTypeDefinedValue.CREDITS_FROM_DEVICE, CounterTypeDefinedValue.COUNTER_E, 3, 2.0);
        assertThat(collectionService.checkIfDeviceCanBeCollected(machine.getId(), collector.getId())).contains(true);

        Collection created = newCollection(collector, machine, StatusDefinedValue.PENDING_DEVICE_COLLECTION_APPROVAL, 200.0, 20.0);

        Collection stored = find(Collection.class, created.getId());
        assertThat(stored.getCollectorCommissionPercentage()).isEqualTo(10.0);
        // With the 10% link: 200.0 collected − 20.0 given away − 20.0 commission on the collected
        // amount = 160.0 to deliver.
        assertThat(stored.getTotalToDeliver()).isEqualTo(160.0);
        // Amount in is 50.0 + 20.0 = 70.0 from the two bill-acceptor sales, over 10 + 4 = 14
        // credits.
        assertThat(stored.getTotalAmountIn()).isEqualTo(70.0);
        assertThat(stored.getTotalCreditsIn()).isEqualTo(14);
        assertThat(stored.getTotalAmountOut()).isEqualTo(6.0);
        assertThat(stored.getTotalCreditsOut()).isEqualTo(3);
        assertThat(stored.getPos().getId()).isEqualTo(pos.getId());
        assertThat(stored.getShiftSchedule().getId()).isEqualTo(shift.getId());
        // The pos, the setup shift and the device's 50.0 hopper amount are stored on the
        // collection.
        assertThat(stored.getInitialHopperAmount()).isEqualTo(50.0);
        // The last device detail is the most recent of the three sales, the COUNTER_E one.
        assertThat(stored.getLastDeviceOrderDetail().getId()).isEqualTo(out);
        // All three details now point at the collection. The collector's pending-approval sum,
        // converted through its text to a Double, holds the 200.0. Once the details are marked,
        // the device has nothing left to collect.
        assertThat(List.of(first, second, out)).allSatisfy(o -> assertThat(processedCollectionOf(o)).isEqualTo(created.getId()));
        assertThat(collectionService.sumCollectionsPendingForApproval(collector.getId()).map(Object::toString).map(Double::valueOf)).contains(200.0);
        assertThat(collectionService.checkIfDeviceCanBeCollected(machine.getId(), collector.getId())).contains(false);
    }

    @Test
    void createRefusesAnUnknownCollectorAForeignDeviceAndAnAmountPastTheMaximum() {
        billAcceptorSale(machine, 10, 5.0);
        Device unlinked = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true);
        billAcceptorSale(unlinked, 1, 5.0);
        Collection foreign = new Collection();
        foreign.setCollector(collector);
        foreign.setCompany(company());
        foreign.setDevice(machine);
        // Scoped to a fresh company, the collection fails with CollectorNotFoundException because
        // the collector belongs to the setup company.
        assertThatThrownBy(() -> collectionService.create(foreign)).isInstanceOf(CollectorNotFoundException.class);
        // The unlinked device has sales but no CollectorDevice row for this collector.
        assertThatThrownBy(() -> newCollection(collector, unlinked, StatusDefinedValue.PENDING_DEVICE_COLLECTION_APPROVAL, 10.0, 0.0))
                .isInstanceOf(DeviceNotFoundForCollectorException.class);

        // 700.0 awaiting approval leaves 300.0 of the 1000.0 limit. 300.5 would bring the total to
        // 1000.5 and is refused.
        newCollection(collector, machine, StatusDefinedValue.PENDING_DEVICE_COLLECTION_APPROVAL, 700.0, 0.0);
        Device second = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true);
        link(collector, second, 10.0, admin);
        Long sale = billAcceptorSale(second, 2, 5.0);
        assertThatThrownBy(() -> newCollection(collector, second, StatusDefinedValue.PENDING_DEVICE_COLLECTION_APPROVAL, 300.5, 0.0))
                .isInstanceOf(CollectorReachedTheMaxAmountToCollectException.class);
        // A refused create leaves the sale unmarked and stores no collection row for that device.
        assertThat(processedCollectionOf(sale)).isNull();
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM collections WHERE device_id = ?", Integer.class, second.getId())).isZero();

        // Exactly 300.0 brings the total to 1000.0 and is accepted, so the limit is inclusive.
        Collection atTheLimit = newCollection(collector, second, StatusDefinedValue.PENDING_DEVICE_COLLECTION_APPROVAL, 300.0, 0.0);
        assertThat(processedCollectionOf(sale)).isEqualTo(atTheLimit.getId());
    }

    @Test
    void collectPendingTakesTheCommissionOfTheCollectorDeviceLink() {
        billAcceptorSale(machine, 10, 5.0);
        CollectorDevice link = machineLink;
        // Created as PENDING_DEVICE_COLLECTION with zero amounts, to be completed later through
        // collectPending.
        Collection pending = newCollection(collector, machine, StatusDefinedValue.PENDING_DEVICE_COLLECTION, 0.0, 0.0);
        Collector other = collector(1000.0);
        // The pending lookup is scoped to the collector, so another collector gets nothing.
        assertThat(collectionService.findPendingCollectionById(other.getId(), pending.getId())).isEmpty();
        // The link's commission changes to 12% after the collection was created; the assertions
        // below expect collectPending to use this current value.
        link.setCommissionPercentage(12.0);
        merge(link);

        Collection toCollect = collectionService.findPendingCollectionById(collector.getId(), pending.getId()).orElseThrow();
        toCollect.setCollectedAmount(500.0);
        toCollect.setGaveAwayAmount(20.0);
        toCollect.setStatus(StatusDefinedValue.PENDING_DEVICE_COLLECTION_APPROVAL);
        toCollect.setPendingTransactionDate(Instant.now());
        collectionService.collectPending(toCollect);

        Collection stored = find(Collection.class, pending.getId());
        assertThat(stored.getStatus()).isEqualTo(StatusDefinedValue.PENDING_DEVICE_COLLECTION_APPROVAL);
        assertThat(stored.getCollectorCommissionPercentage()).isEqualTo(12.0);
        // 500.0 − 20.0 given away − 12% of 500.0 (60.0) = 420.0 to deliver.
        assertThat(stored.getTotalToDeliver()).isEqualTo(420.0);
        // Once a collection awaits approval, it is no longer returned as a pending collection.
        assertThat(collectionService.findPendingCollectionById(collector.getId(), pending.getId())).isEmpty();

        link.setStatus(StatusDefinedValue.DELETED);
        merge(link);
        // With the link deleted, collectPending refuses the device for this collector.
        assertThatThrownBy(() -> collectionService.collectPending(stored)).isInstanceOf(DeviceNotFoundForCollectorException.class);
    }

    @Test
    void pendingAndPendingApprovalPagesFilterByPosDeviceCollectorAndStatus() {
        Pos otherPos = pos(company, admin);
        Device otherMachine = device(otherPos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true);
        link(collector, otherMachine, 10.0, admin);
        billAcceptorSale(machine, 10, 5.0);
        billAcceptorSale(otherMachine, 10, 5.0);
        Collection pending = newCollection(collector, machine, StatusDefinedValue.PENDING_DEVICE_COLLECTION, 0.0, 0.0);
        // The pending collection sits on the machine at pos and the awaiting one on otherMachine
        // at otherPos; both belong to the setup collector.
        Collection awaiting = newCollection(collector, otherMachine, StatusDefinedValue.PENDING_DEVICE_COLLECTION_APPROVAL, 100.0, 0.0);
        Long c = collector.getId();
        Long co = company.getId();

        // 0L for pos and device drops those filters; only the PENDING_DEVICE_COLLECTION row is
        // counted.
        Page<Object> pendingPage = collectionService.findPendingCollectionsByCollectorAndPosAndDevice(0L, 0L, c, co, PAGE);
        assertThat(pendingPage.getTotalElements()).isEqualTo(1);
        assertThat(CollectionUtil.buildPendingCollectionTableDtoFrom(pendingPage.getContent().get(0)).getId()).isEqualTo(pending.getId());
        // The pending collection is on neither otherPos nor otherMachine, so both filtered counts
        // are zero.
        assertThat(collectionService.findPendingCollectionsByCollectorAndPosAndDevice(otherPos.getId(), 0L, c, co, PAGE).getTotalElements()).isZero();
        assertThat(collectionService.findPendingCollectionsByCollectorAndPosAndDevice(0L, otherMachine.getId(), c, co, PAGE).getTotalElements()).isZero();
        assertThat(ids(collectionService.findAllEnabledPendingCollectionPoses(c, co), 0)).containsExactly(pos.getId());
        assertThat(ids(collectionService.findAllEnabledPendingCollectionDevices(0L, c, co), 0)).containsExactly(machine.getId());
        assertThat(collectionService.findAllEnabledPendingCollectionDevices(otherPos.getId(), c, co)).isEmpty();

        // An empty status matches both rows, so this query also returns PENDING_DEVICE_COLLECTION
        // collections.
        Page<Object> both = collectionService.findPendingApprovalCollectionsByCollectorAndPosAndDeviceAndStatus(0L, 0L, c, co, "", PAGE);
        assertThat(both.getTotalElements()).isEqualTo(2);
        // Collector 0L matches any collector; naming the status keeps only the awaiting row.
        Page<Object> onlyAwaiting = collectionService.findPendingApprovalCollectionsByCollectorAndPosAndDeviceAndStatus(0L, 0L, 0L, co,
                StatusDefinedValue.PENDING_DEVICE_COLLECTION_APPROVAL.name(), PAGE);
        assertThat(onlyAwaiting.getTotalElements()).isEqualTo(1);
        CollectionDto row = CollectionUtil.buildPendingApprovalCollectionTableDtoFrom(onlyAwaiting.getContent().get(0));
        assertThat(row.getId()).isEqualTo(awaiting.getId());
        assertThat(row.getPos().getId()).isEqualTo(otherPos.getId());
        // A commission amount of 10.0 is 10% of the 100.0 collected.
        assertThat(row.getCollectorCommissionAmount()).isEqualTo(10.0);
        // Filtering to pos and machine leaves only the pending collection.
        assertThat(collectionService.findPendingApprovalCollectionsByCollectorAndPosAndDeviceAndStatus(pos.getId(), machine.getId(), c, co, "", PAGE)
                .getTotalElements()).isEqualTo(1);
        assertThat(ids(collectionService.findAllEnabledPendingApprovalCollectionCollectors("", co), 0)).containsExactly(c);
        assertThat(ids(collectionService.findAllEnabledPendingApprovalCollectionPoses(c, "", co), 0)).containsExactlyInAnyOrder(pos.getId(), otherPos.getId());
        // With the PENDING_DEVICE_COLLECTION status only the pending collection's pos is listed.
        assertThat(ids(collectionService.findAllEnabledPendingApprovalCollectionPoses(0L, StatusDefinedValue.PENDING_DEVICE_COLLECTION.name(), co), 0))
                .containsExactly(pos.getId());
        assertThat(ids(collectionService.findAllEnabledPendingApprovalCollectionDevices(otherPos.getId(), c, "", co), 0)).containsExactly(otherMachine.getId());
    }

    @Test
    void approveBuildsAnOrderAndFeedsTheApprovedReports() {
        // One sale of 40 × 5.0 = 200.0, matching the 200.0 collected below.
        billAcceptorSale(machine, 40, 5.0);
        Collection awaiting = newCollection(collector, machine, StatusDefinedValue.PENDING_DEVICE_COLLECTION_APPROVAL, 200.0, 20.0);
        Collection stillPending = pendingOnAnotherMachine();
        // A collection still in PENDING_DEVICE_COLLECTION cannot be approved, and before any
        // approval the device has no processed collection.
        assertThat(collectionService.findCollectionToApproveById(stillPending.getId())).isEmpty();
        assertThat(collectionService.findLastEnabledProcessedCollection(collector.getId(), machine.getId())).isEmpty();

        approve(awaiting);

        Collection stored = find(Collection.class, awaiting.getId());
        assertThat(stored.getStatus()).isEqualTo(StatusDefinedValue.DEVICE_COLLECTION_APPROVED);
        OrderDetail detail = find(OrderDetail.class, stored.getOrderDetail().getId());
        // Approval writes an order detail typed DEVICE_COLLECTION_APPROVED for the 160.0 to
        // deliver, inside an order with the same total.
        assertThat(detail.getOrderDetailType()).isEqualTo(OrderDetailTypeDefinedValue.DEVICE_COLLECTION_APPROVED);
        assertThat(detail.getAmount()).isEqualTo(160.0);
        assertThat(find(Order.class, detail.getOrder().getId()).getTotalAmount()).isEqualTo(160.0);
        // An approved collection can't be approved again, and it becomes the device's last
        // processed collection.
        assertThat(collectionService.findCollectionToApproveById(awaiting.getId())).isEmpty();
        assertThat(collectionService.findLastEnabledProcessedCollection(collector.getId(), machine.getId()).map(Collection::getId)).contains(awaiting.getId());
        // After approval the device has nothing to collect until a new 5.0 sale is made.
        assertThat(collectionService.checkIfDeviceCanBeCollected(machine.getId(), collector.getId())).contains(false);
        billAcceptorSale(machine, 1, 5.0);
        assertThat(collectionService.checkIfDeviceCanBeCollected(machine.getId(), collector.getId())).contains(true);

        Long co = company.getId();
        Long c = collector.getId();
        Page<Object> page = collectionService.findApprovedCollectionsByDeviceIdAndPosIdAndCollectorIdAndDateRange(co, c, pos.getId(), machine.getId(), from, to, PAGE);
        assertThat(page.getTotalElements()).isEqualTo(1);
        ApprovedCollectionDto row = CollectionUtil.buildApprovedCollection(page.getContent().get(0));
        assertThat(row.getCollectionId()).isEqualTo(awaiting.getId());
        assertThat(row.getAccountantId()).isEqualTo(accountant.getId());
        // The commission of 20.0 is 10% of the 200.0 collected, and the benefits of 160.0 equal
        // the amount to deliver.
        assertThat(row.getCollectorCommissionAmount()).isEqualTo(20.0);
        assertThat(row.getBenefits()).isEqualTo(160.0);
        ApprovedCollectionDto total = CollectionUtil.buildApprovedCollection(
                collectionService.findTotalApprovedCollectionsByDeviceIdAndPosIdAndCollectorIdAndDateRange(co, c, 0L, 0L, from, to).orElseThrow());
        // Totals with 0L for pos and device sum the single approved row: 200.0 collected, 20.0
        // given away, 20.0 commission, 160.0 benefits.
        assertThat(List.of(total.getCollectedAmount(), total.getGaveAwayAmount(), total.getCollectorCommissionAmount(), total.getBenefits()))
                .containsExactly(200.0, 20.0, 20.0, 160.0);
        // The other collector has only a pending collection, and a range that starts at to
        // excludes the approval made now, so both counts are zero.
        assertThat(collectionService.findApprovedCollectionsByDeviceIdAndPosIdAndCollectorIdAndDateRange(co, stillPending.getCollector().getId(), 0L, 0L, from, to, PAGE)
                .getTotalElements()).isZero();
        assertThat(collectionService.findApprovedCollectionsByDeviceIdAndPosIdAndCollectorIdAndDateRange(co, 0L, 0L, 0L, to, to.plusSeconds(60), PAGE)
                .getTotalElements()).isZero();
        assertThat(collectionService.findApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(co, accountant.getId(), c, pos.getId(),
                machine.getId(), from, to, PAGE).getTotalElements()).isEqualTo(1);
        // The admin approved nothing, so the page is empty, while the totals query below still
        // returns a row with zero benefits.
        assertThat(collectionService.findApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(co, admin.getId(), 0L, 0L, 0L, from, to,
                PAGE).getTotalElements()).isZero();
        assertThat(CollectionUtil.buildApprovedCollection(collectionService.findTotalApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(
                co, accountant.getId(), 0L, 0L, 0L, from, to).orElseThrow()).getBenefits()).isEqualTo(160.0);
        assertThat(CollectionUtil.buildApprovedCollection(collectionService.findTotalApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(
                co, admin.getId(), 0L, 0L, 0L, from, to).orElseThrow()).getBenefits()).isZero();

        // Each filter list is derived from approved collections only, so the admin, who approved
        // nothing, yields no collectors.
        assertThat(ids(collectionService.findAllAccountantsForApprovedCollections(co), 0)).containsExactly(accountant.getId());
        assertThat(ids(collectionService.findAllCollectorsForApprovedCollections(co), 0)).containsExactly(c);
        assertThat(ids(collectionService.findAllCollectorsForApprovedCollectionsByAccountantId(co, admin.getId()), 0)).isEmpty();
        assertThat(ids(collectionService.findAllPosesForApprovedCollectionsByCollectorId(co, c), 0)).containsExactly(pos.getId());
        assertThat(ids(collectionService.findAllPosesForApprovedCollectionsByAccountantIdAndCollectorId(co, accountant.getId(), c), 0)).containsExactly(pos.getId());
        assertThat(ids(collectionService.findAllDevicesAfterCollectionByCollectorIdAndPosId(co, c, pos.getId()), 0)).containsExactly(machine.getId());
        assertThat(ids(collectionService.findAllDevicesAfterCollectionByAccountantIdAndCollectorIdAndPosId(co, accountant.getId(), c, 0L), 0))
                .containsExactly(machine.getId());
    }

    @Test
    void denyBuildsAZeroOrderAndReleasesTheOrderDetails() {
        Long sale = billAcceptorSale(machine, 10, 5.0);
        // 50.0 collected against the single 10 × 5.0 sale.
        Collection awaiting = newCollection(collector, machine, StatusDefinedValue.PENDING_DEVICE_COLLECTION_APPROVAL, 50.0, 0.0);
        Collection pending = pendingOnAnotherMachine();
        // Unlike approval, denial also accepts a collection still in PENDING_DEVICE_COLLECTION.
        assertThat(collectionService.findCollectionToDenyById(pending.getId())).isPresent();

        Collection toDeny = collectionService.findCollectionToDenyById(awaiting.getId()).orElseThrow();
        toDeny.setStatus(StatusDefinedValue.DEVICE_COLLECTION_DENIED);
        toDeny.setDeniedBy(accountant);
        toDeny.setUpdatedBy(accountant);
        toDeny.setDeniedTransactionDate(Instant.now());
        collectionService.denyCollection(toDeny);

        Collection stored = find(Collection.class, awaiting.getId());
        assertThat(stored.getStatus()).isEqualTo(StatusDefinedValue.DEVICE_COLLECTION_DENIED);
        OrderDetail detail = find(OrderDetail.class, stored.getOrderDetail().getId());
        // Denial records an order detail typed DEVICE_COLLECTION_DENIED with amount 0, and it
        // clears the sale's processed_collection_id so the sale can be collected again.
        assertThat(detail.getOrderDetailType()).isEqualTo(OrderDetailTypeDefinedValue.DEVICE_COLLECTION_DENIED);
        assertThat(detail.getAmount()).isZero();
        assertThat(processedCollectionOf(sale)).isNull();
        // A denied collection can't be denied a second time.
        assertThat(collectionService.findCollectionToDenyById(awaiting.getId())).isEmpty();
    }

    @Test
    void ordersSoldAfterTheLastApprovedCollection() {
        // With no sales yet, the device has nothing to collect.
        assertThat(collectionService.checkIfDeviceCanBeCollected(machine.getId(), collector.getId())).contains(false);
        billAcceptorSale(machine, 10, 5.0);
        // A credits-in sale with no counter type: 2 × 10.0 = 20.0.
        sale(machine, OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE, null, 2, 10.0);
        sale(machine, OrderDetailTypeDefinedValue.CREDITS_FROM_DEVICE, CounterTypeDefinedValue.COUNTER_E, 3, 1.0);
        Long co = company.getId();
        assertThat(ids(collectionService.findAllPosesAfterCollection(co), 0)).containsExactly(pos.getId());
        assertThat(ids(collectionService.findAllDevicesAfterCollectionByPosId(co, pos.getId()), 0)).containsExactly(machine.getId());
        // 70.0 sold = 50.0 bill-acceptor + 20.0 credits-in; the 3 × 1.0 COUNTER_E sale is not
        // included.
        assertThat(totalSold(0L)).isEqualTo(70.0);

        approve(newCollection(collector, machine, StatusDefinedValue.PENDING_DEVICE_COLLECTION_APPROVAL, 50.0, 0.0));
        // Right after approval the unfiltered page still reports one row, while no pos is listed
        // as having sales after collection.
        assertThat(collectionService.findOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(co, 0L, 0L, from, to, PAGE).getTotalElements()).isEqualTo(1);
        assertThat(collectionService.findAllPosesAfterCollection(co)).isEmpty();
        billAcceptorSale(machine, 6, 5.0);
        Device second = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true);
        // second is linked to no collector, yet its 4 × 10.0 = 40.0 enters the sold totals.
        billAcceptorSale(second, 4, 10.0);

        Page<Object> page = collectionService.findOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(co, pos.getId(), machine.getId(), from, to, PAGE);
        assertThat(page.getTotalElements()).isEqualTo(1);
        OrdersSoldByDeviceAfterCollectionDto row = CollectionUtil.buildOrdersSoldByDeviceDtoFromDeviceTotalsAfterCollection(page.getContent().get(0));
        assertThat(row.getDeviceId()).isEqualTo(machine.getId());
        // The expected 50.0 equals the 6 × 5.0 = 30.0 sold since approval plus the 20.0 credits-in
        // sale made before it.
        assertThat(row.getTotalSold()).isEqualTo(50.0);
        assertThat(totalSold(machine.getId())).isEqualTo(50.0);
        // 90.0 = the machine's 50.0 + the second device's 40.0.
        assertThat(totalSold(0L)).isEqualTo(90.0);
        // A range that starts after now matches no sale, yet the totals query still yields a row,
        // with zero sold.
        assertThat(CollectionUtil.buildOrdersSoldByDeviceDtoFromDeviceTotalsAfterCollection(collectionService
                .findTotalOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(co, 0L, 0L, to, to.plusSeconds(60)).orElseThrow()).getTotalSold()).isZero();
    }

    private double totalSold(Long deviceId) {
        // Pos filter 0 with the given device, where 0L means every device; orElseThrow expects the
        // totals query to return a row.
        return CollectionUtil.buildOrdersSoldByDeviceDtoFromDeviceTotalsAfterCollection(collectionService
                .findTotalOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(company.getId(), 0L, deviceId, from, to).orElseThrow()).getTotalSold();
    }

    private Collection pendingOnAnotherMachine() {
        // A second collector with its own machine at 5% commission and one 5.0 sale, holding a
        // PENDING_DEVICE_COLLECTION collection. Tests use it as the state that approval rejects
        // and denial accepts.
        Collector other = collector(1000.0);
        Device otherMachine = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true);
        link(other, otherMachine, 5.0, admin);
        billAcceptorSale(otherMachine, 1, 5.0);
        return newCollection(other, otherMachine, StatusDefinedValue.PENDING_DEVICE_COLLECTION, 0.0, 0.0);
    }
}
