/*
 * Records money collections from devices and serves the queries that list and total them. The
 * read-only finders pass their filters straight to CollectionRepository. The write paths each run
 * in one transaction that rolls back on any exception. create builds a collection from the enabled
 * collector, device and collector-device link, fills the device totals from the order service,
 * checks the collector's pending ceiling, saves, then has the order detail service record the new
 * collection for the device. collectPending recalculates commission and the amount to deliver.
 * approveCollection and denyCollection each create an order and link its first enabled detail to
 * the collection.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.Collection;
import com.privora.core.entities.Collector;
import com.privora.core.entities.CollectorDevice;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.entities.util.OrderUtil;
import com.privora.core.exception.CollectorNotFoundException;
import com.privora.core.exception.CollectorReachedTheMaxAmountToCollectException;
import com.privora.core.exception.DeviceNotFoundForCollectorException;
import com.privora.core.repository.CollectionRepository;
import com.privora.core.repository.CollectorDeviceRepository;
import com.privora.core.repository.CollectorRepository;
import com.privora.core.service.ICollectionService;
import com.privora.core.service.IOrderDetailService;
import com.privora.core.service.IOrderService;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import jakarta.persistence.EntityManager;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Exposes the ICollectionService operations and combines the collection, collector and
 * collector-device repositories with the order and order detail services.
 */
@Service
public class CollectionService implements ICollectionService {

  private final EntityManager entityManager;
  private final CollectionRepository collectionRepository;
  private final CollectorRepository collectorRepository;

  private final IOrderService orderService;

  private final IOrderDetailService orderDetailService;

  private final CollectorDeviceRepository collectorDeviceRepository;

  public CollectionService(EntityManager entityManager, CollectionRepository collectionRepository, CollectorRepository collectorRepository, IOrderService orderService, IOrderDetailService orderDetailService, CollectorDeviceRepository collectorDeviceRepository) {
    this.entityManager = entityManager;
    this.collectionRepository = collectionRepository;
    this.collectorRepository = collectorRepository;
    this.orderService = orderService;
    this.orderDetailService = orderDetailService;
    this.collectorDeviceRepository = collectorDeviceRepository;
  }

