/*
 * Reads and updates the per-device status rows behind a device monitoring view, scoped by company
 * and optionally by POS and device. The read queries derive connection state, elapsed minutes and
 * profit from each row's last report time and in/out totals. Those values stay current only
 * through updateLatestReportDate, which stamps a row when a device with that serial reports, and
 * updateDevicesTotals, which recomputes the totals from order data. The totals update is built by
 * prefixing the common table expressions in UPDATE_DEVICES_TOTALS_BASE_QUERY to an UPDATE join,
 * and the reads treat an id of 0 as no POS or device filter.
 */
package com.privora.core.repository;

import com.privora.core.entities.CurrentDeviceStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CurrentDeviceStatusRepository extends JpaRepository<CurrentDeviceStatus, Long> {


  /**
   * Holds only common table expressions with no final statement, so the text is valid SQL only
   * once a statement that reads device_order_totals is appended, as updateDevicesTotals does.
   * device_orders keeps enabled details that are bill-acceptor credits on hopperless devices, user
   * credits into the device, or approved collections on hopper devices with a matching collection
   * row, plus paid credits-out details. device_order_details_totals sums these per order and
   * device, using quantity * amount or, for hopper collections, collected_amount.
   * device_order_totals then sums each order's total_amount once into total_sold and subtracts
   * total_returned to get total_benefits.
   */
  public static final String UPDATE_DEVICES_TOTALS_BASE_QUERY =
          """
              WITH device_orders AS (
                    SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, op.pos_id,
                           odd.device_name, odd.device_serial, odd.device_type, odd.device_counter_type,
                           odd.initial_hopper_amount, op.name AS pos_name, od.order_detail_type,
                           od.status AS order_detail_status, c.total_amount_out AS collection_total_amount_out,
                           c.total_amount_in AS collection_total_amount_in, c.collected_amount, o.returned_amount,
                           o.paid_amount, o.total_amount, odd.has_hopper
                      FROM order_detail_devices odd
                INNER JOIN order_details od ON od.id = odd.order_detail_id
                INNER JOIN order_poses op ON op.order_id = od.order_id
                INNER JOIN orders o ON o.id = od.order_id
                INNER JOIN poses p ON p.id = op.pos_id
                 LEFT JOIN collections c ON c.order_detail_id = od.id
                     WHERE ( 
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
              ),
              device_order_details_totals AS (
                SELECT devo.order_id, devo.device_id, devo.returned_amount, devo.paid_amount, devo.total_amount,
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
                 GROUP BY devo.order_id, devo.device_id, devo.returned_amount, devo.paid_amount, devo.total_amount
              ),
              device_order_totals AS (
                SELECT devodt.device_id, COALESCE(SUM(devodt.total_sold_ba), 0) AS total_sold_ba,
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
                 GROUP BY devodt.device_id
               )
              """;


  /**
   * Lists a company's status rows with device and POS names. A posId or deviceId of 0 disables
   * that filter, and a null id matches nothing because the SQL comparisons yield null. Status
   * comes from whole minutes since latest_report_date: under 1 is CONNECTED, 1 to 4 is
   * RECONNECTING, and anything else, including a null report date, is DISCONNECTED.
   * benefits_percentage is (in - out) / in * 100 rounded to two places, so in 200 and out 50 give
   * 75.00. It is 0 when in is not positive, which avoids dividing by zero. The count query repeats
   * the same inner select so page totals match the rows.
   */
  @Query(value = """
          SELECT cdsx.id, cdsx.pos_id, cdsx.pos_name, cdsx.device_id, cdsx.device_name, cdsx.device_type, cdsx.serial,
                 cdsx.latest_report_date, cdsx.total_amount_in, cdsx.total_amount_out, cdsx.device_status,
                 cdsx.elapsed_time_in_status, cdsx.benefits, cdsx.benefits_percentage
            FROM (
                     SELECT cds.id, p.id as pos_id, p.name as pos_name, d.id as device_id, d.name as device_name,
                            d.device_type, d.serial, cds.latest_report_date, cds.total_amount_in, cds.total_amount_out, 
                            (
                              CASE WHEN TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) < 1
                                   THEN 'CONNECTED'
                                   WHEN TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) >= 1
                                    AND TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) < 5
                                    THEN 'RECONNECTING'
                                    ELSE 'DISCONNECTED'
                                     END
                            ) as device_status,
                            TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) as elapsed_time_in_status,
                            (cds.total_amount_in - cds.total_amount_out) as benefits,
                            ( 
                              CASE WHEN cds.total_amount_in > 0 
                                   THEN ROUND(
                                          (((cds.total_amount_in - cds.total_amount_out) / cds.total_amount_in) * 100), 
                                          2
                                        ) 
                                   ELSE 0 
                                    END
                            ) as benefits_percentage
                         FROM current_devices_status cds
                   INNER JOIN poses p on cds.pos_id = p.id INNER JOIN devices d on cds.device_id = d.id
                        WHERE cds.company_id = :companyId
                          AND (:posId = 0 OR cds.pos_id = :posId)
                          AND (:deviceId = 0 OR cds.device_id = :deviceId)
                 ) AS cdsx
      """,
          countQuery = """
                  SELECT COUNT(*)
                    FROM (
                             SELECT cds.id, p.id as pos_id, p.name as pos_name, d.id as device_id, d.name as device_name,
                                    d.device_type, d.serial, cds.latest_report_date, cds.total_amount_in, cds.total_amount_out, 
                                    (
                                      CASE WHEN TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) < 1
                                           THEN 'CONNECTED'
                                           WHEN TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) >= 1
                                            AND TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) < 5
                                            THEN 'RECONNECTING'
                                            ELSE 'DISCONNECTED'
                                             END
                                    ) as device_status,
                                    TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) as elapsed_time_in_status,
                                    (cds.total_amount_in - cds.total_amount_out) as benefits,
                                    ( 
                                      CASE WHEN cds.total_amount_in > 0 
                                           THEN ROUND(
                                                  (((cds.total_amount_in - cds.total_amount_out) / cds.total_amount_in) * 100), 
                                                  2
                                                ) 
                                           ELSE 0 
                                            END
                                    ) as benefits_percentage
                                 FROM current_devices_status cds
                           INNER JOIN poses p on cds.pos_id = p.id INNER JOIN devices d on cds.device_id = d.id
                                WHERE cds.company_id = :companyId
                                  AND (:posId = 0 OR cds.pos_id = :posId)
                                  AND (:deviceId = 0 OR cds.device_id = :deviceId)
                         ) AS cdsx 
              """,
          nativeQuery = true)
  Page<Object> findAllByDeviceIdAndPosId(@Param("companyId") Long companyId, @Param("posId") Long posId,
                                         @Param("deviceId") Long deviceId, Pageable pageable);


  /**
   * Sums the in and out totals and their difference over the same company, POS and device filters
   * as findAllByDeviceIdAndPosId, again with 0 meaning no filter. As an aggregate without GROUP BY
   * it yields one row, and when no status row matches, each sum is SQL NULL rather than 0.
   */
  @Query(value = """
          SELECT SUM(cds.total_amount_in) as total_amount_in, SUM(cds.total_amount_out) as total_amount_out, 
                 SUM(cds.total_amount_in - cds.total_amount_out) as benefits
            FROM current_devices_status cds
      INNER JOIN poses p on cds.pos_id = p.id
      INNER JOIN devices d on cds.device_id = d.id
           WHERE cds.company_id = :companyId
             AND (:posId = 0 OR cds.pos_id = :posId)
             AND (:deviceId = 0 OR cds.device_id = :deviceId)
          """, nativeQuery = true)
  Optional<Object> findTotalsByDeviceIdAndPosId(@Param("companyId") Long companyId, @Param("posId") Long posId,
                                                @Param("deviceId") Long deviceId);


  /**
   * Lists the distinct POS ids and names that have at least one status row, filtered by the POS's
   * own company. DISTINCT collapses a POS with several devices into one entry.
   */
  @Query(value = """
          SELECT DISTINCT p.id, p.name
            FROM current_devices_status cds
      INNER JOIN poses p ON cds.pos_id = p.id
           WHERE p.company_id = :companyId
          """, nativeQuery = true)
  List<Object> findAllPoses(@Param("companyId") Long companyId);

  /**
   * Lists the distinct devices that have a status row under the company's POSes, narrowed to one
   * POS unless posId is 0.
   */
  @Query(value = """
          SELECT DISTINCT d.id, d.name, d.serial
            FROM current_devices_status cds
      INNER JOIN devices d ON cds.device_id = d.id
      INNER JOIN poses p ON cds.pos_id = p.id
           WHERE p.company_id = :companyId
             AND (:posId = 0 OR cds.pos_id = :posId)
          """, nativeQuery = true)
  List<Object> findAllDevicesByPosId(@Param("companyId") Long companyId, @Param("posId") Long posId);


  @Modifying
  @Query(value =
          UPDATE_DEVICES_TOTALS_BASE_QUERY +
                  """
                      UPDATE current_devices_status
                  INNER JOIN device_order_totals dot ON current_devices_status.device_id = dot.device_id
                         SET total_amount_in = dot.total_sold, total_amount_out= dot.total_returned, updated_date = NOW()
                       WHERE current_devices_status.id > 0
                      """, nativeQuery = true)
  void updateDevicesTotals();


  /**
   * Stamps the current time as latest_report_date on each status row whose device has the given
   * serial, which resets the elapsed minutes that findAllByDeviceIdAndPosId turns into CONNECTED.
   * An unknown serial updates no rows and raises nothing.
   */
  @Modifying
  @Query(value = """
        UPDATE current_devices_status
    INNER JOIN devices d ON d.id = current_devices_status.device_id
           SET latest_report_date = now()
         WHERE d.serial = :serial
          """, nativeQuery = true)
  void updateLatestReportDate(@Param("serial") String serial);

}
