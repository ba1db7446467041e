/*
 * Spring Data JPA repository for Order entities: besides two lookups by id and status, it runs
 * native SQL reports over orders, order details, device snapshots, points of sale, users and
 * collections. Five text-block constants hold shared CTE chains. Most report methods append a
 * final SELECT to one of them, and each paged method appends a COUNT(*) over the chain's last CTE,
 * so the page total counts the same grouped rows. The date-range reports keep one company and an
 * inclusive transaction-date range, and they read 0 for an id, or an empty device type, as no
 * filter. Other queries give pending collection totals and distinct filter choices.
 */
package com.privora.core.repository;

import com.privora.core.entities.Order;
import com.privora.core.entities.status.StatusDefinedValue;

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
 * Inherits the standard CRUD and paging methods of JpaRepository, keyed by Long. The native
 * multi-column report methods return untyped rows: each element is an Object[] whose entries
 * follow the order of the final SELECT list. Callers therefore read columns by position, and any
 * edit to a SELECT list or its column order has to be matched wherever those rows are unpacked.
 */
@Repository
public interface OrderRepository extends JpaRepository<Order, Long> {

  /**
   * Shared CTE chain for the per-cashier benefit report; appended SELECTs read
   * pos_cashier_order_totals. device_orders makes one row per order detail, reached through the
   * user linked to the order. It keeps ENABLED bill-acceptor credits from devices without a
   * hopper, ENABLED user credits-in and PAID payouts. The company test uses the pos the user
   * belongs to, while posId is matched against the pos stored on the order. Passing null instead
   * of 0 for userId or posId leaves both sides of the OR unknown, so every row is dropped. Totals
   * are built per order first, then per pos name and user name.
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
   * Shared CTE chain for the per-device credit report, which sums quantities (credits) rather than
   * money; appended SELECTs read device_order_totals_prepared_data. It keeps ENABLED bill-acceptor
   * credits, COUNTER_E credits in ENABLED or PAID status, and ENABLED user credits-in, with no
   * hopper test and no join to users. Example for one device: bill-acceptor quantities 5 and 3, a
   * user credit-in of 4 and a COUNTER_E detail of 6 give total_credits_in_ba 8,
   * total_credits_in_by_user 4, total_credits_in 12 and total_credits_out 6. An empty deviceType
   * means any type; a null one matches no row.
   */
  String FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY = """
WITH device_orders AS (
      SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, op.pos_id,
             odd.device_name, odd.device_serial, odd.has_hopper, odd.device_type, odd.device_counter_type,
             odd.initial_hopper_amount, op.name AS pos_name, od.order_detail_type,
             od.status AS order_detail_status
        FROM poses p
  INNER JOIN order_poses op ON op.pos_id = p.id
  INNER JOIN orders o ON op.order_id = o.id
  INNER JOIN order_details od ON od.order_id = o.id
  INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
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
   * Shared CTE chain for the per-device benefit report. Unlike the cashier report, hopper devices
   * contribute through approved collections: the LEFT JOIN keeps non-collection details with null
   * collection columns, and the hopper branch is kept only when a collection row exists. Rows are
   * summed per order first and then per device, and each device counts only its own details'
   * amounts, not the order's whole total.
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
        FROM poses p
  INNER JOIN order_poses op ON op.pos_id = p.id
  INNER JOIN orders o ON op.order_id = o.id
  INNER JOIN order_details od ON od.order_id = o.id
  INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
   LEFT JOIN collections c ON c.order_detail_id = od.id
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
                  THEN devodt.total_sold_by_user
                  ELSE 0
                   END
           ),
           0
         ) AS total_sold_by_user,
         COALESCE(SUM(devodt.total_sold_ba + devodt.total_sold_by_user), 0) AS total_sold,
         COALESCE(SUM(devodt.total_returned), 0) AS total_returned,
         COALESCE(SUM(devodt.total_sold_ba + devodt.total_sold_by_user - devodt.total_returned), 0) AS total_benefits
    FROM device_order_details_totals devodt
   GROUP BY devodt.pos_name, devodt.device_id, devodt.device_name, devodt.device_serial, devodt.device_type
)
""";