  @Override
  @Transactional(readOnly = true)
  public Page<Object> findApprovedCollectionsByDeviceIdAndPosIdAndCollectorIdAndDateRange(Long companyId, Long collectorId, Long posId, Long deviceId, Instant from, Instant to, Pageable pageable) {
    // Passes 0L as the accountant id so this variant shares the accountant-filtered repository
    // query; the query decides what that value matches.
    return this.collectionRepository.findApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(companyId, 0L, collectorId, posId, deviceId, from, to, pageable);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Object> findTotalApprovedCollectionsByDeviceIdAndPosIdAndCollectorIdAndDateRange(Long companyId, Long collectorId, Long posId, Long deviceId, Instant from, Instant to) {
    // Uses the same 0L accountant argument as the paged finder above, so the total is computed
    // over the same filter as the listed rows.
    return this.collectionRepository.findTotalApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(companyId, 0L, collectorId, posId, deviceId, from, to);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllCollectorsForApprovedCollections(Long companyId) {
    // Supplies 0L as the accountant id, like the other variants that take no accountant parameter.
    return this.collectionRepository.findAllCollectorsForApprovedCollectionsByAccountantId(companyId, 0L);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllPosesForApprovedCollectionsByCollectorId(Long companyId, Long collectorId) {
    return this.collectionRepository.findAllPosesForApprovedCollectionsByAccountantIdAndCollectorId(companyId, 0L, collectorId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllDevicesAfterCollectionByCollectorIdAndPosId(Long companyId, Long collectorId, Long posId) {
    return this.collectionRepository.findAllDevicesAfterCollectionByAccountantIdAndCollectorIdAndPosId(companyId, 0L, collectorId, posId);
  }

  @Override
  @Transactional(readOnly = true)
  public Page<Object> findApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(Long companyId, Long accountantId, Long collectorId, Long posId, Long deviceId, Instant from, Instant to, Pageable pageable) {
    return this.collectionRepository.findApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(companyId, accountantId, collectorId, posId, deviceId, from, to, pageable);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Object> findTotalApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(Long companyId, Long accountantId, Long collectorId, Long posId, Long deviceId, Instant from, Instant to) {
    return this.collectionRepository.findTotalApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(companyId, accountantId, collectorId, posId, deviceId, from, to);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllAccountantsForApprovedCollections(Long companyId) {
    // Returns the accountants that head the accountant-filtered finders below, scoped to the
    // company.
    return this.collectionRepository.findAllAccountantsForApprovedCollections(companyId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllCollectorsForApprovedCollectionsByAccountantId(Long companyId, Long accountantId) {
    return collectionRepository.findAllCollectorsForApprovedCollectionsByAccountantId(companyId, accountantId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllPosesForApprovedCollectionsByAccountantIdAndCollectorId(Long companyId, Long accountantId, Long collectorId) {
    return collectionRepository.findAllPosesForApprovedCollectionsByAccountantIdAndCollectorId(companyId, accountantId, collectorId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllDevicesAfterCollectionByAccountantIdAndCollectorIdAndPosId(Long companyId, Long accountantId, Long collectorId, Long posId) {
    return collectionRepository.findAllDevicesAfterCollectionByAccountantIdAndCollectorIdAndPosId(companyId, accountantId, collectorId, posId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllPosesAfterCollection(Long companyId) {
    // The "after collection" queries take no collector or accountant, only company, point of sale
    // and device filters.
    return this.collectionRepository.findAllPosesAfterCollection(companyId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllDevicesAfterCollectionByPosId(Long companyId, Long posId) {
    return this.collectionRepository.findAllDevicesAfterCollectionByPosId(companyId, posId);
  }

  @Override
  @Transactional(readOnly = true)
  public Page<Object> findOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(Long companyId, Long posId, Long deviceId, Instant from, Instant to, Pageable pageable) {
    return this.collectionRepository.findOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(companyId, posId, deviceId, from, to, pageable);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Object> findTotalOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(Long companyId, Long posId, Long deviceId, Instant from, Instant to) {
    return this.collectionRepository.findTotalOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(companyId, posId, deviceId, from, to);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Collection> findPendingCollectionById(Long collectorId, Long collectionId) {
    return collectionRepository.findPendingCollectionByIdAndCollectorId(collectorId, collectionId);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Boolean> checkIfDeviceCanBeCollected(Long deviceId, Long collectorId) {
    // Turns the repository's presence check into a Boolean, so the result is never empty. It is
    // Optional.of(true) when a matching row exists and Optional.of(false) otherwise.
    return Optional.of(collectionRepository.checkIfDeviceCanBeCollected(deviceId, collectorId).isPresent());
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Collection> findLastEnabledProcessedCollection(Long collectorId, Long deviceId) {
    return collectionRepository.findLastEnabledProcessedCollection(collectorId, deviceId);
  }

  @Override
  @Transactional(readOnly = true)
  public Page<Object> findPendingCollectionsByCollectorAndPosAndDevice(Long posId, Long deviceId, Long collectorId, Long companyId, Pageable pageable) {
    return collectionRepository.findPendingCollectionsByCollectorAndPosAndDevice(posId, deviceId, collectorId, companyId, pageable);
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public Collection create(Collection collection) {
    // Only the collector, company and device ids are read from the input to build the entity; the
    // other fields below are then copied from it. A null collector, company or device on the input
    // fails here with a NullPointerException.
    Collection builtCollection = buildCollectionFor(collection.getCollector().getId(), collection.getCompany().getId(),
            collection.getDevice().getId());

    // buildCollectionFor does not set these fields, so copying them from the input is the only
    // place they are filled.
    builtCollection.setTransactionDate(collection.getTransactionDate());
    builtCollection.setStatus(collection.getStatus());
    builtCollection.setCreatedBy(collection.getCreatedBy());
    builtCollection.setUpdatedBy(collection.getUpdatedBy());
    builtCollection.setCreatedDate(collection.getCreatedDate());
    builtCollection.setUpdatedDate(collection.getUpdatedDate());
    builtCollection.setGaveAwayAmount(collection.getGaveAwayAmount());
    builtCollection.setTotalCollectedCreditsIn(collection.getTotalCollectedCreditsIn());
    builtCollection.setTotalCollectedCreditsOut(collection.getTotalCollectedCreditsOut());
    builtCollection.setCollectedAmount(collection.getCollectedAmount());

    // The commission percentage comes from the collector-device link loaded in buildCollectionFor,
    // not from the input. For example, 10 percent of a collected amount of 500 is 0.10 * 500 = 50.
    double collectorCommission = builtCollection.getCollectorCommissionPercentage()/100d * builtCollection.getCollectedAmount();

    // Continuing the example, with 20 given away the amount to deliver is 500 - 20 - 50 = 430.
    builtCollection.setTotalToDeliver(builtCollection.getCollectedAmount() - builtCollection.getGaveAwayAmount() - collectorCommission);
    // Validate the amount to collect against the current sum of pending collections.
    Optional<Object> totalAmountCollectedOptional = collectionRepository.sumCollectionsPendingForApproval(builtCollection.getCollector().getId());
    // The repository sum is converted through toString and parsed as a double, then the new
    // collected amount is added. The result must not exceed the collector's maxAmountToCollect;
    // equality passes. With 900 pending, 150 collected and a maximum of 1000, the total of 1050 is
    // filtered out and CollectorReachedTheMaxAmountToCollectException is thrown. If the repository
    // returns no sum, the chain is empty and the same exception is thrown. This check runs before
    // the save, so a rejected collection is never stored.
    totalAmountCollectedOptional.map(Object::toString).map(Double::parseDouble)
            .map(t -> t + builtCollection.getCollectedAmount())
            .filter(t -> t.compareTo(builtCollection.getCollector().getMaxAmountToCollect()) <= 0)
            .orElseThrow(CollectorReachedTheMaxAmountToCollectException::new);


    // The save comes first because updateProcessedCollection needs the generated collection id.
    // Both calls share this transaction, so an exception in the update also rolls back the saved
    // collection.
    Collection createdCollection = collectionRepository.save(builtCollection);
    orderDetailService.updateProcessedCollection(createdCollection.getDevice().getId(), createdCollection.getId());
    return createdCollection;
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public Collection collectPending(Collection collection) {
    // Throws DeviceNotFoundForCollectorException when the collector has no enabled link to the
    // device. Otherwise the commission percentage is taken from the current link, replacing
    // whatever the incoming collection carried.
    CollectorDevice collectorDevice = collectorDeviceRepository.findEnabledSlotMachineForCollector(collection.getCollector().getId(), collection.getDevice().getId(), StatusDefinedValue.ENABLED)
            .orElseThrow(DeviceNotFoundForCollectorException::new);
    collection.setCollectorCommissionPercentage(collectorDevice.getCommissionPercentage());
    // Uses the same formula as create: collected minus given away minus percentage/100 of
    // collected. No pending-ceiling check is made on this path.
    double collectorCommission = collection.getCollectorCommissionPercentage()/100d * collection.getCollectedAmount();

    collection.setTotalToDeliver(collection.getCollectedAmount() - collection.getGaveAwayAmount() - collectorCommission);
    return collectionRepository.save(collection);
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public Collection approveCollection(Collection collection) {
    // OrderUtil turns the approved collection into an order, and orderService.create persists it
    // so its id can be used to fetch the details.
    Order collectionOrder = OrderUtil.buildEntityFromApprovedCollection(collection);
    collectionOrder = orderService.create(collectionOrder);
    List<OrderDetail> collectionOrderDetails = orderDetailService.findEnabledByOrderId(collectionOrder.getId());
    // Links the first enabled detail of the new order. If none is returned, get(0) throws
    // IndexOutOfBoundsException and the transaction, including the order, rolls back.
    collection.setOrderDetail(collectionOrderDetails.get(0));
    return collectionRepository.save(collection);
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public Collection denyCollection(Collection collection) {
    // Follows the same steps as approveCollection but builds the order with the denied-collection
    // variant of OrderUtil.
    Order collectionOrder = OrderUtil.buildEntityFromDeniedCollection(collection);
    collectionOrder = orderService.create(collectionOrder);
    List<OrderDetail> collectionOrderDetails = orderDetailService.findEnabledByOrderId(collectionOrder.getId());
    collection.setOrderDetail(collectionOrderDetails.get(0));
    Collection updatedCollection =  collectionRepository.save(collection);
    // Called after the save with the collection id, as the counterpart of the
    // updateProcessedCollection call made in create. It runs in the same transaction, so a failure
    // here also reverts the saved collection and the new order.
    orderDetailService.removeProcessedCollection(collection.getId());
    return updatedCollection;
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Object> sumCollectionsPendingForApproval(Long collectorId) {
    return collectionRepository.sumCollectionsPendingForApproval(collectorId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllEnabledPendingCollectionPoses(Long collectorId, Long companyId) {
    return collectionRepository.findAllEnabledPendingCollectionPoses(collectorId, companyId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllEnabledPendingCollectionDevices(Long posId, Long collectorId, Long companyId) {
    return collectionRepository.findAllEnabledPendingCollectionDevices(posId, collectorId, companyId);
  }

  @Override
  @Transactional(readOnly = true)
  public Page<Object> findPendingApprovalCollectionsByCollectorAndPosAndDeviceAndStatus(Long posId, Long deviceId, Long collectorId, Long companyId, String collectionStatus, Pageable pageable) {
    return collectionRepository.findPendingApprovalCollectionsByCollectorAndPosAndDeviceAndStatus(posId, deviceId,
            collectorId, companyId, collectionStatus, pageable);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllEnabledPendingApprovalCollectionCollectors(String collectionStatus, Long companyId) {
    return collectionRepository.findAllEnabledPendingApprovalCollectionCollectors(collectionStatus, companyId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllEnabledPendingApprovalCollectionPoses(Long collectorId, String collectionStatus, Long companyId) {
    return collectionRepository.findAllEnabledPendingApprovalCollectionPoses(collectorId, collectionStatus, companyId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllEnabledPendingApprovalCollectionDevices(Long posId, Long collectorId, String collectionStatus, Long companyId) {
    return collectionRepository.findAllEnabledPendingApprovalCollectionDevices(posId, collectorId, collectionStatus, companyId);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Collection> findCollectionToApproveById(Long collectionId) {
    return collectionRepository.findCollectionToApproveById(collectionId);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Collection> findCollectionToDenyById(Long collectionId) {
    return collectionRepository.findCollectionToDenyById(collectionId);
  }

  /**
   * Loads everything a new collection needs. All three lookups are filtered by
   * StatusDefinedValue.ENABLED, and any missing result aborts with an exception before anything is
   * written.
   */
  private Collection buildCollectionFor(Long collectorId, Long companyId, Long deviceId) {
    Collection collection = new Collection();

    // The collector must match both the collector id and the company id of its user, so a
    // collector from another company is reported as CollectorNotFoundException.
    Collector collector = collectorRepository
            .findByIdAndUserCompanyIdAndStatus(collectorId, companyId, StatusDefinedValue.ENABLED)
            .orElseThrow(CollectorNotFoundException::new);

    // The device lookup goes through collectorRepository with collector, device and company. It
    // raises the same exception type as the link lookup below, so callers cannot tell the two
    // failures apart.
    Device device = collectorRepository
            .findEnabledAddedSlotMachineWithHopper(collectorId, deviceId, companyId, StatusDefinedValue.ENABLED)
            .orElseThrow(DeviceNotFoundForCollectorException::new);

    CollectorDevice collectorDevice = collectorDeviceRepository.findEnabledSlotMachineForCollector(collectorId, deviceId, StatusDefinedValue.ENABLED)
            .orElseThrow(DeviceNotFoundForCollectorException::new);

    // This percentage drives the commission and amount-to-deliver arithmetic in create.
    collection.setCollectorCommissionPercentage(collectorDevice.getCommissionPercentage());

    Optional<Collection> lastProcessedCollectionOptional =
            collectionRepository.findLastEnabledProcessedCollection(collectorId, deviceId);

    Long lastOrderDetailId = lastProcessedCollectionOptional
            .map(c -> c.getLastDeviceOrderDetail().getId())
            .orElse(0L);
    // Returns a single row for the device, which is cast to Object[] below. Any other shape fails
    // with a ClassCastException.
    Object totals = orderService.getTotalsForCollection(deviceId);

    // Totals row: [last order detail id, amount in, credits in, amount out, credits out]
    Object[] totalsData = (Object[]) totals;

    // A new OrderDetail with only its id set, taken from the first column of the totals row. It is
    // stored as the collection's last device order detail.
    OrderDetail latestOrderDetail = new OrderDetail();
    latestOrderDetail.setId(Long.parseLong(totalsData[0].toString()));

    collection.setDevice(device);
    collection.setTesting(device.getTesting());
    collection.setCollector(collector);
    collection.setPos(device.getPos());
    // The company is taken from the device's point of sale rather than from the companyId
    // argument. The collector lookup has already been filtered by that companyId.
    collection.setCompany(device.getPos().getCompany());
    collection.setShiftSchedule(collector.getUser().getShiftSchedule());
    collection.setInitialHopperAmount(device.getInitialHopperAmount());
    collection.setLastDeviceOrderDetail(latestOrderDetail);
    // Each column is converted through toString, so any numeric type the query returns can be
    // parsed. Integer.parseInt rejects text with a decimal part, so the credit columns must hold
    // whole numbers.
    collection.setTotalAmountIn(Double.parseDouble(totalsData[1].toString()));
    collection.setTotalCreditsIn(Integer.parseInt(totalsData[2].toString()));
    collection.setTotalAmountOut(Double.parseDouble(totalsData[3].toString()));
    collection.setTotalCreditsOut(Integer.parseInt(totalsData[4].toString()));

    return collection;
  }
}
