/*
 * Data access for collection records, each linking a collector to a slot machine device and moving
 * through PENDING_DEVICE_COLLECTION, PENDING_DEVICE_COLLECTION_APPROVAL and
 * DEVICE_COLLECTION_APPROVED. JPQL lookups return a collection only when it is in the status that
 * a workflow step expects. Native SQL queries feed paged listings, distinct value lists for their
 * filters, and sales totals. Wherever a query tests :param = 0, the value 0 turns that filter off.
 * An empty collectionStatus means both pending statuses, so callers pass 0 or an empty string
 * rather than null. Multi-column native rows come back as Object[] in select order, and each paged
 * query carries a count query with the same filters.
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

@Repository
public interface CollectionRepository extends JpaRepository<Collection, Long> {

   // Common CTEs used to compute slot machine sales since the last approved collection
   String FIND_ORDERS_SOLD_AFTER_COLLECTION_BY_DEVICE_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY =
         "WITH slot_machines_with_last_approved_collection AS (\n" +
         "      SELECT c.device_id, MAX(c.id) AS last_collection_id\n" +
         "        FROM collections c\n" +
         "  INNER JOIN devices d ON c.device_id = d.id\n" +
         "  INNER JOIN poses p ON c.pos_id = p.id\n" +
         "       WHERE c.status IN ('DEVICE_COLLECTION_APPROVED')\n" +
         "         AND (:deviceId = 0 OR d.id = :deviceId)\n" +
         "         AND (:posId = 0 OR p.id = :posId)\n" +
         "         AND p.company_id = :companyId\n" +
         "       GROUP BY c.device_id\n" +
         "),\n" +
         "slot_machine_orders AS (\n" +
         "      SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, op.pos_id,\n" +
         "             odd.device_name, odd.device_serial, odd.device_type, odd.device_counter_type,\n" +
         "             odd.initial_hopper_amount, op.name AS pos_name\n" +
         "        FROM devices d\n" +
         "  INNER JOIN poses p ON p.id = d.pos_id\n" +
         "  INNER JOIN order_poses op ON op.pos_id = p.id\n" +
         "  INNER JOIN orders o ON o.id = op.order_id\n" +
         "  INNER JOIN order_details od ON od.order_id = o.id\n" +
         "  INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
         "       WHERE (:deviceId = 0 OR odd.device_id = :deviceId)\n" +
         "         AND (:posId = 0 OR op.pos_id = :posId)\n" +
         "         AND od.processed_collection_id IS NULL\n" +
         "         AND p.company_id = :companyId\n" +
         "         AND o.transaction_date BETWEEN :from AND :to\n" +
         "         AND odd.has_hopper = 1\n" +
         "         AND od.status = 'ENABLED'\n" +
         "         AND (\n" +
         "                  (\n" +
         "                        od.order_detail_type = 'CREDITS_FROM_DEVICE'\n" +
         "                    AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'\n" +
         "                  )\n" +
         "               OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'\n" +
         "             )\n" +
         "),\n" +
         "slot_machine_order_totals AS (\n" +
         "  SELECT smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial,\n" +
         "         COALESCE(SUM(COALESCE(smo.quantity * smo.amount, 0)), 0) AS total_sold\n" +
         "    FROM slot_machine_orders smo\n" +
         "   GROUP BY smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial\n" +
         "),\n" +
         "slot_machine_order_totals_after_last_approved_collection AS (\n" +
         "      SELECT smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial,\n" +
         "             COALESCE(SUM(COALESCE(smo.quantity * smo.amount, 0)), 0) AS total_sold\n" +
         "        FROM slot_machines_with_last_approved_collection smwlac\n" +
         "  INNER JOIN collections c ON c.id = smwlac.last_collection_id\n" +
         "  INNER JOIN slot_machine_orders smo ON smo.device_id = c.device_id\n" +
         "       GROUP BY smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial\n" +
         ")\n";

   /**
    * Returns the newest approved collection of one device by one collector. The subquery takes
    * MAX(c.id) over DEVICE_COLLECTION_APPROVED rows joined to that collector and device, and the
    * outer query loads the entity with that id. Newest therefore means highest id, which holds
    * only while ids grow with insertion. When nothing matches, MAX yields NULL, the equality is
    * never true, and the Optional is empty. Example: approved ids 4 and 9 plus a pending id 11 for
    * the pair give collection 9. Approvals of the same device by other collectors are ignored.
    */
   @Query("SELECT cx                                       \n" +
         "  FROM Collection cx                             \n" +
         " WHERE cx.id = (                                 \n" +
         "                  SELECT MAX(c.id)               \n" +
         "                    FROM Collection c            \n" +
         "                   INNER JOIN c.collector co     \n" +
         "                   INNER JOIN c.device d         \n" +
         "                   WHERE c.status = 'DEVICE_COLLECTION_APPROVED' \n" +
         "                     AND co.id = :collectorId    \n" +
         "                     AND d.id = :deviceId        \n" +
         "                )                                \n")
   Optional<Collection> findLastEnabledProcessedCollection(@Param("collectorId") Long collectorId, @Param("deviceId") Long deviceId);

   /**
    * Adds up collectedAmount over the collector's collections in
    * PENDING_DEVICE_COLLECTION_APPROVAL. COALESCE turns the NULL that SUM gives for no matching
    * rows into 0, so a value comes back even when nothing is pending. Example: pending amounts 50
    * and 30 give 80, while an approved collection of 100 for the same collector is not counted.
    * The Java type of the value follows the mapped type of collectedAmount, which is why the
    * method returns Object and callers must cast.
    */
   @Query("    SELECT COALESCE(SUM(c.collectedAmount), 0) as totalCollectedAmount  \n" +
         "      FROM Collection c                                                \n" +
         "INNER JOIN c.collector co                                              \n" +
         "     WHERE c.status = 'PENDING_DEVICE_COLLECTION_APPROVAL'             \n" +
         "       AND co.id = :collectorId                                        \n")
   Optional<Object> sumCollectionsPendingForApproval(@Param("collectorId") Long collectorId);

   /**
    * Returns 1 when the collector may collect the device and no row otherwise. The first CTE keeps
    * the pair only if collector, assignment and device are all ENABLED and the device is a
    * SLOT_MACHINE with a hopper. Any pending collection of the device, by any collector, blocks
    * it. HAVING keeps the last-approved CTE empty when no approval exists, since MAX without GROUP
    * BY still yields one NULL row. Both OR branches then need unprocessed, enabled
    * CREDITS_FROM_DEVICE details from a bill acceptor or COUNTER_E counter. The second branch only
    * pairs them with the last approval, comparing no dates.
    */
   @Query(value = "WITH slot_machine_to_review AS (                               \n" +
         "      SELECT c.id AS collector_id, d.id AS device_id                    \n" +
         "        FROM collectors c                                               \n" +
         "  INNER JOIN collector_devices cd ON cd.collector_id = c.id             \n" +
         "  INNER JOIN devices d ON cd.device_id = d.id                           \n" +
         "       WHERE d.id = :deviceId                                           \n" +
         "         AND c.id = :collectorId                                        \n" +
         "         AND c.status = 'ENABLED'                                       \n" +
         "         AND cd.status = 'ENABLED'                                      \n" +
         "         AND d.status = 'ENABLED'                                       \n" +
         "         AND d.has_hopper = 1                                           \n" +
         "         AND d.device_type = 'SLOT_MACHINE'                             \n" +
         "),                                                                      \n" +
         "slot_machine_with_pending_collection AS (                                \n" +
         "      SELECT c.id AS collection_id, c.collector_id, c.device_id         \n" +
         "        FROM slot_machine_to_review smtr                                \n" +
         "  INNER JOIN collections c ON c.device_id = smtr.device_id              \n" +
         "       WHERE c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION')   \n" +
         "),                                                                      \n" +
         "slot_machine_last_approved_collection AS (                               \n" +
         "      SELECT MAX(c.id) AS last_collection_id                            \n" +
         "        FROM slot_machine_to_review smtr                                \n" +
         "  INNER JOIN collections c ON c.device_id = smtr.device_id              \n" +
         "       WHERE c.status IN ('DEVICE_COLLECTION_APPROVED')                 \n" +
         "      HAVING MAX(c.id) IS NOT NULL                                      \n" +
         "),                                                                      \n" +
         "slot_machine_orders AS (                                                 \n" +
         "      SELECT od.order_id, od.id AS order_detail_id, smtr.collector_id, smtr.device_id          \n" +
         "        FROM slot_machine_to_review smtr                                                       \n" +
         "  INNER JOIN order_detail_devices odd ON odd.device_id = smtr.device_id                        \n" +
         "  INNER JOIN order_details od ON od.id = odd.order_detail_id                                   \n" +
         "       WHERE od.order_detail_type = 'CREDITS_FROM_DEVICE'                                      \n" +
         "         AND od.processed_collection_id IS NULL                                                 \n" +
         "         AND od.status = 'ENABLED'                                                              \n" +
         "         AND (                                                                                  \n" +
         "                  odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'                             \n" +
         "               OR odd.device_counter_type = 'COUNTER_E'                                         \n" +
         "             )                                                                                  \n" +
         "),                                                                                               \n" +
         "slot_machine_orders_after_last_approved_collection AS (                                          \n" +
         "      SELECT smo.order_id, smo.order_detail_id, c.id as collection_id, c.collector_id, c.device_id \n" +
         "        FROM slot_machine_to_review smtr                                                           \n" +
         "  INNER JOIN collections c ON c.device_id = smtr.device_id                                         \n" +
         "  INNER JOIN slot_machine_last_approved_collection smlac ON c.id = smlac.last_collection_id      \n" +
         "  INNER JOIN slot_machine_orders smo ON smo.device_id = smtr.device_id                             \n" +
         ")                                                                                                  \n" +
         "SELECT 1                                                             \n" +
         "  FROM slot_machine_to_review                                        \n" +
         " WHERE NOT EXISTS(                                                   \n" +
         "         SELECT 1                                                    \n" +
         "           FROM slot_machine_with_pending_collection                 \n" +
         "       )                                                             \n" +
         "   AND (                                                             \n" +
         "            (                                                        \n" +
         "                  NOT EXISTS(                                        \n" +
         "                    SELECT 1                                         \n" +
         "                      FROM slot_machine_last_approved_collection     \n" +
         "                  )                                                  \n" +
         "              AND EXISTS(                                            \n" +
         "                    SELECT 1                                         \n" +
         "                      FROM slot_machine_orders                       \n" +
         "                  )                                                  \n" +
         "            )                                                        \n" +
         "         OR EXISTS(                                                  \n" +
         "              SELECT 1                                               \n" +
         "                FROM slot_machine_orders_after_last_approved_collection    \n" +
         "            )                                                        \n" +
         "       )                                                             \n",
         nativeQuery = true)
   Optional<Object> checkIfDeviceCanBeCollected(@Param("deviceId") Long deviceId,
                                                @Param("collectorId") Long collectorId);

   /**
    * Loads a collection only when it is still PENDING_DEVICE_COLLECTION and belongs to the given
    * collector, so one lookup checks both state and ownership. Example: collection 12 of collector
    * 3 that has already moved to PENDING_DEVICE_COLLECTION_APPROVAL gives an empty Optional. So
    * does collection 12 when requested by collector 4. Empty can mean not found, not owned or in
    * the wrong state, and the query cannot tell these apart.
    */
   @Query("SELECT c                                 \n" +
         "  FROM Collection c                       \n" +
         " WHERE c.status = 'PENDING_DEVICE_COLLECTION' \n" +
         "   AND c.id = :collectionId              \n" +
         "   AND c.collector.id = :collectorId     \n")
   Optional<Collection> findPendingCollectionByIdAndCollectorId(@Param("collectorId") Long collectorId,
                                                                @Param("collectionId") Long collectionId);

   /**
    * Finds a collection that may be denied: either pending status qualifies, whatever the
    * collector. An approved collection or an unknown id gives an empty Optional. Unlike the
    * approval lookup below, this one also accepts PENDING_DEVICE_COLLECTION.
    */
   @Query("SELECT c                                 \n" +
         "  FROM Collection c                       \n" +
         " WHERE c.status in ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION') \n" +
         "   AND c.id = :collectionId              \n")
   Optional<Collection> findCollectionToDenyById(@Param("collectionId") Long collectionId);

   /**
    * Finds a collection that may be approved, and only PENDING_DEVICE_COLLECTION_APPROVAL
    * qualifies. A collection still in PENDING_DEVICE_COLLECTION therefore yields an empty Optional
    * here, even though the deny lookup above accepts it. The query applies no collector or company
    * condition, only status and id.
    */
   @Query("SELECT c                                 \n" +
         "  FROM Collection c                       \n" +
         " WHERE c.status = 'PENDING_DEVICE_COLLECTION_APPROVAL' \n" +
         "   AND c.id = :collectionId              \n")
   Optional<Collection> findCollectionToApproveById(@Param("collectionId") Long collectionId);

   /**
    * Pages through the collector's PENDING_DEVICE_COLLECTION collections within one company. Each
    * row holds collection id, device id, device name, serial, pos id and pos name, in that order.
    * A posId or deviceId of 0 disables that filter, whereas a null makes both sides of the OR
    * unknown and returns nothing. The pos comes from the device's current pos (d.pos_id), not the
    * pos stored on the collection. The count query repeats the same joins and conditions so the
    * page total matches the rows, and any change to one WHERE must be copied to the other.
    */
   @Query(value = "    SELECT c.id, d.id as device_id, d.name as device_name, d.serial, p.id as pos_id, p.name as pos_name  \n" +
         "      FROM collections c                                                       \n" +
         "INNER JOIN collectors co ON c.collector_id = co.id                             \n" +
         "INNER JOIN devices d ON c.device_id = d.id                                     \n" +
         "INNER JOIN poses p ON d.pos_id = p.id                                          \n" +
         "     WHERE (:posId = 0 OR p.id = :posId)                                       \n" +
         "       AND (:deviceId = 0 OR d.id = :deviceId)                                 \n" +
         "       AND c.status = 'PENDING_DEVICE_COLLECTION'                              \n" +
         "       AND co.id = :collectorId                                                \n" +
         "       AND c.company_id = :companyId                                           \n",

         countQuery = "    SELECT COUNT(c.id)                                            \n" +
               "      FROM collections c                                                \n" +
               "INNER JOIN collectors co ON c.collector_id = co.id                      \n" +
               "INNER JOIN devices d ON c.device_id = d.id                              \n" +
               "INNER JOIN poses p ON d.pos_id = p.id                                   \n" +
               "     WHERE (:posId = 0 OR p.id = :posId)                                \n" +
               "       AND (:deviceId = 0 OR d.id = :deviceId)                          \n" +
               "       AND c.status = 'PENDING_DEVICE_COLLECTION'                       \n" +
               "       AND co.id = :collectorId                                         \n" +
               "       AND c.company_id = :companyId                                    \n",
         nativeQuery = true)
   Page<Object> findPendingCollectionsByCollectorAndPosAndDevice(@Param("posId") Long posId, @Param("deviceId") Long deviceId,
                                                                 @Param("collectorId") Long collectorId, @Param("companyId") Long companyId,
                                                                 Pageable pageable);

   /**
    * Lists each distinct pos, as id and name, found on the collector's PENDING_DEVICE_COLLECTION
    * collections in the company. Here the pos is the one stored on the collection (c.pos_id). The
    * paged listing above filters on the device's pos instead, so the two agree only while a device
    * stays at the pos recorded on its collection. Returns an empty list when the collector has
    * nothing pending.
    */
   @Query(value = "    SELECT DISTINCT p.id, p.name                              \n" +
         "      FROM collections c                                     \n" +
         "INNER JOIN poses p ON c.pos_id = p.id                        \n" +
         "     WHERE c.status = 'PENDING_DEVICE_COLLECTION'            \n" +
         "       AND c.collector_id = :collectorId                     \n" +
         "       AND c.company_id = :companyId                         \n",
         nativeQuery = true)
   List<Object> findAllEnabledPendingCollectionPoses(@Param("collectorId") Long collectorId, @Param("companyId") Long companyId);

   /**
    * Lists each distinct device, as id and name, among the collector's PENDING_DEVICE_COLLECTION
    * collections in the company. When posId is not 0, the list narrows to one pos. The pos test
    * uses the collection's pos, matching the pos list above, so an id taken from that list returns
    * the devices collected there. The join to poses applies even with posId 0, and drops
    * collections whose pos row is missing.
    */
   @Query(value = "    SELECT DISTINCT d.id, d.name                              \n" +
         "      FROM collections c                                     \n" +
         "INNER JOIN devices d ON c.device_id = d.id                   \n" +
         "INNER JOIN poses p ON c.pos_id = p.id                        \n" +
         "     WHERE (:posId = 0 OR p.id = :posId)                     \n" +
         "       AND c.status = 'PENDING_DEVICE_COLLECTION'            \n" +
         "       AND c.collector_id = :collectorId                     \n" +
         "       AND c.company_id = :companyId                         \n",
         nativeQuery = true)
   List<Object> findAllEnabledPendingCollectionDevices(@Param("posId") Long posId, @Param("collectorId") Long collectorId,
                                                       @Param("companyId") Long companyId);

    /**
     * Pages the company's collections with computed money columns. benefit is total_amount_in
     * minus total_amount_out, and amount_diff is collected_amount minus the absolute benefit. The
     * commission is pct/100 times collected, rounded to 2 places, and 0 when a factor is NULL.
     * Example: in 500, out 200, collected 290 and 10 percent give benefit 300, amount_diff -10 and
     * commission 29.00. An empty collectionStatus selects both pending statuses, and any other
     * value selects that exact status. Wrapping the select in cx lets a sort refer to the computed
     * aliases.
     */
    @Query(value = "SELECT cx.*                                                                  \n" +
         "  FROM (                                                                               \n" +
         "             SELECT c.id as collection_id, c.collected_amount as collected_amount, c.total_amount_in, \n" +
         "                    c.total_amount_out, (c.total_amount_in - c.total_amount_out) as benefit, \n" +
         "                    (c.collected_amount - ABS(c.total_amount_in - c.total_amount_out)) as amount_diff, \n" +
         "                    d.id as device_id, d.name as device_name, d.serial, p.id as pos_id, p.name as pos_name, \n" +
         "                    co.id as collector_id, u.id as user_id, u.name as collector_name,      \n" +
         "                    u.last_name as collector_last_name,                                    \n" +
         "                    (                                                                      \n" +
         "                      CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0        \n" +
         "                           THEN CONCAT(u.name, ' ', u.last_name)                           \n" +
         "                           ELSE u.name                                                     \n" +
         "                            END                                                            \n" +
         "                    ) as user_full_name, c.status, c.gave_away_amount, c.total_collected_credits_in, \n" +
         "                    c.total_collected_credits_out, c.collector_commission_percentage,     \n" +
         "                    COALESCE(                                                             \n" +
         "                      ROUND(                                                              \n" +
         "                        (c.collector_commission_percentage / 100) * c.collected_amount,   \n" +
         "                        2                                                                 \n" +
         "                      ),                                                                  \n" +
         "                      0                                                                   \n" +
         "                    ) as collector_commission_amount                                      \n" +
         "               FROM collections c                                                         \n" +
         "         INNER JOIN collectors co ON c.collector_id = co.id                               \n" +
         "         INNER JOIN users u ON co.user_id = u.id                                          \n" +
         "         INNER JOIN devices d ON c.device_id = d.id                                       \n" +
         "         INNER JOIN poses p ON d.pos_id = p.id                                            \n" +
         "              WHERE (:posId = 0 OR p.id = :posId)                                         \n" +
         "                AND (:deviceId = 0 OR d.id = :deviceId)                                   \n" +
         "                AND (:collectorId = 0 OR co.id = :collectorId)                            \n" +
         "                AND (                                                                     \n" +
         "                          (                                                               \n" +
         "                                LENGTH(:collectionStatus) = 0                             \n" +
         "                            AND c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION') \n" +
         "                          )                                                               \n" +
         "                      OR  c.status = :collectionStatus                                    \n" +
         "                    )                                                                     \n" +
         "                AND c.company_id = :companyId                                             \n" +
         "       ) cx                                                                               \n",

         countQuery = "SELECT COUNT(cx.collection_id)                                                 \n" +
               "  FROM (                                                                             \n" +
               "             SELECT c.id as collection_id, c.collected_amount as collected_amount, c.total_amount_in, \n" +
               "                 c.total_amount_out, (c.total_amount_in - c.total_amount_out) as benefit, \n" +
               "                 (c.collected_amount - ABS(c.total_amount_in - c.total_amount_out)) as amount_diff, \n" +
               "                 d.id as device_id, d.name as device_name, d.serial, p.id as pos_id, p.name as pos_name, \n" +
               "                 co.id as collector_id, u.id as user_id, u.name as collector_name,     \n" +
               "                 u.last_name as collector_last_name,                                   \n" +
               "                 (                                                                     \n" +
               "                   CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0       \n" +
               "                        THEN CONCAT(u.name, ' ', u.last_name)                          \n" +
               "                        ELSE u.name                                                    \n" +
               "                         END                                                           \n" +
               "                 ) as user_full_name, c.status, c.gave_away_amount, c.total_collected_credits_in, \n" +
               "                 c.total_collected_credits_out, c.collector_commission_percentage,     \n" +
               "                 COALESCE(                                                             \n" +
               "                   ROUND(                                                              \n" +
               "                     (c.collector_commission_percentage / 100) * c.collected_amount,   \n" +
               "                     2                                                                 \n" +
               "                   ),                                                                  \n" +
               "                   0                                                                   \n" +
               "                 ) as collector_commission_amount                                      \n" +
               "            FROM collections c                                                         \n" +
               "      INNER JOIN collectors co ON c.collector_id = co.id                               \n" +
               "      INNER JOIN users u ON co.user_id = u.id                                          \n" +
               "      INNER JOIN devices d ON c.device_id = d.id                                       \n" +
               "      INNER JOIN poses p ON d.pos_id = p.id                                            \n" +
               "           WHERE (:posId = 0 OR p.id = :posId)                                         \n" +
               "             AND (:deviceId = 0 OR d.id = :deviceId)                                   \n" +
               "             AND (:collectorId = 0 OR co.id = :collectorId)                            \n" +
               "             AND (                                                                     \n" +
               "                       (                                                               \n" +
               "                             LENGTH(:collectionStatus) = 0                             \n" +
               "                         AND c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION') \n" +
               "                       )                                                               \n" +
               "                OR c.status = :collectionStatus                                        \n" +
               "                 )                                                                     \n" +
               "             AND c.company_id = :companyId                                             \n" +
               "      ) cx                                                                             \n",
         nativeQuery = true)
   Page<Object> findPendingApprovalCollectionsByCollectorAndPosAndDeviceAndStatus(@Param("posId") Long posId,
                                                                                  @Param("deviceId") Long deviceId,
                                                                                  @Param("collectorId") Long collectorId,
                                                                                  @Param("companyId") Long companyId,
                                                                                  @Param("collectionStatus") String collectionStatus,
                                                                                  Pageable pageable);

   /**
    * Lists each distinct collector, with collector id, user id, first name, last name and full
    * name, whose collections in the company match the paged listing's status rule. An empty
    * collectionStatus means both pending statuses, and any other value must equal c.status. The
    * full name adds a space and the last name only when the last name is non-NULL and non-empty:
    * name 'A' with last name 'B' gives 'A B', and with last name '' gives 'A'. A NULL
    * collectionStatus makes both LENGTH and the equality NULL, so no row matches.
    */
   @Query(value = "    SELECT DISTINCT co.id as collector_id, u.id as user_id, u.name as collector_name, \n" +
         "                    u.last_name as collector_last_name,                          \n" +
         "                    (                                                            \n" +
         "                      CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0 \n" +
         "                           THEN CONCAT(u.name, ' ', u.last_name)                 \n" +
         "                           ELSE u.name                                           \n" +
         "                            END                                                  \n" +
         "                   ) as user_full_name                                           \n" +
         "      FROM collections c                                                         \n" +
         "INNER JOIN collectors co ON c.collector_id = co.id                               \n" +
         "INNER JOIN users u ON co.user_id = u.id                                          \n" +
         "     WHERE (                                                                     \n" +
         "                 (                                                               \n" +
         "                       LENGTH(:collectionStatus) = 0                             \n" +
         "                   AND c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION') \n" +
         "                 )                                                               \n" +
         "             OR c.status = :collectionStatus                                     \n" +
         "           )                                                                     \n" +
         "       AND c.company_id = :companyId                                             \n",
         nativeQuery = true)
   List<Object> findAllEnabledPendingApprovalCollectionCollectors(@Param("collectionStatus") String collectionStatus,
                                                                  @Param("companyId") Long companyId);

   /**
    * Lists each distinct pos, as pos_id and pos_name, from the company's collections under the
    * same status rule. When collectorId is not 0, the list narrows to that collector. The pos is
    * taken from the collection (c.pos_id). The inner join to users is never read in the select,
    * yet it keeps only collections whose collector has a user row, as the paged listing does.
    */
   @Query(value = "    SELECT DISTINCT p.id as pos_id, p.name as pos_name                                            \n" +
         "      FROM collections c                                                                       \n" +
         "INNER JOIN collectors co ON c.collector_id = co.id                                             \n" +
         "INNER JOIN users u ON co.user_id = u.id                                                        \n" +
         "INNER JOIN poses p ON c.pos_id = p.id                                                          \n" +
         "     WHERE (:collectorId = 0 OR co.id = :collectorId)                                          \n" +
         "       AND (                                                                                   \n" +
         "                 (                                                                             \n" +
         "                       LENGTH(:collectionStatus) = 0                                           \n" +
         "                   AND c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION') \n" +
         "                 )                                                                             \n" +
         "             OR c.status = :collectionStatus                                                     \n" +
         "           )                                                                                   \n" +
         "       AND c.company_id = :companyId                                                           \n",
         nativeQuery = true)
   List<Object> findAllEnabledPendingApprovalCollectionPoses(@Param("collectorId") Long collectorId,
                                                                 @Param("collectionStatus") String collectionStatus,
                                                                 @Param("companyId") Long companyId);

   /**
    * Lists each distinct device, as device_id, device_name and serial, from the company's
    * collections under the same status rule. When posId or collectorId is not 0, the list narrows
    * accordingly. Here the pos test uses the device's pos (d.pos_id), as the paged listing does,
    * rather than the collection's pos used by the pos list above. Example: posId 0 and collectorId
    * 7 return every device with a matching collection by collector 7, whichever pos it belongs to.
    */
   @Query(value = "    SELECT DISTINCT d.id as device_id, d.name as device_name, d.serial                                       \n" +
         "      FROM collections c                                                                               \n" +
         "INNER JOIN collectors co ON c.collector_id = co.id                                                     \n" +
         "INNER JOIN users u ON co.user_id = u.id                                                                \n" +
         "INNER JOIN devices d ON c.device_id = d.id                                                             \n" +
         "INNER JOIN poses p ON d.pos_id = p.id                                                                  \n" +
         "     WHERE (:posId = 0 OR p.id = :posId )                                                              \n" +
         "       AND (:collectorId = 0 OR co.id = :collectorId)                                                  \n" +
         "       AND (                                                                                           \n" +
         "                (                                                                                      \n" +
         "                      LENGTH(:collectionStatus) = 0                                                    \n" +
         "                  AND c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION')        \n" +
         "                )                                                                                      \n" +
         "             OR c.status = :collectionStatus                                                            \n" +
         "           )                                                                                          \n" +
         "       AND c.company_id = :companyId                                                                  \n",
         nativeQuery = true)
   List<Object> findAllEnabledPendingApprovalCollectionDevices(@Param("posId") Long posId, @Param("collectorId") Long collectorId,
                                                               @Param("collectionStatus") String collectionStatus,
                                                               @Param("companyId") Long companyId);

   /**
    * Lists each distinct pos, as pos_id plus the name on the order's pos record, that has
    * unprocessed order details for a SLOT_MACHINE with a hopper. The device must also have no
    * collection row at all, in any status. The NOT EXISTS is correlated per device, so a device
    * collected even once, approved or not, no longer makes its pos appear. Unlike the sales
    * queries, this one applies no date range and no order detail status or type condition.
    */
   @Query(value = "    SELECT DISTINCT op.pos_id, op.name                          \n" +
         "      FROM order_poses op                        \n" +
         "INNER JOIN orders o ON o.id = op.order_id        \n" +
         "INNER JOIN order_details od ON o.id = od.order_id \n" +
         "INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id \n" +
         "INNER JOIN poses p ON p.id = op.pos_id            \n" +
         "     WHERE p.company_id = :companyId              \n" +
         "       AND od.processed_collection_id IS NULL     \n" +
         "       AND odd.has_hopper = 1                     \n" +
         "       AND odd.device_type = 'SLOT_MACHINE'       \n" +
         "       AND NOT EXISTS(                            \n" +
         "             SELECT 1                             \n" +
         "               FROM collections c                 \n" +
         "              WHERE c.device_id = odd.device_id   \n" +
         "           )                                      \n",
         nativeQuery = true)
   List<Object> findAllPosesAfterCollection(@Param("companyId") Long companyId);

   /**
    * Lists each distinct device, with id, name and serial as recorded on the order detail device
    * row. Each has unprocessed order details, a hopper and type SLOT_MACHINE, and has never had a
    * collection in any status. A posId of 0 keeps every pos of the company; otherwise only orders
    * tied to that pos count. DISTINCT compares all three columns, so one device id appears twice
    * if its name or serial changed between orders.
    */
   @Query(value = "    SELECT DISTINCT odd.device_id, odd.device_name, odd.device_serial \n" +
         "      FROM order_poses op                                           \n" +
         "INNER JOIN orders o ON o.id = op.order_id                           \n" +
         "INNER JOIN order_details od ON o.id = od.order_id                   \n" +
         "INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id  \n" +
         "INNER JOIN poses p ON p.id = op.pos_id                               \n" +
         "WHERE p.company_id = :companyId                                      \n" +
         "  AND od.processed_collection_id IS NULL                             \n" +
         "  AND odd.has_hopper = 1                                             \n" +
         "  AND odd.device_type = 'SLOT_MACHINE'                               \n" +
         "  AND (:posId = 0 OR op.pos_id = :posId)                              \n" +
         "  AND NOT EXISTS(                                                    \n" +
         "        SELECT 1                                                     \n" +
         "          FROM collections c                                         \n" +
         "         WHERE c.device_id = odd.device_id                           \n" +
         "      )                                                              \n",
         nativeQuery = true)
   List<Object> findAllDevicesAfterCollectionByPosId(@Param("companyId") Long companyId, @Param("posId") Long posId);

   /**
    * Pages per-device sales within [from, to] since each device's last approved collection.
    * slot_machine_orders keeps enabled, unprocessed CREDITS_IN_FOR_DEVICE details, plus
    * CREDITS_FROM_DEVICE ones from a bill acceptor, for hopper devices at the order's pos. Totals
    * sum quantity times amount, with NULL products counted as 0. Devices with an approval use the
    * second total, built from the same unprocessed details, since only processed_collection_id IS
    * NULL separates later sales. Totals of 0 are dropped. Example: details 2×10 and 1×5 give 25.
    * The count query repeats every CTE.
    */
   @Query(value = "WITH slot_machines_with_last_approved_collection AS (                  \n" +
         "      SELECT c.device_id, MAX(c.id) AS last_collection_id                        \n" +
         "        FROM collections c                                                       \n" +
         "  INNER JOIN devices d ON c.device_id = d.id                                     \n" +
         "  INNER JOIN poses p ON c.pos_id = p.id                                          \n" +
         "       WHERE c.status IN ('DEVICE_COLLECTION_APPROVED')                          \n" +
         "         AND (:deviceId = 0 OR d.id = :deviceId)                                 \n" +
         "         AND (:posId = 0 OR p.id = :posId)                                       \n" +
         "         AND p.company_id = :companyId                                           \n" +
         "       GROUP BY c.device_id                                                      \n" +
         "),                                                                               \n" +
         "slot_machine_orders AS (                                                         \n" +
         "      SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount,      \n" +
         "             odd.device_id, op.pos_id, odd.device_name,                          \n" +
         "             odd.device_serial, odd.device_type, odd.device_counter_type,        \n" +
         "             odd.initial_hopper_amount, op.name AS pos_name                      \n" +
         "        FROM devices d                                                           \n" +
         "  INNER JOIN poses p ON p.id = d.pos_id                                          \n" +
         "  INNER JOIN order_poses op ON op.pos_id = p.id                                  \n" +
         "  INNER JOIN orders o ON o.id = op.order_id                                      \n" +
         "  INNER JOIN order_details od ON od.order_id = o.id                              \n" +
         "  INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id AND odd.device_id = d.id\n" +
         "       WHERE (:deviceId = 0 OR odd.device_id = :deviceId)                        \n" +
         "         AND (:posId = 0 OR op.pos_id = :posId)                                  \n" +
         "         AND od.processed_collection_id IS NULL                                  \n" +
         "         AND p.company_id = :companyId                                           \n" +
         "         AND o.transaction_date BETWEEN :from AND :to                            \n" +
         "         AND odd.has_hopper = 1                                                  \n" +
         "         AND od.status = 'ENABLED'                                               \n" +
         "         AND (                                                                   \n" +
         "                  (                                                              \n" +
         "                        od.order_detail_type = 'CREDITS_FROM_DEVICE'             \n" +
         "                    AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'        \n" +
         "                  )                                                              \n" +
         "               OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'                 \n" +
         "             )                                                                   \n" +
         "),                                                                               \n" +
         "slot_machine_order_totals AS (                                                   \n" +
         "  SELECT smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial, \n" +
         "         COALESCE(SUM(COALESCE(smo.quantity * smo.amount, 0)), 0) AS total_sold     \n" +
         "    FROM slot_machine_orders smo                                                 \n" +
         "   GROUP BY smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial \n" +
         "),                                                                               \n" +
         "slot_machine_order_totals_after_last_approved_collection AS (                    \n" +
         "      SELECT smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial, \n" +
         "             COALESCE(SUM(COALESCE(smo.quantity * smo.amount, 0)), 0) AS total_sold     \n" +
         "        FROM slot_machines_with_last_approved_collection smwlac                  \n" +
         "  INNER JOIN collections c ON c.id = smwlac.last_collection_id                   \n" +
         "  INNER JOIN slot_machine_orders smo ON smo.device_id = c.device_id              \n" +
         "       GROUP BY smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial \n" +
         ")                                                                                \n" +
         "    SELECT smot.pos_name, smot.device_id, smot.device_name, smot.device_serial,  \n" +
         "           COALESCE(                                                             \n" +
         "             (                                                                   \n" +
         "               CASE WHEN smwlac.device_id IS NULL                                \n" +
         "                    THEN smot.total_sold                                         \n" +
         "                    ELSE smotalc.total_sold                                      \n" +
         "                    END                                                          \n" +
         "             ),                                                                  \n" +
         "             0                                                                   \n" +
         "           ) AS total_sold                                                       \n" +
         "      FROM slot_machine_order_totals smot                                        \n" +
         "INNER JOIN devices d ON d.id = smot.device_id                                  \n" +
         "INNER JOIN poses p ON p.id = smot.pos_id                                       \n" +
         " LEFT JOIN slot_machines_with_last_approved_collection smwlac ON smwlac.device_id = smot.device_id  \n" +
         " LEFT JOIN slot_machine_order_totals_after_last_approved_collection smotalc ON smotalc.device_id = smot.device_id  \n" +
         "     WHERE (smwlac.device_id IS NULL AND smot.total_sold > 0)                     \n" +
         "        OR (smwlac.device_id IS NOT NULL AND smotalc.total_sold > 0)              \n",

         countQuery = "WITH slot_machines_with_last_approved_collection AS (                  \n" +
               "      SELECT c.device_id, MAX(c.id) AS last_collection_id                        \n" +
               "        FROM collections c                                                       \n" +
               "  INNER JOIN devices d ON c.device_id = d.id                                     \n" +
               "  INNER JOIN poses p ON c.pos_id = p.id                                          \n" +
               "       WHERE c.status IN ('DEVICE_COLLECTION_APPROVED')                          \n" +
               "         AND (:deviceId = 0 OR d.id = :deviceId)                                 \n" +
               "         AND (:posId = 0 OR p.id = :posId)                                       \n" +
               "         AND p.company_id = :companyId                                           \n" +
               "       GROUP BY c.device_id                                                      \n" +
               "),                                                                               \n" +
               "slot_machine_orders AS (                                                         \n" +
               "      SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount,      \n" +
               "             odd.device_id, op.pos_id, odd.device_name,                          \n" +
               "             odd.device_serial, odd.device_type, odd.device_counter_type,        \n" +
               "             odd.initial_hopper_amount, op.name AS pos_name                      \n" +
               "        FROM devices d                                                           \n" +
               "  INNER JOIN poses p ON p.id = d.pos_id                                          \n" +
               "  INNER JOIN order_poses op ON op.pos_id = p.id                                  \n" +
               "  INNER JOIN orders o ON o.id = op.order_id                                      \n" +
               "  INNER JOIN order_details od ON od.order_id = o.id                              \n" +
               "  INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id AND odd.device_id = d.id\n" +
               "       WHERE (:deviceId = 0 OR odd.device_id = :deviceId)                        \n" +
               "         AND (:posId = 0 OR op.pos_id = :posId)                                  \n" +
               "         AND od.processed_collection_id IS NULL                                  \n" +
               "         AND p.company_id = :companyId                                           \n" +
               "         AND o.transaction_date BETWEEN :from AND :to                            \n" +
               "         AND odd.has_hopper = 1                                                  \n" +
               "         AND od.status = 'ENABLED'                                               \n" +
               "         AND (                                                                   \n" +
               "                  (                                                              \n" +
               "                        od.order_detail_type = 'CREDITS_FROM_DEVICE'             \n" +
               "                    AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'        \n" +
               "                  )                                                              \n" +
               "               OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'                 \n" +
               "             )                                                                   \n" +
               "),                                                                               \n" +
               "slot_machine_order_totals AS (                                                   \n" +
               "  SELECT smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial, \n" +
               "         COALESCE(SUM(COALESCE(smo.quantity * smo.amount, 0)), 0) AS total_sold     \n" +
               "    FROM slot_machine_orders smo                                                 \n" +
               "   GROUP BY smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial \n" +
               "),                                                                               \n" +
               "slot_machine_order_totals_after_last_approved_collection AS (                    \n" +
               "      SELECT smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial, \n" +
               "             COALESCE(SUM(COALESCE(smo.quantity * smo.amount, 0)), 0) AS total_sold     \n" +
               "        FROM slot_machines_with_last_approved_collection smwlac                  \n" +
               "  INNER JOIN collections c ON c.id = smwlac.last_collection_id                   \n" +
               "  INNER JOIN slot_machine_orders smo ON smo.device_id = c.device_id              \n" +
               "       GROUP BY smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial \n" +
               ")                                                                                \n" +
               "    SELECT COUNT(*)                                                              \n" +
               "      FROM slot_machine_order_totals smot                                          \n" +
               "INNER JOIN devices d ON d.id = smot.device_id                                  \n" +
               "INNER JOIN poses p ON p.id = smot.pos_id                                       \n" +
               " LEFT JOIN slot_machines_with_last_approved_collection smwlac ON smwlac.device_id = smot.device_id  \n" +
               " LEFT JOIN slot_machine_order_totals_after_last_approved_collection smotalc ON smotalc.device_id = smot.device_id  \n" +
               "     WHERE (smwlac.device_id IS NULL AND smot.total_sold > 0)                     \n" +
               "        OR (smwlac.device_id IS NOT NULL AND smotalc.total_sold > 0)              \n",
         nativeQuery = true)
   Page<Object> findOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(@Param("companyId") Long companyId,
                                                                            @Param("posId") Long posId,
                                                                            @Param("deviceId") Long deviceId,
                                                                            @Param("from") Instant from,
                                                                            @Param("to") Instant to,
                                                                            Pageable pageable);

   /**
    * Returns one grand total over the rows the paged sales query lists, summing each device's
    * chosen total. It equals the sum of all pages only while both queries keep identical CTEs and
    * final WHERE. The outer COALESCE gives 0 when no device qualifies, and the aggregate always
    * yields a single row, so the Optional holds a value. Example: qualifying devices with totals
    * 25 and 40 give 65. A device whose unprocessed sales sum to 0 is excluded by the WHERE.
    */
   @Query(value = "WITH slot_machines_with_last_approved_collection AS (                  \n" +
         "      SELECT c.device_id, MAX(c.id) AS last_collection_id                        \n" +
         "        FROM collections c                                                       \n" +
         "  INNER JOIN devices d ON c.device_id = d.id                                     \n" +
         "  INNER JOIN poses p ON c.pos_id = p.id                                          \n" +
         "       WHERE c.status IN ('DEVICE_COLLECTION_APPROVED')                          \n" +
         "         AND (:deviceId = 0 OR d.id = :deviceId)                                 \n" +
         "         AND (:posId = 0 OR p.id = :posId)                                       \n" +
         "         AND p.company_id = :companyId                                           \n" +
         "       GROUP BY c.device_id                                                      \n" +
         "),                                                                               \n" +
         "slot_machine_orders AS (                                                         \n" +
         "      SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount,      \n" +
         "             odd.device_id, op.pos_id, odd.device_name,                          \n" +
         "             odd.device_serial, odd.device_type, odd.device_counter_type,        \n" +
         "             odd.initial_hopper_amount, op.name AS pos_name                      \n" +
         "        FROM devices d                                                           \n" +
         "  INNER JOIN poses p ON p.id = d.pos_id                                          \n" +
         "  INNER JOIN order_poses op ON op.pos_id = p.id                                  \n" +
         "  INNER JOIN orders o ON o.id = op.order_id                                      \n" +
         "  INNER JOIN order_details od ON od.order_id = o.id                              \n" +
         "  INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id AND odd.device_id = d.id\n" +
         "       WHERE (:deviceId = 0 OR odd.device_id = :deviceId)                        \n" +
         "         AND (:posId = 0 OR op.pos_id = :posId)                                  \n" +
         "         AND od.processed_collection_id IS NULL                                  \n" +
         "         AND p.company_id = :companyId                                           \n" +
         "         AND o.transaction_date BETWEEN :from AND :to                            \n" +
         "         AND odd.has_hopper = 1                                                  \n" +
         "         AND od.status = 'ENABLED'                                               \n" +
         "         AND (                                                                   \n" +
         "                  (                                                              \n" +
         "                        od.order_detail_type = 'CREDITS_FROM_DEVICE'             \n" +
         "                    AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'        \n" +
         "                  )                                                              \n" +
         "               OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'                 \n" +
         "             )                                                                   \n" +
         "),                                                                               \n" +
         "slot_machine_order_totals AS (                                                   \n" +
         "  SELECT smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial, \n" +
         "         COALESCE(SUM(COALESCE(smo.quantity * smo.amount, 0)), 0) AS total_sold     \n" +
         "    FROM slot_machine_orders smo                                                 \n" +
         "   GROUP BY smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial \n" +
         "),                                                                               \n" +
         "slot_machine_order_totals_after_last_approved_collection AS (                    \n" +
         "      SELECT smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial, \n" +
         "             COALESCE(SUM(COALESCE(smo.quantity * smo.amount, 0)), 0) AS total_sold     \n" +
         "        FROM slot_machines_with_last_approved_collection smwlac                  \n" +
         "  INNER JOIN collections c ON c.id = smwlac.last_collection_id                   \n" +
         "  INNER JOIN slot_machine_orders smo ON smo.device_id = c.device_id              \n" +
         "       GROUP BY smo.device_id, smo.pos_id, smo.device_name, smo.pos_name, smo.device_serial \n" +
         ")                                                                                \n" +
         "    SELECT COALESCE(                                                             \n" +
         "             SUM(                                                                \n" +
         "               COALESCE(                                                         \n" +
         "                 (                                                               \n" +
         "                   CASE WHEN smwlac.device_id IS NULL                            \n" +
         "                   THEN smot.total_sold                                          \n" +
         "                   ELSE smotalc.total_sold                                       \n" +
         "                   END                                                           \n" +
         "                 ),                                                              \n" +
         "                 0                                                               \n" +
         "               )                                                                 \n" +
         "             ),                                                                  \n" +
         "             0                                                                   \n" +
         "           ) AS total_sold                                                       \n" +
         "      FROM slot_machine_order_totals smot                                          \n" +
         "INNER JOIN devices d ON d.id = smot.device_id                                  \n" +
         "INNER JOIN poses p ON p.id = smot.pos_id                                       \n" +
         " LEFT JOIN slot_machines_with_last_approved_collection smwlac ON smwlac.device_id = smot.device_id  \n" +
         " LEFT JOIN slot_machine_order_totals_after_last_approved_collection smotalc ON smotalc.device_id = smot.device_id  \n" +
         "    WHERE (smwlac.device_id IS NULL AND smot.total_sold > 0)                     \n" +
         "      OR (smwlac.device_id IS NOT NULL AND smotalc.total_sold > 0)              \n",
         nativeQuery = true)
   Optional<Object> findTotalOrdersSoldAfterCollectionByDeviceIdAndPosIdAndDateRange(@Param("companyId") Long companyId,
                                                                                     @Param("posId") Long posId,
                                                                                     @Param("deviceId") Long deviceId,
                                                                                     @Param("from") Instant from,
                                                                                     @Param("to") Instant to);

   /**
    * Pages approved collections of hopper slot machines in the company whose
    * approved_transaction_date lies in [from, to]; BETWEEN includes both ends. A value of 0 for
    * accountant, collector, pos or device means any. acc is the approving user. The company check
    * goes through the collection's pos, while posId is matched against the order's pos. Commission
    * is pct/100 times collected, and benefits is collected minus gave_away minus that commission,
    * each rounded to 2 places. Example: 200 collected, 20 given away and 10 percent give 20.00 and
    * 160.00. benefits reads the raw columns, so a NULL gave_away makes it 0.
    */
   @Query(value = "SELECT cx.*                                                                      \n" +
         "  FROM (                                                                                   \n" +
         "             SELECT c.id as collection_id, op.pos_id, op.name as pos_name, c.collector_id, \n" +
         "                    u.name as collector_name, u.last_name as collector_last_name,                          \n" +
         "                    (                                                                                      \n" +
         "                      CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0                        \n" +
         "                           THEN CONCAT(u.name, ' ', u.last_name)                                           \n" +
         "                           ELSE u.name                                                                     \n" +
         "                            END                                                                            \n" +
         "                    ) as collector_full_name,                                                              \n" +
         "                    odd.device_id, odd.device_name, odd.device_serial, c.approved_transaction_date,        \n" +
         "                    COALESCE(c.collected_amount, 0) as collected_amount,                                   \n" +
         "                    COALESCE(c.initial_hopper_amount, 0) as initial_hopper_amount,                         \n" +
         "                    COALESCE(c.gave_away_amount, 0) as gave_away_amount,                                   \n" +
         "                    COALESCE(c.collector_commission_percentage, 0) as collector_commission_percentage,     \n" +
         "                    COALESCE(                                                                              \n" +
         "                      ROUND(                                                                               \n" +
         "                        (c.collector_commission_percentage / 100) * c.collected_amount,                    \n" +
         "                        2                                                                                  \n" +
         "                      ),                                                                                   \n" +
         "                      0                                                                                    \n" +
         "                    ) as collector_commission_amount,                                                      \n" +
         "                    COALESCE(                                                                              \n" +
         "                      ROUND(                                                                               \n" +
         "                        c.collected_amount - c.gave_away_amount - (                                             \n" +
         "                          (c.collector_commission_percentage / 100) * c.collected_amount                        \n" +
         "                        ),                                                                                 \n" +
         "                        2                                                                                  \n" +
         "                      ),                                                                                   \n" +
         "                      0                                                                                    \n" +
         "                    ) as benefits,                                                                                    \n" +
         "                    acc.id as accountant_id, acc.name as accountant_name, acc.last_name as accountant_last_name, \n" +
         "                    (                                                                                    \n" +
         "                      CASE WHEN acc.last_name IS NOT NULL AND LENGTH(acc.last_name) > 0                      \n" +
         "                           THEN CONCAT(acc.name, ' ', acc.last_name)                                         \n" +
         "                           ELSE acc.name                                                                     \n" +
         "                            END                                                                              \n" +
         "                    ) as accountant_full_name,                                                              \n" +
         "                    COALESCE(c.total_collected_credits_in, 0) as total_collected_credits_in,                \n" +
         "                    COALESCE(c.total_collected_credits_out, 0) as total_collected_credits_out               \n" +
         "               FROM collections c                                                                           \n" +
         "         INNER JOIN order_detail_devices odd ON c.order_detail_id = odd.order_detail_id                     \n" +
         "         INNER JOIN order_details od ON odd.order_detail_id = od.id                                         \n" +
         "         INNER JOIN order_poses op ON op.order_id = od.order_id                                             \n" +
         "         INNER JOIN collectors co ON c.collector_id = co.id                                                 \n" +
         "         INNER JOIN users u ON co.user_id = u.id                                                            \n" +
         "         INNER JOIN users acc ON c.approved_by_id = acc.id                                                  \n" +
         "         INNER JOIN poses p ON c.pos_id = p.id                                                              \n" +
         "              WHERE c.approved_transaction_date BETWEEN :from AND :to                                       \n" +
         "                AND c.status = 'DEVICE_COLLECTION_APPROVED'                                                 \n" +
         "                AND p.company_id = :companyId                                                               \n" +
         "                AND odd.has_hopper = 1                                                                      \n" +
         "                AND odd.device_type = 'SLOT_MACHINE'                                                        \n" +
         "                AND (:accountantId = 0 OR acc.id = :accountantId)                                           \n" +
         "                AND (:deviceId = 0 OR odd.device_id = :deviceId)                                            \n" +
         "                AND (:posId = 0 OR op.pos_id = :posId)                                                      \n" +
         "                AND (:collectorId = 0 OR c.collector_id = :collectorId)                                     \n" +
         "       ) as cx    \n",

         countQuery = "SELECT COUNT(cx.collection_id)                                                  \n" +
               "  FROM (                                                                             \n" +
               "             SELECT c.id as collection_id, op.pos_id, op.name as pos_name, c.collector_id, \n" +
               "                    u.name as collector_name, u.last_name as collector_last_name,                               \n" +
               "                    (                                                                                           \n" +
               "                      CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0                             \n" +
               "                           THEN CONCAT(u.name, ' ', u.last_name)                                                \n" +
               "                           ELSE u.name                                                                          \n" +
               "                            END                                                                                 \n" +
               "                    ) as collector_full_name,                                                                   \n" +
               "                    odd.device_id, odd.device_name, odd.device_serial, c.approved_transaction_date,             \n" +
               "                    COALESCE(c.collected_amount, 0) as collected_amount,                                        \n" +
               "                    COALESCE(c.initial_hopper_amount, 0) as initial_hopper_amount,                              \n" +
               "                    COALESCE(c.gave_away_amount, 0) as gave_away_amount,                                        \n" +
               "                    COALESCE(c.collector_commission_percentage, 0) as collector_commission_percentage,          \n" +
               "                    COALESCE(                                                                                   \n" +
               "                      ROUND(                                                                                    \n" +
               "                        (c.collector_commission_percentage / 100) * c.collected_amount,                         \n" +
               "                        2                                                                                       \n" +
               "                      ),                                                                                        \n" +
               "                      0                                                                                         \n" +
               "                    ) as collector_commission_amount,                                                           \n" +
               "                    COALESCE(                                                                                   \n" +
               "                      ROUND(                                                                                    \n" +
               "                        c.collected_amount - c.gave_away_amount - (                                                  \n" +
               "                          (c.collector_commission_percentage / 100) * c.collected_amount                             \n" +
               "                        ),                                                                                      \n" +
               "                        2                                                                                       \n" +
               "                      ),                                                                                        \n" +
               "                      0                                                                                         \n" +
               "                    ) as benefits,                                                                              \n" +
               "                    acc.id as accountant_id, acc.name as accountant_name, acc.last_name as accountant_last_name, \n" +
               "                    (                                                                                           \n" +
               "                      CASE WHEN acc.last_name IS NOT NULL AND LENGTH(acc.last_name) > 0                         \n" +
               "                           THEN CONCAT(acc.name, ' ', acc.last_name)                                            \n" +
               "                           ELSE acc.name                                                                        \n" +
               "                            END                                                                                 \n" +
               "                    ) as accountant_full_name,                                                                  \n" +
               "                    COALESCE(c.total_collected_credits_in, 0) as total_collected_credits_in,                    \n" +
               "                    COALESCE(c.total_collected_credits_out, 0) as total_collected_credits_out                   \n" +
               "               FROM collections c                                                                               \n" +
               "         INNER JOIN order_detail_devices odd ON c.order_detail_id = odd.order_detail_id                         \n" +
               "         INNER JOIN order_details od ON odd.order_detail_id = od.id                                             \n" +
               "         INNER JOIN order_poses op ON op.order_id = od.order_id                                                 \n" +
               "         INNER JOIN collectors co ON c.collector_id = co.id                                                     \n" +
               "         INNER JOIN users u ON co.user_id = u.id                                                                \n" +
               "         INNER JOIN users acc ON c.approved_by_id = acc.id                                                      \n" +
               "         INNER JOIN poses p ON c.pos_id = p.id                                                                  \n" +
               "              WHERE c.approved_transaction_date BETWEEN :from AND :to                                           \n" +
               "                AND c.status = 'DEVICE_COLLECTION_APPROVED'                                                     \n" +
               "                AND p.company_id = :companyId                                                                   \n" +
               "                AND odd.has_hopper = 1                                                                          \n" +
               "                AND odd.device_type = 'SLOT_MACHINE'                                                            \n" +
               "                AND (:accountantId = 0 OR acc.id = :accountantId)                                               \n" +
               "                AND (:deviceId = 0 OR odd.device_id = :deviceId)                                                \n" +
               "                AND (:posId = 0 OR op.pos_id = :posId)                                                          \n" +
               "                AND (:collectorId = 0 OR c.collector_id = :collectorId)                                         \n" +
               "       ) as cx\n",
         nativeQuery = true)
   Page<Object> findApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(@Param("companyId") Long companyId,
                                                                                                   @Param("accountantId") Long accountantId,
                                                                                                   @Param("collectorId") Long collectorId,
                                                                                                   @Param("posId") Long posId,
                                                                                                   @Param("deviceId") Long deviceId,
                                                                                                   @Param("from") Instant from,
                                                                                                   @Param("to") Instant to,
                                                                                                   Pageable pageable);

   /**
    * Totals the approved-collections page over the same filters: collected and given-away amounts,
    * commission and benefits. ROUND runs after SUM, so these totals can differ by cents from
    * adding the rounded row values. Example: two rows with commission 0.333 each show 0.33 and
    * 0.33 on the page but 0.67 here. A row with NULL gave_away adds NULL to the benefits sum,
    * which SUM skips, while its collected_amount still counts. The aggregate returns one row even
    * with no matches, all zeros after COALESCE.
    */
   @Query(value = "SELECT cx.*                                                                          \n" +
         "  FROM (                                                                                       \n" +
         "             SELECT COALESCE(SUM(c.collected_amount), 0) as collected_amount, \n" +
         "                    COALESCE(SUM(c.gave_away_amount), 0) as gave_away_amount,                    \n" +
         "                    COALESCE(                                                                    \n" +
         "                      ROUND(                                                                     \n" +
         "                        SUM(                                                                     \n" +
         "                          (c.collector_commission_percentage / 100) * c.collected_amount         \n" +
         "                        ),                                                                       \n" +
         "                        2                                                                        \n" +
         "                      ),                                                                         \n" +
         "                      0                                                                          \n" +
         "                    ) as collector_commission_amount,                                            \n" +
         "                    COALESCE(                                                                    \n" +
         "                      ROUND(                                                                     \n" +
         "                        SUM(                                                                     \n" +
         "                          c.collected_amount - c.gave_away_amount - (                                  \n" +
         "                            (c.collector_commission_percentage / 100) * c.collected_amount             \n" +
         "                          )                                                                      \n" +
         "                        ),                                                                       \n" +
         "                        2                                                                        \n" +
         "                      ),                                                                         \n" +
         "                      0                                                                          \n" +
         "                    ) as benefits                                                                \n" +
         "               FROM collections c                                                                \n" +
         "         INNER JOIN order_detail_devices odd ON c.order_detail_id = odd.order_detail_id          \n" +
         "         INNER JOIN order_details od ON odd.order_detail_id = od.id                              \n" +
         "         INNER JOIN order_poses op ON op.order_id = od.order_id                                  \n" +
         "         INNER JOIN collectors co ON c.collector_id = co.id                                      \n" +
         "         INNER JOIN users u ON co.user_id = u.id                                                 \n" +
         "         INNER JOIN users acc ON c.approved_by_id = acc.id                                       \n" +
         "         INNER JOIN poses p ON c.pos_id = p.id                                                   \n" +
         "              WHERE c.approved_transaction_date BETWEEN :from AND :to                            \n" +
         "                AND c.status = 'DEVICE_COLLECTION_APPROVED'                                      \n" +
         "                AND p.company_id = :companyId                                                    \n" +
         "                AND odd.has_hopper = 1                                                           \n" +
         "                AND odd.device_type = 'SLOT_MACHINE'                                             \n" +
         "                AND (:accountantId = 0 OR acc.id = :accountantId)                                \n" +
         "                AND (:deviceId = 0 OR odd.device_id = :deviceId)                                 \n" +
         "                AND (:posId = 0 OR op.pos_id = :posId)                                           \n" +
         "                AND (:collectorId = 0 OR c.collector_id = :collectorId)                          \n" +
         "       ) as cx    \n",
         nativeQuery = true)
   Optional<Object> findTotalApprovedCollectionsByAccountantIdAndDeviceIdAndPosIdAndCollectorIdAndDateRange(@Param("companyId") Long companyId,
                                                                                                            @Param("accountantId") Long accountantId,
                                                                                                            @Param("collectorId") Long collectorId,
                                                                                                            @Param("posId") Long posId,
                                                                                                            @Param("deviceId") Long deviceId,
                                                                                                            @Param("from") Instant from,
                                                                                                            @Param("to") Instant to);

   /**
    * Lists each distinct approving user, with id, first name, last name and full name, across all
    * approved collections of hopper slot machines in the company. No date or other filter applies.
    * It uses the report's join chain, so a collection missing its order detail, order pos or
    * collector user row drops out here as it does in the report. The lists below take an
    * accountantId, with 0 for none, and narrow further in the order collector, pos, device.
    */
   @Query(value = "    SELECT DISTINCT acc.id as accountant_id, acc.name as accountant_name, acc.last_name as accountant_last_name, \n" +
         "                    (                                                                                                       \n" +
         "                      CASE WHEN acc.last_name IS NOT NULL AND LENGTH(acc.last_name) > 0                                     \n" +
         "                           THEN CONCAT(acc.name, ' ', acc.last_name)                                                        \n" +
         "                           ELSE acc.name                                                                                    \n" +
         "                            END                                                                                             \n" +
         "                    ) as accountant_full_name                                                                               \n" +
         "      FROM collections c                                                                                                    \n" +
         "INNER JOIN order_detail_devices odd ON c.order_detail_id = odd.order_detail_id                                              \n" +
         "INNER JOIN order_details od ON odd.order_detail_id = od.id                                                                  \n" +
         "INNER JOIN order_poses op ON op.order_id = od.order_id                                                                      \n" +
         "INNER JOIN collectors co ON c.collector_id = co.id                                                                          \n" +
         "INNER JOIN users u ON co.user_id = u.id                                                                                     \n" +
         "INNER JOIN users acc ON c.approved_by_id = acc.id                                                                           \n" +
         "INNER JOIN poses p ON c.pos_id = p.id                                                                                       \n" +
         "     WHERE c.status = 'DEVICE_COLLECTION_APPROVED'                                                                          \n" +
         "       AND p.company_id = :companyId                                                                                        \n" +
         "       AND odd.has_hopper = 1                                                                                               \n" +
         "       AND odd.device_type = 'SLOT_MACHINE'                                                                                 \n",
         nativeQuery = true)
   List<Object> findAllAccountantsForApprovedCollections(@Param("companyId") Long companyId);

   /**
    * Lists each distinct collector of the company's approved hopper slot machine collections.
    * Columns come back as collector id, full name, first name and last name, an order that differs
    * from the pending-approval collector list. An accountantId of 0 keeps every approver;
    * otherwise only collections approved by that user count. No date range applies, so a collector
    * appears even when none of their approvals fall inside a report period.
    */
   @Query(value = "    SELECT DISTINCT c.collector_id,                                                           \n" +
         "                    (                                                                          \n" +
         "                      CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0            \n" +
         "                           THEN CONCAT(u.name, ' ', u.last_name)                               \n" +
         "                           ELSE u.name                                                         \n" +
         "                        END                                                                    \n" +
         "                    ) as collector_full_name,                                                  \n" +
         "                    u.name as collector_name, u.last_name as collector_last_name               \n" +
         "      FROM collections c                                                                       \n" +
         "INNER JOIN order_detail_devices odd ON c.order_detail_id = odd.order_detail_id                 \n" +
         "INNER JOIN order_details od ON odd.order_detail_id = od.id                                     \n" +
         "INNER JOIN order_poses op ON op.order_id = od.order_id                                         \n" +
         "INNER JOIN collectors co ON c.collector_id = co.id                                             \n" +
         "INNER JOIN users u ON co.user_id = u.id                                                        \n" +
         "INNER JOIN users acc ON c.approved_by_id = acc.id                                              \n" +
         "INNER JOIN poses p ON c.pos_id = p.id                                                          \n" +
         "     WHERE c.status = 'DEVICE_COLLECTION_APPROVED'                                             \n" +
         "       AND p.company_id = :companyId                                                           \n" +
         "       AND odd.has_hopper = 1                                                                  \n" +
         "       AND odd.device_type = 'SLOT_MACHINE'                                                    \n" +
         "       AND (:accountantId = 0 OR acc.id = :accountantId)                                       \n",
         nativeQuery = true)
   List<Object> findAllCollectorsForApprovedCollectionsByAccountantId(@Param("companyId") Long companyId, @Param("accountantId") Long accountantId);

   /**
    * Lists each distinct pos, as pos_id plus the name on the order's pos record, for the company's
    * approved hopper slot machine collections. When the accountant or collector id is not 0, the
    * list narrows to that approver or collector. The pos comes from order_poses, the same source
    * the report matches posId against, so an id picked here fits the report's pos condition. The
    * company check still goes through the collection's pos.
    */
   @Query(value = "    SELECT DISTINCT op.pos_id, op.name as pos_name                            \n" +
         "      FROM collections c                                                        \n" +
         "INNER JOIN order_detail_devices odd ON c.order_detail_id = odd.order_detail_id  \n" +
         "INNER JOIN order_details od ON odd.order_detail_id = od.id                      \n" +
         "INNER JOIN order_poses op ON op.order_id = od.order_id                          \n" +
         "INNER JOIN collectors co ON c.collector_id = co.id                              \n" +
         "INNER JOIN users u ON co.user_id = u.id                                         \n" +
         "INNER JOIN users acc ON c.approved_by_id = acc.id                               \n" +
         "INNER JOIN poses p ON c.pos_id = p.id                                           \n" +
         "     WHERE c.status = 'DEVICE_COLLECTION_APPROVED'                              \n" +
         "       AND p.company_id = :companyId                                            \n" +
         "       AND odd.has_hopper = 1                                                   \n" +
         "       AND odd.device_type = 'SLOT_MACHINE'                                     \n" +
         "       AND (:accountantId = 0 OR acc.id = :accountantId)                        \n" +
         "       AND (:collectorId = 0 OR c.collector_id = :collectorId)                  \n",
         nativeQuery = true)
   List<Object> findAllPosesForApprovedCollectionsByAccountantIdAndCollectorId(@Param("companyId") Long companyId,
                                                                               @Param("accountantId") Long accountantId,
                                                                               @Param("collectorId") Long collectorId);

   /**
    * Lists each distinct device, with id, name and serial taken from the order detail device row,
    * for the company's approved hopper slot machine collections. When the accountant, pos or
    * collector id is not 0, the list narrows accordingly. The pos test uses order_poses, like the
    * report. DISTINCT spans all three columns, so a device whose name or serial differs across
    * orders appears once per variant. Example: accountantId 0, posId 4 and collectorId 0 give
    * every device with an approved collection at pos 4, by any collector.
    */
   @Query(value = "    SELECT DISTINCT odd.device_id, odd.device_name, odd.device_serial         \n" +
         "      FROM collections c                                                        \n" +
         "INNER JOIN order_detail_devices odd ON c.order_detail_id = odd.order_detail_id  \n" +
         "INNER JOIN order_details od ON odd.order_detail_id = od.id                      \n" +
         "INNER JOIN order_poses op ON op.order_id = od.order_id                          \n" +
         "INNER JOIN collectors co ON c.collector_id = co.id                              \n" +
         "INNER JOIN users u ON co.user_id = u.id                                         \n" +
         "INNER JOIN users acc ON c.approved_by_id = acc.id                               \n" +
         "INNER JOIN poses p ON c.pos_id = p.id                                           \n" +
         "     WHERE c.status = 'DEVICE_COLLECTION_APPROVED'                              \n" +
         "       AND p.company_id = :companyId                                            \n" +
         "       AND odd.has_hopper = 1                                                   \n" +
         "       AND odd.device_type = 'SLOT_MACHINE'                                     \n" +
         "       AND (:accountantId = 0 OR acc.id = :accountantId)                        \n" +
         "       AND (:posId = 0 OR op.pos_id = :posId)                                   \n" +
         "       AND (:collectorId = 0 OR c.collector_id = :collectorId)                  \n",
         nativeQuery = true)
   List<Object> findAllDevicesAfterCollectionByAccountantIdAndCollectorIdAndPosId(@Param("companyId") Long companyId,
                                                                                  @Param("accountantId") Long accountantId,
                                                                                  @Param("collectorId") Long collectorId,
                                                                                  @Param("posId") Long posId);
}
