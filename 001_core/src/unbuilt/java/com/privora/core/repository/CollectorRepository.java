/*
 * Queries collectors, and the slot machines assigned to them, through Spring Data JPA. Collectors
 * are found by id or by user within a company, or paged by a text search. Devices are those linked
 * through collector_device, of type SLOT_MACHINE and with a hopper, whose collector, link, device
 * and pos all carry the same given status. Two string constants, with a SELECT placed between
 * them, find the machines that are ready for a new collection; this paged query's count query
 * reuses both constants. In the native queries a posId or deviceId of 0 disables that filter.
 */
package com.privora.core.repository;

import com.privora.core.entities.Collector;
import com.privora.core.entities.Device;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CollectorRepository extends JpaRepository<Collector, Long> {

  String FIND_ENABLED_ADDED_SLOT_MACHINES_WITH_HOPPER_BY_POS_AND_DEVICE_BASE_QUERY = "WITH slot_machines_to_review AS (\n" +
      "      SELECT c.id AS collector_id, d.id AS device_id, d.name AS device_name,\n" +
      "             d.serial AS device_serial, p.id AS pos_id, p.name AS pos_name,\n" +
      "             p.address AS pos_address, d.initial_hopper_amount\n" +
      "        FROM collector c\n" +
      "  INNER JOIN collector_device cd ON cd.collector_id = c.id\n" +
      "  INNER JOIN device d ON cd.device_id = d.id\n" +
      "  INNER JOIN pos p ON p.id = d.pos_id\n" +
      "       WHERE (:deviceId = 0 OR d.id = :deviceId)\n" +
      "         AND (:posId = 0 OR p.id = :posId)\n" +
      "         AND c.id = :collectorId\n" +
      "         AND p.company_id = :companyId\n" +
      "\t     AND c.status = :status\n" +
      "\t     AND cd.status = :status\n" +
      "         AND d.status = :status\n" +
      "         AND p.status = :status\n" +
      "         AND d.has_hopper = 1\n" +
      "         AND d.device_type = 'SLOT_MACHINE'\n" +
      "),\n" +
      "slot_machines_with_pending_collection AS (\n" +
      "      SELECT c.id AS collection_id, c.collector_id, c.device_id\n" +
      "        FROM slot_machines_to_review smtr\n" +
      "  INNER JOIN collection c\n" +
      "          ON c.device_id = smtr.device_id\n" +
      "       WHERE c.status IN ('PENDING_DEVICE_COLLECTION_APPROVAL', 'PENDING_DEVICE_COLLECTION')\n" +
      "),\n" +
      "slot_machines_last_approved_collection AS (\n" +
      "      SELECT c.device_id, MAX(c.id) AS last_collection_id\n" +
      "        FROM slot_machines_to_review smtr\n" +
      "  INNER JOIN collection c\n" +
      "          ON c.device_id = smtr.device_id\n" +
      "\t   WHERE c.status IN ('DEVICE_COLLECTION_APPROVED')\n" +
      "    GROUP BY c.device_id\n" +
      "\t  HAVING MAX(c.id) IS NOT NULL\n" +
      "),\n" +
      "slot_machines_orders AS (\n" +
      "      SELECT od.order_master_id, od.id AS order_detail_id,\n" +
      "             smtr.collector_id, smtr.device_id\n" +
      "        FROM slot_machines_to_review smtr\n" +
      "  INNER JOIN order_detail_device odd\n" +
      "          ON odd.device_id = smtr.device_id\n" +
      "  INNER JOIN order_detail od\n" +
      "          ON od.id = odd.order_detail_id\n" +
      "\t   WHERE od.order_detail_type = 'CREDITS_FROM_DEVICE'\n" +
      "\t\t AND od.status = 'ENABLED'\n" +
      "         AND (\n" +
      "                  odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'\n" +
      "\t           OR odd.device_counter_type = 'COUNTER_E'\n" +
      "             )\n" +
      "),\n" +
      "slot_machines_orders_after_last_approved_collection AS (\n" +
      "      SELECT smo.order_master_id, smo.order_detail_id, c.id AS collection_id,\n" +
      "             c.collector_id, c.device_id\n" +
      "        FROM slot_machines_to_review smtr\n" +
      "  INNER JOIN collection c\n" +
      "          ON c.device_id = smtr.device_id\n" +
      "  INNER JOIN slot_machines_last_approved_collection smlac\n" +
      "          ON c.id = smlac.last_collection_id\n" +
      "  INNER JOIN slot_machines_orders smo\n" +
      "          ON smo.device_id = smtr.device_id\n" +
      "\t   WHERE smo.order_detail_id > c.last_device_order_detail_id\n" +
      ")\n";

  /**
   * A machine is kept when it has no pending collection and either has never had an approved
   * collection but has at least one qualifying order, or has an order newer than its last approved
   * collection. For example, a last approved collection with last_device_order_detail_id 120 and
   * orders 118 and 125 qualifies through 125, but a pending collection would exclude it. A machine
   * with neither approved collections nor orders never appears. A null last_device_order_detail_id
   * makes the comparison unknown, so that branch finds nothing. This clause must come after the
   * CTEs and a SELECT ... FROM slot_machines_to_review smtr, since it uses that alias.
   */
  String FIND_ENABLED_ADDED_SLOT_MACHINES_WITH_HOPPER_BY_POS_AND_DEVICE_BASE_WHERE =
      " WHERE NOT EXISTS(\n" +
      "         SELECT 1\n" +
      "           FROM slot_machines_with_pending_collection smwpc\n" +
      "\t\t  WHERE smtr.device_id = smwpc.device_id\n" +
      "\t   ) \n" +
      "   AND (\n" +
      "             (\n" +
      "\t\t\t       NOT EXISTS(\n" +
      "\t\t\t         SELECT 1\n" +
      "\t\t\t\t       FROM slot_machines_last_approved_collection smlac\n" +
      "\t\t\t\t\t  WHERE smtr.device_id = smlac.device_id\n" +
      "\t\t\t       )\n" +
      "               AND EXISTS(\n" +
      "\t\t\t         SELECT 1\n" +
      "\t\t\t\t       FROM slot_machines_orders smo\n" +
      "\t\t\t\t\t  WHERE smtr.device_id = smo.device_id\n" +
      "\t\t\t       )\n" +
      "\t\t\t )\n" +
      "          OR EXISTS(\n" +
      "               SELECT 1\n" +
      "                 FROM slot_machines_orders_after_last_approved_collection smoalac\n" +
      "\t\t\t\tWHERE smtr.device_id = smoalac.device_id\n" +
      "             )\n" +
      "       )";

  /**
   * The derived path c.user.company.id ties the collector to a company. Status is checked on the
   * collector only, not on its user. The result is empty when nothing matches, and the call throws
   * if several rows match.
   */
  Optional<Collector> findByIdAndUserCompanyIdAndStatus(Long id, Long companyId, StatusDefinedValue status);

  /**
   * Finds the collector through its user's id instead of its own, under the same company and
   * status rules.
   */
  Optional<Collector> findByUserIdAndUserCompanyIdAndStatus(Long userId, Long companyId, StatusDefinedValue status);

  /**
   * An empty criteria lists every collector. Otherwise Spring Data wraps the value as %criteria%,
   * lowering only the column side and binding the criteria unchanged. A null status skips the
   * status test, while any other value must hold for both the collector and its user. Only users
   * with role ROLE_COLLECTOR in the given company are returned.
   */
  @Query("SELECT c " +
      "FROM Collector c " +
      "INNER JOIN c.user u " +
      "WHERE ( " +
      "	   LENGTH(:criteria) = 0 " +
      "	OR LOWER(u.username) LIKE %:criteria% " +
      "	OR LOWER(u.name) LIKE %:criteria% " +
      "	OR LOWER(u.lastName) LIKE %:criteria% " +
      "	OR LOWER(u.email) LIKE %:criteria% " +
      ") " +
      "AND ( " +
      "	   :status IS NULL " +
      "	OR (c.status = :status AND u.status = :status) " +
      ") " +
      "AND u.role = 'ROLE_COLLECTOR' " +
      "AND u.company.id = :companyId")
  Page<Collector> findAllByCriteriaAndCompanyIdAndStatus(@Param("criteria") String criteria,
                                                         @Param("companyId") Long companyId,
                                                         @Param("status") StatusDefinedValue status,
                                                         Pageable pageable);

  /**
   * Returns Device entities rather than collectors, using the same substring rule over device and
   * pos text fields. The status, hopper and SLOT_MACHINE conditions match slot_machines_to_review,
   * but no collection or order test is applied, so machines are paged whether or not they are
   * ready for collection.
   */
  @Query("SELECT d " +
      "FROM Collector c " +
      "INNER JOIN c.collectorDevices cd " +
      "INNER JOIN cd.device d " +
      "INNER JOIN d.pos p " +
      "WHERE ( " +
      "	   LENGTH(:criteria) = 0 " +
      "	OR LOWER(d.name) LIKE %:criteria% " +
      "	OR LOWER(d.description) LIKE %:criteria% " +
      "	OR LOWER(d.serial) LIKE %:criteria% " +
      "	OR LOWER(d.deviceType) LIKE %:criteria% " +
      "	OR LOWER(p.name) LIKE %:criteria% " +
      "	OR LOWER(p.description) LIKE %:criteria% " +
      "	OR LOWER(p.address) LIKE %:criteria% " +
      ") " +
      "AND c.status = :status " +
      "AND cd.status = :status " +
      "AND d.status = :status " +
      "AND p.status = :status " +
      "AND c.id = :collectorId " +
      "AND p.company.id = :companyId " +
      "AND d.hasHopper = 1 " +
      "AND d.deviceType = 'SLOT_MACHINE' ")
  Page<Device> findEnabledAddedSlotMachinesWithHopperByCriteria(@Param("criteria") String criteria,
                                                                @Param("collectorId") Long collectorId,
                                                                @Param("companyId") Long companyId,
                                                                @Param("status") StatusDefinedValue status,
                                                                Pageable pageable);

  /**
   * Each row is an Object[] of device id, name, serial, pos id, pos name, pos address and initial
   * hopper amount, in that order. The count query runs the same CTEs and WHERE clause so the page
   * totals match. Status is a String because the SQL is native.
   */
  @Query(value = FIND_ENABLED_ADDED_SLOT_MACHINES_WITH_HOPPER_BY_POS_AND_DEVICE_BASE_QUERY +
      "SELECT smtr.device_id, smtr.device_name, smtr.device_serial, smtr.pos_id, smtr.pos_name, smtr.pos_address,\n" +
      "       smtr.initial_hopper_amount\n" +
      "  FROM slot_machines_to_review smtr\n" +
      FIND_ENABLED_ADDED_SLOT_MACHINES_WITH_HOPPER_BY_POS_AND_DEVICE_BASE_WHERE, countQuery = FIND_ENABLED_ADDED_SLOT_MACHINES_WITH_HOPPER_BY_POS_AND_DEVICE_BASE_QUERY +
      "SELECT COUNT(*)\n" +
      "  FROM slot_machines_to_review smtr\n" +
      FIND_ENABLED_ADDED_SLOT_MACHINES_WITH_HOPPER_BY_POS_AND_DEVICE_BASE_WHERE, nativeQuery = true)
  Page<Object> findEnabledAddedSlotMachinesWithHopperByPosAndDevice(@Param("posId") Long posId,
                                                                    @Param("deviceId") Long deviceId,
                                                                    @Param("collectorId") Long collectorId,
                                                                    @Param("companyId") Long companyId,
                                                                    @Param("status") String status,
                                                                    Pageable pageable);

  /**
   * Returns distinct pos id and name pairs hosting at least one assigned slot machine with a
   * hopper under the given status. No collection test applies, so a pos may appear even when none
   * of its machines are ready for collection.
   */
  @Query(value = "SELECT DISTINCT p.id, p.name " +
      "FROM collector c " +
      "INNER JOIN collector_device cd " +
      "ON cd.collector_id = c.id " +
      "INNER JOIN device d " +
      "ON cd.device_id = d.id " +
      "INNER JOIN pos p " +
      "ON d.pos_id = p.id " +
      "WHERE c.status = :status " +
      "AND cd.status = :status " +
      "AND d.status = :status " +
      "AND p.status = :status " +
      "AND c.id = :collectorId " +
      "AND p.company_id = :companyId " +
      "AND d.has_hopper = 1 " +
      "AND d.device_type = 'SLOT_MACHINE' ", nativeQuery = true)
  List<Object> findAllEnabledAddedSlotMachineWithHopperPoses(@Param("collectorId") Long collectorId,
                                                             @Param("companyId") Long companyId,
                                                             @Param("status") String status);

  /**
   * Returns distinct device id and name pairs under the same filters, optionally narrowed to one
   * pos; a posId of 0 returns machines from every pos.
   */
  @Query(value = "SELECT DISTINCT d.id, d.name " +
      "FROM collector c " +
      "INNER JOIN collector_device cd " +
      "ON cd.collector_id = c.id " +
      "INNER JOIN device d " +
      "ON cd.device_id = d.id " +
      "INNER JOIN pos p " +
      "ON d.pos_id = p.id " +
      "WHERE ( :posId = 0 OR p.id = :posId ) " +
      "AND c.status = :status " +
      "AND cd.status = :status " +
      "AND d.status = :status " +
      "AND p.status = :status " +
      "AND c.id = :collectorId " +
      "AND p.company_id = :companyId " +
      "AND d.has_hopper = 1 " +
      "AND d.device_type = 'SLOT_MACHINE' ", nativeQuery = true)
  List<Object> findAllEnabledAddedSlotMachinesWithHopper(@Param("posId") Long posId,
                                                         @Param("collectorId") Long collectorId,
                                                         @Param("companyId") Long companyId,
                                                         @Param("status") String status);

  /**
   * Matches only when the device is assigned to the collector, carries the given status on the
   * collector, link, device and pos, has a hopper and is a slot machine; otherwise the result is
   * empty.
   */
  @Query("SELECT d " +
      "FROM Collector c " +
      "INNER JOIN c.collectorDevices cd " +
      "INNER JOIN cd.device d " +
      "INNER JOIN d.pos p " +
      "WHERE c.status = :status " +
      "AND cd.status = :status " +
      "AND d.status = :status " +
      "AND p.status = :status " +
      "AND c.id = :collectorId " +
      "AND p.company.id = :companyId " +
      "AND d.hasHopper = 1 " +
      "AND d.id = :deviceId " +
      "AND d.deviceType = 'SLOT_MACHINE' ")
  Optional<Device> findEnabledAddedSlotMachineWithHopper(@Param("collectorId") Long collectorId,
                                                         @Param("deviceId") Long deviceId,
                                                         @Param("companyId") Long companyId,
                                                         @Param("status") StatusDefinedValue status);

}
