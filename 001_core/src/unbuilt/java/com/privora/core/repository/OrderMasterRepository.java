/*
 * Builds sales, payout and credit reports and filter option lists from order data with native SQL
 * over the order_master, order_detail, order_detail_device, order_master_pos, pos, user, device
 * and collection tables. Five constant WITH-clause texts hold the shared filtering and grouping.
 * Page methods append a final SELECT to one of these texts, and most also have a totals method
 * that appends a summing SELECT to the same text, so paged rows and grand totals always rest on
 * identical filters. Page methods also reuse the base text for their countQuery. The remaining
 * queries list distinct POS, users and devices for filters, and getTotalsForCollection sums one
 * device's counter activity after a given detail id.
 */
package com.privora.core.repository;

import com.privora.core.entities.OrderMaster;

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
 * Spring Data JPA supplies the standard CRUD methods for OrderMaster keyed by Long. Every custom
 * method here is a native query, so multi-column results come back as raw rows, one Object array
 * per row in select order, and not as entities. Throughout, an id of 0 or a deviceType of length 0
 * means "no filter". A null for any of those parameters or for companyId makes each comparison
 * unknown in SQL, so no row passes.
 */
@Repository
public interface OrderMasterRepository extends JpaRepository<OrderMaster, Long> {
    /**
     * Shared WITH text for the benefit report by POS and cashier. device_orders keeps only the
     * company's details whose order transaction_date lies between from and to, both ends
     * inclusive. Three kinds of detail pass: ENABLED CREDITS_FROM_DEVICE on a
     * COUNTER_BILL_ACCEPTOR with has_hopper 0, ENABLED CREDITS_IN_FOR_DEVICE, and PAID
     * PAID_CREDITS_OUT_FROM_DEVICE. The middle stage sums quantity times amount per order master
     * into one bucket per kind. The last stage rolls orders up per POS name and user full name.
     * The text must stay a compile-time constant because annotation values need one, and its
     * trailing newline separates it from the appended SELECT.
     */
    String FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY =
        "WITH device_orders AS (" +
        "      SELECT od.order_master_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, omp.pos_id," +
        "             odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type, odd.initial_hopper_amount," +
        "             omp.name AS pos_name, od.order_detail_type, od.status AS order_detail_status, om.returned_amount," +
        "             om.paid_amount, om.total_amount," +
        "             (CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0 THEN CONCAT(u.name, ' ', u.last_name) ELSE u.name END) as user_full_name" +
        "        FROM order_detail_device odd" +
        "  INNER JOIN order_detail od" +
        "          ON od.id = odd.order_detail_id" +
        "  INNER JOIN order_master_pos omp" +
        "          ON omp.order_master_id = od.order_master_id" +
        "  INNER JOIN order_master om" +
        "          ON om.id = od.order_master_id" +
        "  INNER JOIN order_master_user omu" +
        "          ON omu.order_master_id = om.id" +
        "  INNER JOIN pos p" +
        "          ON p.id = omp.pos_id" +
        "  INNER JOIN user u" +
        "          ON u.id = omu.user_id" +
        "\t   WHERE (:userId = 0 OR u.id = :userId)" +
        "         AND (:posId = 0 OR omp.pos_id = :posId)" +
        "         AND p.company_id = :companyId" +
        "         AND om.transaction_date BETWEEN :from AND :to" +
        "         AND (" +
        "                  (     " +
        "                        od.status = 'ENABLED'" +
        "                    AND (" +
        "                             (" +
        "\t                               odd.has_hopper = 0" +
        "                               AND od.order_detail_type = 'CREDITS_FROM_DEVICE'" +
        "\t\t\t\t               AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'" +
        "\t\t                     )" +
        "                          OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'" +
        "                        )" +
        "                  )" +
        "\t\t\t   OR (" +
        "                        od.status = 'PAID'" +
        "                    AND od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'" +
        "                  )" +
        "             )" +
        ")," +
        "pos_cashier_order_details_totals AS (" +
        "      SELECT devo.order_master_id, devo.pos_name, devo.user_full_name, devo.returned_amount," +
        "             devo.paid_amount, devo.total_amount," +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.has_hopper = 0" +
        "                       AND devo.order_detail_status = 'ENABLED'" +
        "                       AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'" +
        "\t\t\t\t\t   AND devo.device_counter_type = 'COUNTER_BILL_ACCEPTOR'" +
        "\t\t\t\t      THEN COALESCE(devo.quantity * devo.amount, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   )," +
        "\t\t\t   0" +
        "\t\t\t ) AS total_sold_ba, " +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.order_detail_status = 'ENABLED'" +
        "                       AND devo.order_detail_type = 'CREDITS_IN_FOR_DEVICE'" +
        "\t\t\t\t      THEN COALESCE(devo.quantity * devo.amount, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   )," +
        "\t\t\t   0" +
        "\t\t\t ) AS total_sold_by_user, " +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.order_detail_status = 'PAID'" +
        "\t\t\t\t\t   AND devo.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'" +
        "\t\t\t\t\t  THEN COALESCE(devo.quantity * devo.amount, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   ), " +
        "               0" +
        "\t\t\t ) AS total_returned " +
        "        FROM device_orders devo" +
        "    GROUP BY devo.order_master_id, devo.pos_name, devo.user_full_name, devo.returned_amount," +
        "             devo.paid_amount, devo.total_amount" +
        ")," +
        "pos_cashier_order_totals AS (" +
        "      SELECT pcodt.pos_name, pcodt.user_full_name," +
        "\t\t\t COALESCE(SUM(pcodt.total_sold_ba), 0) AS total_sold_ba," +
        "\t\t\t COALESCE(SUM(CASE WHEN pcodt.total_sold_by_user > 0 THEN pcodt.total_amount ELSE 0 END), 0) AS total_sold_by_user," +
        "             COALESCE(SUM(pcodt.total_amount), 0) AS total_sold," +
        "             COALESCE(SUM(pcodt.total_returned), 0) AS total_returned," +
        "             COALESCE(SUM(pcodt.total_amount - pcodt.total_returned), 0) AS total_benefits" +
        "        FROM pos_cashier_order_details_totals pcodt" +
        "    GROUP BY pcodt.pos_name, pcodt.user_full_name" +
        ")" +
        "\n";

