/*
 * Spring Data repository for shift schedules, plus two paged user searches used when assigning
 * users to a schedule. Every query is limited to one company. The paged searches compare a
 * criteria string with LIKE against lowercased columns, so the caller must pass it lowercased. An
 * empty criteria string matches every row, and a null status skips the status filter. The user
 * searches also restrict the role to the given array, and the two of them split users into those
 * who can still be added to a schedule and those already on it.
 */
package com.privora.core.repository;

import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ShiftScheduleRepository extends JpaRepository<ShiftSchedule, Long> {

    /**
     * Derived query that needs all three values to match, so the same id under another company or
     * status gives an empty result.
     */
    Optional<ShiftSchedule> findByIdAndCompanyIdAndStatus(Long id, Long companyId, StatusDefinedValue status);

    /**
     * Name lookup within one company and status, for example to find a clashing name before
     * saving.
     */
    Optional<ShiftSchedule> findByNameAndCompanyIdAndStatus(String name, Long companyId, StatusDefinedValue status);

    /**
     * Matches schedules whose lowercased name or description contains the criteria text. For
     * example, criteria "night" matches a name such as "Night Shift".
     */
    @Query("SELECT ss FROM ShiftSchedule ss WHERE ( LENGTH(:criteria) = 0 OR LOWER(ss.name) LIKE %:criteria% OR LOWER(ss.description) LIKE %:criteria% ) AND ( :status IS NULL OR ss.status = :status ) AND ss.company.id = :companyId ")
    Page<ShiftSchedule> findAllByCriteriaAndCompanyIdAndStatus(@Param("criteria") String criteria, @Param("companyId") Long companyId, @Param("status") StatusDefinedValue status, Pageable pageable);

    /**
     * A shiftScheduleId of 0 returns only users with no schedule. Any other id returns users
     * already on that schedule as well as users on none. The id is compared to '0' as a string.
     * Unlike the status filter, the role filter has no null bypass, so a roles array must be
     * supplied.
     */
    @Query("SELECT u FROM User u WHERE ( LENGTH(:criteria) = 0 OR LOWER(u.username) LIKE %:criteria% OR LOWER(u.name) LIKE %:criteria% OR LOWER(u.lastName) LIKE %:criteria% OR LOWER(u.email) LIKE %:criteria% ) AND ( :status IS NULL OR u.status = :status ) AND u.role in (:roles) AND u.company.id = :companyId AND ((CAST(:shiftScheduleId as string) != '0' AND (u.shiftSchedule.id = :shiftScheduleId OR u.shiftSchedule.id = null)) OR (CAST(:shiftScheduleId as string) = '0' AND u.shiftSchedule.id = null))")
    Page<User> findAllAvailableUsersByCriteriaAndCompanyIdAndStatusAndRole(@Param("criteria") String criteria, @Param("shiftScheduleId") Long shiftScheduleId, @Param("companyId") Long companyId, @Param("status") StatusDefinedValue status, @Param("roles") RoleDefinedValue[] roles, Pageable pageable);

    /**
     * Returns only users whose schedule id equals the given id. Users with no schedule never
     * match, so an id of 0 yields only users whose schedule id is 0.
     */
    @Query("SELECT u FROM User u WHERE ( LENGTH(:criteria) = 0 OR LOWER(u.username) LIKE %:criteria% OR LOWER(u.name) LIKE %:criteria% OR LOWER(u.lastName) LIKE %:criteria% OR LOWER(u.email) LIKE %:criteria% ) AND ( :status IS NULL OR u.status = :status ) AND u.role in (:roles) AND u.company.id = :companyId AND u.shiftSchedule.id = :shiftScheduleId")
    Page<User> findAllAddedUsersByCriteriaAndCompanyIdAndStatusAndRole(@Param("criteria") String criteria, @Param("shiftScheduleId") Long shiftScheduleId, @Param("companyId") Long companyId, @Param("status") StatusDefinedValue status, @Param("roles") RoleDefinedValue[] roles, Pageable pageable);

}
