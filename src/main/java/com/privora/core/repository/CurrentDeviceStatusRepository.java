/*
 * Spring Data repository over current_devices_status, whose rows link a device and a point of sale
 * to running in and out totals and a last report time, accessed here only through native MariaDB
 * SQL. Four read queries list those rows with a derived connection state and profit, sum their
 * totals, and list the poses and devices that have rows, all scoped to a company. Two modifying
 * queries write the table: one stamps the report time for a device serial, the other rebuilds the
 * totals from order and collection data. The reads therefore show whatever the last run of those
 * updates left, while connection state is recomputed from the database clock on every read.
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
 * Native queries with several columns hand back each row as an Object array in SELECT order, so
 * callers read columns by position and must change with any SELECT list. In the paged listing,
 * device_status comes from whole minutes since latest_report_date: 0 gives CONNECTED, 3 gives
 * RECONNECTING, and 5 or more gives DISCONNECTED; a NULL date fails both WHEN tests and also lands
 * on DISCONNECTED. benefits_percentage for in 200 and out 50 is 150 / 200 * 100 = 75.00, and with
 * in 0 it is 0, so nothing divides by zero. The countQuery repeats the same inner select and
 * filters, so page counts agree with the rows listed.
 */
@Repository
public interface CurrentDeviceStatusRepository extends JpaRepository<CurrentDeviceStatus, Long> {

    // A posId or deviceId of 0 disables the corresponding filter.
    @Query(value =
        "    SELECT cdsx.id, cdsx.pos_id, cdsx.pos_name, cdsx.device_id, cdsx.device_name, cdsx.device_type, cdsx.serial,\n" +
        "           cdsx.latest_report_date, cdsx.total_amount_in, cdsx.total_amount_out, cdsx.device_status,\n" +
        "           cdsx.elapsed_time_in_status, cdsx.benefits, cdsx.benefits_percentage\n" +
        "      FROM (\n" +
        "               SELECT cds.id, p.id as pos_id, p.name as pos_name, d.id as device_id, d.name as device_name,\n" +
        "                      d.device_type, d.serial, cds.latest_report_date, cds.total_amount_in, cds.total_amount_out,\n" +
        "                      (\n" +
        "                        CASE WHEN TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) < 1\n" +
        "                             THEN 'CONNECTED'\n" +
        "                             WHEN TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) >= 1\n" +
        "                              AND TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) < 5\n" +
        "                              THEN 'RECONNECTING'\n" +
        "                              ELSE 'DISCONNECTED'\n" +
        "                               END\n" +
        "                      ) as device_status,\n" +
        "                      TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) as elapsed_time_in_status,\n" +
        "                      (cds.total_amount_in - cds.total_amount_out) as benefits,\n" +
        "                      (\n" +
        "                        CASE WHEN cds.total_amount_in > 0\n" +
        "                             THEN ROUND(\n" +
        "                                    (((cds.total_amount_in - cds.total_amount_out) / cds.total_amount_in) * 100),\n" +
        "                                    2\n" +
        "                                  )\n" +
        "                             ELSE 0\n" +
        "                              END\n" +
        "                      ) as benefits_percentage\n" +
        "                   FROM current_devices_status cds\n" +
        "             INNER JOIN poses p on cds.pos_id = p.id " +
        "INNER JOIN devices d on cds.device_id = d.id\n" +
        "                  WHERE cds.company_id = :companyId\n" +
        "                    AND (:posId = 0 OR cds.pos_id = :posId)\n" +
        "                    AND (:deviceId = 0 OR cds.device_id = :deviceId)\n" +
        "           ) AS cdsx\n",
        countQuery =
        "    SELECT COUNT(*)\n" +
        "      FROM (\n" +
        "               SELECT cds.id, p.id as pos_id, p.name as pos_name, d.id as device_id, d.name as device_name,\n" +
        "                      d.device_type, d.serial, cds.latest_report_date, cds.total_amount_in, cds.total_amount_out,\n" +
        "                      (\n" +
        "                        CASE WHEN TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) < 1\n" +
        "                             THEN 'CONNECTED'\n" +
        "                             WHEN TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) >= 1\n" +
        "                              AND TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) < 5\n" +
        "                              THEN 'RECONNECTING'\n" +
        "                              ELSE 'DISCONNECTED'\n" +
        "                               END\n" +
        "                      ) as device_status,\n" +
        "                      TIMESTAMPDIFF(MINUTE, cds.latest_report_date, now()) as elapsed_time_in_status,\n" +
        "                      (cds.total_amount_in - cds.total_amount_out) as benefits,\n" +
        "                      (\n" +
        "                        CASE WHEN cds.total_amount_in > 0\n" +
        "                             THEN ROUND(\n" +
        "                                    (((cds.total_amount_in - cds.total_amount_out) / cds.total_amount_in) * 100),\n" +
        "                                    2\n" +
        "                                  )\n" +
        "                             ELSE 0\n" +
        "                              END\n" +
        "                      ) as benefits_percentage\n" +
        "                   FROM current_devices_status cds\n" +
        "             INNER JOIN poses p on cds.pos_id = p.id " +
        "INNER JOIN devices d on cds.device_id = d.id\n" +
        "                  WHERE cds.company_id = :companyId\n" +
        "                    AND (:posId = 0 OR cds.pos_id = :posId)\n" +
        "                    AND (:deviceId = 0 OR cds.device_id = :deviceId)\n" +
        "           ) AS cdsx\n",
        nativeQuery = true)
    Page<Object> findAllByDeviceIdAndPosId(
        @Param("companyId") Long companyId, @Param("posId") Long posId,
        @Param("deviceId") Long deviceId, Pageable pageable);