  /**
   * Shared CTE chain for the per-pos benefit report; appended SELECTs read pos_order_totals. It
   * brings in approved hopper collections through the LEFT JOIN. collected_amount_benefits is the
   * collected amount minus the amount given away minus the commission share, rounded to 2 places,
   * or 0 when any of those is null. For example, 200 collected, 20 given away and 10 percent give
   * 200 - 20 - 20 = 160.00. That value feeds only total_sold_ba; total_sold and total_benefits use
   * each order's total_amount and its paid-out details. Rows are keyed by pos name alone, so poses
   * sharing a name merge into one row.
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
        FROM poses p
  INNER JOIN order_poses op ON op.pos_id = p.id
  INNER JOIN orders o ON op.order_id = o.id
  INNER JOIN order_details od ON od.order_id = o.id
  INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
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
   * Shared CTE chain for the paged order list; appended SELECTs read pos_cashier_order_totals.
   * That CTE has no GROUP BY, so it yields one row per group of the previous CTE. An empty status
   * keeps credit details in ENABLED, PENDING_FOR_CONFIRMATION or CONFIRMATION_FAILED plus PAID
   * payouts. 'ENABLED' keeps ENABLED credits plus PAID payouts, and any other value keeps only
   * credit details in that status. Detail status and device name are grouping keys, so an order
   * with ENABLED credits and a PAID payout gives two rows, the payout one with is_pay_back 1.
   * total_sold_by_user becomes the order's whole total_amount when its group had any user
   * credit-in.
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

  /**
   * JPQL over the Order entity rather than native SQL, so it names the entity and its fields. It
   * finds the order only when its id matches and its status is one of the given values. An unknown
   * id and an order in another status both give an empty Optional, so the result alone does not
   * tell the two cases apart.
   */
  @Query(value = """
SELECT o
  FROM Order o
 WHERE o.id = :id
   AND o.status in (:statuses)
""")
  Optional<Order> findByIdAndStatuses(@Param("id") Long id, @Param("statuses") StatusDefinedValue[] statuses);


  /**
   * Query derived by Spring Data from the method name. It matches id and one exact status, and
   * gives an empty Optional when either differs, as the array-based variant above does for a set
   * of statuses.
   */
  Optional<Order> findByIdAndStatus(Long id, StatusDefinedValue status);

  /**
   * Paged per-cashier benefit report. The value query writes out the same CTE chain as
   * FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY, which the count query uses,
   * so both texts must change together or page totals stop matching the rows. Example order with
   * total_amount 50, a user credit-in of 2 × 10 and a payout of 1 × 15: its per-order
   * total_sold_by_user is 20 > 0. The order therefore adds 50 to total_sold_by_user and
   * total_sold, 15 to total_returned and 35 to total_benefits. Rows have seven columns; with no
   * ORDER BY here, any ordering comes from the Pageable's sort.
   */
  @Query(value = """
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
SELECT pcot.pos_name, pcot.user_full_name, pcot.total_sold_ba, pcot.total_sold_by_user,
       pcot.total_sold, pcot.total_returned, pcot.total_benefits
  FROM pos_cashier_order_totals pcot
""",
      countQuery = FIND_ALL_BENEFITS_BY_USER_ID_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
SELECT COUNT(*)
  FROM pos_cashier_order_totals pcot
""",
      nativeQuery = true)
  Page<Object> findAllBenefitsByUserIdAndPosIdAndDateRange(@Param("companyId") final Long companyId, @Param("userId") final Long userId, @Param("posId") final Long posId, @Param("from") final Instant fromDate, @Param("to") final Instant toDate, final Pageable page);

  /**
   * Grand totals for the per-cashier benefit report, summing each cashier row of
   * pos_cashier_order_totals under the same filters as the paged query. Without a GROUP BY the
   * aggregate always returns exactly one row, so the Optional is present even when nothing
   * matched, and COALESCE turns the empty sums into zeros. The row is a five-column array in the
   * order selected here. Its total_sold_ba and total_sold_by_user keep the different bases of the
   * per-cashier rows: detail amounts for the first, and whole order totals for the second.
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
  Optional<Object> findTotalBenefitsByUserIdAndPosIdAndDateRange(@Param("companyId") final Long companyId, @Param("userId") final Long userId, @Param("posId") final Long posId, @Param("from") final Instant fromDate, @Param("to") final Instant toDate);

  /**
   * Paged per-device benefit report over the device CTE chain. Unlike the cashier and pos reports,
   * a device's total_sold is the sum of its own bill-acceptor or collection amounts and user
   * credits-in, not the order's total_amount. Its total_benefits subtracts its paid-out details.
   * Example: a bill-acceptor detail of 3 × 5, an approved collection worth 160.00 and a payout of
   * 2 × 10 give total_sold 175.00, total_returned 20 and total_benefits 155.00. Only eight columns
   * are returned; the split between bill-acceptor and user sales stays inside the CTE. The count
   * is the number of device groups.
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
  Page<Object> findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(@Param("companyId") final Long companyId, @Param("posId") final Long posId, @Param("deviceType") final String deviceType, @Param("deviceId") final Long deviceId, @Param("from") final Instant fromDate, @Param("to") final Instant toDate, final Pageable page);

  /**
   * Grand totals of the per-device benefit report: the three money columns summed over every
   * device group matching the same filters. As an aggregate with no GROUP BY, it returns one row
   * even when nothing matches, so the Optional is present and holds zeros. The row is a
   * three-column array of total_sold, total_returned and total_benefits.
   */
  @Query(value = FIND_ALL_BENEFITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
SELECT COALESCE(SUM(dot.total_sold), 0) AS total_sold,
       COALESCE(SUM(dot.total_returned), 0) AS total_returned,
       COALESCE(SUM(dot.total_benefits), 0) AS total_benefits
  FROM device_order_totals dot
""",
      nativeQuery = true)
  Optional<Object> findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(@Param("companyId") final Long companyId, @Param("posId") final Long posId, @Param("deviceType") final String deviceType, @Param("deviceId") final Long deviceId, @Param("from") final Instant fromDate, @Param("to") final Instant toDate);

