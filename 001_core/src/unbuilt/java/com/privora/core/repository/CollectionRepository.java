/*
 * Looks up and aggregates collection records of devices for collectors, points of sale and a
 * company. It also reads the order lines tied to those devices. Each collection moves through the
 * statuses PENDING_DEVICE_COLLECTION, PENDING_DEVICE_COLLECTION_APPROVAL and
 * DEVICE_COLLECTION_APPROVED, and each single-row lookup returns a row only in the status the
 * calling step accepts. A device's latest approved collection records last_device_order_detail_id,
 * and several queries treat order details with a higher id as not yet collected. Where a query
 * writes ":x = 0 OR ...", passing 0 drops that filter. Each paged query pairs its row query with a
 * count query that repeats the same joins and WHERE clauses.
 */
package com.privora.core.repository;

import com.privora.core.entities.Collection;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Spring Data builds the implementation at runtime, so only the query text decides each method's
 * result. JpaRepository adds the standard CRUD methods for Collection keyed by Long. The JPQL
 * queries name entity fields, while the native ones name tables and columns directly, so a schema
 * rename must be made in both styles. Status values are string literals compared exactly against
 * stored values. In native queries a null numeric filter makes both ":x = 0" and the equality
 * unknown, so that query matches no rows.
 */
@Repository
public interface CollectionRepository extends JpaRepository<Collection, Long> {

    /**
     * The subquery picks the highest id among approved collections for this collector and device
     * pair, and the outer query loads that entity. If no approved collection exists, MAX yields
     * null, "cx.id = null" is never true, and the Optional is empty. For example, approved
     * collections 12 and 40 for the pair return collection 40, even if a newer pending collection
     * 45 exists. The result depends on ids growing with creation order, not on a date column.
     */
    @Query(
        "SELECT cx FROM Collection cx " +
        "WHERE cx.id = (" +
        "SELECT MAX(c.id) FROM Collection c " +
        "INNER JOIN c.collector co " +
        "INNER JOIN c.device d " +
        "WHERE c.status = 'DEVICE_COLLECTION_APPROVED' " +
        "AND co.id = :collectorId " +
        "AND d.id = :deviceId" +
        ") "
    )
    Optional<Collection> findLastEnabledProcessedCollection(
        @Param("collectorId") Long collectorId,
        @Param("deviceId") Long deviceId
    );

    /**
     * Sums collectedAmount over this collector's collections that are waiting for approval.
     * Because SUM over zero rows is null, COALESCE turns that case into 0, so the Optional is
     * present with a numeric zero rather than empty. For example, pending amounts 50 and 75 give
     * 125. The result is typed Object, so callers must convert it to the numeric type the JPA
     * provider returns.
     */
    @Query(
        "SELECT COALESCE(SUM(c.collectedAmount), 0) as totalCollectedAmount FROM Collection c " +
        "INNER JOIN c.collector co " +
        "WHERE c.status = 'PENDING_DEVICE_COLLECTION_APPROVAL' " +
        "AND co.id = :collectorId "
    )
    Optional<Object> sumCollectionsPendingForApproval(@Param("collectorId") Long collectorId);

    /**
     * Returns a row holding 1 when the collector may start a collection on the device, and an
     * empty Optional otherwise. The device, the collector and their link must all be ENABLED, and
     * the device must be a SLOT_MACHINE with a hopper. A pending collection of either pending
     * status blocks the device, whoever its collector is, because that CTE joins only on the
     * device. The device qualifies if it has never had an approved collection and has matching
     * orders, or if a matching order detail id exceeds the last approved collection's
     * last_device_order_detail_id. For example, a last value of 900 with detail 905 present
     * returns 1. HAVING keeps the MAX CTE empty rather than a single null row, so NOT EXISTS holds
     * when nothing was approved.
     */
    @Query(value = """
        WITH slot_machine_to_review AS (
              SELECT c.id AS collector_id, d.id AS device_id
                FROM collector c
          INNER JOIN collector_device cd ON cd.collector_id = c.id
          INNER JOIN device d ON cd.device_id = d.id
               WHERE d.id = :deviceId
                 AND c.id = :collectorId
            	 AND c.status = 'ENABLED'
            	 AND cd.status = 'ENABLED'
                 AND d.status = 'ENABLED'
                 AND d.has_hopper = 1
                 AND d.device_type = 'SLOT_MACHINE'
        ),
        slot_machine_with_pending_collection AS (
              SELECT c.id AS collection_id, c.collector_id, c.device_id
                FROM slot_machine_to_review smtr
          INNER JOIN collection c
                  ON c.device_id = smtr.device_id
               WHERE c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION')
        ),
        slot_machine_last_approved_collection AS (
              SELECT MAX(c.id) AS last_collection_id
                FROM slot_machine_to_review smtr
          INNER JOIN collection c
                  ON c.device_id = smtr.device_id
        	   WHERE c.status IN ('DEVICE_COLLECTION_APPROVED')
        	  HAVING MAX(c.id) IS NOT NULL
        ),
        slot_machine_orders AS (
              SELECT od.order_master_id, od.id AS order_detail_id,
                     smtr.collector_id, smtr.device_id
                FROM slot_machine_to_review smtr
          INNER JOIN order_detail_device odd
                  ON odd.device_id = smtr.device_id
          INNER JOIN order_detail od
                  ON od.id = odd.order_detail_id
        	   WHERE od.order_detail_type = 'CREDITS_FROM_DEVICE'
        		 AND od.status = 'ENABLED'
                 AND (
                          odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
        		       OR odd.device_counter_type = 'COUNTER_E'
                     )
        ),
        slot_machine_orders_after_last_approved_collection AS (
              SELECT smo.order_master_id, smo.order_detail_id, c.id as collection_id,
                     c.collector_id, c.device_id
                FROM slot_machine_to_review smtr
          INNER JOIN collection c
                  ON c.device_id = smtr.device_id
          INNER JOIN slot_machine_last_approved_collection smlac
                  ON c.id = smlac.last_collection_id
          INNER JOIN slot_machine_orders smo
                  ON smo.device_id = smtr.device_id
        	   WHERE smo.order_detail_id > c.last_device_order_detail_id
        )
        SELECT 1
          FROM slot_machine_to_review
         WHERE NOT EXISTS(
                 SELECT 1
                   FROM slot_machine_with_pending_collection
        	   ) 
           AND (
                     (
        			       NOT EXISTS(
        			         SELECT 1
        				       FROM slot_machine_last_approved_collection
        			       )
                       AND EXISTS(
        			         SELECT 1
        				       FROM slot_machine_orders
        			       )
        			 )
                  OR EXISTS(
                       SELECT 1
                         FROM slot_machine_orders_after_last_approved_collection   
                     )
               )
        """,
        nativeQuery = true
    )
    Optional<Object> checkIfDeviceCanBeCollected(
        @Param("deviceId") Long deviceId,
        @Param("collectorId") Long collectorId
    );

