/*
 * Records the cash collections a collector takes from a device and moves them through pending,
 * approved and denied. create rebuilds the collection from the collector, the device and the
 * device's order totals since its last processed collection. It derives the amount to deliver and
 * refuses the collection when the collector's pending total would pass their maximum.
 * approveCollection and denyCollection each persist an order built from the collection and link
 * the collection to that order's first enabled detail. The read methods pass straight to
 * CollectionRepository, and the overloads without an accountant id send 0L in its place.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.Collection;
import com.privora.core.entities.Collector;
import com.privora.core.entities.Device;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.OrderMaster;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.entities.util.OrderMasterUtil;
import com.privora.core.exception.CollectorNotFoundException;
import com.privora.core.exception.CollectorReachedTheMaxAmountToCollectException;
import com.privora.core.exception.DeviceNotFoundForCollectorException;
import com.privora.core.repository.CollectionRepository;
import com.privora.core.repository.CollectorRepository;
import com.privora.core.service.ICollectionService;
import com.privora.core.service.IOrderDetailService;
import com.privora.core.service.IOrderMasterService;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CollectionService implements ICollectionService {
	
	private final EntityManager entityManager;
	private final CollectionRepository collectionRepository;
	private final CollectorRepository collectorRepository;

	/**
	 * Used by approve and deny to create the collection's order, and by buildCollectionFor to read
	 * the device totals.
	 */
	private final IOrderMasterService orderMasterService;
	private final IOrderDetailService orderDetailService;

	public CollectionService(EntityManager entityManager, CollectionRepository collectionRepository, CollectorRepository collectorRepository, IOrderMasterService orderMasterService, IOrderDetailService orderDetailService) {
		this.entityManager = entityManager;
		this.collectionRepository = collectionRepository;
		this.collectorRepository = collectorRepository;
		this.orderMasterService = orderMasterService;
		this.orderDetailService = orderDetailService;
	}

	@Override
	@Transactional(readOnly = true)
	public Page<Object> findApprovedCollectionsByDeviceIdAndPosIdAndCollectorIdAndDateRange(Long companyId, Long collectorId, Long posId, Long deviceId, Instant from, Instant to, Pageable pageable) {
		// This runs the same repository query as the accountant-scoped overload, with 0L as the
		// accountant id. What 0L selects is decided inside that query.
		return collectionRepository.findApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(companyId, 0L, collectorId, posId, deviceId, from, to, pageable);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Optional<Object> findTotalApprovedCollectionsByDeviceIdAndPosIdAndCollectorIdAndDateRange(Long companyId, Long collectorId, Long posId, Long deviceId, Instant from, Instant to) {
		return collectionRepository.findTotalApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(companyId, 0L, collectorId, posId, deviceId, from, to);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Object> findAllCollectorsForApprovedCollections(Long companyId) {
		return collectionRepository.findAllCollectorsForApprovedCollectionsByAccountantId(companyId, 0L);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Object> findAllPosesForApprovedCollectionsByCollectorId(Long companyId, Long collectorId) {
		return collectionRepository.findAllPosesForApprovedCollectionsByAccountantIdAndCollectorId(companyId, 0L, collectorId);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Object> findAllDevicesAfterCollectionByCollectorIdAndPosId(Long companyId, Long collectorId, Long posId) {
		return collectionRepository.findAllDevicesAfterCollectionByAccountantIdAndCollectorIdAndPosId(companyId, 0L, collectorId, posId);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Page<Object> findApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(Long companyId, Long accountantId, Long collectorId, Long posId, Long deviceId, Instant from, Instant to, Pageable pageable) {
		return collectionRepository.findApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(companyId, accountantId, collectorId, posId, deviceId, from, to, pageable);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Optional<Object> findTotalApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(Long companyId, Long accountantId, Long collectorId, Long posId, Long deviceId, Instant from, Instant to) {
		return collectionRepository.findTotalApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(companyId, accountantId, collectorId, posId, deviceId, from, to);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Object> findAllAccountantsForApprovedCollections(Long companyId) {
		return collectionRepository.findAllAccountantsForApprovedCollections(companyId);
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
		return collectionRepository.findAllPosesAfterCollection(companyId);
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Object> findAllDevicesAfterCollectionByPosId(Long companyId, Long posId) {
		return collectionRepository.findAllDevicesAfterCollectionByPosId(companyId, posId);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Page<Object> findOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(Long companyId, Long posId, Long deviceId, Instant from, Instant to, Pageable pageable) {
		return collectionRepository.findOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(companyId, posId, deviceId, from, to, pageable);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Optional<Object> findTotalOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(Long companyId, Long posId, Long deviceId, Instant from, Instant to) {
		return collectionRepository.findTotalOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(companyId, posId, deviceId, from, to);
	}

	@Override
	@Transactional(readOnly = true)
	public Optional<Collection> findPendingCollectionById(Long collectorId, Long collectionId) {
		return collectionRepository.findPendingCollectionByIdAndCollectorId(collectorId, collectionId);
	}

	@Override
	@Transactional(readOnly = true)
	public Optional<Boolean> checkIfDeviceCanBeCollected(Long deviceId, Long collectorId) {
		// The repository result is only tested for presence, so the returned Optional is never
		// empty. It holds true when the query found a row and false otherwise.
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
		// Only the collector, company and device ids are read from the argument at this point.
		// buildCollectionFor reloads the collector and device and computes the totals, and the
		// fields copied below are the only others kept from the incoming entity.
		Collection builtCollection = buildCollectionFor(collection.getCollector().getId(), collection.getCompany().getId(), collection.getDevice().getId());
		
		builtCollection.setTransactionDate(collection.getTransactionDate());
		builtCollection.setStatus(collection.getStatus());
		builtCollection.setCreatedBy(collection.getCreatedBy());
		builtCollection.setUpdatedBy(collection.getUpdatedBy());
		builtCollection.setCreatedDate(collection.getCreatedDate());
		builtCollection.setUpdatedDate(collection.getUpdatedDate());

		builtCollection.setGaveAwayAmount(collection.getGaveAwayAmount());
		builtCollection.setCollectedAmount(collection.getCollectedAmount());
		// Total to deliver is collected minus given away. For example, collected 500.0 and given
		// away 120.0 gives 380.0.
		builtCollection.setTotalToDeliver(builtCollection.getCollectedAmount() - builtCollection.getGaveAwayAmount());
		// The collector's current commission percentage is copied onto the collection, so later
		// changes to the collector do not alter it.
		builtCollection.setCollectorCommissionPercentage(builtCollection.getCollector().getCommissionPercentage());

		// The pending sum arrives as an Object, so it is turned into a String and parsed as a
		// double, and this collection's amount is added. The result must not exceed the
		// collector's maximum. For example, pending 800.0 plus new 300.0 gives 1100.0 against a
		// maximum of 1000.0, so CollectorReachedTheMaxAmountToCollectException is thrown. An empty
		// Optional from the sum query throws the same exception.
		Optional<Object> totalAmountCollectedOptional = collectionRepository.sumCollectionsPendingForApproval(builtCollection.getCollector().getId());
		totalAmountCollectedOptional
				.map(Object::toString)
				.map(Double::parseDouble)
				.map(t -> t + builtCollection.getCollectedAmount())
				.filter(t -> t.compareTo(builtCollection.getCollector().getMaxAmountToCollect()) <= 0)
				.orElseThrow(CollectorReachedTheMaxAmountToCollectException::new);

		// The collection is saved only after the limit check has passed, so a refused collection
		// is never written.
		return collectionRepository.save(builtCollection);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Collection collectPending(Collection collection) {
		// Unlike create, the entity is saved as given, with only the total to deliver and the
		// commission percentage recomputed. No maximum-amount check is made here.
		collection.setTotalToDeliver(collection.getCollectedAmount() - collection.getGaveAwayAmount());
		collection.setCollectorCommissionPercentage(collection.getCollector().getCommissionPercentage());

		return collectionRepository.save(collection);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Collection approveCollection(Collection collection) {
		// The order is persisted first so that it has an id. Its enabled details are then loaded
		// and the collection is tied to the first one. If the list is empty, get(0) throws
		// IndexOutOfBoundsException, which rolls back the work done in this transaction.
		OrderMaster collectionOrder = OrderMasterUtil.buildEntityFromApprovedCollection(collection);
		collectionOrder = orderMasterService.create(collectionOrder);
		
		List<OrderDetail> collectionOrderDetails = orderDetailService.findEnabledByOrderMasterId(collectionOrder.getId());
		collection.setOrderDetail(collectionOrderDetails.get(0));

		return collectionRepository.save(collection);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Collection denyCollection(Collection collection) {
		// This mirrors approveCollection, except that the order is built by
		// buildEntityFromDeniedCollection.
		OrderMaster collectionOrder = OrderMasterUtil.buildEntityFromDeniedCollection(collection);
		collectionOrder = orderMasterService.create(collectionOrder);
		
		List<OrderDetail> collectionOrderDetails = orderDetailService.findEnabledByOrderMasterId(collectionOrder.getId());
		collection.setOrderDetail(collectionOrderDetails.get(0));

		return collectionRepository.save(collection);
	}
	
	/**
	 * Assembles an unsaved collection for create. The collector must be ENABLED within the
	 * company, or CollectorNotFoundException is thrown. The device must be found by
	 * findEnabledAddedSlotMachineWithHopper for this collector, device and company, or
	 * DeviceNotFoundForCollectorException is thrown.
	 */
	@Transactional(readOnly = true)
	private Collection buildCollectionFor(Long collectorId, Long companyId, Long deviceId) {
		Collection collection = new Collection();
		
		Collector collector = collectorRepository.findByIdAndUserCompanyIdAndStatus(collectorId, companyId, StatusDefinedValue.ENABLED).orElseThrow(CollectorNotFoundException::new);
		Device device = collectorRepository.findEnabledAddedSlotMachineWithHopper(collectorId, deviceId, companyId, StatusDefinedValue.ENABLED).orElseThrow(DeviceNotFoundForCollectorException::new);

		Optional<Collection> lastProcessedCollectionOptional = collectionRepository.findLastEnabledProcessedCollection(collectorId, deviceId);
		// Totals start after the last device order detail of the collector's previous processed
		// collection on this device. When there is no such collection, 0L is passed as the
		// starting detail id.
		Long lastOrderDetailId = lastProcessedCollectionOptional.map(c -> c.getLastDeviceOrderDetail().getId()).orElse(0L);
		
		// The totals come back as an untyped row read by position: index 0 is the latest order
		// detail id, then amount in, credits in, amount out and credits out. Each value is parsed
		// from its toString, so a null element throws NullPointerException and non-numeric text
		// throws NumberFormatException.
		Object totals = orderMasterService.getTotalsForCollection(deviceId, lastOrderDetailId);
		Object[] totalsData = (Object[]) totals;

		// Only the id is set on this detail, so it serves as a reference to the existing row that
		// becomes the collection's new last device order detail.
		OrderDetail latestOrderDetail = new OrderDetail();
		latestOrderDetail.setId(Long.parseLong(totalsData[0].toString()));

		collection.setDevice(device);
		collection.setCollector(collector);
		// The pos and company are taken from the device, not from the companyId argument. The
		// collection therefore belongs to the company of the device's pos.
		collection.setPos(device.getPos());
		collection.setCompany(device.getPos().getCompany());
		collection.setShiftSchedule(collector.getUser().getShiftSchedule());
		// The device's initial hopper amount is copied at build time, so the collection keeps the
		// value the device had when it was created.
		collection.setInitialHopperAmount(device.getInitialHopperAmount());
		collection.setLastDeviceOrderDetail(latestOrderDetail);
		collection.setTotalAmountIn(Double.parseDouble(totalsData[1].toString()));
		collection.setTotalCreditsIn(Integer.parseInt(totalsData[2].toString()));
		collection.setTotalAmountOut(Double.parseDouble(totalsData[3].toString()));
		collection.setTotalCreditsOut(Integer.parseInt(totalsData[4].toString()));

		return collection;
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
		return collectionRepository.findPendingApprovalCollectionsByCollectorAndPosAndDeviceAndStatus(posId, deviceId, collectorId, companyId, collectionStatus, pageable);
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
}