    /**
     * Returns one row per POS name and user full name. Worked case: an order with total_amount 20
     * has a CREDITS_IN_FOR_DEVICE detail of quantity 2 at amount 10 and a
     * PAID_CREDITS_OUT_FROM_DEVICE detail of 1 at 5. It gives total_sold_by_user 20, which is the
     * order's total_amount taken whenever its user-credit sum is above 0, not the detail sum. It
     * also gives total_sold 20, total_returned 5 and total_benefits 15. Rows group by stored
     * names, not ids, so two POS with the same stored name share a row. A user whose last_name is
     * null or empty shows as name alone.
     */
    @Query(
        value = FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT pcot.pos_name, pcot.user_full_name, pcot.total_sold_ba, pcot.total_sold_by_user, " +
        "       pcot.total_sold, pcot.total_returned, pcot.total_benefits" +
        "  FROM pos_cashier_order_totals pcot",
        countQuery = FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT COUNT(*)" +
        "  FROM pos_cashier_order_totals pcot",
        nativeQuery = true
    )
    
    Page<Object> findAllBenefitsByUserIdAndPosIdAndDateRange(
        @Param("companyId") Long companyId,
        @Param("userId") Long userId,
        @Param("posId") Long posId,
        @Param("from") Instant from, 
        @Param("to") Instant to,
        Pageable pageable);

    /**
     * Sums the five columns over every grouped row of the same filters, with no paging. An
     * aggregate without GROUP BY always yields exactly one row. The COALESCE calls turn the sums
     * of an empty date range into zeros, so the single row then carries 0 in every column and not
     * NULL.
     */
    @Query(
        value = FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT COALESCE(SUM(pcot.total_sold_ba), 0) AS total_sold_ba, COALESCE(SUM(pcot.total_sold_by_user), 0) AS total_sold_by_user, " +
        "       COALESCE(SUM(pcot.total_sold), 0) AS total_sold, COALESCE(SUM(pcot.total_returned), 0) AS total_returned," +
        "       COALESCE(SUM(pcot.total_benefits), 0) AS total_benefits" +
        "  FROM pos_cashier_order_totals pcot",
        nativeQuery = true
    )
    Optional<Object> findTotalBenefitsByUserIdAndPosIdAndDateRange(
        @Param("companyId") Long companyId,
        @Param("userId") Long userId,
        @Param("posId") Long posId,
        @Param("from") Instant from, 
        @Param("to") Instant to);

