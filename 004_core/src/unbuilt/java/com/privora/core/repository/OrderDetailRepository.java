/*
 * Reads and updates order detail rows, mostly through native SQL that joins order_details to
 * orders, points of sale, users and device links. Two shared WITH prefixes each build a
 * filtered_order_details set, and each paged query appends either a row select or a COUNT to the
 * same prefix, so a page and its total come from identical filtering. In every query that takes
 * posId, userId or deviceId, 0 means "no filter on this column"; companyId, where present, is
 * always matched exactly. Two modifying queries tag and untag details with a collection id. The
 * DISTINCT lookups return raw Object rows naming the devices, users and points of sale that have
 * matching details.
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
 * Spring Data JPA repository for the OrderDetail entity.
 */

@SuppressWarnings("unused")
@Repository
public interface OrderDetailRepository extends JpaRepository<OrderDetail,Long> {

    /**
     * WITH prefix without a final statement, so it only runs once a SELECT is appended to it. It
     * keeps PENDING_ORDER_ADJUSTMENT details whose order date lies inclusively between from and
     * to. Because of the inner joins, a detail appears once per matching point-of-sale, user and
     * device link. For example, a detail with two device links yields two rows. user_full_name is
     * "Ana Ruiz" for name Ana and last_name Ruiz, but only "Ana" when last_name is null or has
     * length 0. total is quantity times amount, so 3 and 2.50 give 7.50.
     */
    public static final String FIND_ORDER_DETAILS_PENDING_FOR_ADJUSTMENTS =
        "WITH filtered_order_details AS (\n" +
        "      SELECT od.id, o.transaction_date, op.pos_id, op.name as pos_name,\n" +
        "             odd.device_id, odd.device_name, odd.device_serial,\n" +
        "             od.quantity, od.amount, od.status,\n" +
        "             u.name as user_name, u.last_name,\n" +
        "             (\n" +
        "               CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0\n" +
        "                    THEN CONCAT(u.name, ' ', u.last_name)\n" +
        "                    ELSE u.name\n" +
        "                     END\n" +
        "             ) as user_full_name,\n" +
        "             (od.quantity * od.amount) as total,\n" +
        "             o.paid_amount,\n" +
        "             o.returned_amount,\n" +
        "             o.total_amount,\n" +
        "             od.order_detail_type\n" +
        "        FROM order_details od\n" +
        "  INNER JOIN orders o ON o.id = od.order_id\n" +
        "  INNER JOIN order_poses op ON o.id = op.order_id\n" +
        "  INNER JOIN poses p ON p.id = op.pos_id\n" +
        "  INNER JOIN order_users ou ON o.id = ou.order_id\n" +
        "  INNER JOIN users u ON u.id = ou.user_id\n" +
        "  INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
        "       WHERE (:userId = 0 OR u.id = :userId)\n" +
        "         AND (:posId = 0 OR op.pos_id = :posId)\n" +
        "         AND p.company_id = :companyId\n" +
        "         AND od.status = 'PENDING_ORDER_ADJUSTMENT'\n" +
        "         AND o.transaction_date BETWEEN :from AND :to\n" +
        "         AND (:deviceId = 0 OR odd.device_id = :deviceId)\n" +
        ")";