    /**
     * Loads a collection only while it still has status PENDING_DEVICE_COLLECTION and belongs to
     * the given collector. The collection is therefore absent once it has moved on, or when
     * another collector asks for it. Parameters bind by name in the query, but callers pass them
     * positionally, so collectorId comes first here despite the method name.
     */
    @Query(
        "SELECT c FROM Collection c " +
        "WHERE c.status = 'PENDING_DEVICE_COLLECTION' " +
        "AND c.id = :collectionId " +
        "AND c.collector.id = :collectorId "
    )
    Optional<Collection> findPendingCollectionByIdAndCollectorId(
        @Param("collectorId") Long collectorId,
        @Param("collectionId") Long collectionId
    );

    /**
     * Denial accepts a collection in either pending status, so a collection waiting for approval
     * can still be denied. An approved collection yields an empty Optional, which the caller can
     * read as not deniable.
     */
    @Query(
        "SELECT c FROM Collection c " +
        "WHERE c.status in ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION') " +
        "AND c.id = :collectionId "
    )
    Optional<Collection> findCollectionToDenyById(
        @Param("collectionId") Long collectionId
    );

    /**
     * Approval accepts only PENDING_DEVICE_COLLECTION_APPROVAL, unlike denial, so a collection
     * still in PENDING_DEVICE_COLLECTION is not returned here. Each row holds the id, device id,
     * name and serial, and the point of sale id and name, in select order.
     */
    @Query(
        "SELECT c FROM Collection c " +
        "WHERE c.status = 'PENDING_DEVICE_COLLECTION_APPROVAL' " +
        "AND c.id = :collectionId "
    )
    Optional<Collection> findCollectionToApproveById(
        @Param("collectionId") Long collectionId
    );

    /**
     * Pages the collector's collections still in PENDING_DEVICE_COLLECTION within a company. The
     * point of sale comes from the device's pos_id. posId and deviceId accept 0 for no filter, but
     * collectorId and companyId must match exactly. The count query repeats the same joins and
     * WHERE clause so that the page totals agree with the rows. Any change to one filter must be
     * copied into the other query.
     */
    @Query(
        value = "SELECT c.id, d.id as device_id, d.name as device_name, d.serial, p.id as pos_id, p.name as pos_name " +
                "FROM collection c " +
                "INNER JOIN collector co ON c.collector_id = co.id " +
                "INNER JOIN device d ON c.device_id = d.id " +
                "INNER JOIN pos p ON d.pos_id = p.id " +
                "WHERE ( :posId = 0 OR p.id = :posId ) " +
                "AND ( :deviceId = 0 OR d.id = :deviceId ) " +
                "AND c.status = 'PENDING_DEVICE_COLLECTION' " +
                "AND co.id = :collectorId " +
                "AND c.company_id = :companyId ",
        countQuery = "SELECT COUNT(c.id) " +
                    "FROM collection c " +
                    "INNER JOIN collector co ON c.collector_id = co.id " +
                    "INNER JOIN device d ON c.device_id = d.id " +
                    "INNER JOIN pos p ON d.pos_id = p.id " +
                    "WHERE ( :posId = 0 OR p.id = :posId ) " +
                    "AND ( :deviceId = 0 OR d.id = :deviceId ) " +
                    "AND c.status = 'PENDING_DEVICE_COLLECTION' " +
                    "AND co.id = :collectorId " +
                    "AND c.company_id = :companyId ",
        nativeQuery = true
    )
    Page<Object> findPendingCollectionsByCollectorAndPosAndDevice(
            @Param("posId") Long posId,
            @Param("deviceId") Long deviceId,
            @Param("collectorId") Long collectorId,
            @Param("companyId") Long companyId,
            Pageable pageable
    );

    /**
     * Lists the distinct points of sale that have a PENDING_DEVICE_COLLECTION for this collector
     * and company, for use as filter options. The join goes through the collection's own pos_id
     * rather than the device's, so a device moved to another point of sale still lists the point
     * of sale stored on the collection. Each row is the id and name.
     */
    @Query(
        value = "SELECT DISTINCT p.id, p.name " +
                "FROM collection c " +
                "INNER JOIN pos p ON c.pos_id = p.id " +
                "WHERE c.status = 'PENDING_DEVICE_COLLECTION' " +
                "AND c.collector_id = :collectorId " +
                "AND c.company_id = :companyId ",
        nativeQuery = true
    )
    List<Object> findAllEnabledPendingCollectionPoses(
            @Param("collectorId") Long collectorId,
            @Param("companyId") Long companyId
    );