    /**
     * Shared WITH text for the device benefit report. It adds deviceId (0 means all) and
     * deviceType (empty means all) to the filters and LEFT JOINs collection by detail id. This
     * lets a fourth kind of detail pass: ENABLED DEVICE_COLLECTION_APPROVED with has_hopper 1 that
     * has a collection row. For that kind, total_sold_ba adds collected_amount, or 0 when it is
     * null, and not quantity times amount. Details of the other kinds still pass with no
     * collection row, because the c.id check sits only in that branch. The middle stage groups per
     * order master and device, so an order with total_amount 30 touching devices A and B puts
     * total_sold 30 under each.
     */
    String FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY =
        "WITH device_orders AS (" +
        "      SELECT od.order_master_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, omp.pos_id," +
        "             odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type, odd.initial_hopper_amount," +
        "             omp.name AS pos_name, od.order_detail_type, od.status AS order_detail_status, om.returned_amount," +
        "             om.paid_amount, om.total_amount, c.total_amount_out AS collection_total_amount_out," +
        "             c.total_amount_in AS collection_total_amount_in, c.collected_amount" +
        "        FROM order_detail_device odd" +
        "  INNER JOIN order_detail od" +
        "          ON od.id = odd.order_detail_id" +
        "  INNER JOIN order_master_pos omp" +
        "          ON omp.order_master_id = od.order_master_id" +
        "  INNER JOIN order_master om" +
        "          ON om.id = od.order_master_id" +
        "   LEFT JOIN collection c" +
        "          ON c.order_detail_id = od.id" +
        "  INNER JOIN pos p" +
        "          ON p.id = omp.pos_id" +
        "\t   WHERE (:deviceId = 0 OR odd.device_id = :deviceId)" +
        "         AND (:posId = 0 OR omp.pos_id = :posId)" +
        "         AND (LENGTH(:deviceType) = 0 OR odd.device_type = :deviceType)" +
        "         AND p.company_id = :companyId" +
        "         AND om.transaction_date BETWEEN :from AND :to" +
        "         AND (" +
        "                  (     " +
        "                        od.status = 'ENABLED'" +
        "                    AND (" +
        "                             (" +
        "                                   odd.has_hopper = 0" +
        "\t                           AND od.order_detail_type = 'CREDITS_FROM_DEVICE'" +
        "\t\t\t\t               AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'" +
        "\t\t                     )" +
        "                          OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'" +
        "\t\t\t              OR (" +
        "                                   odd.has_hopper = 1" +
        "                               AND od.order_detail_type = 'DEVICE_COLLECTION_APPROVED'" +
        "                               AND c.id IS NOT NULL" +
        "                             )" +
        "                        )" +
        "                  )" +
        "\t\t\t   OR (" +
        "                        od.status = 'PAID'" +
        "                    AND od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'" +
        "                  )" +
        "             )" +
        ")," +
        "device_order_details_totals AS (" +
        "      SELECT devo.order_master_id, devo.pos_name, devo.device_id, devo.device_name, devo.device_serial, devo.device_type," +
        "             devo.returned_amount, devo.paid_amount, devo.total_amount," +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.has_hopper = 0" +
        "                       AND devo.order_detail_status = 'ENABLED'" +
        "                       AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'" +
        "\t\t\t\t\t   AND devo.device_counter_type = 'COUNTER_BILL_ACCEPTOR'" +
        "                      THEN COALESCE(devo.quantity * devo.amount, 0)  " +
        "                      WHEN devo.has_hopper = 1" +
        "                       AND devo.order_detail_status = 'ENABLED'" +
        "                       AND devo.order_detail_type = 'DEVICE_COLLECTION_APPROVED'" +
        "\t\t\t\t      THEN COALESCE(devo.collected_amount, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   )," +
        "\t\t\t   0" +
        "\t\t\t ) AS total_sold_ba, " +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.order_detail_status = 'ENABLED'" +
        "                       AND devo.order_detail_type = 'CREDITS_IN_FOR_DEVICE'" +
        "\t\t\t\t      THEN COALESCE(devo.quantity * devo.amount, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   )," +
        "\t\t\t   0" +
        "\t\t\t ) AS total_sold_by_user, " +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.order_detail_status = 'PAID'" +
        "\t\t\t\t\t   AND devo.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'" +
        "\t\t\t\t\t  THEN COALESCE(devo.quantity * devo.amount, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   ), " +
        "               0" +
        "\t\t\t ) AS total_returned " +
        "        FROM device_orders devo" +
        "    GROUP BY devo.order_master_id, devo.pos_name, devo.device_id, devo.device_name, devo.device_serial, devo.device_type," +
        "             devo.returned_amount, devo.paid_amount, devo.total_amount" +
        ")," +
        "device_order_totals AS (" +
        "      SELECT devodt.pos_name, devodt.device_id, devodt.device_name, devodt.device_serial, devodt.device_type," +
        "\t\t\t COALESCE(SUM(devodt.total_sold_ba), 0) AS total_sold_ba," +
        "\t\t\t COALESCE(SUM(CASE WHEN devodt.total_sold_by_user > 0 THEN devodt.total_amount ELSE 0 END), 0) AS total_sold_by_user," +
        "             COALESCE(SUM(devodt.total_amount), 0) AS total_sold," +
        "             COALESCE(SUM(devodt.total_returned), 0) AS total_returned," +
        "             COALESCE(SUM(devodt.total_amount - devodt.total_returned), 0) AS total_benefits" +
        "        FROM device_order_details_totals devodt" +
        "    GROUP BY devodt.pos_name, devodt.device_id, devodt.device_name, devodt.device_serial, devodt.device_type" +
        ")" +
        "\n";

    @Query(
        value = FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT dot.pos_name, dot.device_id, dot.device_name, dot.device_serial, dot.device_type," +
        "       dot.total_sold, dot.total_returned, dot.total_benefits" +
        "  FROM device_order_totals dot",
        countQuery = FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT COUNT(*)" +
        "  FROM device_order_totals dot",
        nativeQuery = true
    )
    