    /**
     * Same joins, columns and user, pos, device, company and date filters as the pending prefix,
     * but it keeps only the two credit detail types and selects status through :status. When
     * :status has length 0, the five listed statuses pass; otherwise only rows equal to :status
     * pass. A null :status makes both branches unknown in SQL, so no rows come back, and the same
     * holds for a null id parameter.
     */
    public static final String FIND_ORDER_DETAILS =
        "WITH filtered_order_details AS (\n" +
        "      SELECT od.id, o.transaction_date, op.pos_id, op.name as pos_name,\n" +
        "             odd.device_id, odd.device_name, odd.device_serial,\n" +
        "             od.quantity, od.amount, od.status,\n" +
        "             u.name as user_name, u.last_name,\n" +
        "             (\n" +
        "               CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0\n" +
        "                    THEN CONCAT(u.name, ' ', u.last_name)\n" +
        "                    ELSE u.name\n" +
        "                     END\n" +
        "             ) as user_full_name,\n" +
        "             (od.quantity * od.amount) as total,\n" +
        "             o.paid_amount,\n" +
        "             o.returned_amount,\n" +
        "             o.total_amount,\n" +
        "             od.order_detail_type\n" +
        "        FROM order_details od\n" +
        "  INNER JOIN orders o ON o.id = od.order_id\n" +
        "  INNER JOIN order_poses op ON o.id = op.order_id\n" +
        "  INNER JOIN poses p ON p.id = op.pos_id\n" +
        "  INNER JOIN order_users ou ON o.id = ou.order_id\n" +
        "  INNER JOIN users u ON u.id = ou.user_id\n" +
        "  INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
        "       WHERE (:userId = 0 OR u.id = :userId)\n" +
        "         AND (:posId = 0 OR op.pos_id = :posId)\n" +
        "         AND p.company_id = :companyId\n" +
        "         AND o.transaction_date BETWEEN :from AND :to\n" +
        "         AND (:deviceId = 0 OR odd.device_id = :deviceId)\n" +
        "         AND od.order_detail_type IN ('CREDITS_IN_FOR_DEVICE', 'PAID_CREDITS_OUT_FROM_DEVICE')\n" +
        "         AND (\n" +
        "                  (\n" +
        "                        LENGTH(:status) = 0\n" +
        "                    AND od.status IN (\n" +
        "                                       'ENABLED',\n" +
        "                                       'PENDING_ORDER_ADJUSTMENT',\n" +
        "                                       'PAID',\n" +
        "                                       'CONFIRMATION_FAILED',\n" +
        "                                       'PENDING_FOR_CONFIRMATION'\n" +
        "                                     )\n" +
        "                  )\n" +
        "               OR od.status = :status\n" +
        "             )\n" +
        ")";

    /**
     * Derived query needing both conditions, so it gives an empty Optional when the id exists but
     * its status differs.
     */
    Optional<OrderDetail> findByIdAndStatus(Long id, StatusDefinedValue statusDefinedValue);

    /**
     * Returns every detail of the order that has the given status; the list is empty when none
     * match.
     */
    List<OrderDetail> findByOrderIdAndStatus(Long id, StatusDefinedValue statusDefinedValue);

    /**
     * Stamps collectionId on a device's details that have no collection yet, are
     * CREDITS_FROM_DEVICE and ENABLED, and whose counter type is one of the two listed. The two OR
     * branches differ only in counter type. The devices join also requires the device's current
     * pos_id to equal the order's pos, so details of that device recorded at another pos are left
     * alone. DISTINCT collapses ids repeated by the joins. Because only rows with a null
     * collection match, a second call with another collection id finds nothing already stamped. As
     * a modifying query it must run inside a transaction.
     */
    @Modifying
    @Query(
        nativeQuery = true,
        value =
        "WITH order_detail_ids_to_update AS(\n" +
        "      SELECT DISTINCT(od.id) as order_detail_id\n" +
        "        FROM order_details od\n" +
        "  INNER JOIN orders o ON o.id = od.order_id\n" +
        "  INNER JOIN order_poses op ON o.id = op.order_id\n" +
        "  INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
        "  INNER JOIN devices d ON d.id = odd.device_id AND d.pos_id = op.pos_id\n" +
        "       WHERE od.processed_collection_id IS NULL\n" +
        "         AND odd.device_id = :deviceId\n" +
        "         AND (\n" +
        "                  (\n" +
        "                        od.order_detail_type = 'CREDITS_FROM_DEVICE'\n" +
        "                    AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'\n" +
        "                    AND od.status = 'ENABLED'\n" +
        "                  )\n" +
        "               OR (\n" +
        "                        od.order_detail_type = 'CREDITS_FROM_DEVICE'\n" +
        "                    AND odd.device_counter_type = 'COUNTER_E'\n" +
        "                    AND od.status = 'ENABLED'\n" +
        "                  )\n" +
        "             )\n" +
        ")\n" +
        "UPDATE order_details\n" +
        "   SET processed_collection_id = :collectionId\n" +
        " WHERE id IN (\n" +
        "               SELECT order_detail_id\n" +
        "                 FROM order_detail_ids_to_update\n" +
        "             )\n")
    void updateProcessedCollection(@Param("deviceId") Long deviceId,
                                   @Param("collectionId") Long collectionId);