    /**
     * Lists the distinct devices with a PENDING_DEVICE_COLLECTION for the collector and company,
     * optionally narrowed to one point of sale when posId is not 0. The point of sale is matched
     * through the collection's pos_id, the same way as the point-of-sale list, so the two filter
     * lists stay consistent with each other.
     */
    @Query(
        value = "SELECT DISTINCT d.id, d.name " +
                "FROM collection c " +
                "INNER JOIN device d ON c.device_id = d.id " +
                "INNER JOIN pos p ON c.pos_id = p.id " +
                "WHERE ( :posId = 0 OR p.id = :posId ) " +
                "AND c.status = 'PENDING_DEVICE_COLLECTION' " +
                "AND c.collector_id = :collectorId " +
                "AND c.company_id = :companyId ",
        nativeQuery = true
    )
    List<Object> findAllEnabledPendingCollectionDevices(
        @Param("posId") Long posId,
        @Param("collectorId") Long collectorId,
        @Param("companyId") Long companyId
    );

    /**
     * Pages collections for review with derived figures. benefit is total_amount_in minus
     * total_amount_out, and amount_diff is collected_amount minus the absolute value of that
     * difference. For example, in 500, out 320 and collected 170 give benefit 180 and amount_diff
     * -10. An empty collectionStatus selects both pending statuses, and any other value must equal
     * the status exactly. user_full_name appends last_name only when it is non-empty. The count
     * query omits gave_away_amount but keeps identical filters, so both queries count the same
     * rows.
     */
    @Query(
        value =
            "SELECT cx.* FROM (" +
            "SELECT c.id as collection_id, c.collected_amount as collected_amount, " +
                    "c.total_amount_in, c.total_amount_out, (c.total_amount_in - c.total_amount_out) as benefit, " +
                    "(c.collected_amount - ABS(c.total_amount_in - c.total_amount_out)) as amount_diff, " +
                    "d.id as device_id, d.name as device_name, d.serial, p.id as pos_id, p.name as pos_name, " +
                    "co.id as collector_id, u.id as user_id, u.name as collector_name, u.last_name as collector_last_name, " +
                    "(CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0 THEN CONCAT(u.name, ' ', u.last_name) ELSE u.name END) as user_full_name, " +
                    "c.status, c.gave_away_amount " +
                    "FROM collection c " +
                    "INNER JOIN collector co ON c.collector_id = co.id " +
                    "INNER JOIN user u ON co.user_id = u.id " +
                    "INNER JOIN device d ON c.device_id = d.id " +
                    "INNER JOIN pos p ON d.pos_id = p.id " +
                    "WHERE ( :posId = 0 OR p.id = :posId ) " +
                    "AND ( :deviceId = 0 OR d.id = :deviceId ) " +
                    "AND ( :collectorId = 0 OR co.id = :collectorId ) " +
                    "AND ( " +
                    "( LENGTH(:collectionStatus) = 0 AND c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION') ) " +
                    "OR c.status = :collectionStatus " +
                    ") " +
                    "AND c.company_id = :companyId " +
            ") cx",
        countQuery =
            "SELECT COUNT(cx.collection_id) FROM (" +
            "SELECT c.id as collection_id, c.collected_amount as collected_amount, " +
                    "c.total_amount_in, c.total_amount_out, (c.total_amount_in - c.total_amount_out) as benefit, " +
                    "(c.collected_amount - ABS(c.total_amount_in - c.total_amount_out)) as amount_diff, " +
                    "d.id as device_id, d.name as device_name, d.serial, p.id as pos_id, p.name as pos_name, " +
                    "co.id as collector_id, u.id as user_id, u.name as collector_name, u.last_name as collector_last_name, " +
                    "(CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0 THEN CONCAT(u.name, ' ', u.last_name) ELSE u.name END) as user_full_name, " +
                    "c.status " +
                    "FROM collection c " +
                    "INNER JOIN collector co ON c.collector_id = co.id " +
                    "INNER JOIN user u ON co.user_id = u.id " +
                    "INNER JOIN device d ON c.device_id = d.id " +
                    "INNER JOIN pos p ON d.pos_id = p.id " +
                    "WHERE ( :posId = 0 OR p.id = :posId ) " +
                    "AND ( :deviceId = 0 OR d.id = :deviceId ) " +
                    "AND ( :collectorId = 0 OR co.id = :collectorId ) " +
                    "AND ( " +
                    "( LENGTH(:collectionStatus) = 0 AND c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION') ) " +
                    "OR c.status = :collectionStatus " +
                    ") " +
                    "AND c.company_id = :companyId " +
            ") cx",
        nativeQuery = true
    )
    Page<Object> findPendingApprovalCollectionsByCollectorAndPosAndDeviceAndStatus(
            @Param("posId") Long posId,
            @Param("deviceId") Long deviceId,
            @Param("collectorId") Long collectorId,
            @Param("companyId") Long companyId,
            @Param("collectionStatus") String collectionStatus,
            Pageable pageable
    );

