/*
 * Spring Data JPA repository for Order that, besides the inherited CRUD methods, runs native SQL
 * reports over order details tied to devices, points of sale and users. Five text-block constants
 * each hold a chain of common table expressions. Each reporting method adds a final SELECT to one
 * chain, and each paged method builds its countQuery from the same chain, so page totals count the
 * same grouped rows. Where a filter is written as ":x = 0 OR ..." or "LENGTH(:x) = 0 OR ...",
 * passing 0 or an empty string turns it off, and BETWEEN makes both ends of the date range
 * inclusive. Rows come back as untyped Object values, so callers read columns by their position in
 * the final SELECT.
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
     * Chain for benefits per point of sale and cashier. device_orders keeps three kinds of detail
     * row: ENABLED bill-acceptor CREDITS_FROM_DEVICE rows on devices without a hopper, ENABLED
     * CREDITS_IN_FOR_DEVICE rows, and PAID PAID_CREDITS_OUT_FROM_DEVICE rows. The cashier name is
     * name plus a space plus last_name when last_name is non-empty, otherwise name alone. The
     * middle step sums quantity times amount per order. Example: an order with total_amount 35, a
     * user credit of 3 x 10 and a payout of 1 x 5 adds 35, the order total rather than 30, to
     * total_sold_by_user and total_sold. It also adds 5 to total_returned and 30 to
     * total_benefits.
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
     * Chain for benefits per device. It has no user join, and deviceId 0 or an empty deviceType
     * switches off that filter. It adds a third kind of row: ENABLED DEVICE_COLLECTION_APPROVED
     * details on hopper devices that have a matching collections row, kept through the LEFT JOIN
     * by c.id IS NOT NULL. collected_amount_benefits is the collected amount minus the amount
     * given away minus the commission share, rounded to two places, and 0 when no collection
     * exists. For example, with no commission, 200 collected and 20 given away adds 180 to
     * total_sold_ba. The per-order step also groups by device and POS name.
     */
    String FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY = """
            WITH device_orders AS (
                  SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, op.pos_id,
                         odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type,
                         odd.initial_hopper_amount, op.name AS pos_name, od.order_detail_type,
                         od.status AS order_detail_status, o.returned_amount, o.paid_amount, o.total_amount,
                         c.total_amount_out AS collection_total_amount_out, c.total_amount_in AS collection_total_amount_in,
                         COALESCE(
                           ROUND(
                             c.collected_amount - c.gave_away_amount - (
                               (c.collector_commission_percentage / 100) * c.collected_amount
                             ),
                             2
                           ),
                           0
                         ) as collected_amount_benefits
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
                              THEN COALESCE(devo.collected_amount_benefits, 0)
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
     * Chain for benefits per point of sale. It keeps the same row kinds as the device chain,
     * hopper collections included, but has no device or user filter, so posId 0 covers every POS
     * of the company. The per-order step groups by order id and POS name, folding all devices of
     * an order into one row. total_sold_ba mixes two sources: quantity times amount for
     * bill-acceptor credits on devices without a hopper, and collected_amount_benefits for
     * approved hopper collections. total_sold and total_benefits still come from each order's
     * total_amount and payouts, so collection figures reach total_sold_ba alone.
     */
    String FIND_ALL_BENEFITS_BY_POS_ID_AND_DATE_RANGE_BASE_QUERY = """
            WITH device_orders AS (
                  SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, op.pos_id,
                         odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type,
                         odd.initial_hopper_amount, op.name AS pos_name, od.order_detail_type,
                         od.status AS order_detail_status, c.total_amount_out AS collection_total_amount_out,
                         c.total_amount_in AS collection_total_amount_in,
                         COALESCE(
                           ROUND(
                             c.collected_amount - c.gave_away_amount - (
                               (c.collector_commission_percentage / 100) * c.collected_amount
                             ),
                             2
                           ),
                           0
                         ) as collected_amount_benefits, o.returned_amount,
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
                              THEN COALESCE(devo.collected_amount_benefits, 0)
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
     * Chain for the per-transaction list. The status parameter decides which credit rows pass.
     * With null, rows with status ENABLED, PENDING_FOR_CONFIRMATION or CONFIRMATION_FAILED pass;
     * with any other value, the detail status must match it exactly. PAID payout rows pass only
     * when status is null or 'ENABLED'. The per-order step also groups by device name and detail
     * status, so one order can give several rows, and the last step adds flags without grouping
     * further. total_sold_ba counts ENABLED rows alone, so a pending bill-acceptor row gets
     * is_from_ba 0. A row with a payout of 2 x 5 gets total_returned 10 and is_pay_back 1.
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
                                               :status IS NULL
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
                                               :status IS NULL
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

    /**
     * Chain for credit counts per device. It sums quantity, not quantity times amount, and groups
     * straight by device with no per-order step. Bill-acceptor CREDITS_FROM_DEVICE rows count as
     * credits in when ENABLED. COUNTER_E rows of the same type count as credits out when ENABLED
     * or PAID. ENABLED CREDITS_IN_FOR_DEVICE rows count as credits in by user. No has_hopper test
     * is made here. The prepared-data step adds the two inbound totals: bill-acceptor quantities
     * of 5 and 3 plus a user credit of 2 give total_credits_in_ba 8, total_credits_in_by_user 2
     * and total_credits_in 10.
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
     * Paged benefits per POS and cashier. Each element holds seven columns in SELECT order: POS
     * name, cashier name, total_sold_ba, total_sold_by_user, total_sold, total_returned and
     * total_benefits. The countQuery repeats the whole chain and counts the grouped rows, so the
     * page count is the number of POS and cashier pairs, not orders or details. Pass 0 as userId
     * or posId to include every cashier or POS. companyId and both instants always apply, and a
     * transaction stamped exactly at to is included. Parameters bind by name, so their order in
     * the signature does not change the SQL.
     */
    @Query(value = FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT pcot.pos_name, pcot.user_full_name, pcot.total_sold_ba, pcot.total_sold_by_user,
                   pcot.total_sold, pcot.total_returned, pcot.total_benefits
              FROM pos_cashier_order_totals pcot
            """,
            countQuery = FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT COUNT(*)
              FROM pos_cashier_order_totals pcot
            """,
            nativeQuery = true)
    Page<Object> findAllBenefitsByUserIdAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("userId") Long userId,
            @Param("posId") Long posId,
            @Param("from") Instant from,
            @Param("to") Instant to,
            Pageable pageable);

    /**
     * Grand totals over the groups the paged cashier method lists, taking the same filters without
     * paging. An aggregate with no GROUP BY returns one row even when nothing matches. SUM over no
     * rows is NULL, so COALESCE turns an empty period into a row of five zeros. Summing the
     * grouped columns gives the same figures as summing the per-order values, because the chain's
     * last step only adds them up per POS and cashier. The columns come in this order:
     * total_sold_ba, total_sold_by_user, total_sold, total_returned and total_benefits.
     */
    @Query(value = FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT COALESCE(SUM(pcot.total_sold_ba), 0) AS total_sold_ba,
                   COALESCE(SUM(pcot.total_sold_by_user), 0) AS total_sold_by_user,
                   COALESCE(SUM(pcot.total_sold), 0) AS total_sold,
                   COALESCE(SUM(pcot.total_returned), 0) AS total_returned,
                   COALESCE(SUM(pcot.total_benefits), 0) AS total_benefits
              FROM pos_cashier_order_totals pcot
            """,
            nativeQuery = true)
    Optional<Object> findTotalBenefitsByUserIdAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("userId") Long userId,
            @Param("posId") Long posId,
            @Param("from") Instant from,
            @Param("to") Instant to);

    /**
     * Paged benefits per device. The SELECT returns eight columns: POS name, device id, name,
     * serial and type, then total_sold, total_returned and total_benefits. Groups are keyed by POS
     * name and every device column. The same device recorded under two POS names or two device
     * names therefore forms two rows, and the countQuery counts those rows. The Java signature
     * puts posId before deviceType and deviceId, which differs from the method name, so positional
     * callers must follow the signature. Pass 0 for deviceId or posId, or an empty deviceType, to
     * drop those filters.
     */
    @Query(value = FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT dot.pos_name, dot.device_id, dot.device_name, dot.device_serial, dot.device_type, dot.total_sold,
                   dot.total_returned, dot.total_benefits
              FROM device_order_totals dot
            """,
            countQuery = FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT COUNT(*)
              FROM device_order_totals dot
            """,
            nativeQuery = true)
    Page<Object> findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("deviceType") String deviceType,
            @Param("deviceId") Long deviceId,
            @Param("from") Instant from,
            @Param("to") Instant to,
            Pageable pageable);

    /**
     * Totals for the device report in three columns: total_sold, total_returned and
     * total_benefits, summed across all device groups for the same filters the paged method uses.
     * The outer aggregate has no GROUP BY, so one row always comes back, and COALESCE turns an
     * empty period into zeros. Example: one device group with total_sold 100 and total_returned 30
     * and another with 50 and 0 give 150, 30 and 120. Parameters bind by name, in the same
     * signature order as the paged device method.
     */
    @Query(value = FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT COALESCE(SUM(dot.total_sold), 0) AS total_sold,
                   COALESCE(SUM(dot.total_returned), 0) AS total_returned,
                   COALESCE(SUM(dot.total_benefits), 0) AS total_benefits
              FROM device_order_totals dot
            """,
            nativeQuery = true)
    Optional<Object> findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("deviceType") String deviceType,
            @Param("deviceId") Long deviceId,
            @Param("from") Instant from,
            @Param("to") Instant to);

    /**
     * Paged benefits per point of sale, with six columns in order: POS name, total_sold_ba,
     * total_sold_by_user, total_sold, total_returned and total_benefits. Groups are keyed by the
     * name stored on order_poses, not by pos id. Two POS that share a name therefore merge into
     * one row, and a POS whose recorded name differs between orders splits into two. The
     * countQuery counts those name groups, so page counts match the listed rows. With posId 0 the
     * report spans every POS whose poses row belongs to companyId.
     */
    @Query(value = FIND_ALL_BENEFITS_BY_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT pot.pos_name, pot.total_sold_ba, pot.total_sold_by_user, pot.total_sold, pot.total_returned,
                   pot.total_benefits
              FROM pos_order_totals pot
            """,
            countQuery = FIND_ALL_BENEFITS_BY_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT COUNT(*)
              FROM pos_order_totals pot
            """,
            nativeQuery = true)
    Page<Object> findAllBenefitsByPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("from") Instant from,
            @Param("to") Instant to,
            Pageable pageable);

    /**
     * Totals matching the POS report, company-wide or for one POS, in five columns: total_sold_ba,
     * total_sold_by_user, total_sold, total_returned and total_benefits. The outer aggregate has
     * no GROUP BY, so it yields exactly one row, and COALESCE makes every column 0 when no detail
     * matches in the period. Here total_sold_ba includes both bill-acceptor sales and approved
     * hopper collections. The cashier chain keeps no collection rows and requires a linked user.
     * The two totals queries can therefore differ for the same period.
     */
    @Query(value = FIND_ALL_BENEFITS_BY_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
                        SELECT COALESCE(SUM(pot.total_sold_ba), 0) AS total_sold_ba,
                        COALESCE(SUM(pot.total_sold_by_user), 0) AS total_sold_by_user,
                        COALESCE(SUM(pot.total_sold), 0) AS total_sold,
                        COALESCE(SUM(pot.total_returned), 0) AS total_returned,
                        COALESCE(SUM(pot.total_benefits), 0) AS total_benefits
                   FROM pos_order_totals pot
            """,
            nativeQuery = true)
    Optional<Object> findTotalBenefitsByPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("from") Instant from,
            @Param("to") Instant to);

    /**
     * Paged transaction list. Each row has ten columns: POS name, cashier name, device name,
     * total_amount, paid_amount, returned_amount, transaction_date, is_pay_back, is_from_ba and
     * the detail status. Rows are per order, device name and detail status, so an order can appear
     * more than once, and the countQuery counts those rows. A null status gives the default mix of
     * ENABLED, pending and failed credits plus paid-out rows. ENABLED gives enabled credits plus
     * paid-out rows. Any other value returns credit rows of exactly that status. The two flags are
     * 1 or 0.
     */
    @Query(value = FIND_ALL_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT pcot.pos_name, pcot.user_full_name, pcot.device_name, pcot.total_amount, pcot.paid_amount,
                  pcot.returned_amount, pcot.transaction_date, pcot.is_pay_back,
                  pcot.is_from_ba, pcot.order_detail_status
             FROM pos_cashier_order_totals pcot
            """,
            countQuery = FIND_ALL_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT COUNT(*)
              FROM pos_cashier_order_totals pcot
            """,
            nativeQuery = true)
    Page<Object> findAllByUserIdAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("userId") Long userId,
            @Param("posId") Long posId,
            @Param("from") Instant from,
            @Param("to") Instant to,
            @Param("status") String status,
            Pageable pageable);

    /**
     * Totals for the next collection of one device, taken from details not yet linked to a
     * processed collection. It keeps ENABLED CREDITS_FROM_DEVICE rows whose order POS is the
     * device's current POS. The inner query has no GROUP BY, so all matching details fold into one
     * row holding the largest order id, the largest detail id, and money and quantity sums for the
     * bill acceptor and for COUNTER_E. Example: bill-acceptor details 4 x 2 and 6 x 2 plus a
     * COUNTER_E detail 3 x 1 give 20, 10, 3 and 3. With no match, MAX is NULL, the join to orders
     * drops the row, and nothing is returned.
     */
    @Query(value = """
            SELECT o.latest_order_detail_id, o.total_sold_ba, o.total_credits_in_ba, o.total_returned, o.total_credits_out
              FROM (
                         SELECT od.latest_order_detail_id, COALESCE(SUM(od.total_sold_ba), 0) AS total_sold_ba,
                                COALESCE(SUM(od.total_credits_in_ba), 0) AS total_credits_in_ba,
                                COALESCE(SUM(od.total_returned), 0) AS total_returned,
                                COALESCE(SUM(od.total_credits_out), 0) AS total_credits_out
                           FROM orders o
                     INNER JOIN (
                                      SELECT MAX(od.order_id) as order_id, MAX(od.id) as latest_order_detail_id,
                                             COALESCE(
                                               SUM(
                                                 CASE WHEN od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                                       AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                                                       AND od.status = 'ENABLED'
                                                      THEN COALESCE(od.quantity * od.amount, 0)
                                                      ELSE 0
                                                      END
                                               ),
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
                                             COALESCE(
                                               SUM(
                                                 CASE WHEN od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                                       AND odd.device_counter_type = 'COUNTER_E'
                                                       AND od.status = 'ENABLED'
                                                      THEN COALESCE(od.quantity * od.amount, 0)
                                                      ELSE 0
                                                       END
                                               ),
                                               0
                                             ) AS total_returned,
                                             COALESCE(
                                               SUM(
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
            """,
            nativeQuery = true)
    Object getTotalsForCollection(@Param("deviceId") Long deviceId);

    /**
     * Distinct POS id and name pairs for the company that have at least one detail of the three
     * benefit kinds the cashier chain keeps. No date range applies. The join reaches
     * order_details, so a POS with many qualifying details still yields one pair because of
     * DISTINCT. Approved hopper collections are not among the tested kinds, so a POS with only
     * such activity does not appear here, although the POS benefits chain keeps those rows. Each
     * element holds the two columns in that order.
     */
    @Query(value = """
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
            """,
            nativeQuery = true)
    List<Object> findAllPosesGroupedByPoses(@Param("companyId") Long companyId);

    /**
     * Distinct cashiers as id, name and last_name who have orders with at least one detail of the
     * three benefit kinds. posId 0 covers every POS, and no date range applies. The company check
     * uses users.company_id, whereas the reports check the company of the POS through poses. Names
     * come back in separate columns, while the reports join them into one full name. A caller
     * matching these rows to report rows must build the name the same way: name, a space and
     * last_name when last_name is non-empty, otherwise name alone.
     */
    @Query(value = """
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
            """,
            nativeQuery = true)
    List<Object> findAllUsersGroupedByPosesAndUsers(@Param("companyId") Long companyId, @Param("posId") Long posId);

    /**
     * Distinct POS id and name pairs taken from order_poses for orders with any device detail of
     * the given type, or of any type when deviceType is empty. No status, detail type or date
     * filter applies, so every recorded device detail counts. The name comes from the order record
     * rather than the poses table, so a POS whose recorded name differs between orders yields one
     * pair per name. The company is checked through the poses table joined on the order's pos_id.
     */
    @Query(value = """
                SELECT DISTINCT op.pos_id, op.name
                  FROM order_poses op
            INNER JOIN order_details od ON od.order_id = op.order_id
            INNER JOIN order_detail_devices odd ON odd.order_detail_id = od.id
            INNER JOIN poses p ON op.pos_id = p.id
                 WHERE p.company_id = :companyId
                   AND (LENGTH(:deviceType) = 0 OR odd.device_type = :deviceType)
            """,
            nativeQuery = true)
    List<Object> findAllPosesByDeviceType(@Param("companyId") Long companyId, @Param("deviceType") String deviceType);

    /**
     * Distinct devices as id, name and serial, as recorded on order detail devices. They are
     * filtered by the company and POS the device belongs to in the devices table, not the POS
     * stored on the order, so a device moved to another POS is listed under its current one. posId
     * 0 and an empty deviceType turn their filters off. The join to order_details has no condition
     * beyond the key, so any recorded detail of any kind or status qualifies. A device recorded
     * under two names or serials appears once per distinct combination.
     */
    @Query(value = """
                SELECT DISTINCT odd.device_id, odd.device_name, odd.device_serial
                  FROM order_detail_devices odd
            INNER JOIN order_details od ON od.id = odd.order_detail_id
            INNER JOIN devices d ON odd.device_id = d.id
            INNER JOIN poses p ON d.pos_id = p.id
            WHERE p.company_id = :companyId
              AND (LENGTH(:deviceType) = 0 OR odd.device_type = :deviceType)
              AND (:posId = 0 OR d.pos_id = :posId)
            """,
            nativeQuery = true)
    List<Object> findAllDevicesByDeviceTypeAndPosId(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("deviceType") String deviceType);

    /**
     * Paged credit counts per device, with nine columns in order: POS name, device id, name,
     * serial, type, total_credits_in, total_credits_out, total_credits_in_ba and
     * total_credits_in_by_user. The values are credit quantities, not money. In each row,
     * total_credits_in equals the last two columns added together. The countQuery counts the
     * per-device groups from the same chain, keyed by POS name and every device column. Pass 0 for
     * posId or deviceId, or an empty deviceType, to widen the report.
     */
    @Query(value = FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT dotpd.pos_name, dotpd.device_id, dotpd.device_name, dotpd.device_serial, dotpd.device_type,
                   dotpd.total_credits_in, dotpd.total_credits_out, dotpd.total_credits_in_ba, dotpd.total_credits_in_by_user
             FROM device_order_totals_prepared_data dotpd
            """,
            countQuery = FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT COUNT(*)
              FROM device_order_totals_prepared_data dotpd
            """,
            nativeQuery = true)
    Page<Object> findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("deviceType") String deviceType,
            @Param("deviceId") Long deviceId,
            @Param("from") Instant from,
            @Param("to") Instant to,
            Pageable pageable);

    /**
     * Totals for the credits report in four columns: total_credits_in, total_credits_out,
     * total_credits_in_ba and total_credits_in_by_user, summed across all device groups for the
     * same filters as the paged method. One row comes back even for an empty period, with zeros
     * from COALESCE. The first column equals the sum of the last two, because each group's
     * total_credits_in is built that way. Example: two devices with 10 and 4 credits in and 3 and
     * 0 credits out give 14 and 3.
     */
    @Query(value = FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
            SELECT COALESCE(SUM(dotpd.total_credits_in), 0) AS total_credits_in,
                   COALESCE(SUM(dotpd.total_credits_out), 0) AS total_credits_out,
                   COALESCE(SUM(dotpd.total_credits_in_ba), 0) AS total_credits_in_ba,
                   COALESCE(SUM(dotpd.total_credits_in_by_user), 0) AS total_credits_in_by_user
              FROM device_order_totals_prepared_data dotpd
            """,
            nativeQuery = true)
    Optional<Object> findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
            @Param("companyId") Long companyId,
            @Param("posId") Long posId,
            @Param("deviceType") String deviceType,
            @Param("deviceId") Long deviceId,
            @Param("from") Instant from,
            @Param("to") Instant to);

}
