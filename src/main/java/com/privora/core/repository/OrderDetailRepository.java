/*
 * Spring Data JPA repository for order detail rows. It offers derived finders by status, two
 * native updates that tag and untag detail rows with a collection id, paged reports built on
 * shared CTE text, lookups of a device's newest pending detail, and lists of distinct devices,
 * users and pos entries. In every filter taking posId, userId or deviceId, zero turns that filter
 * off. Both update methods run an UPDATE, so callers must run them inside a transaction.
 */
package com.privora.core.repository;

import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Extends JpaRepository with Long keys, so save, findById, delete and paging come with the
 * interface.
 */
@Repository
public interface OrderDetailRepository extends JpaRepository<OrderDetail, Long> {
  /**
   * Matches id and status together, so a row whose id exists but whose status differs gives an
   * empty Optional.
   */
  Optional<OrderDetail> findByIdAndStatus(Long id, StatusDefinedValue status);
  /**
   * Returns every detail of the order in that status, or an empty list when none match.
   */
  List<OrderDetail> findByOrderIdAndStatus(Long orderId, StatusDefinedValue status);

  /**
   * CTE prefix with no final SELECT, so it only works joined to one of the select texts below.
   * Company scope comes from the user's pos (p via u.pos_id), while the posId filter checks the
   * order's pos (op). BETWEEN includes both ends of the range. A detail with no device row or user
   * link drops out through the inner joins, and one with several such rows appears once per match.
   * Example: quantity 3 and amount 2.50 give total 7.50; a null or empty last_name leaves
   * user_full_name as the name alone.
   */
  String FIND_ORDER_DETAILS_PENDING_FOR_ADJUSTMENTS = """
      WITH filtered_order_details AS (
            SELECT od.id, o.transaction_date, op.pos_id, op.name as pos_name,
                   odd.device_id, odd.device_name, odd.device_serial,
                   od.quantity, od.amount, od.status,
                   u.name as user_name, u.last_name,
                   (
                     CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0
                          THEN CONCAT(u.name, ' ', u.last_name)
                          ELSE u.name
                           END
                   ) as user_full_name,
                   (od.quantity * od.amount) as total,
                   o.paid_amount,
                   o.returned_amount,
                   o.total_amount,
                   od.order_detail_type
              FROM users u
        INNER JOIN poses p ON p.id = u.pos_id
        INNER JOIN order_users ou ON u.id = ou.user_id
        INNER JOIN order_poses op ON op.order_id = ou.order_id
        INNER JOIN orders o ON ou.order_id = o.id
        INNER JOIN order_details od ON od.order_id = o.id
        INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
             WHERE (:userId = 0 OR u.id = :userId)
               AND (:posId = 0 OR op.pos_id = :posId)
               AND p.company_id = :companyId
               AND od.status = 'PENDING_ORDER_ADJUSTMENT'
               AND o.transaction_date BETWEEN :from AND :to
               AND (:deviceId = 0 OR odd.device_id = :deviceId)
      )
      """;
  /**
   * Same joins and zero-means-any filters as the pending text, limited to the two detail types
   * listed. An empty status admits the five listed statuses; a non-empty one must match exactly.
   * Example: status "" keeps a PAID row, while status "PAID" keeps only PAID rows. A null status
   * fails both checks under SQL null rules, so it returns no rows.
   */
  String FIND_ORDER_DETAILS = """
      WITH filtered_order_details AS (
            SELECT od.id, o.transaction_date, op.pos_id, op.name as pos_name,
                   odd.device_id, odd.device_name, odd.device_serial,
                   od.quantity, od.amount, od.status,
                   u.name as user_name, u.last_name,
                   (
                     CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0
                          THEN CONCAT(u.name, ' ', u.last_name)
                          ELSE u.name
                           END
                   ) as user_full_name,
                   (od.quantity * od.amount) as total,
                   o.paid_amount,
                   o.returned_amount,
                   o.total_amount,
                   od.order_detail_type
              FROM users u
        INNER JOIN poses p ON p.id = u.pos_id
        INNER JOIN order_users ou ON u.id = ou.user_id
        INNER JOIN order_poses op ON op.order_id = ou.order_id
        INNER JOIN orders o ON ou.order_id = o.id
        INNER JOIN order_details od ON od.order_id = o.id
        INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
             WHERE (:userId = 0 OR u.id = :userId)
               AND (:posId = 0 OR op.pos_id = :posId)
               AND p.company_id = :companyId
               AND o.transaction_date BETWEEN :from AND :to
               AND (:deviceId = 0 OR odd.device_id = :deviceId)
               AND od.order_detail_type IN ('CREDITS_IN_FOR_DEVICE', 'PAID_CREDITS_OUT_FROM_DEVICE')
               AND (
                        (
                              LENGTH(:status) = 0
                          AND od.status IN (
                                             'ENABLED',
                                             'PENDING_ORDER_ADJUSTMENT',
                                             'PAID',
                                             'CONFIRMATION_FAILED',
                                             'PENDING_FOR_CONFIRMATION'
                                           )
                        )
                     OR od.status = :status
                   )
      )
      """;