    /**
     * Lists the distinct collectors who have collections matching the status rule of the review
     * page, with the same full-name construction, for use as filter options. Because the rows are
     * distinct over all selected columns, a collector appears once as long as the user's name
     * fields are single-valued.
     */
    @Query(
        value = "SELECT DISTINCT co.id as collector_id, u.id as user_id, u.name as collector_name, u.last_name as collector_last_name, " +
                "(CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0 THEN CONCAT(u.name, ' ', u.last_name) ELSE u.name END) as user_full_name " +
                "FROM collection c " +
                "INNER JOIN collector co ON c.collector_id = co.id " +
                "INNER JOIN user u ON co.user_id = u.id " +
                "WHERE ( " +
                "( LENGTH(:collectionStatus) = 0 AND c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION') ) " +
                "OR c.status = :collectionStatus " +
                ") " +
                "AND c.company_id = :companyId ",
        nativeQuery = true
    )
    List<Object> findAllEnabledPendingApprovalCollectionCollectors(
            @Param("collectionStatus") String collectionStatus,
            @Param("companyId") Long companyId
    );

    /**
     * Lists the points of sale for the review filters, optionally narrowed to one collector when
     * collectorId is not 0. The point of sale is taken from the collection's pos_id, whereas the
     * review page joins it through the device. The user join only requires the collector to have a
     * user row.
     */
    @Query(
        value = "SELECT DISTINCT p.id as pos_id, p.name as pos_name " +
                "FROM collection c " +
                "INNER JOIN collector co ON c.collector_id = co.id " +
                "INNER JOIN user u ON co.user_id = u.id " +
                "INNER JOIN pos p ON c.pos_id = p.id " +
                "WHERE ( :collectorId = 0 OR co.id = :collectorId ) " +
                "AND ( " +
                "( LENGTH(:collectionStatus) = 0 AND c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION') ) " +
                "OR c.status = :collectionStatus " +
                ") " +
                "AND c.company_id = :companyId ",
        nativeQuery = true
    )
    List<Object> findAllEnabledPendingApprovalCollectionPoses(
            @Param("collectorId") Long collectorId,
            @Param("collectionStatus") String collectionStatus,
            @Param("companyId") Long companyId
    );

    /**
     * Lists the devices for the review filters, narrowed by point of sale and collector when those
     * are not 0, under the same status rule. Here the point of sale is matched through the
     * device's pos_id, as on the review page itself. Each row is the device id, name and serial.
     */
    @Query(
        value = "SELECT DISTINCT d.id as device_id, d.name as device_name, d.serial " +
                "FROM collection c " +
                "INNER JOIN collector co ON c.collector_id = co.id " +
                "INNER JOIN user u ON co.user_id = u.id " +
                "INNER JOIN device d ON c.device_id = d.id " +
                "INNER JOIN pos p ON d.pos_id = p.id " +
                "WHERE ( :posId = 0 OR p.id = :posId ) " +
                "AND ( :collectorId = 0 OR co.id = :collectorId ) " +
                "AND ( " +
                "( LENGTH(:collectionStatus) = 0 AND c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION') ) " +
                "OR c.status = :collectionStatus " +
                ") " +
                "AND c.company_id = :companyId ",
        nativeQuery = true
    )
    List<Object> findAllEnabledPendingApprovalCollectionDevices(
            @Param("posId") Long posId,
            @Param("collectorId") Long collectorId,
            @Param("collectionStatus") String collectionStatus,
            @Param("companyId") Long companyId
    );

    /**
     * Lists the points of sale whose hopper-equipped slot machine orders are not yet covered by an
     * approved collection. An order counts if the device has no collection row of any status, or
     * if its detail id exceeds the highest last_device_order_detail_id among the device's approved
     * collections. A device with only pending collections fails both tests, because the MAX
     * subquery is null and "od.id > null" is unknown. The point of sale name comes from
     * order_master_pos, as stored with the order.
     */
    @Query(
        value =
            "SELECT DISTINCT omp.pos_id, omp.name " +
            "FROM order_master_pos omp " +
            "INNER JOIN order_master om ON om.id = omp.order_master_id " +
            "INNER JOIN order_detail od ON om.id = od.order_master_id " +
            "INNER JOIN order_detail_device odd ON od.id = odd.order_detail_id " +
            "INNER JOIN pos p ON p.id = omp.pos_id " +
            "WHERE p.company_id = :companyId " +
            "AND odd.has_hopper = 1 " +
            "AND odd.device_type = 'SLOT_MACHINE' " +
            "AND " +
            "(" +
            "NOT EXISTS (" +
            "SELECT 1 " +
            "FROM collection c " +
            "WHERE c.device_id = odd.device_id) " +
            "OR " +
            "od.id > " +
            "(SELECT MAX(c.last_device_order_detail_id) FROM collection c WHERE c.device_id = odd.device_id AND c.status = 'DEVICE_COLLECTION_APPROVED')" +
            ") ",
        nativeQuery = true
    )
    List<Object> findAllPosesAfterCollection(
            @Param("companyId") Long companyId
    );

    /**
     * Applies the same "not yet collected" rule as the point-of-sale list, but returns the
     * distinct devices, optionally limited to one point of sale. The device name and serial are
     * read from order_detail_device, so a device whose name changed between orders can appear once
     * per stored name.
     */
    @Query(
        value =
            "SELECT DISTINCT odd.device_id, odd.device_name, odd.device_serial " +
            "FROM order_master_pos omp " +
            "INNER JOIN order_master om ON om.id = omp.order_master_id " +
            "INNER JOIN order_detail od ON om.id = od.order_master_id " +
            "INNER JOIN order_detail_device odd ON od.id = odd.order_detail_id " +
            "INNER JOIN pos p ON p.id = omp.pos_id " +
            "WHERE p.company_id = :companyId " +
            "AND odd.has_hopper = 1 " +
            "AND odd.device_type = 'SLOT_MACHINE' " +
            "AND " +
            "(:posId = 0 OR omp.pos_id = :posId)" +
            "AND " +
            "(" +
            "NOT EXISTS (" +
            "SELECT 1 " +
            "FROM collection c " +
            "WHERE c.device_id = odd.device_id) " +
            "OR " +
            "od.id > " +
            "(SELECT MAX(c.last_device_order_detail_id) FROM collection c WHERE c.device_id = odd.device_id AND c.status = 'DEVICE_COLLECTION_APPROVED')" +
            ") ",

        nativeQuery = true
    )
    List<Object> findAllDevicesAfterCollectionByPosId(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId
    );