    /**
     * Undoes updateProcessedCollection by clearing the collection id on every detail that carries
     * it, which makes those details eligible for stamping again. A null collectionId matches
     * nothing because equality with NULL is never true in SQL.
     */
    @Modifying
    @Query(
        nativeQuery = true,
        value =
            "UPDATE order_details\n" +
            "   SET processed_collection_id = NULL\n" +
            " WHERE id > 0\n" +
            "   AND processed_collection_id = :collectionId\n")
    void removeProcessedCollection(@Param("collectionId") Long collectionId);

    /**
     * Pages the pending set and counts it through the same prefix, so totalElements agrees with
     * the rows paged through. Each element holds the eighteen columns in the order listed. Unlike
     * findAll, it has no detail-type restriction. The SQL has no ORDER BY of its own.
     */
    @Query(
        value = FIND_ORDER_DETAILS_PENDING_FOR_ADJUSTMENTS +
            "SELECT odx.id, odx.transaction_date, odx.pos_id, odx.pos_name,\n" +
            "       odx.device_id, odx.device_name, odx.device_serial,\n" +
            "       odx.quantity, odx.amount, odx.status,\n" +
            "       odx.user_name, odx.last_name, odx.user_full_name, odx.total,\n" +
            "       odx.paid_amount, odx.returned_amount, odx.total_amount,\n" +
            "       odx.order_detail_type\n" +
            "  FROM filtered_order_details odx\n",
        countQuery = FIND_ORDER_DETAILS_PENDING_FOR_ADJUSTMENTS +
            "SELECT COUNT(odx.id)\n" +
            "  FROM filtered_order_details odx\n",
        nativeQuery = true
    )
    Page<Object> findPendingForAdjustments (@Param("companyId") Long companyId,
                                            @Param("posId") Long posId,
                                            @Param("userId") Long userId,
                                            @Param("deviceId") Long deviceId,
                                            @Param("from") Instant from,
                                            @Param("to") Instant to,
                                            Pageable pageable);

    /**
     * Paged list of credit-type details in the date range, filtered by status as the
     * FIND_ORDER_DETAILS prefix describes; pass an empty string for the default five statuses.
     * Content and count share that prefix, and the columns match findPendingForAdjustments.
     */
    @Query(
        value = FIND_ORDER_DETAILS +
            "SELECT odx.id, odx.transaction_date, odx.pos_id, odx.pos_name,\n" +
            "       odx.device_id, odx.device_name, odx.device_serial,\n" +
            "       odx.quantity, odx.amount, odx.status,\n" +
            "       odx.user_name, odx.last_name, odx.user_full_name, odx.total,\n" +
            "       odx.paid_amount, odx.returned_amount, odx.total_amount,\n" +
            "       odx.order_detail_type\n" +
            "  FROM filtered_order_details odx\n",
        countQuery = FIND_ORDER_DETAILS +
            "SELECT COUNT(odx.id)\n" +
            "  FROM filtered_order_details odx\n",
        nativeQuery = true
    )
    Page<Object> findAll (@Param("companyId") Long companyId,
                          @Param("posId") Long posId,
                          @Param("userId") Long userId,
                          @Param("deviceId") Long deviceId,
                          @Param("status") String status,
                          @Param("from") Instant from,
                          @Param("to") Instant to,
                          Pageable pageable);

