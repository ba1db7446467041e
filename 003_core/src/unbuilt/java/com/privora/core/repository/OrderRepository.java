/*
 * Spring Data repository for Order entities whose own declared queries are native SQL reports over
 * order detail lines tied to devices, points of sale and users. Several reports share a WITH
 * prefix held in a string constant, and each report's list query, count query and totals query all
 * start from that same prefix. They differ only in the final SELECT, so all three filter the same
 * rows. An id of 0 or an empty device type or status string means no filter on that field. Rows
 * come back untyped, and each SELECT's column order sets the layout callers read by position.
 */
package com.privora.core.repository;

import com.privora.core.entities.Order;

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
public interface OrderRepository extends JpaRepository<Order, Long> {
    /**
     * Pages per-cashier benefit rows, one per POS name and user full name, after qualifying lines
     * in the inclusive date range are first reduced to one row per order. A userId or posId of 0
     * drops that filter. The count query counts the pos_cashier_order_totals groups, which matches
     * the number of rows paged. Columns arrive in this order: pos_name, user_full_name,
     * total_sold_ba, total_sold_by_user, total_sold, total_returned, total_benefits. Grouping uses
     * the composed name text, not the user id.
     */
    @Query(
            nativeQuery = true,
            value = FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                                   SELECT pcot.pos_name, pcot.user_full_name, pcot.total_sold_ba, pcot.total_sold_by_user,
                                          pcot.total_sold, pcot.total_returned, pcot.total_benefits
                                     FROM pos_cashier_order_totals pcot
                    """,
            countQuery = FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                    SELECT COUNT(*)
                      FROM pos_cashier_order_totals pcot
                    """
    )
    Page<Object> findAllBenefitsByUserIdAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("userId") Long userId,
            @Param("posId") Long posId,
            @Param("from") Instant from,
            @Param("to") Instant to,
            Pageable pageable
    );

    /**
     * Sums the per-POS rows of pos_order_totals into one grand-total row for the company,
     * optionally narrowed to one POS. The final SELECT aggregates with no GROUP BY, so it yields
     * exactly one row even when nothing matches. COALESCE turns the empty sums into 0, so the
     * Optional then holds a row of zeros. Example: POS rows with total_benefits 30 and 45 give 75.
     * The same prefix feeds findAllBenefitsByPosIdAndDateRange, so this total equals the sum over
     * all its pages.
     */
    @Query(
            nativeQuery = true,
            value = FIND_ALL_BENEFITS_BY_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                              SELECT COALESCE(SUM(pot.total_sold_ba), 0) AS total_sold_ba,
                              COALESCE(SUM(pot.total_sold_by_user), 0) AS total_sold_by_user,
                              COALESCE(SUM(pot.total_sold), 0) AS total_sold,
                              COALESCE(SUM(pot.total_returned), 0) AS total_returned,
                              COALESCE(SUM(pot.total_benefits), 0) AS total_benefits
                         FROM pos_order_totals pot
                    """
    )
    Optional<Object> findTotalBenefitsByPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("from") Instant from,
            @Param("to") Instant to
    );

    /**
     * Pages per-device credit counts, one row per POS name, device id, name, serial and type;
     * credits here are quantities, not money. A deviceId of 0, a posId of 0 or an empty deviceType
     * each disable that filter. total_credits_in comes from the prefix as bill-acceptor credits
     * plus user-loaded credits, so 10 and 4 show as 14. A device seen under two POS names, or with
     * differing name or serial across detail rows, yields one row per distinct combination. The
     * count query counts those same rows.
     */
    @Query(
            nativeQuery = true,
            value = FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                                   SELECT dotpd.pos_name, dotpd.device_id, dotpd.device_name, dotpd.device_serial, dotpd.device_type,
                                          dotpd.total_credits_in, dotpd.total_credits_out, dotpd.total_credits_in_ba, dotpd.total_credits_in_by_user
                                     FROM device_order_totals_prepared_data dotpd
                    """,
            countQuery = FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                    SELECT COUNT(*)
                      FROM device_order_totals_prepared_data dotpd
                    """
    )
    Page<Object> findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("deviceType") String deviceType,
            @Param("deviceId") Long deviceId,
            @Param("from") Instant from,
            @Param("to") Instant to,
            Pageable pageable
    );

    /**
     * Collapses every device row of the credits report into one row of four sums, under the same
     * filters as the paged credits list. The aggregate has no GROUP BY, so it returns one row even
     * when no device matched, and COALESCE makes those sums 0 instead of NULL. total_credits_in
     * here equals total_credits_in_ba plus total_credits_in_by_user. For example, devices with 14
     * and 6 credits in give 20. These values are quantities, so they do not share units with the
     * money totals of the benefit queries.
     */
    @Query(
            nativeQuery = true,
            value = FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                              SELECT COALESCE(SUM(dotpd.total_credits_in), 0) AS total_credits_in,
                              COALESCE(SUM(dotpd.total_credits_out), 0) AS total_credits_out,
                              COALESCE(SUM(dotpd.total_credits_in_ba), 0) AS total_credits_in_ba,
                              COALESCE(SUM(dotpd.total_credits_in_by_user), 0) AS total_credits_in_by_user
                         FROM device_order_totals_prepared_data dotpd
                    """
    )
    Optional<Object> findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("deviceType") String deviceType,
            @Param("deviceId") Long deviceId,
            @Param("from") Instant from,
            @Param("to") Instant to
    );

    /**
     * Pages the per-POS benefit report, where qualifying lines in the inclusive date range are
     * reduced to one row per order and then grouped by POS name. A posId of 0 covers every POS of
     * the company. total_sold adds each order's total_amount once, however many qualifying lines
     * it has. total_benefits subtracts the paid-out amounts from that. For example, an order with
     * total_amount 50 and 20 paid out adds 50 to total_sold and 30 to total_benefits. The count
     * query counts POS-name groups, matching the pages.
     */
    @Query(
            nativeQuery = true,
            value = FIND_ALL_BENEFITS_BY_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                                   SELECT pot.pos_name, pot.total_sold_ba, pot.total_sold_by_user, pot.total_sold,
                                          pot.total_returned, pot.total_benefits
                                     FROM pos_order_totals pot
                    """,
            countQuery = FIND_ALL_BENEFITS_BY_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                    SELECT COUNT(*)
                      FROM pos_order_totals pot
                    """
    )
    Page<Object> findAllBenefitsByPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("from") Instant from,
            @Param("to") Instant to,
            Pageable pageable
    );

    /**
     * Pages benefits per device, grouped by POS name and device id, name, serial and type after a
     * first reduction per order and device. A deviceId or posId of 0, or an empty deviceType,
     * removes that filter. total_sold adds an order's total_amount once per order and device
     * group. An order whose qualifying lines touch two devices therefore contributes its
     * total_amount to both. The prefix also computes total_sold_ba and total_sold_by_user, but
     * only total_sold, total_returned and total_benefits are selected here.
     */
    @Query(
            nativeQuery = true,
            value = FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                                   SELECT dot.pos_name, dot.device_id, dot.device_name, dot.device_serial, dot.device_type, dot.total_sold,
                                          dot.total_returned, dot.total_benefits
                                     FROM device_order_totals dot
                    """,
            countQuery = FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                    SELECT COUNT(*)
                      FROM device_order_totals dot
                    """
    )
    Page<Object> findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("deviceType") String deviceType,
            @Param("deviceId") Long deviceId,
            @Param("from") Instant from,
            @Param("to") Instant to,
            Pageable pageable
    );

    /**
     * Returns one row with the summed sold, returned and benefit amounts over every device row the
     * paged device report would list, under the same filters. The sums run over per-device rows,
     * so an order counted under two devices is counted twice here as well. With no GROUP BY, one
     * row is always produced, holding 0 in place of NULL when nothing matched, so the Optional is
     * present in that case too.
     */
    @Query(
            nativeQuery = true,
            value = FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                                   SELECT COALESCE(SUM(dot.total_sold), 0) AS total_sold,
                                          COALESCE(SUM(dot.total_returned), 0) AS total_returned,
                                          COALESCE(SUM(dot.total_benefits), 0) AS total_benefits
                                     FROM device_order_totals dot
                    """
    )
    Optional<Object> findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("deviceType") String deviceType,
            @Param("deviceId") Long deviceId,
            @Param("from") Instant from,
            @Param("to") Instant to
    );

    /**
     * Pages transaction-level cashier rows rather than aggregates: one row per order, POS name,
     * user, device name, transaction date, order amounts and detail status. An empty status keeps
     * credit lines in ENABLED, PENDING_FOR_CONFIRMATION or CONFIRMATION_FAILED plus PAID payout
     * lines. A status of 'ENABLED' keeps ENABLED credit lines plus PAID payout lines. Any other
     * value keeps only credit lines with exactly that status. is_pay_back is 1 when the row had
     * any paid-out amount, and is_from_ba is 1 when it had ENABLED bill-acceptor sales.
     */
    @Query(
            nativeQuery = true,
            value = FIND_ALL_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                                   SELECT pcot.pos_name, pcot.user_full_name, pcot.device_name, pcot.total_amount,
                                          pcot.paid_amount, pcot.returned_amount, pcot.transaction_date, pcot.is_pay_back,
                                          pcot.is_from_ba, pcot.order_detail_status
                                    FROM pos_cashier_order_totals pcot
                    """,
            countQuery = FIND_ALL_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                    SELECT COUNT(*)
                      FROM pos_cashier_order_totals pcot
                    """
    )
    Page<Object> findAllByUserIdAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("userId") Long userId,
            @Param("posId") Long posId,
            @Param("from") Instant from,
            @Param("to") Instant to,
            @Param("status") String status,
            Pageable pageable
    );

    /**
     * Returns one row summing the per-cashier groups of the user benefit report, under the same
     * company, user, POS and date filters as findAllBenefitsByUserIdAndPosIdAndDateRange. The user
     * prefix has no hopper branch, so approved hopper collections never add to total_sold_ba here.
     * An aggregate with no GROUP BY always returns one row, and COALESCE gives 0 when no group
     * matched. Example: cashier rows with total_sold 120 and 80 and total_returned 30 and 0 give
     * total_sold 200 and total_benefits 170.
     */
    @Query(
            nativeQuery = true,
            value = FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                              SELECT COALESCE(SUM(pcot.total_sold_ba), 0) AS total_sold_ba,
                              COALESCE(SUM(pcot.total_sold_by_user), 0) AS total_sold_by_user,
                              COALESCE(SUM(pcot.total_sold), 0) AS total_sold,
                              COALESCE(SUM(pcot.total_returned), 0) AS total_returned,
                              COALESCE(SUM(pcot.total_benefits), 0) AS total_benefits
                         FROM pos_cashier_order_totals pcot
                    """
    )
    Optional<Object> findTotalBenefitsByUserIdAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("userId") Long userId,
            @Param("posId") Long posId,
            @Param("from") Instant from,
            @Param("to") Instant to
    );

    /**
     * Computes uncollected bill-acceptor and COUNTER_E totals for one device. The inner query
     * aggregates without GROUP BY over ENABLED CREDITS_FROM_DEVICE lines of that device that have
     * no processed_collection_id and whose device sits at the order's POS. It also keeps the
     * highest order id and detail id. Joining back to orders on that single order id, then
     * grouping by the detail id, yields one row. For example, a bill-acceptor line of quantity 3
     * at amount 5 gives total_sold_ba 15 and total_credits_in_ba 3. With no qualifying line, MAX
     * gives NULL, the join matches nothing and no row results.
     */
    @Query(
            nativeQuery = true,
            value = """
                            SELECT o.latest_order_detail_id, o.total_sold_ba, o.total_credits_in_ba, o.total_returned, o.total_credits_out
                              FROM (
                                         SELECT od.latest_order_detail_id, COALESCE(SUM(od.total_sold_ba), 0) AS total_sold_ba, COALESCE(SUM(od.total_credits_in_ba), 0) AS total_credits_in_ba,
                                                COALESCE(SUM(od.total_returned), 0) AS total_returned,
                                                COALESCE(SUM(od.total_credits_out), 0) AS total_credits_out
                                           FROM orders o
                                     INNER JOIN (
                                                      SELECT MAX(od.order_id) as order_id, MAX(od.id) as latest_order_detail_id, COALESCE(SUM(
                                                                                                CASE WHEN od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                                                                                      AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                                                                                                      AND od.status = 'ENABLED'
                                                                                                     THEN COALESCE(od.quantity * od.amount, 0)
                                                                                                     ELSE 0
                                                                                                      END),
                                                                                                 0
                                                       ) AS total_sold_ba,
                                                       COALESCE(
                                                            SUM(
                                                                  CASE WHEN od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                                                        AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                                                                        AND od.status = 'ENABLED'
                                                                       THEN COALESCE(od.quantity, 0)
                                                                       ELSE 0
                                                                        END
                                                            ),
                                                            0
                                                       ) AS total_credits_in_ba,
                                                       COALESCE(SUM(
                                                                         CASE WHEN od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                                                               AND odd.device_counter_type = 'COUNTER_E'
                                                                               AND od.status = 'ENABLED'
                                                                              THEN COALESCE(od.quantity * od.amount, 0)
                                                                              ELSE 0
                                                                               END
                                                                      ),
                                                                 0
                                                       ) AS total_returned,
                                                       COALESCE(SUM(
                                                                         CASE WHEN od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                                                               AND odd.device_counter_type = 'COUNTER_E'
                                                                               AND od.status = 'ENABLED'
                                                                              THEN COALESCE(od.quantity, 0)
                                                                              ELSE 0
                                                                               END
                                                                      ),
                                                                 0
                                                       ) AS total_credits_out
                                                  FROM order_details od
                                            INNER JOIN orders o ON o.id = od.order_id
                                            INNER JOIN order_poses op ON o.id = op.order_id
                                            INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
                                            INNER JOIN devices d ON d.id = odd.device_id AND d.pos_id = op.pos_id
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
                                              ) od ON od.order_id = o.id
                                        GROUP BY od.latest_order_detail_id
                              ) AS o
                    """
    )
    Object getTotalsForCollection(@Param("deviceId") Long deviceId);

    /**
     * Lists each POS of the company, as id and name, that has at least one order with a line the
     * benefit reports count. That means an ENABLED bill-acceptor credit on a device without
     * hopper, an ENABLED user credit, or a PAID payout. No date range applies, so a POS appears
     * once it has any such line at any time. The name comes from the poses table and p.id is a
     * key, so each POS appears once. Approved hopper collections are not among the conditions, so
     * a POS whose only lines are those is not listed.
     */
    @Query(
            nativeQuery = true,
            value = """
                                SELECT DISTINCT p.id, p.name
                                  FROM order_poses op
                            INNER JOIN poses p ON op.pos_id = p.id
                            INNER JOIN order_details od ON od.order_id = op.order_id
                            INNER JOIN order_detail_devices odd ON odd.order_detail_id = od.id
                                 WHERE p.company_id = :companyId
                                   AND (
                                            (
                                                  odd.has_hopper = 0
                                              AND od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                              AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                                              AND od.status = 'ENABLED'
                                            )
                                         OR (
                                                  od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                                              AND od.status = 'ENABLED'
                                            )
                                         OR (
                                                  od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'
                                              AND od.status = 'PAID'
                                            )
                                       )
                    """
    )
    List<Object> findAllPosesGroupedByPoses(@Param("companyId") Long companyId);

    /**
     * Lists distinct users of the company linked through order_users to orders that contain a
     * qualifying line. The line conditions are the same three as in findAllPosesGroupedByPoses. A
     * posId of 0 covers every POS; any other value keeps only orders recorded at that POS. The
     * company check is made on the user row rather than the POS, and no date range applies. Each
     * row holds id, name and last_name by position, with last_name returned as stored rather than
     * joined into a full name as the reports do.
     */
    @Query(
            nativeQuery = true,
            value = """
                                SELECT DISTINCT u.id, u.name, u.last_name
                                  FROM order_users ou
                            INNER JOIN order_poses op ON op.order_id = ou.order_id
                            INNER JOIN users u ON ou.user_id = u.id
                            INNER JOIN order_details od ON od.order_id = op.order_id
                            INNER JOIN order_detail_devices odd ON odd.order_detail_id = od.id
                                 WHERE u.company_id = :companyId
                                   AND (:posId = 0 OR op.pos_id = :posId)
                                   AND (
                                            (
                                                  odd.has_hopper = 0
                                              AND od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                              AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                                              AND od.status = 'ENABLED'
                                            )
                                         OR (
                                                  od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                                              AND od.status = 'ENABLED'
                                            )
                                         OR (
                                                  od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'
                                              AND od.status = 'PAID'
                                            )
                                       )
                    """
    )
    List<Object> findAllUsersGroupedByPosesAndUsers(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId
    );

    /**
     * Lists POS id and name pairs of the company that have any order detail on a device of the
     * given type; an empty deviceType matches every type. No status, detail type or date filter
     * applies, and company ownership is checked through poses joined on pos_id. The name is read
     * from order_poses, the per-order POS record. If that name differs across orders, the same
     * pos_id appears once per distinct name.
     */
    @Query(
            nativeQuery = true,
            value = """
                                SELECT DISTINCT op.pos_id, op.name
                                  FROM order_poses op
                            INNER JOIN order_details od ON od.order_id = op.order_id
                            INNER JOIN order_detail_devices odd ON odd.order_detail_id = od.id
                            INNER JOIN poses p ON op.pos_id = p.id
                                 WHERE p.company_id = :companyId
                                   AND (LENGTH(:deviceType) = 0 OR odd.device_type = :deviceType)
                    """
    )
    List<Object> findAllPosesByDeviceType(
            @Param("companyId") Long companyId,
            @Param("deviceType") String deviceType
    );

    /**
     * Lists device id, name and serial for the company's devices that appear in any order detail.
     * The company comes from the POS recorded on the device row, not from the order's POS. An
     * empty deviceType matches every type, and a posId of 0 matches every POS. Name and serial are
     * read from order_detail_devices, so a device recorded under two names or serials across
     * detail lines yields one row per distinct combination. The INNER JOIN to order_details keeps
     * only detail-device rows whose detail exists.
     */
    @Query(
            nativeQuery = true,
            value = """
                                SELECT DISTINCT odd.device_id, odd.device_name, odd.device_serial
                                  FROM order_detail_devices odd
                            INNER JOIN order_details od ON od.id = odd.order_detail_id
                            INNER JOIN devices d ON odd.device_id = d.id
                            INNER JOIN poses p ON d.pos_id = p.id
                                WHERE p.company_id = :companyId
                                  AND (LENGTH(:deviceType) = 0 OR odd.device_type = :deviceType)
                                  AND (:posId = 0 OR d.pos_id = :posId)
                    """
    )
    List<Object> findAllDevicesByDeviceTypeAndPosId(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("deviceType") String deviceType
    );

    // Shared WITH clauses; each query above appends its own final SELECT over the last CTE.
    String FIND_ALL_BENEFITS_BY_POS_ID_AND_DATE_RANGE_BASE_QUERY = """
            WITH device_orders AS (
                  SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, op.pos_id,
                         odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type,
                         odd.initial_hopper_amount, op.name AS pos_name, od.order_detail_type,
                         od.status AS order_detail_status, c.total_amount_out AS collection_total_amount_out,
                         c.total_amount_in AS collection_total_amount_in, c.collected_amount, o.returned_amount,
                         o.paid_amount, o.total_amount
                    FROM order_detail_devices odd
              INNER JOIN order_details od ON od.id = odd.order_detail_id
              INNER JOIN order_poses op ON op.order_id = od.order_id
              INNER JOIN orders o ON o.id = od.order_id
              INNER JOIN poses p ON p.id = op.pos_id
               LEFT JOIN collections c ON c.order_detail_id = od.id
                   WHERE (:posId = 0 OR op.pos_id = :posId)
                     AND p.company_id = :companyId
                     AND o.transaction_date BETWEEN :from AND :to
                     AND (
                              (
                                    od.status = 'ENABLED'
                                AND (
                                         (
                                               odd.has_hopper = 0
                                           AND od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                           AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                                         )
                                      OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                                      OR (
                                               odd.has_hopper = 1
                                           AND od.order_detail_type = 'DEVICE_COLLECTION_APPROVED'
                                           AND c.id IS NOT NULL
                                         )
                                    )
                              )
                           OR (
                                    od.status = 'PAID'
                                AND od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'
                              )
                         )
            ),
            pos_order_details_totals AS (
              SELECT devo.order_id, devo.pos_name, devo.returned_amount, devo.paid_amount, devo.total_amount,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.has_hopper = 0
                               AND devo.order_detail_status = 'ENABLED'
                               AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'
                               AND devo.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                              THEN COALESCE(devo.quantity * devo.amount, 0)
                              WHEN devo.has_hopper = 1
                               AND devo.order_detail_status = 'ENABLED'
                               AND devo.order_detail_type = 'DEVICE_COLLECTION_APPROVED'
                              THEN COALESCE(devo.collected_amount, 0)
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_sold_ba,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.order_detail_status = 'ENABLED'
                               AND devo.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                              THEN COALESCE(devo.quantity * devo.amount, 0)
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_sold_by_user,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.order_detail_status = 'PAID'
                               AND devo.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'
                              THEN COALESCE(devo.quantity * devo.amount, 0)
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_returned
                FROM device_orders devo
               GROUP BY devo.order_id, devo.pos_name, devo.returned_amount, devo.paid_amount, devo.total_amount
            ),
            pos_order_totals AS (
              SELECT podt.pos_name, COALESCE(SUM(podt.total_sold_ba), 0) AS total_sold_ba,
                     COALESCE(
                       SUM(
                         CASE WHEN podt.total_sold_by_user > 0
                              THEN podt.total_amount
                              ELSE 0
                              END
                       ),
                       0
                     ) AS total_sold_by_user,
                     COALESCE(SUM(podt.total_amount), 0) AS total_sold,
                     COALESCE(SUM(podt.total_returned), 0) AS total_returned,
                     COALESCE(SUM(podt.total_amount - podt.total_returned), 0) AS total_benefits
                FROM pos_order_details_totals podt
               GROUP BY podt.pos_name
            )
            """;

    /**
     * Prefix for the device benefit queries, built in three steps. device_orders keeps the
     * company's detail lines in the inclusive date range, filtered by deviceId, posId and
     * deviceType, where 0 or empty disables each filter. The lines kept are ENABLED bill-acceptor
     * credits without hopper, ENABLED user credits, ENABLED approved collections on hopper devices
     * with a collection row, and PAID payouts. device_order_details_totals reduces these to one
     * row per order and device, and hopper collections add collected_amount to total_sold_ba.
     * device_order_totals then sums per device.
     */
    String FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY = """
            WITH device_orders AS (
                  SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, op.pos_id,
                         odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type,
                         odd.initial_hopper_amount, op.name AS pos_name, od.order_detail_type,
                         od.status AS order_detail_status, o.returned_amount, o.paid_amount, o.total_amount,
                         c.total_amount_out AS collection_total_amount_out, c.total_amount_in AS collection_total_amount_in,
                         c.collected_amount
                    FROM order_detail_devices odd
              INNER JOIN order_details od ON od.id = odd.order_detail_id
              INNER JOIN order_poses op ON op.order_id = od.order_id
              INNER JOIN orders o ON o.id = od.order_id
               LEFT JOIN collections c ON c.order_detail_id = od.id
              INNER JOIN poses p ON p.id = op.pos_id
                   WHERE (:deviceId = 0 OR odd.device_id = :deviceId)
                     AND (:posId = 0 OR op.pos_id = :posId)
                     AND (LENGTH(:deviceType) = 0 OR odd.device_type = :deviceType)
                     AND p.company_id = :companyId
                     AND o.transaction_date BETWEEN :from AND :to
                     AND (
                              (
                                  od.status = 'ENABLED'
                                AND (
                                         (
                                               odd.has_hopper = 0
                                           AND od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                           AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                                         )
                                      OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                                      OR (
                                           odd.has_hopper = 1
                                           AND od.order_detail_type = 'DEVICE_COLLECTION_APPROVED'
                                           AND c.id IS NOT NULL
                                         )
                                    )
                              )
                           OR (
                                    od.status = 'PAID'
                                AND od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'
                              )
                         )
            ),
            device_order_details_totals AS (
              SELECT devo.order_id, devo.pos_name, devo.device_id, devo.device_name, devo.device_serial, devo.device_type,
                     devo.returned_amount, devo.paid_amount, devo.total_amount,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.has_hopper = 0
                               AND devo.order_detail_status = 'ENABLED'
                              AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'
                               AND devo.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                              THEN COALESCE(devo.quantity * devo.amount, 0)
                              WHEN devo.has_hopper = 1
                               AND devo.order_detail_status = 'ENABLED'
                               AND devo.order_detail_type = 'DEVICE_COLLECTION_APPROVED'
                              THEN COALESCE(devo.collected_amount, 0)
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_sold_ba,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.order_detail_status = 'ENABLED'
                               AND devo.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                              THEN COALESCE(devo.quantity * devo.amount, 0)
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_sold_by_user,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.order_detail_status = 'PAID'
                               AND devo.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'
                              THEN COALESCE(devo.quantity * devo.amount, 0)
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_returned
                FROM device_orders devo
               GROUP BY devo.order_id, devo.pos_name, devo.device_id, devo.device_name, devo.device_serial,
                        devo.device_type, devo.returned_amount, devo.paid_amount, devo.total_amount
            ),
            device_order_totals AS (
              SELECT devodt.pos_name, devodt.device_id, devodt.device_name, devodt.device_serial, devodt.device_type,
                     COALESCE(SUM(devodt.total_sold_ba), 0) AS total_sold_ba,
                     COALESCE(
                       SUM(
                         CASE WHEN devodt.total_sold_by_user > 0
                              THEN devodt.total_amount
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_sold_by_user,
                     COALESCE(SUM(devodt.total_amount), 0) AS total_sold,
                     COALESCE(SUM(devodt.total_returned), 0) AS total_returned,
                     COALESCE(SUM(devodt.total_amount - devodt.total_returned), 0) AS total_benefits
                FROM device_order_details_totals devodt
               GROUP BY devodt.pos_name, devodt.device_id, devodt.device_name, devodt.device_serial, devodt.device_type
            )
            """;

    /**
     * Prefix for the per-cashier benefit queries. device_orders joins each line to the order's
     * users and builds user_full_name as name, a space and last_name, or name alone when last_name
     * is NULL or empty. It keeps ENABLED bill-acceptor credits on non-hopper devices, ENABLED user
     * credits and PAID payouts, with no hopper collection branch. The next step reduces lines to
     * one row per order, POS name and user name; the last step sums per POS and user name. An
     * order linked to two users appears under both names, each carrying the full total_amount.
     */
    String FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY = """
            WITH device_orders AS (
                  SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, op.pos_id,
                         odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type,
                         odd.initial_hopper_amount, op.name AS pos_name, od.order_detail_type,
                         od.status AS order_detail_status, o.returned_amount, o.paid_amount, o.total_amount,
                         (
                           CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0
                                THEN CONCAT(u.name, ' ', u.last_name)
                                ELSE u.name
                                 END
                         ) as user_full_name
                    FROM order_detail_devices odd
              INNER JOIN order_details od ON od.id = odd.order_detail_id
              INNER JOIN order_poses op ON op.order_id = od.order_id
              INNER JOIN orders o ON o.id = od.order_id
              INNER JOIN order_users ou ON ou.order_id = o.id
              INNER JOIN poses p ON p.id = op.pos_id
              INNER JOIN users u ON u.id = ou.user_id
                   WHERE (:userId = 0 OR u.id = :userId)
                     AND (:posId = 0 OR op.pos_id = :posId)
                     AND p.company_id = :companyId
                     AND o.transaction_date BETWEEN :from AND :to
                     AND (
                              (
                                    od.status = 'ENABLED'
                                AND (
                                         (
                                               odd.has_hopper = 0
                                           AND od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                           AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                                         )
                                      OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                                    )
                              )
                           OR (
                                    od.status = 'PAID'
                                AND od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'
                              )
                         )
            ),
            pos_cashier_order_details_totals AS (
              SELECT devo.order_id, devo.pos_name, devo.user_full_name, devo.returned_amount, devo.paid_amount,
                     devo.total_amount,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.has_hopper = 0
                               AND devo.order_detail_status = 'ENABLED'
                               AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'
                               AND devo.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                              THEN COALESCE(devo.quantity * devo.amount, 0)
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_sold_ba,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.order_detail_status = 'ENABLED'
                               AND devo.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                              THEN COALESCE(devo.quantity * devo.amount, 0)
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_sold_by_user,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.order_detail_status = 'PAID'
                               AND devo.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'
                              THEN COALESCE(devo.quantity * devo.amount, 0)
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_returned
                FROM device_orders devo
               GROUP BY devo.order_id, devo.pos_name, devo.user_full_name, devo.returned_amount, devo.paid_amount,
                        devo.total_amount
            ),
            pos_cashier_order_totals AS (
              SELECT pcodt.pos_name, pcodt.user_full_name,
                     COALESCE(SUM(pcodt.total_sold_ba), 0) AS total_sold_ba,
                     COALESCE(
                       SUM(
                         CASE WHEN pcodt.total_sold_by_user > 0
                              THEN pcodt.total_amount
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_sold_by_user,
                     COALESCE(SUM(pcodt.total_amount), 0) AS total_sold,
                     COALESCE(SUM(pcodt.total_returned), 0) AS total_returned,
                     COALESCE(SUM(pcodt.total_amount - pcodt.total_returned), 0) AS total_benefits
                FROM pos_cashier_order_details_totals pcodt
               GROUP BY pcodt.pos_name, pcodt.user_full_name
            )
            """;

    /**
     * Prefix for the device credit queries, which count quantities rather than money, under the
     * same company, device, POS, type and inclusive date filters as the device benefit prefix.
     * device_orders keeps CREDITS_FROM_DEVICE lines on the bill-acceptor counter when ENABLED, on
     * COUNTER_E when ENABLED or PAID, and ENABLED user credit lines; hopper status is not checked.
     * device_order_totals sums quantity per POS name and device, and the prepared step adds the
     * two credits-in columns. Example: bill-acceptor quantities 2 and 5 plus a user line of 3 give
     * 7, 3 and total_credits_in 10.
     */
    String FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY = """
            WITH device_orders AS (
                  SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, op.pos_id,
                         odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type,
                         odd.initial_hopper_amount, op.name AS pos_name, od.order_detail_type,
                         od.status AS order_detail_status
                    FROM order_detail_devices odd
              INNER JOIN order_details od ON od.id = odd.order_detail_id
              INNER JOIN order_poses op ON op.order_id = od.order_id
              INNER JOIN orders o ON o.id = od.order_id
              INNER JOIN poses p ON p.id = op.pos_id
                   WHERE (:deviceId = 0 OR odd.device_id = :deviceId)
                     AND (:posId = 0 OR op.pos_id = :posId)
                     AND (LENGTH(:deviceType) = 0 OR odd.device_type = :deviceType)
                     AND p.company_id = :companyId
                     AND o.transaction_date BETWEEN :from AND :to
                     AND (
                              (
                                    od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                AND (
                                         (
                                               odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                                           AND od.status = 'ENABLED'
                                          )
                                       OR (
                                                odd.device_counter_type = 'COUNTER_E'
                                            AND od.status IN ('ENABLED', 'PAID')
                                          )
                                    )
                              )
                           OR (
                                    od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                                AND od.status = 'ENABLED'
                              )
                         )
            ),
            device_order_totals AS (
              SELECT devo.pos_name, devo.device_id, devo.device_name, devo.device_serial, devo.device_type,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.order_detail_status = 'ENABLED'
                               AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'
                               AND devo.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                              THEN COALESCE(devo.quantity, 0)
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_credits_in_ba,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.order_detail_status = 'ENABLED'
                               AND devo.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                              THEN COALESCE(devo.quantity, 0)
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_credits_in_by_user,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.order_detail_status IN ('ENABLED', 'PAID')
                               AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'
                               AND devo.device_counter_type = 'COUNTER_E'
                              THEN COALESCE(devo.quantity, 0)
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_credits_out
                FROM device_orders devo
               GROUP BY devo.pos_name, devo.device_id, devo.device_name, devo.device_serial, devo.device_type
            ),
            device_order_totals_prepared_data AS (
              SELECT dot.pos_name, dot.device_id, dot.device_name, dot.device_serial, dot.device_type,
                     dot.total_credits_in_ba, dot.total_credits_in_by_user,
                     (dot.total_credits_in_ba + dot.total_credits_in_by_user) AS total_credits_in, dot.total_credits_out
                FROM device_order_totals dot
            )
            """;

    /**
     * Prefix for the cashier transaction list. device_orders filters credit lines by the status
     * parameter: empty keeps ENABLED, PENDING_FOR_CONFIRMATION and CONFIRMATION_FAILED, and any
     * other value needs an exact match. PAID payout lines are admitted only when status is empty
     * or 'ENABLED'. The middle step groups by order, POS, user, device name, date, order amounts
     * and detail status, so one order can yield several rows. total_sold_ba counts only ENABLED
     * lines, while total_sold_by_user also counts pending and failed ones. The final step does not
     * aggregate; it only derives columns and flags per row.
     */
    String FIND_ALL_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY = """
            WITH device_orders AS (
                  SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, op.pos_id,
                         odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type,
                         odd.initial_hopper_amount, op.name AS pos_name, od.order_detail_type,
                         od.status AS order_detail_status, o.transaction_date, o.returned_amount, o.paid_amount,
                         o.total_amount,
                         (
                           CASE WHEN u.last_name IS NOT NULL AND LENGTH(u.last_name) > 0
                                THEN CONCAT(u.name, ' ', u.last_name)
                                ELSE u.name
                                 END
                         ) as user_full_name
                    FROM order_detail_devices odd
              INNER JOIN order_details od ON od.id = odd.order_detail_id
              INNER JOIN order_poses op ON op.order_id = od.order_id
              INNER JOIN orders o ON o.id = od.order_id
              INNER JOIN order_users ou ON ou.order_id = o.id
              INNER JOIN poses p ON p.id = op.pos_id
              INNER JOIN users u ON u.id = ou.user_id
                   WHERE (:userId = 0 OR u.id = :userId)
                     AND (:posId = 0 OR op.pos_id = :posId)
                     AND p.company_id = :companyId
                     AND o.transaction_date BETWEEN :from AND :to
                     AND (
                              (
                                    (
                                         (
                                               LENGTH(:status) = 0
                                           AND od.status IN ('ENABLED', 'PENDING_FOR_CONFIRMATION', 'CONFIRMATION_FAILED')
                                         )
                                      OR od.status = :status
                                    )
                                AND (
                                         (
                                               odd.has_hopper = 0
                                           AND od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                           AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                                         )
                                      OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                                    )
                              )
                           OR (
                                    (
                                          (
                                               LENGTH(:status) = 0
                                            OR :status = 'ENABLED'
                                          )
                                      AND od.status = 'PAID'
                                    )
                                AND od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'
                              )
                         )
            ),
            pos_cashier_order_details_totals AS (
              SELECT devo.order_id, devo.pos_name, devo.user_full_name, devo.device_name, devo.transaction_date,
                     devo.total_amount, devo.paid_amount, devo.returned_amount,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.has_hopper = 0
                               AND devo.order_detail_status = 'ENABLED'
                               AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'
                               AND devo.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                              THEN COALESCE(devo.quantity * devo.amount, 0)
                              ELSE 0
                              END
                       ),
                       0
                     ) AS total_sold_ba,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.order_detail_status IN ('ENABLED', 'PENDING_FOR_CONFIRMATION', 'CONFIRMATION_FAILED')
                               AND devo.order_detail_type = 'CREDITS_IN_FOR_DEVICE'
                              THEN COALESCE(devo.quantity * devo.amount, 0)
                              ELSE 0
                              END
                       ),
                       0
                     ) AS total_sold_by_user,
                     COALESCE(
                       SUM(
                         CASE WHEN devo.order_detail_status = 'PAID'
                               AND devo.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'
                              THEN COALESCE(devo.quantity * devo.amount, 0)
                              ELSE 0
                              END
                       ),
                       0
                     ) AS total_returned,
                     devo.order_detail_status
                FROM device_orders devo
               GROUP BY devo.order_id, devo.pos_name, devo.user_full_name, devo.device_name, devo.transaction_date,
                        devo.total_amount, devo.paid_amount, devo.returned_amount, devo.order_detail_status
            ),
            pos_cashier_order_totals AS (
              SELECT pcodt.pos_name, pcodt.user_full_name, pcodt.device_name, pcodt.transaction_date, pcodt.total_sold_ba,
                     COALESCE(
                       (
                         CASE WHEN pcodt.total_sold_by_user > 0
                              THEN pcodt.total_amount
                              ELSE 0
                               END
                       ),
                       0
                     ) AS total_sold_by_user,
                     pcodt.paid_amount, pcodt.total_amount, pcodt.returned_amount, pcodt.total_returned,
                     COALESCE(pcodt.total_amount - pcodt.total_returned, 0) AS total_benefits,
                     (CASE WHEN pcodt.total_returned > 0 THEN 1 ELSE 0 END) AS is_pay_back,
                     (CASE WHEN pcodt.total_sold_ba > 0 THEN 1 ELSE 0 END) AS is_from_ba,
                     pcodt.order_detail_status
                FROM pos_cashier_order_details_totals pcodt
            )
            """;
}