    /**
     * This shared CTE prefix is concatenated in front of several final SELECTs, so every query
     * built on it must bind companyId, posId, deviceId, from and to. The first CTE finds each
     * device's highest approved collection id. The order CTE keeps enabled, hopper order lines in
     * the inclusive transaction-date range that are either CREDITS_FROM_DEVICE with a
     * bill-acceptor counter or CREDITS_IN_FOR_DEVICE. Totals multiply quantity by amount, and a
     * null product counts as 0. The last CTE keeps only detail ids above the last approved
     * collection's last_device_order_detail_id.
     */
    String FIND_ORDERS_SOLD_AFTER_COLLECTION_BY_DEVICE_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY =
        """
        WITH slot_machines_with_last_approved_collection AS (
              SELECT c.device_id, MAX(c.id) AS last_collection_id
        		FROM collection c
          INNER JOIN device d
                  ON c.device_id = d.id
          INNER JOIN pos p
                  ON c.pos_id = p.id
        	   WHERE c.status IN ('DEVICE_COLLECTION_APPROVED')
                 AND (:deviceId = 0 OR d.id = :deviceId)
                 AND (:posId = 0 OR p.id = :posId)
                 AND p.company_id = :companyId
        	GROUP BY c.device_id
        ),
        slot_machine_orders AS (
              SELECT od.order_master_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, omp.pos_id,
                     odd.device_name, odd.device_serial, odd.device_type, odd.device_counter_type, odd.initial_hopper_amount,
                     omp.name AS pos_name
                FROM order_detail_device odd
          INNER JOIN order_detail od
                  ON od.id = odd.order_detail_id
          INNER JOIN order_master_pos omp
                  ON omp.order_master_id = od.order_master_id
          INNER JOIN order_master om
                  ON om.id = od.order_master_id
          INNER JOIN pos p
                  ON p.id = omp.pos_id
        	   WHERE (:deviceId = 0 OR odd.device_id = :deviceId)
                 AND (:posId = 0 OR omp.pos_id = :posId)
                 AND p.company_id = :companyId
                 AND om.transaction_date BETWEEN :from AND :to
                 AND odd.has_hopper = 1
                 AND od.status = 'ENABLED'
                 AND (
                          (
        				        od.order_detail_type = 'CREDITS_FROM_DEVICE'
        					    AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
        			          )
        				   OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                     )
        ),
        slot_machine_order_totals AS (
              SELECT smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial,
                     COALESCE(SUM(COALESCE(smo.quantity * smo.amount, 0)), 0) AS total_sold
                FROM slot_machine_orders smo
            GROUP BY smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial
        ),
        slot_machine_order_totals_after_last_approved_collection AS (
              SELECT smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial,
                     COALESCE(SUM(COALESCE(smo.quantity * smo.amount, 0)), 0) AS total_sold
                FROM slot_machines_with_last_approved_collection smwlac
          INNER JOIN collection c
                  ON c.id = smwlac.last_collection_id
          INNER JOIN slot_machine_orders smo
                  ON smo.device_id = c.device_id
        	   WHERE smo.order_detail_id > c.last_device_order_detail_id
            GROUP BY smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial
        )
        """;