    /**
     * Picks the pending detail with the latest order transaction date among those linked to this
     * device id. The result is empty when there is none. When two dates tie, the query does not
     * fix which one LIMIT 1 keeps.
     */
    @Query(
        nativeQuery = true,
        value =
            "SELECT od.*\n" +
            "      FROM order_details od\n" +
            "INNER JOIN orders o ON o.id = od.order_id\n" +
            "INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
            "     WHERE od.status = 'PENDING_ORDER_ADJUSTMENT'\n" +
            "       AND odd.device_id = :deviceId\n" +
            "  ORDER BY o.transaction_date DESC\n" +
            "     LIMIT 1\n")
    Optional<OrderDetail> findLatestPendingForAdjustments(@Param("deviceId") Long deviceId);

    /**
     * Overload matched by the String parameter type. It applies the same latest-pending rule but
     * matches the device serial stored on the link instead of the device id.
     */
    @Query(
        nativeQuery = true,
        value =
            "SELECT od.*\n" +
            "      FROM order_details od\n" +
            "INNER JOIN orders o ON o.id = od.order_id\n" +
            "INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
            "     WHERE od.status = 'PENDING_ORDER_ADJUSTMENT'\n" +
            "       AND odd.device_serial = :deviceSerial\n" +
            "  ORDER BY o.transaction_date DESC\n" +
            "     LIMIT 1\n")
    Optional<OrderDetail> findLatestPendingForAdjustments(@Param("deviceSerial") String deviceSerial);

    /**
     * Lists distinct device id, name and serial triples that have pending details for the company,
     * with optional pos and user filters. Unlike the paged queries it has no date range. The same
     * device id shows up once per different name or serial stored on its links.
     */
    @Query(
        nativeQuery = true,
        value =
            "    SELECT DISTINCT odd.device_id, odd.device_name, odd.device_serial\n" +
            "      FROM order_details od\n" +
            "INNER JOIN orders o ON o.id = od.order_id\n" +
            "INNER JOIN order_poses op ON o.id = op.order_id\n" +
            "INNER JOIN poses p ON p.id = op.pos_id\n" +
            "INNER JOIN order_users ou ON o.id = ou.order_id\n" +
            "INNER JOIN users u ON u.id = ou.user_id\n" +
            "INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
            "     WHERE (:userId = 0 OR u.id = :userId)\n" +
            "       AND (:posId = 0 OR op.pos_id = :posId)\n" +
            "       AND p.company_id = :companyId\n" +
            "       AND od.status = 'PENDING_ORDER_ADJUSTMENT'\n")
    List<Object> findPendingForAdjustmentDevicesByUserIdAndPosId(@Param("companyId") Long companyId,
                                                                 @Param("posId") Long posId,
                                                                 @Param("userId") Long userId);

    /**
     * Distinct users with pending details at the company, narrowed to one pos unless posId is 0.
     * The device-link join means a detail without any device link does not bring its user into the
     * list.
     */
    @Query(
        nativeQuery = true,
        value =
            "    SELECT DISTINCT u.id, u.name, u.last_name\n" +
                "      FROM order_details od\n" +
                "INNER JOIN orders o ON o.id = od.order_id\n" +
                "INNER JOIN order_poses op ON o.id = op.order_id\n" +
                "INNER JOIN poses p ON p.id = op.pos_id\n" +
                "INNER JOIN order_users ou ON o.id = ou.order_id\n" +
                "INNER JOIN users u ON u.id = ou.user_id\n" +
                "INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
                "     WHERE (:posId = 0 OR op.pos_id = :posId)\n" +
                "       AND p.company_id = :companyId\n" +
            "       AND od.status = 'PENDING_ORDER_ADJUSTMENT'\n")
    List<Object> findPendingForAdjustmentUsersByPosId(@Param("companyId") Long companyId,
                                                      @Param("posId") Long posId);