    /**
     * Sums the same status rows the paged listing selects, including its inner joins, so rows
     * whose pos or device record is missing are left out of both. Without a GROUP BY the aggregate
     * always yields one row, and when no row matches, each sum in it is NULL rather than 0, so
     * callers must handle null columns. Example: rows with in 100 and out 40, and in 50 and out 0,
     * give in 150, out 40 and benefits 110, where benefits is the sum of each row's difference.
     */
    @Query(value =
        "    SELECT SUM(cds.total_amount_in) as total_amount_in, SUM(cds.total_amount_out) as total_amount_out,\n" +
        "           SUM(cds.total_amount_in - cds.total_amount_out) as benefits\n" +
        "      FROM current_devices_status cds\n" +
        "INNER JOIN poses p on cds.pos_id = p.id\n" +
        "INNER JOIN devices d on cds.device_id = d.id\n" +
        "     WHERE cds.company_id = :companyId\n" +
        "       AND (:posId = 0 OR cds.pos_id = :posId)\n" +
        "       AND (:deviceId = 0 OR cds.device_id = :deviceId)\n",
        nativeQuery = true)
    Optional<Object> findTotalsByDeviceIdAndPosId(
        @Param("companyId") Long companyId, @Param("posId") Long posId,
        @Param("deviceId") Long deviceId);

    /**
     * Lists each point of sale that has at least one status row, as an id and name row. DISTINCT
     * collapses the many status rows of one pos into a single entry. The company filter here reads
     * p.company_id, the pos's own company, while the listing and totals queries filter on
     * cds.company_id. With no ORDER BY, the order of the returned rows is whatever the database
     * produces.
     */
    @Query(value =
        "    SELECT DISTINCT p.id, p.name\n" +
        "      FROM current_devices_status cds\n" +
        "INNER JOIN poses p ON cds.pos_id = p.id\n" +
        "     WHERE p.company_id = :companyId\n",
        nativeQuery = true)
    List<Object> findAllPoses(@Param("companyId") Long companyId);

    /**
     * Lists devices that have a status row at a pos of the company, as id, name and serial rows,
     * with DISTINCT removing repeats across status rows. A posId of 0 turns the pos filter off and
     * returns devices from every pos of the company. Any other value keeps only devices with a
     * status row at that pos, so posId 7 lists only devices reported at pos 7. The company test
     * again reads the pos's company_id. There is no ORDER BY.
     */
    @Query(value =
        "    SELECT DISTINCT d.id, d.name, d.serial\n" +
        "      FROM current_devices_status cds\n" +
        "INNER JOIN devices d ON cds.device_id = d.id\n" +
        "INNER JOIN poses p ON cds.pos_id = p.id\n" +
        "     WHERE p.company_id = :companyId\n" +
        "       AND (:posId = 0 OR cds.pos_id = :posId)\n",
        nativeQuery = true)
    List<Object> findAllDevicesByPosId(@Param("companyId") Long companyId, @Param("posId") Long posId);

