/*
 * Looks up devices for one company, reaching company membership through the device's pos, so a
 * device without a pos never matches those queries. Single lookups by id, name or serial return an
 * Optional. The search queries return pages and match a text criteria against device and pos
 * fields. The last query is native and pairs a device with its pending payout total for a box
 * balance.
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


    /**
     * Spring Data builds this match on serial and status from the method name.
     */
    Optional<Device> findBySerialAndStatus(String serial, StatusDefinedValue status);

    /**
     * Id, status and company must all match, so a device of another company yields an empty
     * result.
     */
    @Query("SELECT d FROM Device d INNER JOIN d.pos p " +
            "WHERE d.id = :id " +
            "AND d.status = :status " +
            "AND p.company.id = :companyId ")
    Optional<Device> findByIdAndCompanyIdAndStatus(@Param("id") Long id,
                                                   @Param("companyId") Long companyId,
                                                   @Param("status") StatusDefinedValue status);

    /**
     * Matches the exact name; if more than one device shares name, status and company, Spring Data
     * throws instead of returning.
     */
    @Query("SELECT d FROM Device d INNER JOIN d.pos p " +
            "WHERE d.name = :name " +
            "AND d.status = :status " +
            "AND p.company.id = :companyId ")
    Optional<Device> findByNameAndCompanyIdAndStatus(@Param("name") String name,
                                                     @Param("companyId") Long companyId,
                                                     @Param("status") StatusDefinedValue status);

    /**
     * An empty criteria matches every device. Otherwise the criteria is searched as a substring of
     * the lowercased device and pos text fields, so it matches regardless of case only when passed
     * in lowercase; "abc" matches a pos whose address contains "ABC". A null status drops the
     * status filter.
     */
    @Query("SELECT d FROM Device d INNER JOIN d.pos p WHERE " +
                    "( LENGTH(:criteria) = 0 OR " +
                    "LOWER(d.name) LIKE %:criteria% OR " +
                    "LOWER(d.description) LIKE %:criteria% OR " +
                    "LOWER(d.serial) LIKE %:criteria% OR " +
                    "LOWER(d.deviceType) LIKE %:criteria% OR " +
                    "LOWER(p.name) LIKE %:criteria% OR " +
                    "LOWER(p.description) LIKE %:criteria% OR " +
                    "LOWER(p.address) LIKE %:criteria% ) " +
                    "AND ( :status IS NULL OR d.status = :status ) " +
                    "AND p.company.id = :companyId ")
    Page<Device> findAllByCriteriaAndCompanyIdAndStatus(@Param("criteria") String criteria,
                                                        @Param("companyId") Long companyId,
                                                        @Param("status") StatusDefinedValue status,
                                                        Pageable pageable);

    /**
     * Same search as above, further limited to slot machines with a hopper; the status still comes
     * from the parameter and is ignored when null.
     */
    @Query("SELECT d FROM Device d INNER JOIN d.pos p WHERE " +
                "( LENGTH(:criteria) = 0 OR " +
                "LOWER(d.name) LIKE %:criteria% OR " +
                "LOWER(d.description) LIKE %:criteria% OR " +
                "LOWER(d.serial) LIKE %:criteria% OR " +
                "LOWER(d.deviceType) LIKE %:criteria% OR " +
                "LOWER(p.name) LIKE %:criteria% OR " +
                "LOWER(p.description) LIKE %:criteria% OR " +
                "LOWER(p.address) LIKE %:criteria% ) " +
                "AND ( :status IS NULL OR d.status = :status ) " +
                "AND p.company.id = :companyId " +
                "AND d.hasHopper = 1 " +
                "AND d.deviceType = 'SLOT_MACHINE' ")
    Page<Device> findEnabledSlotMachinesWithHopperByCriteria(@Param("criteria") String criteria,
                                                             @Param("companyId") Long companyId,
                                                             @Param("status") StatusDefinedValue status,
                                                             Pageable pageable);

    /**
     * Searches only device fields within one pos. The single status must hold for both the device
     * and its pos, and unlike the company search a null status matches nothing.
     */
    @Query("SELECT d FROM Device d INNER JOIN d.pos p WHERE " +
                    "( LENGTH(:criteria) = 0 OR " +
                    "LOWER(d.name) LIKE %:criteria% OR " +
                    "LOWER(d.description) LIKE %:criteria% OR " +
                    "LOWER(d.serial) LIKE %:criteria% OR " +
                    "LOWER(d.deviceType) LIKE %:criteria% ) " +
                    "AND d.status = :status " +
                    "AND p.status = :status " +
                    "AND p.id = :posId ")
    Page<Device> findAllByCriteriaAndPosIdAndStatus(@Param("criteria") String criteria,
                                                    @Param("posId") Long posId,
                                                    @Param("status") StatusDefinedValue status,
                                                    Pageable pageable);

     /**
      * Returns one raw row of device fields plus total_to_pay and the highest pending detail id.
      * total_to_pay sums quantity × amount over the device's CREDITS_FROM_DEVICE details from
      * COUNTER_E counters whose detail and order both wait to be paid in the given box balance.
      * Two pending details of 2 × 5 and 1 × 10 give 20. The left join keeps the device when
      * nothing is pending, with both extra columns NULL. status is a String because the native SQL
      * compares column text.
      */
     @Query(value =  "SELECT d.id, d.name, d.description, d.money_in_conversion_rate, d.max_credits_to_send, " +
                     "ttp_d.total_to_pay, ttp_d.last_order_detail_id, d.device_type, d.has_hopper "  +
                   "FROM device d " +
                   "LEFT JOIN (SELECT MAX(od.id) as last_order_detail_id, odd.device_id, SUM(COALESCE((od.quantity * od.amount), 0)) as total_to_pay " +
                             "FROM order_detail od " +
                             "INNER JOIN order_detail_device odd ON od.id = odd.order_detail_id " +
                             "INNER JOIN order_master o ON od.order_master_id = o.id " +
                             "WHERE od.status = 'WAITING_TO_BE_PAID' " +
                             "AND o.box_balance_id = :boxBalanceId " +
                             "AND o.status = 'WAITING_TO_BE_PAID' " +
                             "AND od.order_detail_type = 'CREDITS_FROM_DEVICE' " +
                             "AND odd.device_counter_type = 'COUNTER_E' " +
                             "GROUP BY odd.device_id) ttp_d ON d.id = ttp_d.device_id " +
                  "WHERE d.status = :status " +
                  "AND d.id = :deviceId ", nativeQuery = true)
     Optional<Object> findWithCurrentTotalToPayByIdAndBoxBalanceAndStatus(@Param("deviceId") Long id,
                                                                          @Param("boxBalanceId") Long boxBalanceId,
                                                                          @Param("status") String status);

}
