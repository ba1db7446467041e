/*
 * Reads and maintains the per-device status rows behind a device dashboard, all through native SQL
 * on current_device_status joined to pos and device. The read queries filter by company and treat
 * a pos or device id of 0 as "any". They return raw column rows rather than entities, so callers
 * depend on column order. Two update queries keep the rows current. One stamps a device's report
 * time by serial, which drives the connected, reconnecting or disconnected status. The other
 * recomputes money in and out from order data through the shared common table expressions.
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

/**
 * Spring Data exposes this interface as a bean; every custom method below is a native query, so
 * the SQL must suit a database that provides timestampdiff, now() and multi-table UPDATE with
 * JOIN.
 */
@Repository
public interface CurrentDeviceStatusRepository extends JpaRepository<CurrentDeviceStatus, Long> {

    /**
     * Common table expressions with no statement of their own, so they must be followed by one
     * that reads device_order_totals. device_orders keeps device-linked order details that are
     * PAID credit payouts, or ENABLED and one of three kinds: bill-acceptor credits on a device
     * without hopper, credits sold in for a device, or an approved collection that has a
     * collection row on a hopper device. device_order_details_totals sums these per order master
     * and device, carrying the order's total_amount, and device_order_totals sums those per
     * device.
     */
    String UPDATE_DEVICES_TOTALS_BASE_QUERY = "WITH device_orders AS (\n" +
            "      SELECT od.order_master_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, omp.pos_id,\n" +
            "             odd.device_name, odd.device_serial, odd.device_type, odd.device_counter_type, odd.initial_hopper_amount,\n" +
            "             omp.name AS pos_name, od.order_detail_type, od.status AS order_detail_status, c.total_amount_out AS collection_total_amount_out,\n" +
            "             c.total_amount_in AS collection_total_amount_in, c.collected_amount, om.returned_amount, om.paid_amount, om.total_amount,\n" +
            "             odd.has_hopper\n" +
            "        FROM order_detail_device odd\n" +
            "  INNER JOIN order_detail od\n" +
            "          ON od.id = odd.order_detail_id\n" +
            "  INNER JOIN order_master_pos omp\n" +
            "          ON omp.order_master_id = od.order_master_id\n" +
            "  INNER JOIN order_master om\n" +
            "          ON om.id = od.order_master_id\n" +
            "  INNER JOIN pos p\n" +
            "          ON p.id = omp.pos_id\n" +
            "   LEFT JOIN collection c\n" +
            "          ON c.order_detail_id = od.id\n" +
            "\t   WHERE (     \n" +
            "                   od.status = 'ENABLED'\n" +
            "\t\t\t   AND (\n" +
            "                        (\n" +
            "                                   odd.has_hopper = 0\n" +
            "\t                           AND od.order_detail_type = 'CREDITS_FROM_DEVICE'\n" +
            "\t\t\t\t               AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'\n" +
            "\t\t                )\n" +
            "                     OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'\n" +
            "\t\t\t\t     OR (\n" +
            "                              odd.has_hopper = 1\n" +
            "                          AND od.order_detail_type = 'DEVICE_COLLECTION_APPROVED'\n" +
            "\t\t\t\t\t\t  AND c.id IS NOT NULL\n" +
            "\t\t\t\t\t    )\n" +
            "\t\t\t\t   )\n" +
            "\t\t\t )\n" +
            "          OR (\n" +
            "                   od.status = 'PAID'\n" +
            "               AND od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'\n" +
            "\t\t\t )\n" +
            "             \n" +
            "),\n" +
            "device_order_details_totals AS (\n" +
            "      SELECT devo.order_master_id, devo.device_id, devo.returned_amount, devo.paid_amount, devo.total_amount,\n" +
            "             COALESCE(\n" +
            "               SUM(\n" +
            "                 CASE WHEN devo.has_hopper = 0\n" +
            "                       AND devo.order_detail_status = 'ENABLED'\n" +
            "                       AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'\n" +
            "\t\t\t\t\t   AND devo.device_counter_type = 'COUNTER_BILL_ACCEPTOR'\n" +
            "                      THEN COALESCE(devo.quantity * devo.amount, 0)  \n" +
            "                      WHEN devo.has_hopper = 1\n" +
            "                       AND devo.order_detail_status = 'ENABLED'\n" +
            "                       AND devo.order_detail_type = 'DEVICE_COLLECTION_APPROVED'\n" +
            "\t\t\t\t      THEN COALESCE(devo.collected_amount, 0) \n" +
            "                      ELSE 0\n" +
            "                       END\n" +
            "\t\t\t   ),\n" +
            "\t\t\t   0\n" +
            "\t\t\t ) AS total_sold_ba, \n" +
            "             COALESCE(\n" +
            "               SUM(\n" +
            "                 CASE WHEN devo.order_detail_status = 'ENABLED'\n" +
            "                       AND devo.order_detail_type = 'CREDITS_IN_FOR_DEVICE'\n" +
            "\t\t\t\t      THEN COALESCE(devo.quantity * devo.amount, 0) \n" +
            "                      ELSE 0\n" +
            "                       END\n" +
            "\t\t\t   ),\n" +
            "\t\t\t   0\n" +
            "\t\t\t ) AS total_sold_by_user, \n" +
            "             COALESCE(\n" +
            "               SUM(\n" +
            "                 CASE WHEN devo.order_detail_status = 'PAID'\n" +
            "\t\t\t\t\t   AND devo.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'\n" +
            "\t\t\t\t\t  THEN COALESCE(devo.quantity * devo.amount, 0) \n" +
            "                      ELSE 0\n" +
            "                       END\n" +
            "\t\t\t   ), \n" +
            "               0\n" +
            "\t\t\t ) AS total_returned \n" +
            "        FROM device_orders devo\n" +
            "    GROUP BY devo.order_master_id, devo.device_id, devo.returned_amount, devo.paid_amount, devo.total_amount\n" +
            "),\n" +
            "device_order_totals AS (\n" +
            "      SELECT devodt.device_id,\n" +
            "\t\t\t COALESCE(SUM(devodt.total_sold_ba), 0) AS total_sold_ba,\n" +
            "\t\t\t COALESCE(SUM(CASE WHEN devodt.total_sold_by_user > 0 THEN devodt.total_amount ELSE 0 END), 0) AS total_sold_by_user,\n" +
            "             COALESCE(SUM(devodt.total_amount), 0) AS total_sold,\n" +
            "             COALESCE(SUM(devodt.total_returned), 0) AS total_returned,\n" +
            "             COALESCE(SUM(devodt.total_amount - devodt.total_returned), 0) AS total_benefits\n" +
            "        FROM device_order_details_totals devodt\n" +
            "    GROUP BY devodt.device_id\n" +
            ")\n";