  /**
   * Paged per-pos benefit report; each row is pos name, total_sold_ba, total_sold_by_user,
   * total_sold, total_returned and total_benefits. The count query runs the same chain and counts
   * pos_order_totals rows, one per distinct pos name in range, so page totals line up with the
   * rows. posId 0 lists every pos of the company. A specific id narrows the chain to that pos's
   * orders, leaving one row per pos name stored on those orders.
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
  Page<Object> findAllBenefitsByPosIdAndDateRange(@Param("companyId") final Long companyId, @Param("posId") final Long posId, @Param("from") final Instant fromDate, @Param("to") final Instant toDate, final Pageable page);

  /**
   * Grand totals of the per-pos report: the five money columns summed over every pos-name row. The
   * aggregate has no GROUP BY, so exactly one row comes back, and the Optional is present with
   * zeros when no order matched. total_sold_ba includes collection benefits while total_sold sums
   * order totals, so the two columns rest on different bases and are reported side by side rather
   * than derived from each other.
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
  Optional<Object> findTotalBenefitsByPosIdAndDateRange(@Param("companyId") final Long companyId, @Param("posId") final Long posId, @Param("from") final Instant fromDate, @Param("to") final Instant toDate);

  /**
   * Paged order list by cashier. Each row is pos name, user full name, device name, total_amount,
   * paid_amount, returned_amount, transaction date, is_pay_back, is_from_ba and detail status. The
   * three amounts are order-level values repeated on every row the order produces, so summing them
   * across rows can count an order more than once. status is passed as a string: an empty one
   * selects the default status set of the base query, and a null one matches no row, since every
   * branch then compares against an unknown value. The count query counts the same grouped rows.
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
  Page<Object> findAllByUserIdAndPosIdAndDateRange(@Param("companyId") final Long companyId, @Param("userId") final Long userId, @Param("posId") final Long posId, @Param("from") final Instant fromDate, @Param("to") final Instant toDate, @Param("status") final String status, final Pageable page);

  /**
   * Totals over a device's ENABLED credit details whose processed_collection_id is still null,
   * counted only when the device is currently assigned to the pos stored on the order. The inner
   * SELECT has no GROUP BY, so it folds all of them into one row carrying the highest order id and
   * detail id, and the outer join keeps that row. Example: bill-acceptor details 5 × 2 and 3 × 2
   * and a COUNTER_E detail 4 × 2 give 16, 8, 8 and 4 for the four sums. With no match, MAX is
   * null, no order joins, and the method returns null.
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
   * Distinct pos id and name pairs for the pos filter of the benefit reports. A pos of the company
   * qualifies once any of its orders has an ENABLED non-hopper bill-acceptor credit, an ENABLED
   * user credit-in or a PAID payout. There is no date range. Approved hopper collections are not
   * among these detail kinds, so a pos seen only through collections is not listed. The name comes
   * from the poses table, not the copy stored on the order, so each pos appears once.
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
""", nativeQuery = true)
  List<Object> findAllPosesGroupedByPoses(@Param("companyId") final Long companyId);

  /**
   * Distinct users for the cashier filter, as id, name and last name. The company is taken from
   * the user's own row, while posId (0 for all) is matched against the pos stored on the order. A
   * user is listed once any order linked to them has one of the same three detail kinds as the pos
   * list. There is no date range, so users appear even with no activity in the reported period.
   * last_name may be null or empty, which the reports handle when building the full name.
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
""", nativeQuery = true)
  List<Object> findAllUsersGroupedByPosesAndUsers(@Param("companyId") final Long companyId, @Param("posId") final Long posId);

  /**
   * Distinct pos id and name pairs that have order details for devices of the given type; an empty
   * deviceType means any type, and a null one matches no row. Any detail type and status counts,
   * and there is no date range. The name is the one stored on order_poses, so a pos whose stored
   * name differs between orders appears once for each name.
   */
  @Query(value = """
    SELECT DISTINCT op.pos_id, op.name
      FROM order_poses op
INNER JOIN order_details od ON od.order_id = op.order_id
INNER JOIN order_detail_devices odd ON odd.order_detail_id = od.id
INNER JOIN poses p ON op.pos_id = p.id
     WHERE p.company_id = :companyId
       AND (LENGTH(:deviceType) = 0 OR odd.device_type = :deviceType)
""", nativeQuery = true)
  List<Object> findAllPosesByDeviceType(@Param("companyId") final Long companyId, @Param("deviceType") final String deviceType);