  /**
   * Tags a device's enabled CREDITS_FROM_DEVICE details, for either listed counter type, with the
   * collection id. Rows that already carry a collection id are skipped, so a second call with a
   * new id leaves earlier tags alone. Joining through devices, poses and order_poses keeps only
   * details whose order pos is the device's own pos. The nested derived table lets the statement
   * read order_details while it updates it, which some engines, MySQL among them, reject when the
   * subquery reads the target table directly.
   */
  @Modifying
  @Query(value = """
      UPDATE order_details
         SET processed_collection_id = :collectionId
       WHERE id IN (
                     SELECT order_detail_id
                       FROM (
            SELECT DISTINCT(od.id) as order_detail_id
              FROM devices d
        INNER JOIN poses p ON p.id = d.pos_id
        INNER JOIN order_poses op ON op.pos_id = p.id
        INNER JOIN orders o ON o.id = op.order_id
        INNER JOIN order_details od ON od.order_id = o.id
        INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id AND odd.device_id = d.id
             WHERE od.processed_collection_id IS NULL
               AND odd.device_id = :deviceId
               AND (
                        (
                              od.order_detail_type = 'CREDITS_FROM_DEVICE'
                          AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                          AND od.status = 'ENABLED'
                        )
                     OR (
                              od.order_detail_type = 'CREDITS_FROM_DEVICE'
                          AND odd.device_counter_type = 'COUNTER_E'
                          AND od.status = 'ENABLED'
                        )
                   )
                            ) AS order_detail_ids_to_update
                   )
      """,
      nativeQuery = true)
  void updateProcessedCollection(@Param("deviceId") Long deviceId, @Param("collectionId") Long collectionId);

  /**
   * Undoes updateProcessedCollection by clearing the tag on every row that carries this collection
   * id. A null collectionId compares as unknown, so no row changes.
   */
  @Modifying
  @Query(value = """
      UPDATE order_details
         SET processed_collection_id = NULL
       WHERE id > 0
         AND processed_collection_id = :collectionId
      """,
      nativeQuery = true)
  void removeProcessedCollection(@Param("collectionId") Long collectionId);

  /**
   * Pending-adjustment report with a fixed status. The count query reuses the same CTE, so the
   * total in the Page counts the same filtered rows as the content. Each element holds the 18
   * selected columns in the listed order, not an entity.
   */
  @Query(value = FIND_ORDER_DETAILS_PENDING_FOR_ADJUSTMENTS +
      """
        SELECT odx.id, odx.transaction_date, odx.pos_id, odx.pos_name,
               odx.device_id, odx.device_name, odx.device_serial,
               odx.quantity, odx.amount, odx.status,
               odx.user_name, odx.last_name, odx.user_full_name, odx.total,
               odx.paid_amount, odx.returned_amount, odx.total_amount,
               odx.order_detail_type
          FROM filtered_order_details odx
        """,
      countQuery = FIND_ORDER_DETAILS_PENDING_FOR_ADJUSTMENTS +
          """
        SELECT COUNT(odx.id)
          FROM filtered_order_details odx
        """,
      nativeQuery = true)
  Page<Object> findPendingForAdjustments(
    @Param("companyId") Long companyId,
    @Param("posId") Long posId,
    @Param("userId") Long userId,
    @Param("deviceId") Long deviceId,
    @Param("from") Instant from,
    @Param("to") Instant to,
    Pageable pageable
  );

