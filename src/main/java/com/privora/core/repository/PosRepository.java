/*
 * Spring Data JPA repository for Pos rows, where every custom finder is scoped to one company id.
 * Spring Data derives the single-row lookups and the list from the method names, while the paged
 * searches use JPQL with optional filters. Two queries return User rows rather than Pos. One lists
 * users that can still be placed on a given Pos and the other lists users already on it, so
 * together they split a company's users for that Pos.
 */
package com.privora.core.repository;

import com.privora.core.entities.Pos;
import com.privora.core.entities.User;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Pos repository
 */
@Repository
public interface PosRepository extends JpaRepository<Pos, Long> {

    /**
     * Derived query matching id, company.id and status together, so the Optional is empty when the
     * row exists under another company or status.
     */
    Optional<Pos> findByIdAndCompanyIdAndStatus(Long id, Long companyId, StatusDefinedValue status);

    /**
     * Exact name match within one company and status, also derived from the method name.
     */
    Optional<Pos> findByNameAndCompanyIdAndStatus(String name, Long companyId, StatusDefinedValue status);

    /**
     * An empty criteria skips the text match. Otherwise the criteria must appear as a substring of
     * the lowercased name, description or address, and the criteria itself is not lowercased here.
     * A null status keeps every status, but companyId is always applied.
     */
    @Query("SELECT p\n"
            + "  FROM Pos p\n"
            + " WHERE (\n"
            + "            LENGTH(:criteria) = 0\n"
            + "         OR LOWER(p.name) LIKE %:criteria%\n"
            + "         OR LOWER(p.description) LIKE %:criteria%\n"
            + "         OR LOWER(p.address) LIKE %:criteria%\n"
            + "       )\n"
            + "   AND (:status IS NULL OR p.status = :status)\n"
            + "   AND p.company.id = :companyId\n")
    Page<Pos> findAllByCriteriaAndCompanyIdAndStatus(@Param("criteria") String criteria,
                                                           @Param("companyId") Long companyId,
                                                           @Param("status") StatusDefinedValue status,
                                                           Pageable pageable);

    /**
     * Unpaged derived query returning all Pos of a company that have exactly the given status.
     */
    List<Pos> findAllByCompanyIdAndStatus(Long companyId, StatusDefinedValue status);

    /**
     * posId 0 acts as a marker and returns only users with no Pos, while any other id returns
     * users on that Pos plus those with none. For example, posId 5 yields users on Pos 5 and
     * unassigned users, and posId 0 yields unassigned users only. A null role keeps every role.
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
            + "   AND (:role IS NULL OR u.role = :role)\n"
            + "   AND u.company.id = :companyId\n"
            + "   AND (\n"
            + "            (\n"
            + "                  CAST(:posId as string) != '0'\n"
            + "              AND (u.pos.id = :posId OR u.pos.id IS NULL)\n"
            + "            )\n"
            + "         OR (CAST(:posId as string) = '0' AND u.pos.id IS NULL)\n"
            + "       )\n")
    Page<User> findAllAvailableUsersByCriteriaAndCompanyIdAndStatusAndRole(
            @Param("criteria") String criteria, @Param("posId") Long posId, @Param("companyId") Long companyId,
            @Param("status") StatusDefinedValue status, @Param("role") RoleDefinedValue role, Pageable pageable);

    /**
     * Strict counterpart of the available-users query: only users whose Pos id equals posId, so
     * users with no Pos never appear.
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
            + "   AND (:role IS NULL OR u.role = :role)\n"
            + "   AND u.company.id = :companyId\n"
            + "   AND u.pos.id = :posId\n")
    Page<User> findAllAddedUsersByCriteriaAndCompanyIdAndStatusAndRole(
            @Param("criteria") String criteria, @Param("posId") Long posId, @Param("companyId") Long companyId,
            @Param("status") StatusDefinedValue status, @Param("role") RoleDefinedValue role, Pageable pageable);
}
