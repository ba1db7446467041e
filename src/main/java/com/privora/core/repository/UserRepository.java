/*
 * Spring Data JPA repository for User rows. The derived finders look a user up by id or username
 * and always require an exact status. Most also pin a company id, and one also checks the role.
 * The paged query lists a company's users with optional filters.
 */
package com.privora.core.repository;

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
 * User repository
 */
@Repository
public interface UserRepository extends JpaRepository<User, Long> {

    /**
     * The only lookup not scoped to a company: username and status alone select the row.
     */
    Optional<User> findByUsernameAndStatus(String username, StatusDefinedValue status);

    /**
     * The Optional is empty unless id, company.id, status and role all match, so a user with the
     * right id but another role is not returned.
     */
    Optional<User> findByIdAndCompanyIdAndStatusAndRole(Long id, Long CompanyId, StatusDefinedValue status,
                                                        RoleDefinedValue role);

    /**
     * Same as the role-checked lookup but accepts any role.
     */
    Optional<User> findByIdAndCompanyIdAndStatus(Long id, Long CompanyId, StatusDefinedValue status);

    /**
     * Username lookup restricted to one company and an exact status.
     */
    Optional<User> findByUsernameAndCompanyIdAndStatus(String username, Long CompanyId, StatusDefinedValue status);

    /**
     * Lists users of the company, leaving out the current user. An empty criteria, or a null status or
     * role, drops that filter.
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
            + "   AND u.id != :currentUserId\n")
    Page<User> findAllByCriteriaAndCompanyIdAndStatusAndRole(
            @Param("criteria") String criteria, @Param("currentUserId") Long currentUserId,
            @Param("companyId") Long companyId, @Param("status") StatusDefinedValue status,
            @Param("role") RoleDefinedValue role, Pageable pageable);
}