    /**
     * Distinct pos id and name pairs with pending details for the company. The name comes from
     * order_poses, so one pos_id appears once per different stored name.
     */
    @Query(
        nativeQuery = true,
        value =
            "    SELECT DISTINCT op.pos_id, op.name\n" +
                "      FROM order_details od\n" +
                "INNER JOIN orders o ON o.id = od.order_id\n" +
                "INNER JOIN order_poses op ON o.id = op.order_id\n" +
                "INNER JOIN poses p ON p.id = op.pos_id\n" +
                "INNER JOIN order_users ou ON o.id = ou.order_id\n" +
                "INNER JOIN users u ON u.id = ou.user_id\n" +
                "INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
                "     WHERE p.company_id = :companyId\n" +
            "       AND od.status = 'PENDING_ORDER_ADJUSTMENT'\n")
    List<Object> findPendingForAdjustmentPoses(@Param("companyId") Long companyId);

    /**
     * Same device triples and filters as the pending-device lookup, but without the status
     * condition, so devices appear from details in any status.
     */
    @Query(
        nativeQuery = true,
        value =
            "    SELECT DISTINCT odd.device_id, odd.device_name, odd.device_serial\n" +
            "      FROM order_details od\n" +
            "INNER JOIN orders o ON o.id = od.order_id\n" +
            "INNER JOIN order_poses op ON o.id = op.order_id\n" +
            "INNER JOIN poses p ON p.id = op.pos_id\n" +
            "INNER JOIN order_users ou ON o.id = ou.order_id\n" +
            "INNER JOIN users u ON u.id = ou.user_id\n" +
            "INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
            "     WHERE (:userId = 0 OR u.id = :userId)\n" +
            "       AND (:posId = 0 OR op.pos_id = :posId)\n" +
            "       AND p.company_id = :companyId\n")
    List<Object> findAllDevicesByUserIdAndPosId(@Param("companyId") Long companyId,
                                                @Param("posId") Long posId,
                                                @Param("userId") Long userId);

    /**
     * Users lookup as for pending adjustments but over details in any status; posId 0 still means
     * every pos of the company.
     */
    @Query(
        nativeQuery = true,
        value =
            "    SELECT DISTINCT u.id, u.name, u.last_name\n" +
            "      FROM order_details od\n" +
            "INNER JOIN orders o ON o.id = od.order_id\n" +
            "INNER JOIN order_poses op ON o.id = op.order_id\n" +
            "INNER JOIN poses p ON p.id = op.pos_id\n" +
            "INNER JOIN order_users ou ON o.id = ou.order_id\n" +
            "INNER JOIN users u ON u.id = ou.user_id\n" +
            "INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
            "     WHERE (:posId = 0 OR op.pos_id = :posId)\n" +
            "       AND p.company_id = :companyId\n")
    List<Object> findAllUsersByPosId(@Param("companyId") Long companyId,
                                     @Param("posId") Long posId);

    /**
     * Every distinct pos id and name pair used by the company's order details with a device link,
     * whatever the detail status.
     */
    @Query(
        nativeQuery = true,
        value =
            "    SELECT DISTINCT op.pos_id, op.name\n" +
            "      FROM order_details od\n" +
            "INNER JOIN orders o ON o.id = od.order_id\n" +
            "INNER JOIN order_poses op ON o.id = op.order_id\n" +
            "INNER JOIN poses p ON p.id = op.pos_id\n" +
            "INNER JOIN order_users ou ON o.id = ou.order_id\n" +
            "INNER JOIN users u ON u.id = ou.user_id\n" +
            "INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
            "     WHERE p.company_id = :companyId\n")
    List<Object> findAllPoses(@Param("companyId") Long companyId);
}