    /**
     * Pages through one company's status rows, narrowed to one pos and/or device unless that id is
     * 0. Status comes from minutes since latest_report_date: under 1 is CONNECTED, 1 to 4 is
     * RECONNECTING and 5 or more is DISCONNECTED, so a report 3 minutes ago shows RECONNECTING.
     * benefits_percentage is (in minus out) over in, times 100, rounded to two places, and 0 when
     * in is not positive; in 200 and out 50 give 75.00. The count query repeats the filters
     * without the money columns, so both must change together.
     */
    @Query(value =  "SELECT cds.id, cds.pos_id, cds.pos_name, cds.device_id, cds.device_name, cds.device_type, cds.serial, " +
                           "cds.latest_report_date, cds.total_amount_in, cds.total_amount_out, cds.device_status," +
                           "cds.elapsed_time_in_status, cds.benefits, cds.benefits_percentage " +
                      "FROM (SELECT cds.id, p.id as pos_id, p.name as pos_name, d.id as device_id, d.name as device_name, " +
                                   "d.device_type, d.serial, cds.latest_report_date, cds.total_amount_in, cds.total_amount_out, " +
                                   "(CASE WHEN timestampdiff(MINUTE, cds.latest_report_date, now()) < 1 " +
                                         "THEN 'CONNECTED' " +
                                         "WHEN timestampdiff(MINUTE, cds.latest_report_date, now()) >= 1 " +
                                         "AND timestampdiff(MINUTE, cds.latest_report_date, now())  < 5 " +
                                         "THEN 'RECONNECTING' " +
                                         "ELSE 'DISCONNECTED' END) as device_status, " +
                                  "timestampdiff(MINUTE, cds.latest_report_date, now()) as elapsed_time_in_status, " +
                                  "(cds.total_amount_in - cds.total_amount_out) as benefits, " +
                                  "(CASE WHEN cds.total_amount_in > 0 THEN ROUND((((cds.total_amount_in - cds.total_amount_out) / cds.total_amount_in) * 100), 2) " +
                                        "ELSE 0 END) as benefits_percentage " +
                             "FROM current_device_status cds " +
                       "INNER JOIN pos p on cds.pos_id = p.id " +
                       "INNER JOIN device d on cds.device_id = d.id " +
                            "WHERE cds.company_id = :companyId " +
                              "AND (:posId = 0 OR cds.pos_id = :posId) " +
                              "AND (:deviceId = 0 OR cds.device_id = :deviceId) ) AS cds ",
            countQuery = "SELECT COUNT(*) FROM " +
                           "(SELECT cds.id, p.id as pos_id, p.name as pos_name, d.id as device_id, d.name as device_name, " +
                                   "d.device_type, d.serial, cds.latest_report_date, cds.total_amount_in, cds.total_amount_out, " +
                                   "(CASE WHEN timestampdiff(MINUTE, cds.latest_report_date, now()) < 1 " +
                                        "THEN 'CONNECTED' " +
                                        "WHEN timestampdiff(MINUTE, cds.latest_report_date, now()) >= 1 " +
                                        "AND timestampdiff(MINUTE, cds.latest_report_date, now())  < 5 " +
                                        "THEN 'RECONNECTING' " +
                                        "ELSE 'DISCONNECTED' END) as device_status," +
                                    "timestampdiff(MINUTE, cds.latest_report_date, now()) as elapsed_time_in_status " +
                              "FROM current_device_status cds " +
                              "INNER JOIN pos p on cds.pos_id = p.id " +
                              "INNER JOIN device d on cds.device_id = d.id " +
                             "WHERE cds.company_id = :companyId " +
                               "AND (:posId = 0 OR cds.pos_id = :posId) " +
                               "AND (:deviceId = 0 OR cds.device_id = :deviceId) ) AS cds ",
            nativeQuery = true)
    Page<Object> findAllByDeviceIdAndPosId(@Param("companyId") Long companyId,
                                           @Param("posId") Long posId, @Param("deviceId") Long deviceId, Pageable pageable);