    // Common table expressions computing per-device sold and returned totals from the orders.
    String UPDATE_DEVICES_TOTALS_BASE_QUERY =
        "WITH device_orders AS (\n" +
        "      SELECT od.order_id, od.id AS order_detail_id, od.quantity, od.amount, odd.device_id, op.pos_id,\n" +
        "             odd.device_name, odd.device_serial, odd.device_type, odd.device_counter_type,\n" +
        "             odd.initial_hopper_amount, op.name AS pos_name, od.order_detail_type,\n" +
        "             od.status AS order_detail_status, c.total_amount_out AS collection_total_amount_out,\n" +
        "             c.total_amount_in AS collection_total_amount_in,\n" +
        "             COALESCE(\n" +
        "               ROUND(\n" +
        "                 c.collected_amount - c.gave_away_amount - (\n" +
        "                   (c.collector_commission_percentage / 100) * c.collected_amount\n" +
        "                 ),\n" +
        "                 2\n" +
        "               ),\n" +
        "               0\n" +
        "             ) as collected_amount_benefits, o.returned_amount,\n" +
        "             o.paid_amount, o.total_amount, odd.has_hopper\n" +
        "        FROM poses p\n" +
        "  INNER JOIN order_poses op ON op.pos_id = p.id\n" +
        "  INNER JOIN orders o ON op.order_id = o.id\n" +
        "  INNER JOIN order_details od ON od.order_id = o.id\n" +
        "  INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
        "   LEFT JOIN collections c ON c.order_detail_id = od.id\n" +
        "       WHERE (\n" +
        "                   od.status = 'ENABLED'\n" +
        "               AND (\n" +
        "                        (\n" +
        "                              odd.has_hopper = 0\n" +
        "                          AND od.order_detail_type = 'CREDITS_FROM_DEVICE'\n" +
        "                          AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'\n" +
        "                        )\n" +
        "                     OR od.order_detail_type = 'CREDITS_IN_FOR_DEVICE'\n" +
        "                     OR (\n" +
        "                              odd.has_hopper = 1\n" +
        "                          AND od.order_detail_type = 'DEVICE_COLLECTION_APPROVED'\n" +
        "                          AND c.id IS NOT NULL\n" +
        "                        )\n" +
        "                   )\n" +
        "             )\n" +
        "          OR (\n" +
        "                   od.status = 'PAID'\n" +
        "               AND od.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'\n" +
        "             )\n" +
        "),\n" +
        "device_order_details_totals AS (\n" +
        "  SELECT devo.order_id, devo.device_id, devo.returned_amount, devo.paid_amount, devo.total_amount,\n" +
        "         COALESCE(\n" +
        "           SUM(\n" +
        "             CASE WHEN devo.has_hopper = 0\n" +
        "                   AND devo.order_detail_status = 'ENABLED'\n" +
        "                   AND devo.order_detail_type = 'CREDITS_FROM_DEVICE'\n" +
        "                   AND devo.device_counter_type = 'COUNTER_BILL_ACCEPTOR'\n" +
        "                  THEN COALESCE(devo.quantity * devo.amount, 0)\n" +
        "                  WHEN devo.has_hopper = 1\n" +
        "                   AND devo.order_detail_status = 'ENABLED'\n" +
        "                   AND devo.order_detail_type = 'DEVICE_COLLECTION_APPROVED'\n" +
        "                  THEN COALESCE(devo.collected_amount_benefits, 0)\n" +
        "                  ELSE 0\n" +
        "                   END\n" +
        "           ),\n" +
        "           0\n" +
        "         ) AS total_sold_ba,\n" +
        "         COALESCE(\n" +
        "           SUM(\n" +
        "             CASE WHEN devo.order_detail_status = 'ENABLED'\n" +
        "                   AND devo.order_detail_type = 'CREDITS_IN_FOR_DEVICE'\n" +
        "                  THEN COALESCE(devo.quantity * devo.amount, 0)\n" +
        "                  ELSE 0\n" +
        "                   END\n" +
        "           ),\n" +
        "           0\n" +
        "         ) AS total_sold_by_user,\n" +
        "         COALESCE(\n" +
        "           SUM(\n" +
        "             CASE WHEN devo.order_detail_status = 'PAID'\n" +
        "                   AND devo.order_detail_type = 'PAID_CREDITS_OUT_FROM_DEVICE'\n" +
        "                  THEN COALESCE(devo.quantity * devo.amount, 0)\n" +
        "                  ELSE 0\n" +
        "                   END\n" +
        "           ),\n" +
        "           0\n" +
        "         ) AS total_returned\n" +
        "    FROM device_orders devo\n" +
        "   GROUP BY devo.order_id, devo.device_id, devo.returned_amount, devo.paid_amount, devo.total_amount\n" +
        "),\n" +
        "device_order_totals AS (\n" +
        "  SELECT devodt.device_id, COALESCE(SUM(devodt.total_sold_ba), 0) AS total_sold_ba,\n" +
        "         COALESCE(\n" +
        "           SUM(\n" +
        "             CASE WHEN devodt.total_sold_by_user > 0\n" +
        "                  THEN devodt.total_sold_by_user\n" +
        "                  ELSE 0\n" +
        "                   END\n" +
        "           ),\n" +
        "           0\n" +
        "         ) AS total_sold_by_user,\n" +
        "         COALESCE(SUM(devodt.total_sold_ba + devodt.total_sold_by_user), 0) AS total_sold,\n" +
        "         COALESCE(SUM(devodt.total_returned), 0) AS total_returned,\n" +
        "         COALESCE(SUM(devodt.total_sold_ba + devodt.total_sold_by_user - devodt.total_returned), 0) AS total_benefits\n" +
        "    FROM device_order_details_totals devodt\n" +
        "   GROUP BY devodt.device_id\n" +
        " )\n";

