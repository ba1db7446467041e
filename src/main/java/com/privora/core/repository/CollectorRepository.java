/*
 * Queries collectors and the slot-machine devices assigned to them through collector_devices,
 * scoped to one company. JPQL methods return Collector or Device entities, while native methods
 * return raw column rows as Object[] elements. Two string constants are concatenated into a native
 * query built on CTEs, with a matching count query, that lists assigned hopper slot machines that
 * have uncollected credit orders and no pending collection. In the native queries a pos or device
 * id of 0 disables that filter, and each device query demands the same status on collector,
 * assignment, device and pos.
 */
package com.privora.core.repository;

import com.privora.core.entities.Collector;
import com.privora.core.entities.Device;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CollectorRepository extends JpaRepository<Collector, Long> {

    /**
     * Holds only a WITH clause, so it must be followed by a SELECT from its CTEs.
     * slot_machines_to_review keeps assigned hopper slot machines where collector, assignment,
     * device and pos all carry :status. slot_machines_with_pending_collection lists those devices'
     * collections still pending approval or collection, and slot_machines_last_approved_collection
     * gives each device's highest approved collection id. slot_machines_orders lists enabled
     * CREDITS_FROM_DEVICE order details with no processed collection, counted on the bill acceptor
     * or E counter, with one row per order pos, so a device may appear many times.
     */
    String FIND_ENABLED_ADDED_SLOT_MACHINES_WITH_HOPPER_BY_POS_AND_DEVICE_BASE_QUERY = """
            WITH slot_machines_to_review AS (
                  SELECT c.id AS collector_id, d.id AS device_id, d.name AS device_name, d.serial AS device_serial,
                         p.id AS pos_id, p.name AS pos_name, p.address AS pos_address, d.initial_hopper_amount,
                         cd.commission_percentage
                    FROM collectors c
              INNER JOIN collector_devices cd ON cd.collector_id = c.id
              INNER JOIN devices d ON cd.device_id = d.id
              INNER JOIN poses p ON p.id = d.pos_id
                   WHERE (:deviceId = 0 OR d.id = :deviceId)
                     AND (:posId = 0 OR p.id = :posId)
                     AND c.id = :collectorId
                     AND p.company_id = :companyId
                     AND c.status = :status
                     AND cd.status = :status
                     AND d.status = :status
                     AND p.status = :status
                     AND d.has_hopper = 1
                     AND d.device_type = 'SLOT_MACHINE'
            ),
            slot_machines_with_pending_collection AS (
                  SELECT c.id AS collection_id, c.collector_id, c.device_id, c.pos_id
                    FROM slot_machines_to_review smtr
              INNER JOIN collections c ON c.device_id = smtr.device_id
                   WHERE c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION')
            ),
            slot_machines_last_approved_collection AS (
                  SELECT c.device_id, MAX(c.id) AS last_collection_id
                    FROM slot_machines_to_review smtr
              INNER JOIN collections c ON c.device_id = smtr.device_id
                   WHERE c.status IN ('DEVICE_COLLECTION_APPROVED')
                   GROUP BY c.device_id
                  HAVING MAX(c.id) IS NOT NULL
            ),
            slot_machines_orders AS (
                  SELECT od.order_id, od.id AS order_detail_id, smtr.collector_id, smtr.device_id, op.pos_id
                    FROM slot_machines_to_review smtr
              INNER JOIN order_detail_devices odd ON odd.device_id = smtr.device_id
              INNER JOIN order_details od ON od.id = odd.order_detail_id
              INNER JOIN orders o ON o.id = od.order_id
              INNER JOIN order_poses op ON o.id = op.order_id
                   WHERE od.order_detail_type = 'CREDITS_FROM_DEVICE'
                     AND od.processed_collection_id IS NULL
                     AND od.status = 'ENABLED'
                     AND (
                              odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                           OR odd.device_counter_type = 'COUNTER_E'
                         )
            )
            """;

    /**
     * Uses the alias smtr, so it must follow FROM slot_machines_to_review smtr. A device is kept
     * only when no pending collection exists for it at the same pos and at least one uncollected
     * order row exists at that pos, and EXISTS keeps one row per device however many orders match.
     * For device 4 at pos 2 with orders at pos 2, a pending collection at pos 3 does not exclude
     * it, but one at pos 2 does.
     */
    String FIND_ENABLED_ADDED_SLOT_MACHINES_WITH_HOPPER_BY_POS_AND_DEVICE_BASE_WHERE = """
            WHERE NOT EXISTS(
                    SELECT 1
                      FROM slot_machines_with_pending_collection smwpc
                     WHERE smtr.pos_id = smwpc.pos_id
                       AND smtr.device_id = smwpc.device_id
                  )
              AND EXISTS(
                    SELECT 1
                      FROM slot_machines_orders smo
                     WHERE smtr.device_id = smo.device_id AND smtr.pos_id = smo.pos_id
                  )
            """;

    /**
     * Matches the company through the collector's user, and checks only the collector's status,
     * not the user's. More than one matching row makes the call throw.
     */
    Optional<Collector> findByIdAndUserCompanyIdAndStatus(Long id, Long companyId,
            StatusDefinedValue status);

    /**
     * Finds the collector owned by the given user in the company, under the same status and
     * uniqueness rules as the finder above.
     */
    Optional<Collector> findByUserIdAndUserCompanyIdAndStatus(Long userId,
            Long companyId, StatusDefinedValue status);

    /**
     * An empty criteria skips the text match. The pattern is not lowercased here, so callers must
     * pass lowercase text for the LOWER(...) comparisons to match. A null status skips the
     * status filter; otherwise both collector and user must carry it.
     */
    @Query("""
                SELECT c
                  FROM Collector c
            INNER JOIN c.user u
                 WHERE (
                            LENGTH(:criteria) = 0
                         OR LOWER(u.username) LIKE %:criteria%
                         OR LOWER(u.name) LIKE %:criteria%
                         OR LOWER(u.lastName) LIKE %:criteria%
                         OR LOWER(u.email) LIKE %:criteria%
                       )
                   AND (
                            :status IS NULL
                         OR (c.status = :status AND u.status = :status)
                       )
                   AND u.role = 'ROLE_COLLECTOR'
                   AND u.company.id = :companyId
            """)
    Page<Collector> findAllByCriteriaAndCompanyIdAndStatus(@Param("criteria") String criteria,
            @Param("companyId") Long companyId, @Param("status") StatusDefinedValue status,
            Pageable pageable);

    /**
     * Returns Device entities reached through the collector's assignments, with the same criteria
     * rules as the collector search above. The status is required here: a null status makes every
     * equality unknown, so the page comes back empty.
     */
    @Query("""
                 SELECT d
                  FROM Collector c
            INNER JOIN c.collectorDevices cd
            INNER JOIN cd.device d
            INNER JOIN d.pos p
                 WHERE (
                            LENGTH(:criteria) = 0
                         OR LOWER(d.name) LIKE %:criteria%
                         OR LOWER(d.description) LIKE %:criteria%
                         OR LOWER(d.serial) LIKE %:criteria%
                         OR LOWER(d.deviceType) LIKE %:criteria%
                         OR LOWER(p.name) LIKE %:criteria%
                         OR LOWER(p.description) LIKE %:criteria%
                         OR LOWER(p.address) LIKE %:criteria%
                       )
                   AND c.status = :status
                   AND cd.status = :status
                   AND d.status = :status
                   AND p.status = :status
                   AND c.id = :collectorId
                   AND p.company.id = :companyId
                   AND d.hasHopper = true
                   AND d.deviceType = 'SLOT_MACHINE'
            """)
    Page<Device> findEnabledAddedSlotMachinesWithHopperByCriteria(@Param("criteria") String criteria,
            @Param("collectorId") Long collectorId, @Param("companyId") Long companyId,
            @Param("status") StatusDefinedValue status, Pageable pageable);

    /**
     * Places a SELECT of eight columns between the two constants, and each element is an Object[]
     * in that column order. The countQuery splices COUNT(*) into the same CTEs and WHERE, so
     * paging totals match the rows. The status travels as a String because native SQL compares it
     * with the stored status columns.
     */
    @Query(value = FIND_ENABLED_ADDED_SLOT_MACHINES_WITH_HOPPER_BY_POS_AND_DEVICE_BASE_QUERY + """
            SELECT smtr.device_id, smtr.device_name, smtr.device_serial, smtr.pos_id, smtr.pos_name, smtr.pos_address,
                   smtr.initial_hopper_amount, smtr.commission_percentage
              FROM slot_machines_to_review smtr
            """ + FIND_ENABLED_ADDED_SLOT_MACHINES_WITH_HOPPER_BY_POS_AND_DEVICE_BASE_WHERE,
            countQuery = FIND_ENABLED_ADDED_SLOT_MACHINES_WITH_HOPPER_BY_POS_AND_DEVICE_BASE_QUERY
                    + """
                            SELECT COUNT(*)
                              FROM slot_machines_to_review smtr
                            """
                    + FIND_ENABLED_ADDED_SLOT_MACHINES_WITH_HOPPER_BY_POS_AND_DEVICE_BASE_WHERE,
            nativeQuery = true)
    Page<Object> findEnabledAddedSlotMachinesWithHopperByPosAndDevice(@Param("posId") Long posId,
            @Param("deviceId") Long deviceId, @Param("collectorId") Long collectorId,
            @Param("companyId") Long companyId, @Param("status") String status, Pageable pageable);

    /**
     * Lists each pos that holds at least one qualifying slot machine once, since DISTINCT folds
     * together the rows of several devices at the same pos; each element is an Object[] of id and
     * name.
     */
    @Query(value = """
                SELECT DISTINCT p.id, p.name
                  FROM collectors c
            INNER JOIN collector_devices cd ON cd.collector_id = c.id
            INNER JOIN devices d ON cd.device_id = d.id
            INNER JOIN poses p ON d.pos_id = p.id
                 WHERE c.status = :status
                   AND cd.status = :status
                   AND d.status = :status
                   AND p.status = :status
                   AND c.id = :collectorId
                   AND p.company_id = :companyId
                   AND d.has_hopper = 1
                   AND d.device_type = 'SLOT_MACHINE'
            """, nativeQuery = true)
    List<Object> findAllEnabledAddedSlotMachineWithHopperPoses(@Param("collectorId") Long collectorId,
            @Param("companyId") Long companyId, @Param("status") String status);

    /**
     * Uses the same filters as the pos list, narrowed to one pos unless posId is 0. DISTINCT
     * returns each device once, even if several assignment rows link it to the collector.
     */
    @Query(value = """
                    SELECT DISTINCT d.id, d.name
                      FROM collectors c
                INNER JOIN collector_devices cd ON cd.collector_id = c.id
                INNER JOIN devices d ON cd.device_id = d.id
                INNER JOIN poses p ON d.pos_id = p.id
                     WHERE (:posId = 0 OR p.id = :posId )
                       AND c.status = :status
                       AND cd.status = :status
                       AND d.status = :status
                       AND p.status = :status
                       AND c.id = :collectorId
                       AND p.company_id = :companyId
                       AND d.has_hopper = 1
                       AND d.device_type = 'SLOT_MACHINE'
              """, nativeQuery = true)
    List<Object> findAllEnabledAddedSlotMachinesWithHopper(@Param("posId") Long posId,
            @Param("collectorId") Long collectorId, @Param("companyId") Long companyId,
            @Param("status") String status);

    /**
     * Checks that one device is a hopper slot machine assigned to the collector within the
     * company, with :status on all four entities. Failing any of these tests yields an empty
     * Optional.
     */
    @Query("""
                SELECT d
                  FROM Collector c
            INNER JOIN c.collectorDevices cd
            INNER JOIN cd.device d
            INNER JOIN d.pos p
                 WHERE c.status = :status
                   AND cd.status = :status
                   AND d.status = :status
                   AND p.status = :status
                   AND c.id = :collectorId
                   AND p.company.id = :companyId
                   AND d.hasHopper = true
                   AND d.id = :deviceId
                   AND d.deviceType = 'SLOT_MACHINE'
            """)
    Optional<Device> findEnabledAddedSlotMachineWithHopper(@Param("collectorId") Long collectorId,
                                                           @Param("deviceId") Long deviceId,
                                                           @Param("companyId") Long companyId,
                                                           @Param("status") StatusDefinedValue status);

}