    Page<Object> findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
        @Param("companyId") Long companyId,
        @Param("posId") Long posId,
        @Param("deviceType") String deviceType,
        @Param("deviceId") Long deviceId,
        @Param("from") Instant from, 
        @Param("to") Instant to,
        Pageable pageable);

    /**
     * Adds total_sold, total_returned and total_benefits across every device row of the same
     * filters. For example, two device rows with benefits 15 and 25 give total_benefits 40. As
     * with the other totals queries, one row always comes back, holding zeros when nothing
     * matches.
     */
    @Query(
        value = FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT COALESCE(SUM(dot.total_sold), 0) AS total_sold, COALESCE(SUM(dot.total_returned), 0) AS total_returned," +
        "       COALESCE(SUM(dot.total_benefits), 0) AS total_benefits" +
        "  FROM device_order_totals dot",
        nativeQuery = true
    )
    Optional<Object> findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
        @Param("companyId") Long companyId,
        @Param("posId") Long posId,
        @Param("deviceType") String deviceType,
        @Param("deviceId") Long deviceId,
        @Param("from") Instant from, 
        @Param("to") Instant to);
    
    /**
     * Shared WITH text for the benefit report per POS. Eligibility matches the device report,
     * including the approved-collection branch for has_hopper 1, but there is no device or user
     * filter. The middle stage groups per order master and POS name, so each order's total_amount
     * counts once per POS name however many devices it touched. Worked case: an approved
     * collection with collected_amount 50 adds 50 to that order's total_sold_ba, while a null
     * collected_amount adds 0. Placing the LEFT JOIN after the inner joins does not change which
     * rows the inner joins keep.
     */
    String FIND_ALL_BENEFITS_BY_POS_ID_AND_DATE_RANGE_BASE_QUERY =
        "WITH device_orders AS (" +
        "      SELECT od.order_master_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, omp.pos_id," +
        "             odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type, odd.initial_hopper_amount," +
        "             omp.name AS pos_name, od.order_detail_type, od.status AS order_detail_status, c.total_amount_out AS collection_total_amount_out," +
        "             c.total_amount_in AS collection_total_amount_in, c.collected_amount, om.returned_amount, om.paid_amount, om.total_amount" +
        "        FROM order_detail_device odd" +
        "  INNER JOIN order_detail od" +
        "          ON od.id = odd.order_detail_id" +
        "  INNER JOIN order_master_pos omp" +
        "          ON omp.order_master_id = od.order_master_id" +
        "  INNER JOIN order_master om" +
        "          ON om.id = od.order_master_id" +
        "  INNER JOIN pos p" +
        "          ON p.id = omp.pos_id" +
        "   LEFT JOIN collection c" +
        "          ON c.order_detail_id = od.id" +
        "\t   WHERE (:posId = 0 OR omp.pos_id = :posId)" +
        "         AND p.company_id = :companyId" +
        "         AND om.transaction_date BETWEEN :from AND :to" +
        "         AND (" +
        "                  (     " +
        "                        od.status = 'ENABLED'" +
        "                    AND (" +
        "                             (" +
        "                                   odd.has_hopper = 0" +
        "\t                           AND od.order_detail_type = 'CREDITS_FROM_DEVICE'" +
        "\t\t\t\t               AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'" +
        "\t\t                     )" +
        "                          OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'" +
        "\t\t\t              OR (" +
        "                                   odd.has_hopper = 1" +
        "                               AND od.order_detail_type = 'DEVICE_COLLECTION_APPROVED'" +
        "                               AND c.id IS NOT NULL" +
        "                             )" +
        "                        )" +
        "                  )" +
        "\t\t\t   OR (" +
        "                        od.status = 'PAID'" +
        "                    AND od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'" +
        "                  )" +
        "             )" +
        ")," +
        "pos_order_details_totals AS (" +
        "      SELECT devo.order_master_id, devo.pos_name, devo.returned_amount, devo.paid_amount," +
        "             devo.total_amount," +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.has_hopper = 0" +
        "                       AND devo.order_detail_status = 'ENABLED'" +
        "                       AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'" +
        "\t\t\t\t\t   AND devo.device_counter_type = 'COUNTER_BILL_ACCEPTOR'" +
        "                      THEN COALESCE(devo.quantity * devo.amount, 0)  " +
        "                      WHEN devo.has_hopper = 1" +
        "                       AND devo.order_detail_status = 'ENABLED'" +
        "                       AND devo.order_detail_type = 'DEVICE_COLLECTION_APPROVED'" +
        "\t\t\t\t      THEN COALESCE(devo.collected_amount, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   )," +
        "\t\t\t   0" +
        "\t\t\t ) AS total_sold_ba, " +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.order_detail_status = 'ENABLED'" +
        "                       AND devo.order_detail_type = 'CREDITS_IN_FOR_DEVICE'" +
        "\t\t\t\t      THEN COALESCE(devo.quantity * devo.amount, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   )," +
        "\t\t\t   0" +
        "\t\t\t ) AS total_sold_by_user, " +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.order_detail_status = 'PAID'" +
        "\t\t\t\t\t   AND devo.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'" +
        "\t\t\t\t\t  THEN COALESCE(devo.quantity * devo.amount, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   ), " +
        "               0" +
        "\t\t\t ) AS total_returned " +
        "        FROM device_orders devo" +
        "    GROUP BY devo.order_master_id, devo.pos_name, devo.returned_amount, devo.paid_amount," +
        "             devo.total_amount" +
        ")," +
        "pos_order_totals AS (" +
        "      SELECT podt.pos_name," +
        "\t\t\t COALESCE(SUM(podt.total_sold_ba), 0) AS total_sold_ba," +
        "\t\t\t COALESCE(SUM(CASE WHEN podt.total_sold_by_user > 0 THEN podt.total_amount ELSE 0 END), 0) AS total_sold_by_user," +
        "             COALESCE(SUM(podt.total_amount), 0) AS total_sold," +
        "             COALESCE(SUM(podt.total_returned), 0) AS total_returned," +
        "             COALESCE(SUM(podt.total_amount - podt.total_returned), 0) AS total_benefits" +
        "        FROM pos_order_details_totals podt" +
        "    GROUP BY podt.pos_name" +
        ")" +
        "\n";

    /**
     * Returns one row per POS name with the five sums. For example, two orders at one POS with
     * total_amount 20 and 30 and returns of 5 and 0 give total_sold 50, total_returned 5 and
     * total_benefits 45. The count query counts POS-name rows, so it matches the number of page
     * rows.
     */
    @Query(
        value = FIND_ALL_BENEFITS_BY_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT pot.pos_name, pot.total_sold_ba, pot.total_sold_by_user, " +
        "       pot.total_sold, pot.total_returned, pot.total_benefits" +
        "  FROM pos_order_totals pot",
        countQuery = FIND_ALL_BENEFITS_BY_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT COUNT(*)" +
        "  FROM pos_order_totals pot",
        nativeQuery = true
    )
    Page<Object> findAllBenefitsByPosIdAndDateRange(
        @Param("companyId") Long companyId,
        @Param("posId") Long posId,
        @Param("from") Instant from, 
        @Param("to") Instant to,
        Pageable pageable);

    /**
     * Sums the per-POS rows into one row. With posId 0 this covers every POS of the company in the
     * date range, and with no matching orders every column is 0.
     */
    @Query(
        value = FIND_ALL_BENEFITS_BY_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT COALESCE(SUM(pot.total_sold_ba), 0) AS total_sold_ba, COALESCE(SUM(pot.total_sold_by_user), 0) AS total_sold_by_user, " +
        "       COALESCE(SUM(pot.total_sold), 0) AS total_sold, COALESCE(SUM(pot.total_returned), 0) AS total_returned," +
        "       COALESCE(SUM(pot.total_benefits), 0) AS total_benefits" +
        "  FROM pos_order_totals pot",
        nativeQuery = true
    )
    Optional<Object> findTotalBenefitsByPosIdAndDateRange(
        @Param("companyId") Long companyId,
        @Param("posId") Long posId,
        @Param("from") Instant from, 
        @Param("to") Instant to);
    
    /**
     * Shared WITH text for the transaction list by cashier and POS. device_orders matches the
     * first benefit text but also carries transaction_date. The middle stage groups per order
     * master, POS name, user name, device name and transaction date. The last stage does not
     * aggregate: it passes each group through and adds flags. is_pay_back is 1 when total_returned
     * is above 0, and is_from_ba is 1 when total_sold_ba is above 0, so an order with both a
     * payout and a COUNTER_BILL_ACCEPTOR detail has both flags at 1. An order touching two device
     * names gives two rows, each carrying the whole order total_amount.
     */
    String FIND_ALL_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY =
        "WITH device_orders AS (" +
        "      SELECT od.order_master_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, omp.pos_id," +
        "             odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type, odd.initial_hopper_amount," +
        "             omp.name AS pos_name, od.order_detail_type, od.status AS order_detail_status, om.transaction_date, om.returned_amount," +
        "             om.paid_amount, om.total_amount," +
        "             (CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0 THEN CONCAT(u.name, ' ', u.last_name) ELSE u.name END) as user_full_name" +
        "        FROM order_detail_device odd" +
        "  INNER JOIN order_detail od" +
        "          ON od.id = odd.order_detail_id" +
        "  INNER JOIN order_master_pos omp" +
        "          ON omp.order_master_id = od.order_master_id" +
        "  INNER JOIN order_master om" +
        "          ON om.id = od.order_master_id" +
        "  INNER JOIN order_master_user omu" +
        "          ON omu.order_master_id = om.id" +
        "  INNER JOIN pos p" +
        "          ON p.id = omp.pos_id" +
        "  INNER JOIN user u" +
        "          ON u.id = omu.user_id" +
        "\t   WHERE (:userId = 0 OR u.id = :userId)" +
        "         AND (:posId = 0 OR omp.pos_id = :posId)" +
        "         AND p.company_id = :companyId" +
        "         AND om.transaction_date BETWEEN :from AND :to" +
        "         AND (" +
        "                  (     " +
        "                        od.status = 'ENABLED'" +
        "                    AND (" +
        "                             (" +
        "\t                               odd.has_hopper = 0" +
        "                               AND od.order_detail_type = 'CREDITS_FROM_DEVICE'" +
        "\t\t\t\t               AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'" +
        "\t\t                     )" +
        "                          OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'" +
        "                        )" +
        "                  )" +
        "\t\t\t   OR (" +
        "                        od.status = 'PAID'" +
        "                    AND od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'" +
        "                  )" +
        "             )" +
        ")," +
        "pos_cashier_order_details_totals AS (" +
        "      SELECT devo.order_master_id, devo.pos_name, devo.user_full_name, devo.device_name, devo.transaction_date," +
        "             devo.total_amount, devo.paid_amount, devo.returned_amount," +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.has_hopper = 0" +
        "                       AND devo.order_detail_status = 'ENABLED'" +
        "                       AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'" +
        "\t\t\t\t\t   AND devo.device_counter_type = 'COUNTER_BILL_ACCEPTOR'" +
        "\t\t\t\t      THEN COALESCE(devo.quantity * devo.amount, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   )," +
        "\t\t\t   0" +
        "\t\t\t ) AS total_sold_ba, " +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.order_detail_status = 'ENABLED'" +
        "                       AND devo.order_detail_type = 'CREDITS_IN_FOR_DEVICE'" +
        "\t\t\t\t      THEN COALESCE(devo.quantity * devo.amount, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   )," +
        "\t\t\t   0" +
        "\t\t\t ) AS total_sold_by_user, " +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.order_detail_status = 'PAID'" +
        "\t\t\t\t\t   AND devo.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'" +
        "\t\t\t\t\t  THEN COALESCE(devo.quantity * devo.amount, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   ), " +
        "               0" +
        "\t\t\t ) AS total_returned " +
        "        FROM device_orders devo" +
        "    GROUP BY devo.order_master_id, devo.pos_name, devo.user_full_name, devo.device_name, devo.transaction_date," +
        "             devo.total_amount, devo.paid_amount, devo.returned_amount" +
        ")," +
        "pos_cashier_order_totals AS (" +
        "      SELECT pcodt.pos_name, pcodt.user_full_name, pcodt.device_name, pcodt.transaction_date," +
        "\t\t\t pcodt.total_sold_ba," +
        "\t\t\t COALESCE((CASE WHEN pcodt.total_sold_by_user > 0 THEN pcodt.total_amount ELSE 0 END), 0) AS total_sold_by_user," +
        "             pcodt.paid_amount," +
        "             pcodt.total_amount," +
        "             pcodt.returned_amount," +
        "             pcodt.total_returned," +
        "             COALESCE(pcodt.total_amount - pcodt.total_returned, 0) AS total_benefits," +
        "\t\t\t(CASE WHEN pcodt.total_returned > 0 THEN 1 ELSE 0 END) AS is_pay_back," +
        "\t\t\t(CASE WHEN pcodt.total_sold_ba > 0 THEN 1 ELSE 0 END) AS is_from_ba" +
        "        FROM pos_cashier_order_details_totals pcodt" +
        ")" +
        "\n";

    /**
     * Returns the order-level total_amount, paid_amount and returned_amount together with the two
     * flags, not the detail sums. total_benefits and total_sold_by_user are computed in the CTE
     * but not selected. The count equals the number of order and device-name rows. The SQL itself
     * sets no ORDER BY.
     */
    @Query(
        value = FIND_ALL_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT pcot.pos_name, pcot.user_full_name, pcot.device_name, pcot.total_amount," +
        "       pcot.paid_amount, pcot.returned_amount, pcot.transaction_date, pcot.is_pay_back," +
        "       pcot.is_from_ba" +
        "  FROM pos_cashier_order_totals pcot",
        countQuery = FIND_ALL_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT COUNT(*)" +
        "  FROM pos_cashier_order_totals pcot",
        nativeQuery = true
    )
    
    Page<Object> findAllByUserIdAndPosIdAndDateRange(
        @Param("companyId") Long companyId,
        @Param("userId") Long userId,
        @Param("posId") Long posId,
        @Param("from") Instant from, 
        @Param("to") Instant to,
        Pageable pageable);

    /**
     * The inner derived table has no GROUP BY, so it sums the device's ENABLED CREDITS_FROM_DEVICE
     * details with id above fromOrderDetailId (0 means all) into one row. COUNTER_BILL_ACCEPTOR
     * details feed total_sold_ba and total_credits_in_ba, and COUNTER_E details feed
     * total_returned and total_credits_out. For example, bill acceptor details 3×5 and 2×5 plus a
     * COUNTER_E detail of 1×5 give 25, 5, 5 and 1. latest_order_detail_id is MAX(od.id), so
     * passing it back as fromOrderDetailId would count only newer details. That row joins
     * order_master on the largest order_master_id, and the outer GROUP BY re-sums it unchanged.
     * With no match the MAX values are NULL and no row returns.
     */
    @Query(
        value =
        "SELECT om.latest_order_detail_id, om.total_sold_ba, om.total_credits_in_ba, om.total_returned, om.total_credits_out " +
        "FROM ( " +
            "SELECT od.latest_order_detail_id, COALESCE(SUM(od.total_sold_ba), 0) AS total_sold_ba, COALESCE(SUM(od.total_credits_in_ba), 0) AS total_credits_in_ba, " +
                   "COALESCE(SUM(od.total_returned), 0) AS total_returned, COALESCE(SUM(od.total_credits_out), 0) AS total_credits_out " +
              "FROM order_master om " +
             "INNER JOIN " +
             "(SELECT MAX(od.order_master_id) as order_master_id, MAX(od.id) as latest_order_detail_id, " +
                     "COALESCE(SUM( " +
                         "CASE WHEN od.order_detail_type = 'CREDITS_FROM_DEVICE' " +
                               "AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR' " +
                               "AND od.status = 'ENABLED' " +
                              "THEN COALESCE(od.quantity * od.amount, 0) " +
                              "ELSE 0 " +
                               "END " +
                            "), 0) AS total_sold_ba, " +
                     "COALESCE(SUM( " +
                         "CASE WHEN od.order_detail_type = 'CREDITS_FROM_DEVICE' " +
                              "AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR' " +
                              "AND od.status = 'ENABLED' " +
                             "THEN COALESCE(od.quantity, 0) " +
                             "ELSE 0 " +
                              "END " +
                            "), 0) AS total_credits_in_ba, " +
                     "COALESCE(SUM( " +
                         "CASE WHEN od.order_detail_type = 'CREDITS_FROM_DEVICE' " +
                              "AND odd.device_counter_type = 'COUNTER_E' " +
                              "AND od.status = 'ENABLED' " +
                              "THEN COALESCE(od.quantity * od.amount, 0) " +
                              "ELSE 0 " +
                              "END " +
                              "), 0) AS total_returned, " +
                    "COALESCE(SUM( " +
                         "CASE WHEN od.order_detail_type = 'CREDITS_FROM_DEVICE' " +
                              "AND odd.device_counter_type = 'COUNTER_E' " +
                              "AND od.status = 'ENABLED' " +
                              "THEN COALESCE(od.quantity, 0) " +
                              "ELSE 0 " +
                              "END " +
                              "), 0) AS total_credits_out " +
               "FROM order_detail od " +
              "INNER JOIN order_detail_device odd " +
                 "ON od.id = odd.order_detail_id " +
              "WHERE (:fromOrderDetailId = 0 OR od.id > :fromOrderDetailId) " +
                "AND odd.device_id = :deviceId " +
                "AND ( " +
                        "(od.order_detail_type = 'CREDITS_FROM_DEVICE' " +
                        "AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR' " +
                        "AND od.status = 'ENABLED') " +
                    "OR (od.order_detail_type = 'CREDITS_FROM_DEVICE' " +
                        "AND odd.device_counter_type = 'COUNTER_E' " +
                        "AND od.status = 'ENABLED') " +
               ")" +
        ") od ON od.order_master_id = om.id " +
        "GROUP BY od.latest_order_detail_id " +
        ") AS om ",
        nativeQuery = true
    )
    
    Object getTotalsForCollection(@Param("deviceId") Long deviceId, @Param("fromOrderDetailId") Long fromOrderDetailId);

    /**
     * Lists each company POS, as id and current pos name, that has at least one detail of the
     * three kinds the cashier report counts, whatever its date. DISTINCT collapses the many
     * matching detail rows for a POS into one entry, and the company test uses pos.company_id.
     */
    @Query(
        value =
        "SELECT DISTINCT p.id, p.name " +
        "FROM order_master_pos omp " +
        "INNER JOIN pos p " +
        "ON omp.pos_id = p.id " +
        "INNER JOIN order_detail od " +
        "ON od.order_master_id = omp.order_master_id " +
        "INNER JOIN order_detail_device odd " +
        "ON odd.order_detail_id = od.id " +
        "WHERE p.company_id = :companyId " +
        "AND (" +
                "(odd.has_hopper = 0 AND od.order_detail_type = 'CREDITS_FROM_DEVICE' AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR' AND od.status = 'ENABLED') " +
             "OR (od.order_detail_type = 'CREDITS_IN_FOR_DEVICE' AND od.status = 'ENABLED') " +
             "OR (od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE' AND od.status = 'PAID') " +
             ") ",
        nativeQuery = true
    )
    
    List<Object> findAllPosesGroupedByPoses(@Param("companyId") Long companyId);

    /**
     * Lists distinct users, by id, name and last_name, whose orders hold a detail of those three
     * kinds. posId 0 means every POS. The company test here is on user.company_id, not on the
     * POS's company as in the report queries, and there is no date filter.
     */
    @Query(
        value =
        "SELECT DISTINCT u.id,u.name,u.last_name " +
        "FROM order_master_user omu " +
        "INNER JOIN order_master_pos omp " +
        "ON omp.order_master_id = omu.order_master_id " +
        "INNER JOIN user u " +
        "ON omu.user_id = u.id " +
        "INNER JOIN order_detail od " +
        "ON od.order_master_id = omp.order_master_id " +
        "INNER JOIN order_detail_device odd " +
        "ON odd.order_detail_id = od.id " +
        "WHERE u.company_id = :companyId " +
        "AND (:posId = 0 OR omp.pos_id = :posId) " +
        "AND (" + 
                "(odd.has_hopper = 0 AND od.order_detail_type = 'CREDITS_FROM_DEVICE' AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR' AND od.status = 'ENABLED') " +
             "OR (od.order_detail_type = 'CREDITS_IN_FOR_DEVICE' AND od.status = 'ENABLED') " +
             "OR (od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE' AND od.status = 'PAID') " +
             ") ",
        nativeQuery = true
    )
    
    List<Object> findAllUsersGroupedByPosesAndUsers(@Param("companyId") Long companyId, @Param("posId") Long posId);

    /**
     * Lists POS with any device detail of the given type (empty means any type), with no status,
     * detail-type or date filter. The id and name both come from order_master_pos, so a POS whose
     * stored name differs across orders appears once for each distinct name.
     */
    @Query(
        value =
        "SELECT DISTINCT omp.pos_id, omp.name " +
        "FROM order_master_pos omp " +
        "INNER JOIN order_detail od " +
        "ON od.order_master_id = omp.order_master_id " +
        "INNER JOIN order_detail_device odd " +
        "ON odd.order_detail_id = od.id " +
        "INNER JOIN pos p " +
        "ON omp.pos_id = p.id " +
        "WHERE p.company_id = :companyId " +
        "AND (LENGTH(:deviceType) = 0 OR odd.device_type = :deviceType) ",
        nativeQuery = true
    )
    
    List<Object> findAllPosesByDeviceType(@Param("companyId") Long companyId, @Param("deviceType") String deviceType);

    /**
     * Lists devices as id, name and serial stored on the order detail, so one device with varying
     * stored names or serials yields several entries. The posId and company tests go through the
     * device table's pos_id, not the order's POS. The inner join on device drops detail rows whose
     * device id has no device row.
     */
    @Query(
        value =
        "SELECT DISTINCT odd.device_id,odd.device_name,odd.device_serial " +
        "FROM order_detail_device odd " +
        "INNER JOIN order_detail od " +
        "ON od.id = odd.order_detail_id " +
        "INNER JOIN device d " +
        "ON odd.device_id = d.id " +
        "INNER JOIN pos p " +
        "ON d.pos_id = p.id " +
        "WHERE p.company_id = :companyId " +
        "AND (LENGTH(:deviceType) = 0 OR odd.device_type = :deviceType) " +
        "AND (:posId = 0 OR d.pos_id = :posId) ",
        nativeQuery = true
    )
    
    List<Object> findAllDevicesByDeviceTypeAndPosId(@Param("companyId") Long companyId, @Param("posId") Long posId, @Param("deviceType") String deviceType);

    /**
     * Shared WITH text for the credits report, which counts quantities, not money. Passing details
     * are: CREDITS_FROM_DEVICE on COUNTER_BILL_ACCEPTOR when ENABLED, CREDITS_FROM_DEVICE on
     * COUNTER_E when ENABLED or PAID, and CREDITS_IN_FOR_DEVICE when ENABLED. has_hopper is not
     * checked. Details group straight per POS name and device fields, with no per-order stage. The
     * prepared stage adds total_credits_in_ba to total_credits_in_by_user. Both come out of
     * COALESCE, so the sum is never NULL. For example, bill acceptor quantity 4, user quantity 6
     * and COUNTER_E quantity 3 give total_credits_in 10 and total_credits_out 3.
     */
    String FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY =
        "WITH device_orders AS (" +
        "      SELECT od.order_master_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, omp.pos_id," +
        "             odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type, odd.initial_hopper_amount," +
        "             omp.name AS pos_name, od.order_detail_type, od.status AS order_detail_status" +
        "        FROM order_detail_device odd" +
        "  INNER JOIN order_detail od" +
        "          ON od.id = odd.order_detail_id" +
        "  INNER JOIN order_master_pos omp" +
        "          ON omp.order_master_id = od.order_master_id" +
        "  INNER JOIN order_master om" +
        "          ON om.id = od.order_master_id" +
        "  INNER JOIN pos p" +
        "          ON p.id = omp.pos_id" +
        "\t   WHERE (:deviceId = 0 OR odd.device_id = :deviceId)" +
        "         AND (:posId = 0 OR omp.pos_id = :posId)" +
        "         AND (LENGTH(:deviceType) = 0 OR odd.device_type = :deviceType)" +
        "         AND p.company_id = :companyId" +
        "         AND om.transaction_date BETWEEN :from AND :to" +
        "         AND (" +
        "                  (" +
        "\t\t\t\t        od.order_detail_type = 'CREDITS_FROM_DEVICE'" +
        "\t\t\t\t    AND (    " +
        "                             (odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR' AND od.status = 'ENABLED')" +
        "\t\t\t\t\t\t  OR (odd.device_counter_type = 'COUNTER_E' AND od.status IN ('ENABLED', 'PAID'))" +
        "                        )" +
        "\t\t          )" +
        "\t\t\t   OR (od.order_detail_type = 'CREDITS_IN_FOR_DEVICE' AND od.status = 'ENABLED')" +
        "             )" +
        ")," +
        "device_order_totals AS (" +
        "      SELECT devo.pos_name, devo.device_id, devo.device_name, devo.device_serial, devo.device_type," +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.order_detail_status = 'ENABLED'" +
        "                       AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'" +
        "\t\t\t\t\t   AND devo.device_counter_type = 'COUNTER_BILL_ACCEPTOR'" +
        "\t\t\t\t      THEN COALESCE(devo.quantity, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   )," +
        "\t\t\t   0" +
        "\t\t\t ) AS total_credits_in_ba, " +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.order_detail_status = 'ENABLED'" +
        "                       AND devo.order_detail_type = 'CREDITS_IN_FOR_DEVICE'" +
        "\t\t\t\t      THEN COALESCE(devo.quantity, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   )," +
        "\t\t\t   0" +
        "\t\t\t ) AS total_credits_in_by_user, " +
        "             COALESCE(" +
        "               SUM(" +
        "                 CASE WHEN devo.order_detail_status IN ('ENABLED', 'PAID')" +
        "                       AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'" +
        "\t\t\t\t\t   AND devo.device_counter_type = 'COUNTER_E'" +
        "\t\t\t\t\t  THEN COALESCE(devo.quantity, 0) " +
        "                      ELSE 0" +
        "                       END" +
        "\t\t\t   )," +
        "               0" +
        "\t\t\t ) AS total_credits_out" +
        "        FROM device_orders devo" +
        "    GROUP BY devo.pos_name, devo.device_id, devo.device_name, devo.device_serial, devo.device_type" +
        ")," +
        "device_order_totals_prepared_data AS (" +
        "  SELECT dot.pos_name, dot.device_id, dot.device_name, dot.device_serial, dot.device_type," +
        "         dot.total_credits_in_ba, dot.total_credits_in_by_user," +
        "         (dot.total_credits_in_ba + dot.total_credits_in_by_user) AS total_credits_in, dot.total_credits_out" +
        "    FROM device_order_totals dot" +
        ")" +
        "\n";

    /**
     * Returns each device row with columns ordered as total_credits_in, total_credits_out,
     * total_credits_in_ba, total_credits_in_by_user, which differs from the order in the CTE.
     * Callers that index the row array depend on this select order. The count counts device rows
     * of the prepared stage.
     */
    @Query(
        value = FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT dotpd.pos_name, dotpd.device_id, dotpd.device_name, dotpd.device_serial, dotpd.device_type," +
        "       dotpd.total_credits_in, dotpd.total_credits_out, dotpd.total_credits_in_ba, dotpd.total_credits_in_by_user" +
        "  FROM device_order_totals_prepared_data dotpd",
        countQuery = FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT COUNT(*)" +
        "  FROM device_order_totals_prepared_data dotpd",
        nativeQuery = true
    )
    
    Page<Object> findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
        @Param("companyId") Long companyId,
        @Param("posId") Long posId,
        @Param("deviceType") String deviceType,
        @Param("deviceId") Long deviceId,
        @Param("from") Instant from, 
        @Param("to") Instant to,
        Pageable pageable);

    /**
     * Sums the four credit columns over every device row into one row, in the same column order as
     * the page query. For example, two devices with total_credits_in 10 and 7 give 17. An empty
     * match yields zeros through COALESCE.
     */
    @Query(
        value = FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY +
        "SELECT COALESCE(SUM(dotpd.total_credits_in), 0) AS total_credits_in," +
        "       COALESCE(SUM(dotpd.total_credits_out), 0) AS total_credits_out," +
        "       COALESCE(SUM(dotpd.total_credits_in_ba), 0) AS total_credits_in_ba," +
        "       COALESCE(SUM(dotpd.total_credits_in_by_user), 0) AS total_credits_in_by_user" +
        "  FROM device_order_totals_prepared_data dotpd",
        nativeQuery = true
    )
    Optional<Object> findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
        @Param("companyId") Long companyId,
        @Param("posId") Long posId,
        @Param("deviceType") String deviceType,
        @Param("deviceId") Long deviceId,
        @Param("from") Instant from, 
        @Param("to") Instant to);

}
