/*
 * Spring Data JPA repository for ShiftSchedule rows, scoped to one company and matched on status.
 * Spring Data derives the lookups from the method names, and a paged JPQL search filters schedules
 * by text. Two paged User queries split a company's users for one schedule into those that can
 * still be put on it and those already on it. Both User queries filter by a required list of
 * roles.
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

/**
 * ShiftSchedule repository
 */
@Repository
public interface ShiftScheduleRepository extends JpaRepository<ShiftSchedule, Long> {

    /**
     * The Optional is empty unless id, company.id and status all match, so a row from another
     * company is never returned.
     */
    Optional<ShiftSchedule> findByIdAndCompanyIdAndStatus(Long id, Long companyId, StatusDefinedValue status);

    /**
     * Exact name match within one company and status, derived from the method name.
     */
    Optional<ShiftSchedule> findByNameAndCompanyIdAndStatus(String name, Long companyId, StatusDefinedValue status);

    /**
     * Same shape as the Pos search, but the text match covers only the lowercased name and
     * description. An empty criteria or a null status drops that filter.
     */
    @Query("SELECT ss\n"
            + "  FROM ShiftSchedule ss\n"
            + " WHERE (\n"
            + "            LENGTH(:criteria) = 0\n"
            + "         OR LOWER(ss.name) LIKE %:criteria%\n"
            + "         OR LOWER(ss.description) LIKE %:criteria%\n"
            + "       )\n"
            + "   AND (:status IS NULL OR ss.status = :status)\n"
            + "   AND ss.company.id = :companyId\n")
    Page<ShiftSchedule> findAllByCriteriaAndCompanyIdAndStatus(@Param("criteria") String criteria,
                                                               @Param("companyId") Long companyId,
                                                               @Param("status") StatusDefinedValue status,
                                                               Pageable pageable);

    /**
     * Unlike the Pos variant, roles has no null shortcut: only users whose role is in the array
     * are returned. shiftScheduleId 0 returns users with no schedule, and any other id returns
     * users on that schedule plus unassigned ones. For example, id 3 yields users on schedule 3
     * and users with none.
     */
    @Query("SELECT u\n"
            + "  FROM User u\n"
            + " WHERE (\n"
            + "            LENGTH(:criteria) = 0\n"
            + "         OR LOWER(u.username) LIKE %:criteria%\n"
            + "         OR LOWER(u.name) LIKE %:criteria%\n"
            + "         OR LOWER(u.lastName) LIKE %:criteria%\n"
            + "         OR LOWER(u.email) LIKE %:criteria%\n"
            + "       )\n"
            + "   AND (:status IS NULL OR u.status = :status)\n"
            + "   AND u.role in (:roles)\n"
            + "   AND u.company.id = :companyId\n"
            + "   AND (\n"
            + "            (\n"
            + "                  CAST(:shiftScheduleId as string) != '0'\n"
            + "              AND (u.shiftSchedule.id = :shiftScheduleId OR u.shiftSchedule.id IS NULL)\n"
            + "            )\n"
            + "         OR (CAST(:shiftScheduleId as string) = '0' AND u.shiftSchedule.id IS NULL)\n"
            + "       )\n")
    Page<User> findAllAvailableUsersByCriteriaAndCompanyIdAndStatusAndRole(
            @Param("criteria") String criteria, @Param("shiftScheduleId") Long shiftScheduleId,
            @Param("companyId") Long companyId, @Param("status") StatusDefinedValue status,
            @Param("roles") RoleDefinedValue[] roles, Pageable pageable);

    /**
     * Returns only users whose shiftSchedule id equals shiftScheduleId, with the same text, status
     * and role-list filters, so unassigned users are left out.
     */
    @Query("SELECT u\n"
            + "  FROM User u\n"
            + " WHERE (\n"
            + "         LENGTH(:criteria) = 0\n"
            + "         OR LOWER(u.username) LIKE %:criteria%\n"
            + "         OR LOWER(u.name) LIKE %:criteria% OR LOWER(u.lastName) LIKE %:criteria%\n"
            + "         OR LOWER(u.email) LIKE %:criteria%\n"
            + "       )\n"
            + "   AND (:status IS NULL OR u.status = :status)\n"
            + "   AND u.role in (:roles)\n"
            + "   AND u.company.id = :companyId\n"
            + "   AND u.shiftSchedule.id = :shiftScheduleId\n")
    Page<User> findAllAddedUsersByCriteriaAndCompanyIdAndStatusAndRole(
            @Param("criteria") String criteria, @Param("shiftScheduleId") Long shiftScheduleId,
            @Param("companyId") Long companyId, @Param("status") StatusDefinedValue status,
            @Param("roles") RoleDefinedValue[] roles, Pageable pageable);
}