  /**
   * Same row shape and paging as findPendingForAdjustments, plus the status filter of
   * FIND_ORDER_DETAILS. Pass an empty string to get all five default statuses.
   */
  @Query(value = FIND_ORDER_DETAILS +
      """
        SELECT odx.id, odx.transaction_date, odx.pos_id, odx.pos_name,
               odx.device_id, odx.device_name, odx.device_serial,
               odx.quantity, odx.amount, odx.status,
               odx.user_name, odx.last_name, odx.user_full_name, odx.total,
               odx.paid_amount, odx.returned_amount, odx.total_amount,
               odx.order_detail_type
          FROM filtered_order_details odx
        """,
      countQuery = FIND_ORDER_DETAILS +
          """
        SELECT COUNT(odx.id)
          FROM filtered_order_details odx
        """,
      nativeQuery = true)
  Page<Object> findAll(
    @Param("companyId") Long companyId,
    @Param("posId") Long posId,
    @Param("userId") Long userId,
    @Param("deviceId") Long deviceId,
    @Param("status") String status,
    @Param("from") Instant from,
    @Param("to") Instant to,
    Pageable pageable
  );

  /**
   * Picks the pending-adjustment detail with the newest order transaction date for the device id.
   * The result is empty when none exists; when two share that date, the order between them is not
   * fixed.
   */
  @Query(value =
      """
            SELECT od.*
              FROM order_details od
        INNER JOIN orders o ON o.id = od.order_id
        INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
             WHERE od.status = 'PENDING_ORDER_ADJUSTMENT'
               AND odd.device_id = :deviceId
          ORDER BY o.transaction_date DESC
             LIMIT 1
      """,
      nativeQuery = true)
  Optional<OrderDetail> findLatestPendingForAdjustments(@Param("deviceId") Long deviceId);

  /**
   * Same lookup keyed by the serial stored on the detail's device row rather than the device id,
   * so it can find rows whose device id is not known to the caller.
   */
  @Query(value =
      """
            SELECT od.*
              FROM order_details od
        INNER JOIN orders o ON o.id = od.order_id
        INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
             WHERE od.status = 'PENDING_ORDER_ADJUSTMENT'
               AND odd.device_serial = :deviceSerial
          ORDER BY o.transaction_date DESC
             LIMIT 1
      """,
      nativeQuery = true)
  Optional<OrderDetail> findLatestPendingForAdjustments(@Param("deviceSerial") String deviceSerial);

  /**
   * Requires both a PENDING_FOR_CONFIRMATION detail and a linked command row in COMMAND_SENT.
   * Several sent commands for one detail duplicate it in the join, but LIMIT 1 still yields a
   * single entity.
   */
  @Query(value =
      """
            SELECT od.*
              FROM order_details od
        INNER JOIN orders o ON o.id = od.order_id
        INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
        INNER JOIN commands_to_send cts ON od.id = cts.order_detail_id
             WHERE od.status = 'PENDING_FOR_CONFIRMATION'
               AND odd.device_id = :deviceId
               AND cts.status = 'COMMAND_SENT'
          ORDER BY o.transaction_date DESC
             LIMIT 1
      """,
      nativeQuery = true)
  Optional<OrderDetail> findLatestPendingForConfirmation(@Param("deviceId") Long deviceId);

  /**
   * Serial-keyed twin of the device-id lookup above, with the same status and command conditions
   * and the newest transaction date winning.
   */
  @Query(value =
      """
            SELECT od.*
              FROM order_details od
        INNER JOIN orders o ON o.id = od.order_id
        INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
        INNER JOIN commands_to_send cts ON od.id = cts.order_detail_id
             WHERE od.status = 'PENDING_FOR_CONFIRMATION'
               AND odd.device_serial = :deviceSerial
               AND cts.status = 'COMMAND_SENT'
          ORDER BY o.transaction_date DESC
             LIMIT 1
      """,
      nativeQuery = true)
  Optional<OrderDetail> findLatestPendingForConfirmation(@Param("deviceSerial") String deviceSerial);

  /**
   * Distinct device id, name and serial triples that have pending-adjustment details in the
   * company, narrowed by pos and user when those are nonzero. It has no date filter. Each element
   * is a three-column row.
   */
  @Query(
      value = """
        SELECT DISTINCT odd.device_id, odd.device_name, odd.device_serial
          FROM users u
    INNER JOIN poses p ON p.id = u.pos_id
    INNER JOIN order_users ou ON u.id = ou.user_id
    INNER JOIN order_poses op ON op.order_id = ou.order_id
    INNER JOIN orders o ON ou.order_id = o.id
    INNER JOIN order_details od ON od.order_id = o.id
    INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
         WHERE (:userId = 0 OR u.id = :userId)
           AND (:posId = 0 OR op.pos_id = :posId)
           AND p.company_id = :companyId
           AND od.status = 'PENDING_ORDER_ADJUSTMENT'
      """,
      nativeQuery = true
  )
  List<Object> findPendingForAdjustmentDevicesByUserIdAndPosId(
      @Param("companyId") Long companyId,
      @Param("posId") Long posId,
      @Param("userId") Long userId
  );