    /**
     * Recomputes totals for every status row whose device has qualifying orders: total_amount_in
     * becomes the summed per-device sold amounts and total_amount_out the summed paid-out credits. Rows whose
     * device has no qualifying order are not matched by the inner join, so they keep their
     * previous totals rather than being reset to zero. MariaDB takes no WITH in front of an
     * UPDATE, so the WITH prefix sits in the joined derived table that reads device_order_totals;
     * the id > 0 condition matches every row with a positive key.
     */
    @Query(nativeQuery = true, value =
        "    UPDATE current_devices_status\n" +
        "INNER JOIN (" + UPDATE_DEVICES_TOTALS_BASE_QUERY + "SELECT * FROM device_order_totals) dot ON current_devices_status.device_id = dot.device_id\n" +
        "       SET total_amount_in = dot.total_sold, total_amount_out= dot.total_returned, updated_date = NOW()\n" +
        "     WHERE current_devices_status.id > 0\n")
    @Modifying
    void updateDevicesTotals();

    /**
     * Sets latest_report_date to the database's now() on every status row whose device has the
     * given serial. The same clock is read by TIMESTAMPDIFF in the listing, so application server
     * clock skew cannot shift a device's state. After this call a device shows CONNECTED for under
     * a minute, then RECONNECTING until five minutes pass. An unknown serial updates no rows and
     * raises no error, and the method is void, so the caller never learns how many rows changed.
     * As with updateDevicesTotals, JPA runs this through executeUpdate, which it only allows
     * inside an active transaction.
     */
    @Query(nativeQuery = true, value =
        "    UPDATE current_devices_status\n" +
        "INNER JOIN devices d ON d.id = current_devices_status.device_id\n" +
        "       SET latest_report_date = now()\n" +
        "     WHERE d.serial = :serial\n")
    @Modifying
    void updateLatestReportDate(@Param("serial") String serial);
}