  /**
   * Distinct devices, as id, name and serial taken from the order snapshots, for the device
   * filter. The company and posId (0 for all) are checked against the pos the device is currently
   * assigned to in the devices table, not the pos stored on the order. deviceType works as in the
   * other filters. A device whose snapshot name or serial changed over time comes back once per
   * distinct combination.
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
""", nativeQuery = true)
  List<Object> findAllDevicesByDeviceTypeAndPosId(@Param("companyId") final Long companyId, @Param("posId") final Long posId, @Param("deviceType") final String deviceType);

  /**
   * Paged per-device credit report. Each row has pos name, device id, name, serial and type, then
   * total_credits_in, total_credits_out, total_credits_in_ba and total_credits_in_by_user, so the
   * combined figure precedes its two parts. The count query counts rows of the same last CTE, one
   * per pos name and device snapshot. A device that appears under two pos names or two stored
   * names is therefore counted and listed twice.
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
  Page<Object> findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(@Param("companyId") final Long companyId, @Param("posId") final Long posId, @Param("deviceType") final String deviceType, @Param("deviceId") final Long deviceId, @Param("from") final Instant fromDate, @Param("to") final Instant toDate, final Pageable page);

  /**
   * Grand totals of the credit report: the four credit counts summed across all device rows under
   * the same filters. With no GROUP BY the aggregate yields one row, so the Optional is present
   * and zero-filled when nothing matched. total_credits_in always equals the sum of the last two
   * columns, because each device row was built that way from non-null parts.
   */
  @Query(value = FIND_ALL_CREDITS_BY_DEVICE_ID_AND_DEVICE_TYPE_AND_POS_ID_AND_DATE_RANGE_BASE_QUERY + """
SELECT COALESCE(SUM(dotpd.total_credits_in), 0) AS total_credits_in,
       COALESCE(SUM(dotpd.total_credits_out), 0) AS total_credits_out,
       COALESCE(SUM(dotpd.total_credits_in_ba), 0) AS total_credits_in_ba,
       COALESCE(SUM(dotpd.total_credits_in_by_user), 0) AS total_credits_in_by_user
  FROM device_order_totals_prepared_data dotpd
""",
      nativeQuery = true)
  Optional<Object> findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(@Param("companyId") final Long companyId, @Param("posId") final Long posId, @Param("deviceType") final String deviceType, @Param("deviceId") final Long deviceId, @Param("from") final Instant fromDate, @Param("to") final Instant toDate);

}
