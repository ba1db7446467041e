/*
 * Service contract for collections, covering three stages. A collector first finds and collects
 * pending collections. An approver then lists the collections pending approval and approves or
 * denies each one. Reporting then covers approved collections and the orders sold after a
 * collection. Lookups narrow step by step, from collector or accountant to point of sale to
 * device, each returning untyped rows or lists scoped to a company. The approval-stage queries
 * take the collection status as a String.
 */
package com.privora.core.service;

import com.privora.core.entities.Collection;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ICollectionService extends IEntityService<Collection, Long> {

    /**
     * Takes both a collector id and a device id, and returns an empty Optional when nothing
     * matches.
     */
    Optional<Collection> findLastEnabledProcessedCollection(Long collectorId, Long deviceId);

    Optional<Object> sumCollectionsPendingForApproval(Long collectorId);

    Optional<Collection> findPendingCollectionById(Long collectorId, Long collectionId);

    /**
     * The answer is wrapped in Optional<Boolean>, so callers must handle an empty result as well
     * as true and false.
     */
    Optional<Boolean> checkIfDeviceCanBeCollected(Long deviceId, Long collectorId);

    /**
     * Paged listing filtered by point of sale, device, collector and company. The lists that
     * follow give the matching points of sale and devices for narrowing these filters.
     */
    Page<Object> findPendingCollectionsByCollectorAndPosAndDevice(Long posId, Long deviceId, Long collectorId, Long companyId, Pageable pageable);

    List<Object> findAllEnabledPendingCollectionPoses(Long collectorId, Long companyId);

    List<Object> findAllEnabledPendingCollectionDevices(Long posId, Long collectorId, Long companyId);

    /**
     * Takes the collection to update and returns the saved entity.
     */
    Collection collectPending(Collection collectionToUpdate);

    /**
     * The two lookups below find a collection by id for the deny and approve steps, and return an
     * empty Optional when no collection is found.
     */
    Optional<Collection> findCollectionToDenyById(Long collectionId);

    Optional<Collection> findCollectionToApproveById(Long collectionId);

    /**
     * Same narrowing as the pending listing, plus a String status filter.
     */
    Page<Object> findPendingApprovalCollectionsByCollectorAndPosAndDeviceAndStatus(Long posId, Long deviceId, Long collectorId, Long companyId, String status, Pageable pageable);

    List<Object> findAllEnabledPendingApprovalCollectionCollectors(String status, Long companyId);

    List<Object> findAllEnabledPendingApprovalCollectionPoses(Long collectorId, String status, Long companyId);

    List<Object> findAllEnabledPendingApprovalCollectionDevices(Long posId, Long collectorId, String status, Long companyId);

    /**
     * The approve and deny operations both take the collection to update and return the resulting
     * entity.
     */
    Collection approveCollection(Collection collectionToUpdate);

    Collection denyCollection(Collection collectionToUpdate);

    List<Object> findAllPosesAfterCollection(Long companyId);

    List<Object> findAllDevicesAfterCollectionByPosId(Long companyId, Long posId);

    /**
     * Orders sold after a collection, paged for a device and point of sale within an Instant
     * range. The next method gives the matching Optional total.
     */
    Page<Object> findOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(Long companyId, Long posId, Long deviceId, Instant from, Instant to, Pageable pageable);

    Optional<Object> findTotalOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(Long companyId, Long posId, Long deviceId, Instant from, Instant to);

    /**
     * The approved-collection reports come in a page and total pair. The accountant-scoped
     * variants below add an accountant id ahead of the collector filter.
     */
    Page<Object> findApprovedCollectionsByDeviceIdAndPosIdAndCollectorIdAndDateRange(Long companyId, Long collectorId, Long posId, Long deviceId, Instant from, Instant to, Pageable pageable);

    Optional<Object> findTotalApprovedCollectionsByDeviceIdAndPosIdAndCollectorIdAndDateRange(Long companyId, Long collectorId, Long posId, Long deviceId, Instant from, Instant to);

    List<Object> findAllCollectorsForApprovedCollections(Long companyId);

    List<Object> findAllPosesForApprovedCollectionsByCollectorId(Long companyId, Long collectorId);

    List<Object> findAllDevicesAfterCollectionByCollectorIdAndPosId(Long companyId, Long collectorId, Long posId);

    Page<Object> findApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(Long companyId, Long accountantId, Long collectorId, Long posId, Long deviceId, Instant from, Instant to, Pageable pageable);

    Optional<Object> findTotalApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(Long companyId, Long accountantId, Long collectorId, Long posId, Long deviceId, Instant from, Instant to);

    /**
     * These lists supply filter choices for the accountant-scoped reports, narrowing from
     * accountant to collector, then point of sale, then device.
     */
    List<Object> findAllAccountantsForApprovedCollections(Long companyId);

    List<Object> findAllCollectorsForApprovedCollectionsByAccountantId(Long companyId, Long accountantId);

    List<Object> findAllPosesForApprovedCollectionsByAccountantIdAndCollectorId(Long companyId, Long accountantId, Long collectorId);

    List<Object> findAllDevicesAfterCollectionByAccountantIdAndCollectorIdAndPosId(Long companyId, Long accountantId, Long collectorId, Long posId);

}