  /**
   * Distinct users with pending-adjustment details, scoped by company and an optional pos. It has
   * no user filter. DISTINCT covers id, name and last_name together.
   */
  @Query(
      value = """
        SELECT DISTINCT u.id, u.name, u.last_name
          FROM users u
    INNER JOIN poses p ON p.id = u.pos_id
    INNER JOIN order_users ou ON u.id = ou.user_id
    INNER JOIN order_poses op ON op.order_id = ou.order_id
    INNER JOIN orders o ON ou.order_id = o.id
    INNER JOIN order_details od ON od.order_id = o.id
    INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
         WHERE (:posId = 0 OR op.pos_id = :posId)
           AND p.company_id = :companyId
           AND od.status = 'PENDING_ORDER_ADJUSTMENT'
      """,
      nativeQuery = true
  )
  List<Object> findPendingForAdjustmentUsersByPosId(
      @Param("companyId") Long companyId,
      @Param("posId") Long posId
  );

  /**
   * Distinct pos entries taken from order_poses, so the name is the one stored with each order. A
   * pos recorded under two names appears once for each name.
   */
  @Query(
      value = """
        SELECT DISTINCT op.pos_id, op.name
          FROM users u
    INNER JOIN poses p ON p.id = u.pos_id
    INNER JOIN order_users ou ON u.id = ou.user_id
    INNER JOIN order_poses op ON op.order_id = ou.order_id
    INNER JOIN orders o ON ou.order_id = o.id
    INNER JOIN order_details od ON od.order_id = o.id
    INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
         WHERE p.company_id = :companyId
           AND od.status = 'PENDING_ORDER_ADJUSTMENT'
      """,
      nativeQuery = true
  )
  List<Object> findPendingForAdjustmentPoses(@Param("companyId") Long companyId);

  /**
   * Same device triples as findPendingForAdjustmentDevicesByUserIdAndPosId without the status
   * condition, so it covers details in any status.
   */
  @Query(
      value = """
        SELECT DISTINCT odd.device_id, odd.device_name, odd.device_serial
          FROM users u
    INNER JOIN poses p ON p.id = u.pos_id
    INNER JOIN order_users ou ON u.id = ou.user_id
    INNER JOIN order_poses op ON op.order_id = ou.order_id
    INNER JOIN orders o ON ou.order_id = o.id
    INNER JOIN order_details od ON od.order_id = o.id
    INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
         WHERE (:userId = 0 OR u.id = :userId)
           AND (:posId = 0 OR op.pos_id = :posId)
           AND p.company_id = :companyId
      """,
      nativeQuery = true
  )
  List<Object> findAllDevicesByUserIdAndPosId(
      @Param("companyId") Long companyId,
      @Param("posId") Long posId,
      @Param("userId") Long userId
  );

  /**
   * Users with any order detail in the company, narrowed by pos when posId is nonzero, with no
   * status condition.
   */
  @Query(
      value = """
        SELECT DISTINCT u.id, u.name, u.last_name
          FROM users u
    INNER JOIN poses p ON p.id = u.pos_id
    INNER JOIN order_users ou ON u.id = ou.user_id
    INNER JOIN order_poses op ON op.order_id = ou.order_id
    INNER JOIN orders o ON ou.order_id = o.id
    INNER JOIN order_details od ON od.order_id = o.id
    INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
         WHERE (:posId = 0 OR op.pos_id = :posId)
           AND p.company_id = :companyId
      """,
      nativeQuery = true
  )
  List<Object> findAllUsersByPosId(
      @Param("companyId") Long companyId,
      @Param("posId") Long posId
  );

  /**
   * Every pos id and name pair recorded on orders of the company's users, whatever the detail
   * status.
   */
  @Query(
      value = """
        SELECT DISTINCT op.pos_id, op.name
          FROM users u
    INNER JOIN poses p ON p.id = u.pos_id
    INNER JOIN order_users ou ON u.id = ou.user_id
    INNER JOIN order_poses op ON op.order_id = ou.order_id
    INNER JOIN orders o ON ou.order_id = o.id
    INNER JOIN order_details od ON od.order_id = o.id
    INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
         WHERE p.company_id = :companyId
      """,
      nativeQuery = true
  )
  List<Object> findAllPoses(@Param("companyId") Long companyId);
}