    /**
     * Sums money in, money out and their difference over the same filtered rows as the paged
     * listing. The aggregate has no GROUP BY, so exactly one row comes back, with NULL sums when
     * nothing matches. Status rows whose pos or device is missing drop out through the inner
     * joins.
     */
    @Query(value =  "SELECT SUM(cds.total_amount_in) as total_amount_in, " +
                            "SUM(cds.total_amount_out) as total_amount_out, " +
                            "SUM(cds.total_amount_in - cds.total_amount_out) as benefits " +
                      "FROM current_device_status cds " +
                "INNER JOIN pos p on cds.pos_id = p.id " +
                "INNER JOIN device d on cds.device_id = d.id " +
                    "WHERE cds.company_id = :companyId " +
                    "AND (:posId = 0 OR cds.pos_id = :posId) " +
                    "AND (:deviceId = 0 OR cds.device_id = :deviceId)",
            nativeQuery = true)
    Optional<Object> findTotalsByDeviceIdAndPosId(@Param("companyId") Long companyId,
                                                  @Param("posId") Long posId, @Param("deviceId") Long deviceId);

    /**
     * Lists the distinct id and name of poses that have at least one status row, filtered on the
     * pos's own company_id rather than the status row's.
     */
    @Query(value =  "SELECT DISTINCT p.id, p.name " +
                      "FROM current_device_status cds " +
                      "INNER JOIN pos p ON cds.pos_id = p.id " +
                      "WHERE p.company_id = :companyId ", nativeQuery = true)
    List<Object> findAllPoses(@Param("companyId") Long companyId);

    /**
     * Lists the distinct id, name and serial of devices that have a status row under a pos of the
     * company; a posId of 0 returns devices of all such poses.
     */
    @Query(value =  "SELECT DISTINCT d.id,d.name,d.serial " +
                      "FROM current_device_status cds " +
                      "INNER JOIN device d ON cds.device_id = d.id " +
                      "INNER JOIN pos p ON cds.pos_id = p.id " +
                      "WHERE p.company_id = :companyId " +
                      "AND (:posId = 0 OR cds.pos_id = :posId) ",
                    nativeQuery = true)
    List<Object> findAllDevicesByPosId(@Param("companyId") Long companyId, @Param("posId") Long posId);

    /**
     * Runs the shared expressions, copies each device's total_sold into total_amount_in and
     * total_returned into total_amount_out, and stamps updated_date. Only status rows whose device
     * has qualifying orders change; the others keep their old totals. An order with total_amount
     * 100 and a paid payout of 3 × 10 gives 100 in and 30 out. An order linked to two devices adds
     * its total_amount to both. The WHERE condition matches any row with a positive id.
     */
    @Modifying
    @Query(value =  UPDATE_DEVICES_TOTALS_BASE_QUERY +
                         "    UPDATE current_device_status\n" +
                   "INNER JOIN device_order_totals dot\n" +
                           "        ON current_device_status.device_id = dot.device_id\n" +
                      "\t   SET total_amount_in = dot.total_sold,\n" +
                          "           total_amount_out= dot.total_returned,\n" +
                          "           updated_date = NOW()\n" +
                    "\t WHERE current_device_status.id > 0",
                    nativeQuery = true)
    void updateDevicesTotals();

    /**
     * Stamps now() as the latest report of every status row whose device has the given serial,
     * whatever the device's status. The listing counts connection status from this time, and an
     * unknown serial changes nothing.
     */
    @Modifying
    @Query(value = "UPDATE current_device_status " +
                "INNER JOIN device d ON d.id = current_device_status.device_id " +
                "SET latest_report_date = now() " +
                "WHERE d.serial = :serial ", nativeQuery = true)
    void updateLatestReportDate(@Param("serial") String serial);

}