    /**
     * Pages the per-device sold totals that are still uncollected. A device with no approved
     * collection reports everything sold in the date range, and any other device reports only the
     * lines after its last approved collection. For example, detail 100 (2 × 5) and detail 110 (3
     * × 10), with last_device_order_detail_id 105, give 30 instead of 40. Rows whose chosen total
     * is 0 are dropped. The inner joins require the device and point of sale rows to exist. The
     * count query repeats the identical FROM and WHERE clauses.
     */
    @Query(
        value = FIND_ORDERS_SOLD_AFTER_COLLECTION_BY_DEVICE_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
            """
            	SELECT smot.pos_name, smot.device_id, smot.device_name, smot.device_serial,
                       COALESCE((CASE WHEN smwlac.device_id IS NULL THEN smot.total_sold ELSE smotalc.total_sold END), 0) AS total_sold
            	  FROM slot_machine_order_totals smot
                INNER JOIN device d
                        ON d.id = smot.device_id
                INNER JOIN pos p
                        ON p.id = smot.pos_id
                 LEFT JOIN slot_machines_with_last_approved_collection smwlac
                        ON smwlac.device_id = smot.device_id
                 LEFT JOIN slot_machine_order_totals_after_last_approved_collection smotalc
                        ON smotalc.device_id = smot.device_id
            	 WHERE (smwlac.device_id IS NULL AND smot.total_sold > 0)
                    OR (smwlac.device_id IS NOT NULL AND smotalc.total_sold > 0)
            """,
            countQuery = FIND_ORDERS_SOLD_AFTER_COLLECTION_BY_DEVICE_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
            """
            	SELECT COUNT(*)
            	  FROM slot_machine_order_totals smot
                INNER JOIN device d
                        ON d.id = smot.device_id
                INNER JOIN pos p
                        ON p.id = smot.pos_id
                 LEFT JOIN slot_machines_with_last_approved_collection smwlac
                        ON smwlac.device_id = smot.device_id
                 LEFT JOIN slot_machine_order_totals_after_last_approved_collection smotalc
                        ON smotalc.device_id = smot.device_id
            	 WHERE (smwlac.device_id IS NULL AND smot.total_sold > 0)
                    OR (smwlac.device_id IS NOT NULL AND smotalc.total_sold > 0)
            """,
            nativeQuery = true
    )
    Page<Object> findOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("deviceId") Long deviceId,
            @Param("from") Instant from,
            @Param("to") Instant to,
            Pageable pageable
    );

    /**
     * Adds up, across all qualifying devices, the same per-device total that the paged query
     * selects, using the same CASE choice and the same zero-total exclusion. The outer COALESCE
     * returns 0 instead of null when no device qualifies, so the Optional holds a number even for
     * an empty range.
     */
    @Query(
        value = FIND_ORDERS_SOLD_AFTER_COLLECTION_BY_DEVICE_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
                """
                    SELECT COALESCE(
                             SUM(COALESCE((CASE WHEN smwlac.device_id IS NULL THEN smot.total_sold ELSE smotalc.total_sold END), 0)),
                             0
                		   ) AS total_sold
                	  FROM slot_machine_order_totals smot
                INNER JOIN device d
                        ON d.id = smot.device_id
                INNER JOIN pos p
                        ON p.id = smot.pos_id
                 LEFT JOIN slot_machines_with_last_approved_collection smwlac
                        ON smwlac.device_id = smot.device_id
                 LEFT JOIN slot_machine_order_totals_after_last_approved_collection smotalc
                        ON smotalc.device_id = smot.device_id
                	 WHERE (smwlac.device_id IS NULL AND smot.total_sold > 0)
                        OR (smwlac.device_id IS NOT NULL AND smotalc.total_sold > 0)
            """,
            nativeQuery = true
    )
    Optional<Object> findTotalOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("deviceId") Long deviceId,
            @Param("from") Instant from,
            @Param("to") Instant to
    );

    /**
     * Pages approved collections whose approval date falls inclusively within the range.
     * Commission is collector_commission_percentage / 100 × collected_amount, rounded to 2 places.
     * benefits subtracts gave_away_amount and that commission from collected_amount. For example,
     * collected 200, gave away 20 and 10 percent give commission 20.00 and benefits 160.00. If a
     * factor is null, the whole expression is null and COALESCE reports 0. The approver is joined
     * through approved_by_id, and the point of sale is filtered through order_master_pos. The
     * count query repeats the inner select unchanged.
     */
    @Query(
        value =
            "SELECT c.* " +
            "FROM (" +
                // for collections, we do not use order quantity and amount multiplication
            "SELECT c.id as collection_id, omp.pos_id, omp.name as pos_name, c.collector_id, u.name as collector_name, " +
            "u.last_name as collector_last_name, " +
            "(CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0 THEN CONCAT(u.name, ' ', u.last_name) ELSE u.name END) as collector_full_name, " +
            "odd.device_id, odd.device_name, odd.device_serial, " +
            "c.approved_transaction_date, " +
            "COALESCE(c.collected_amount, 0) as collected_amount, " +
            "COALESCE(c.initial_hopper_amount, 0) as initial_hopper_amount, " +
            "COALESCE(c.gave_away_amount, 0) as gave_away_amount, " +
            "COALESCE(c.collector_commission_percentage, 0) as collector_commission_percentage, " +
            "COALESCE(ROUND(((c.collector_commission_percentage / 100) * c.collected_amount), 2), 0) as collector_commission_amount, " +
            "COALESCE(ROUND(c.collected_amount - c.gave_away_amount - ((c.collector_commission_percentage / 100) * c.collected_amount), 2), 0) as benefits," +
            "acc.id as accountant_id, acc.name as accountant_name, " +
            "acc.last_name as accountant_last_name, " +
            "(CASE WHEN acc.last_name IS NOT NULL AND LENGTH(acc.last_name) > 0 THEN CONCAT(acc.name, ' ', acc.last_name) ELSE acc.name END) as accountant_full_name " +
            "FROM collection c " +
            "INNER JOIN order_detail_device odd ON c.order_detail_id = odd.order_detail_id " +
            "INNER JOIN order_detail od ON odd.order_detail_id = od.id " +
            "INNER JOIN order_master_pos omp ON omp.order_master_id = od.order_master_id " +
            "INNER JOIN collector co ON c.collector_id = co.id " +
            "INNER JOIN user u ON co.user_id = u.id " +
            "INNER JOIN user acc ON c.approved_by_id = acc.id " +
            "INNER JOIN pos p ON c.pos_id = p.id " +
            "WHERE c.approved_transaction_date BETWEEN :from AND :to " +
            "AND c.status = 'DEVICE_COLLECTION_APPROVED' " +
            "AND p.company_id = :companyId " +
            "AND odd.has_hopper = 1 " +
            "AND odd.device_type = 'SLOT_MACHINE' " +
            "AND (:accountantId = 0 OR acc.id = :accountantId) " +
            "AND (:deviceId = 0 OR odd.device_id = :deviceId) " +
            "AND (:posId = 0 OR omp.pos_id = :posId)" +
            "AND (:collectorId = 0 OR c.collector_id = :collectorId)" +
            ") as c",

            countQuery =
                "SELECT COUNT(cx.collection_id) " +
                "FROM (" +
                // for collections, we do not use order quantity and amount multiplication
                "SELECT c.id as collection_id, omp.pos_id, omp.name as pos_name, c.collector_id, u.name as collector_name, " +
                "u.last_name as collector_last_name, " +
                "(CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0 THEN CONCAT(u.name, ' ', u.last_name) ELSE u.name END) as collector_full_name, " +
                "odd.device_id, odd.device_name, odd.device_serial, " +
                "c.approved_transaction_date, " +
                "COALESCE(c.collected_amount, 0) as collected_amount, " +
                "COALESCE(c.initial_hopper_amount, 0) as initial_hopper_amount, " +
                "COALESCE(c.gave_away_amount, 0) as gave_away_amount, " +
                "COALESCE(c.collector_commission_percentage, 0) as collector_commission_percentage, " +
                "COALESCE(ROUND(((c.collector_commission_percentage / 100) * c.collected_amount), 2), 0) as collector_commission_amount, " +
                "COALESCE(ROUND(c.collected_amount - c.gave_away_amount - ((c.collector_commission_percentage / 100) * c.collected_amount), 2), 0) as benefits," +
                "acc.id as accountant_id, acc.name as accountant_name, " +
                "acc.last_name as accountant_last_name, " +
                "(CASE WHEN acc.last_name IS NOT NULL AND LENGTH(acc.last_name) > 0 THEN CONCAT(acc.name, ' ', acc.last_name) ELSE acc.name END) as accountant_full_name " +
                "FROM collection c " +
                "INNER JOIN order_detail_device odd ON c.order_detail_id = odd.order_detail_id " +
                "INNER JOIN order_detail od ON odd.order_detail_id = od.id " +
                "INNER JOIN order_master_pos omp ON omp.order_master_id = od.order_master_id " +
                "INNER JOIN collector co ON c.collector_id = co.id " +
                "INNER JOIN user u ON co.user_id = u.id " +
                "INNER JOIN user acc ON c.approved_by_id = acc.id " +
                "INNER JOIN pos p ON c.pos_id = p.id " +
                "WHERE c.approved_transaction_date BETWEEN :from AND :to " +
                "AND c.status = 'DEVICE_COLLECTION_APPROVED' " +
                "AND p.company_id = :companyId " +
                "AND odd.has_hopper = 1 " +
                "AND odd.device_type = 'SLOT_MACHINE' " +
                "AND (:accountantId = 0 OR acc.id = :accountantId) " +
                "AND (:deviceId = 0 OR odd.device_id = :deviceId) " +
                "AND (:posId = 0 OR omp.pos_id = :posId)" +
                "AND (:collectorId = 0 OR c.collector_id = :collectorId)" +
                ") as cx",
        nativeQuery = true
    )
    Page<Object> findApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("accountantId") Long accountantId,
            @Param("collectorId") Long collectorId,
            @Param("posId") Long posId,
            @Param("deviceId") Long deviceId,
            @Param("from") Instant from,
            @Param("to") Instant to,
            Pageable pageable
    );

    /**
     * Computes report totals under the same joins and filters as the paged approved-collection
     * report. Rounding is applied once to each summed value rather than to every row. For example,
     * three commissions of 0.333 show as 0.33 on each row but total 1.00, so the total may differ
     * by a cent or more from adding the rounded page values.
     */
    @Query(
        value =
            "SELECT cx.* FROM (SELECT " +
            "COALESCE(SUM(c.collected_amount), 0) as collected_amount, " +
            "COALESCE(SUM(c.gave_away_amount), 0) as gave_away_amount, " +
            "COALESCE(ROUND(SUM((c.collector_commission_percentage / 100) * c.collected_amount), 2), 0) as collector_commission_amount, " +
            "COALESCE(ROUND(SUM(c.collected_amount - c.gave_away_amount - ((c.collector_commission_percentage / 100) * c.collected_amount)), 2), 0) as benefits " +
            "FROM collection c " +
            "INNER JOIN order_detail_device odd ON c.order_detail_id = odd.order_detail_id " +
            "INNER JOIN order_detail od ON odd.order_detail_id = od.id " +
            "INNER JOIN order_master_pos omp ON omp.order_master_id = od.order_master_id " +
            "INNER JOIN collector co ON c.collector_id = co.id " +
            "INNER JOIN user u ON co.user_id = u.id " +
            "INNER JOIN user acc ON c.approved_by_id = acc.id " +
            "INNER JOIN pos p ON c.pos_id = p.id " +
            "WHERE c.approved_transaction_date BETWEEN :from AND :to " +
            "AND c.status = 'DEVICE_COLLECTION_APPROVED' " +
            "AND p.company_id = :companyId " +
            "AND odd.has_hopper = 1 " +
            "AND odd.device_type = 'SLOT_MACHINE' " +
            "AND (:accountantId = 0 OR acc.id = :accountantId) " +
            "AND (:deviceId = 0 OR odd.device_id = :deviceId) " +
            "AND (:posId = 0 OR omp.pos_id = :posId)" +
            "AND (:collectorId = 0 OR c.collector_id = :collectorId)" +
            ") as cx",
        nativeQuery = true
    )
    Optional<Object> findTotalApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("accountantId") Long accountantId,
            @Param("collectorId") Long collectorId,
            @Param("posId") Long posId,
            @Param("deviceId") Long deviceId,
            @Param("from") Instant from,
            @Param("to") Instant to
    );

    /**
     * Lists each distinct approving user of the company's approved hopper slot machine
     * collections. These rows seed the first filter of the approved-collection report. No date
     * range applies, so users whose approvals fall outside the range the report later uses are
     * still listed.
     */
    @Query(
        value = "SELECT DISTINCT acc.id as accountant_id, acc.name as accountant_name, " +
                "acc.last_name as accountant_last_name, " +
                "(CASE WHEN acc.last_name IS NOT NULL AND LENGTH(acc.last_name) > 0 THEN CONCAT(acc.name, ' ', acc.last_name) ELSE acc.name END) as accountant_full_name " +
                "FROM collection c " +
                "INNER JOIN order_detail_device odd ON c.order_detail_id = odd.order_detail_id " +
                "INNER JOIN order_detail od ON odd.order_detail_id = od.id " +
                "INNER JOIN order_master_pos omp ON omp.order_master_id = od.order_master_id " +
                "INNER JOIN collector co ON c.collector_id = co.id " +
                "INNER JOIN user u ON co.user_id = u.id " +
                "INNER JOIN user acc ON c.approved_by_id = acc.id " +
                "INNER JOIN pos p ON c.pos_id = p.id " +
                "WHERE c.status = 'DEVICE_COLLECTION_APPROVED' " +
                "AND p.company_id = :companyId " +
                "AND odd.has_hopper = 1 " +
                "AND odd.device_type = 'SLOT_MACHINE' ",
        nativeQuery = true
    )
    List<Object> findAllAccountantsForApprovedCollections(
            @Param("companyId") Long companyId
    );

    /**
     * Lists the distinct collectors of approved collections, narrowed to one approver unless
     * accountantId is 0. This makes it the second step of the cascading report filters. The full
     * name is built by the same rule as the report rows, so the option text matches what the
     * report shows.
     */
    @Query(
        value = "SELECT DISTINCT c.collector_id, " +
                "(CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0 THEN CONCAT(u.name, ' ', u.last_name) ELSE u.name END) as collector_full_name, " +
                "u.name as collector_name, u.last_name as collector_last_name " +
                "FROM collection c " +
                "INNER JOIN order_detail_device odd ON c.order_detail_id = odd.order_detail_id " +
                "INNER JOIN order_detail od ON odd.order_detail_id = od.id " +
                "INNER JOIN order_master_pos omp ON omp.order_master_id = od.order_master_id " +
                "INNER JOIN collector co ON c.collector_id = co.id " +
                "INNER JOIN user u ON co.user_id = u.id " +
                "INNER JOIN user acc ON c.approved_by_id = acc.id " +
                "INNER JOIN pos p ON c.pos_id = p.id " +
                "WHERE c.status = 'DEVICE_COLLECTION_APPROVED' " +
                "AND p.company_id = :companyId " +
                "AND odd.has_hopper = 1 " +
                "AND odd.device_type = 'SLOT_MACHINE' " +
                "AND (:accountantId = 0 OR acc.id = :accountantId)",
        nativeQuery = true
    )
    List<Object> findAllCollectorsForApprovedCollectionsByAccountantId(
            @Param("companyId") Long companyId,
            @Param("accountantId") Long accountantId
    );

    /**
     * Lists the points of sale of approved collections, narrowed by approver and collector when
     * those are not 0. The point of sale id and name come from order_master_pos, matching the
     * point of sale column the report filters on, rather than from the collection's pos_id.
     */
    @Query(
        value = "SELECT DISTINCT omp.pos_id, omp.name as pos_name " +
                "FROM collection c " +
                "INNER JOIN order_detail_device odd ON c.order_detail_id = odd.order_detail_id " +
                "INNER JOIN order_detail od ON odd.order_detail_id = od.id " +
                "INNER JOIN order_master_pos omp ON omp.order_master_id = od.order_master_id " +
                "INNER JOIN collector co ON c.collector_id = co.id " +
                "INNER JOIN user u ON co.user_id = u.id " +
                "INNER JOIN user acc ON c.approved_by_id = acc.id " +
                "INNER JOIN pos p ON c.pos_id = p.id " +
                "WHERE c.status = 'DEVICE_COLLECTION_APPROVED' " +
                "AND p.company_id = :companyId " +
                "AND odd.has_hopper = 1 " +
                "AND odd.device_type = 'SLOT_MACHINE' " +
                "AND (:accountantId = 0 OR acc.id = :accountantId) " +
                "AND (:collectorId = 0 OR c.collector_id = :collectorId)",
        nativeQuery = true
    )
    List<Object> findAllPosesForApprovedCollectionsByAccountantIdAndCollectorId(
            @Param("companyId") Long companyId,
            @Param("accountantId") Long accountantId,
            @Param("collectorId") Long collectorId
    );

    /**
     * Lists the devices of approved collections as the last step of the cascading report filters.
     * It narrows by approver, point of sale and collector when those are not 0. The device id,
     * name and serial come from order_detail_device, the same source the report rows use.
     */
    @Query(
        value = "SELECT DISTINCT odd.device_id, odd.device_name, odd.device_serial " +
                "FROM collection c " +
                "INNER JOIN order_detail_device odd ON c.order_detail_id = odd.order_detail_id " +
                "INNER JOIN order_detail od ON odd.order_detail_id = od.id " +
                "INNER JOIN order_master_pos omp ON omp.order_master_id = od.order_master_id " +
                "INNER JOIN collector co ON c.collector_id = co.id " +
                "INNER JOIN user u ON co.user_id = u.id " +
                "INNER JOIN user acc ON c.approved_by_id = acc.id " +
                "INNER JOIN pos p ON c.pos_id = p.id " +
                "WHERE c.status = 'DEVICE_COLLECTION_APPROVED' " +
                "AND p.company_id = :companyId " +
                "AND odd.has_hopper = 1 " +
                "AND odd.device_type = 'SLOT_MACHINE' " +
                "AND (:accountantId = 0 OR acc.id = :accountantId) " +
                "AND (:posId = 0 OR omp.pos_id = :posId)" +
                "AND (:collectorId = 0 OR c.collector_id = :collectorId)",
        nativeQuery = true
    )
    List<Object> findAllDevicesAfterCollectionByAccountantIdAndCollectorIdAndPosId(
            @Param("companyId") Long companyId,
            @Param("accountantId") Long accountantId,
            @Param("collectorId") Long collectorId,
            @Param("posId") Long posId
    );

}
