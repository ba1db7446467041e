/*
 * Finds devices by serial, id, name or free-text criteria, scoping most lookups to a company
 * through the device's pos. A native query reads one device together with the amount still waiting
 * to be paid on a box balance. The JPQL queries return Device entities, while the native one
 * returns a raw row with its columns in select order.
 */
package com.privora.core.repository;

import com.privora.core.entities.Device;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DeviceRepository extends JpaRepository<Device, Long> {
    Optional<Device> findBySerialAndStatus(String serial, StatusDefinedValue status);

    /**
     * A device whose pos belongs to another company yields an empty Optional, as does a status
     * mismatch.
     */
    @Query("""
                SELECT d
                  FROM Device d
            INNER JOIN d.pos p
                 WHERE d.id = :id
                   AND d.status = :status
                   AND p.company.id = :companyId
            """)
    Optional<Device> findByIdAndCompanyIdAndStatus(
            @Param("id") Long id,
            @Param("companyId") Long companyId,
            @Param("status") StatusDefinedValue status
    );

    /**
     * Names are compared exactly; if more than one device of the company matches, Spring Data
     * fails with a non-unique result error instead of picking one.
     */
    @Query("""
                SELECT d
                  FROM Device d
            INNER JOIN d.pos p
                 WHERE d.name = :name
                   AND d.status = :status
                   AND p.company.id = :companyId
            """)
    Optional<Device> findByNameAndCompanyIdAndStatus(
            @Param("name") String name,
            @Param("companyId") Long companyId,
            @Param("status") StatusDefinedValue status
    );

    /**
     * The %:criteria% form makes Spring Data wrap the value in wildcards, so any listed column
     * containing it matches, and an empty criteria matches every device. The columns are
     * lowercased but the criteria is not, so callers must pass it in lower case for the search to
     * ignore case. A null status drops the status filter.
     */
    @Query("""
                SELECT d
                  FROM Device d
            INNER JOIN d.pos p
                 WHERE (
                            LENGTH(:criteria) = 0
                         OR LOWER(d.name) LIKE %:criteria%
                         OR LOWER(d.description) LIKE %:criteria%
                         OR LOWER(d.serial) LIKE %:criteria%
                         OR LOWER(d.deviceType) LIKE %:criteria%
                         OR LOWER(p.name) LIKE %:criteria%
                         OR LOWER(p.description) LIKE %:criteria%
                         OR LOWER(p.address) LIKE %:criteria%
                       )
                   AND (:status IS NULL OR d.status = :status)
                   AND p.company.id = :companyId
            """)
    Page<Device> findAllByCriteriaAndCompanyIdAndStatus(
            @Param("criteria") String criteria,
            @Param("companyId") Long companyId,
            @Param("status") StatusDefinedValue status,
            Pageable pageable
    );

    /**
     * Same search and company scope as findAllByCriteriaAndCompanyIdAndStatus, narrowed to
     * SLOT_MACHINE devices with a hopper; a null status still matches any status.
     */
    @Query("""
                SELECT d
                  FROM Device d
            INNER JOIN d.pos p
                 WHERE (
                            LENGTH(:criteria) = 0
                         OR LOWER(d.name) LIKE %:criteria%
                         OR LOWER(d.description) LIKE %:criteria%
                         OR LOWER(d.serial) LIKE %:criteria%
                         OR LOWER(d.deviceType) LIKE %:criteria%
                         OR LOWER(p.name) LIKE %:criteria%
                         OR LOWER(p.description) LIKE %:criteria%
                         OR LOWER(p.address) LIKE %:criteria%
                       )
                   AND (:status IS NULL OR d.status = :status)
                   AND p.company.id = :companyId
                   AND d.hasHopper = true
                   AND d.deviceType = 'SLOT_MACHINE'
            """)
    Page<Device> findEnabledSlotMachinesWithHopperByCriteria(
            @Param("criteria") String criteria,
            @Param("companyId") Long companyId,
            @Param("status") StatusDefinedValue status,
            Pageable pageable
    );

    /**
     * Scoped by pos id rather than company, and the status is required of both the device and its
     * pos, so a pos in another status gives an empty page. The criteria searches device columns
     * only.
     */
    @Query("""
                SELECT d
                  FROM Device d
            INNER JOIN d.pos p
                 WHERE (
                             LENGTH(:criteria) = 0
                         OR LOWER(d.name) LIKE %:criteria%
                         OR LOWER(d.description) LIKE %:criteria%
                         OR LOWER(d.serial) LIKE %:criteria%
                         OR LOWER(d.deviceType) LIKE %:criteria%
                       )
                   AND d.status = :status
                   AND p.status = :status
                   AND p.id = :posId
            """)
    Page<Device> findAllByCriteriaAndPosIdAndStatus(
            @Param("criteria") String criteria,
            @Param("posId") Long posId,
            @Param("status") StatusDefinedValue status,
            Pageable pageable
    );

    /**
     * The subquery sums quantity × amount, counting a NULL product as 0, over COUNTER_E credit
     * details waiting to be paid in waiting orders of the given box balance; MAX(od.id) picks the
     * latest of them. For details 7 (3 × 5) and 9 (2 × 10) it yields 35 and 9. The LEFT JOIN keeps
     * the device row when nothing is waiting, with both values NULL. Status is passed as text.
     */
    @Query(value = """
                 SELECT d.id, d.name, d.description, d.money_in_conversion_rate, d.max_credits_to_send, ttp_d.total_to_pay,
                        ttp_d.last_order_detail_id, d.device_type, d.has_hopper
                   FROM devices d
              LEFT JOIN (
                              SELECT MAX(od.id) as last_order_detail_id, odd.device_id,
                                     SUM(COALESCE((od.quantity * od.amount), 0)) as total_to_pay
                                FROM order_details od
                          INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
                          INNER JOIN orders o ON od.order_id = o.id
                               WHERE od.status = 'WAITING_TO_BE_PAID'
                                 AND o.box_balance_id = :boxBalanceId
                                 AND o.status = 'WAITING_TO_BE_PAID'
                                 AND od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                 AND odd.device_counter_type = 'COUNTER_E'
                               GROUP BY odd.device_id
                        ) ttp_d ON d.id = ttp_d.device_id
                  WHERE d.status = :status
                    AND d.id = :deviceId
            """
            , nativeQuery = true
    )
    Optional<Object> findWithCurrentTotalToPayByIdAndBoxBalanceAndStatus(
            @Param("deviceId") Long deviceId,
            @Param("boxBalanceId") Long boxBalanceId,
            @Param("status") String status
    );
}
