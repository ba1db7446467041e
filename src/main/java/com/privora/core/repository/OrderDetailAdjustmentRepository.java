/*
 * Spring Data repository that reads order-detail adjustments through native SQL joining users,
 * devices and point-of-sale rows. One shared CTE string prefixes both the paged listing and its
 * count query, so the total counts exactly the rows being paged. Three lighter queries return the
 * distinct points of sale, users and devices that appear on enabled adjustments, each narrowed by
 * the filters above it in that order. Every query is scoped to one company.
 */
package com.privora.core.repository;

import com.privora.core.entities.OrderDetailAdjustment;

import java.time.Instant;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Native queries return raw rows, not entities, so each element is a column array in SELECT order
 * and callers must unpack it by position.
 */
@Repository
public interface OrderDetailAdjustmentRepository extends JpaRepository<OrderDetailAdjustment, Long> {

    /**
     * Holds only the WITH clause and ends at ")" with no trailing space, so whatever is appended
     * must begin with a statement that reads from the CTE. A value of 0 for user, point of sale or
     * device turns that filter off, while company and date range always apply and BETWEEN includes
     * both ends. The diff columns are adjusted minus original, so an amount of 100 adjusted to 80
     * gives -20. The full name has a space and last name only when the last name is non-empty.
     */
    String FIND_ORDER_DETAILS_ADJUSTMENTS = "WITH filtered_order_details_adjustments AS (\n" +
            "      SELECT oda.id, oda.transaction_date, p.name as pos_name,\n" +
            "             d.name as device_name, d.serial, oda.amount_to_adjust,\n" +
            "             oda.adjusted_amount, oda.paid_amount_to_adjust,\n" +
            "             oda.adjusted_paid_amount, oda.status_to_adjust,\n" +
            "             oda.adjusted_status, oda.reason, oda.adjustment_type,\n" +
            "             oda.order_detail_id, oda.adjusted_by_id,\n" +
            "             u.name as user_name, u.last_name,\n" +
            "             (\n" +
            "               CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0\n" +
            "                    THEN CONCAT(u.name, ' ', u.last_name)\n" +
            "                    ELSE u.name\n" +
            "                     END\n" +
            "             ) as user_full_name,\n" +
            "             (oda.adjusted_amount - oda.amount_to_adjust) as total_amount_diff,\n" +
            "             (oda.adjusted_paid_amount - oda.paid_amount_to_adjust) as total_paid_amount_diff\n" +
            "        FROM order_details_adjustments oda\n" +
            "  INNER JOIN users u ON u.id = oda.adjusted_by_id\n" +
            "  INNER JOIN devices d ON d.id = oda.device_id\n" +
            "  INNER JOIN poses p ON p.id = oda.pos_id\n" +
            "       WHERE oda.status = 'ENABLED'\n" +
            "         AND (:adjustedById = 0 OR u.id = :adjustedById)\n" +
            "         AND (:posId = 0 OR p.id = :posId)\n" +
            "         AND p.company_id = :companyId\n" +
            "         AND oda.transaction_date BETWEEN :from AND :to\n" +
            "         AND (:deviceId = 0 OR d.id = :deviceId)\n" +
            ")";

    /**
     * Spring applies the Pageable's paging to the value query and runs countQuery for the total.
     * Passing null instead of 0 for an optional id makes both comparisons unknown in SQL, so every
     * row is excluded.
     */
    @Query(nativeQuery = true,
            value = FIND_ORDER_DETAILS_ADJUSTMENTS +
            "SELECT odax.id, odax.transaction_date, odax.pos_name,\n" +
            "       odax.device_name, odax.serial, odax.amount_to_adjust,\n" +
            "       odax.adjusted_amount, odax.paid_amount_to_adjust,\n" +
            "       odax.adjusted_paid_amount, odax.status_to_adjust,\n" +
            "       odax.adjusted_status, odax.reason, odax.adjustment_type,\n" +
            "       odax.order_detail_id, odax.adjusted_by_id,\n" +
            "       odax.user_name, odax.last_name, odax.user_full_name,\n" +
            "       odax.total_amount_diff, odax.total_paid_amount_diff\n" +
            "  FROM filtered_order_details_adjustments odax\n",
            countQuery = FIND_ORDER_DETAILS_ADJUSTMENTS +
                    "SELECT COUNT(odax.id)\n" +
                    "  FROM filtered_order_details_adjustments odax\n")
    Page<Object> findAll(@Param("companyId") final Long companyId,
                                 @Param("posId") final Long posId,
                                 @Param("adjustedById") final Long adjustedById,
                                 @Param("deviceId") final Long deviceId,
                                 @Param("from") final Instant from,
                                 @Param("to") final Instant to,
                                 final Pageable pageable);

    /**
     * Lists devices for a filter picker with no date range, so they may have no rows in a given
     * period. The inner joins mean an adjustment whose user or point of sale row is missing adds
     * nothing.
     */
    @Query(nativeQuery = true,
            value = "    SELECT DISTINCT d.id, d.name, d.serial\n" +
                    "      FROM order_details_adjustments oda\n" +
                    "INNER JOIN users u ON u.id = oda.adjusted_by_id\n" +
                    "INNER JOIN devices d ON d.id = oda.device_id\n" +
                    "INNER JOIN poses p ON p.id = oda.pos_id\n" +
                    "     WHERE oda.status = 'ENABLED'\n" +
                    "       AND (:adjustedById = 0 OR u.id = :adjustedById)\n" +
                    "       AND (:posId = 0 OR p.id = :posId)\n" +
                    "       AND p.company_id = :companyId\n")
    List<Object> findAllDevicesByUserIdAndPosId(@Param("companyId") final Long companyId,
                                                    @Param("posId") final Long posId,
                                                    @Param("adjustedById") final Long adjustedById);

    /**
     * Narrows only by company and optional point of sale. Device still joins, so only adjustments
     * with a matching device count.
     */
    @Query(nativeQuery = true,
            value = "    SELECT DISTINCT u.id, u.name, u.last_name\n" +
                    "      FROM order_details_adjustments oda\n" +
                    "INNER JOIN users u ON u.id = oda.adjusted_by_id\n" +
                    "INNER JOIN devices d ON d.id = oda.device_id\n" +
                    "INNER JOIN poses p ON p.id = oda.pos_id\n" +
                    "     WHERE oda.status = 'ENABLED'\n" +
                    "       AND (:posId = 0 OR p.id = :posId)\n" +
                    "       AND p.company_id = :companyId\n")
    List<Object> findAllUsersByPosId(@Param("companyId") final Long companyId,
                                                    @Param("posId") final Long posId);

    /**
     * The widest lookup: every point of sale in the company with at least one enabled adjustment
     * that joins to a user and a device.
     */
    @Query(nativeQuery = true,
            value = "    SELECT DISTINCT p.id, p.name\n" +
                    "      FROM order_details_adjustments oda\n" +
                    "INNER JOIN users u ON u.id = oda.adjusted_by_id\n" +
                    "INNER JOIN devices d ON d.id = oda.device_id\n" +
                    "INNER JOIN poses p ON p.id = oda.pos_id\n" +
                    "     WHERE oda.status = 'ENABLED'\n" +
                    "       AND p.company_id = :companyId\n")
    List<Object> findAllPoses(@Param("companyId") final Long companyId);
}
