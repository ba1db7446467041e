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

@Repository
public interface UserRepository extends JpaRepository<User, Long> {

    /**
     * Not scoped by company, so the username is resolved across all companies.
     */
    Optional<User> findByUsernameAndStatus(String username, StatusDefinedValue status);

    Optional<User> findByIdAndCompanyIdAndStatusAndRole(Long id, Long companyId, StatusDefinedValue status, RoleDefinedValue role);

    Optional<User> findByIdAndCompanyIdAndStatus(Long id, Long companyId, StatusDefinedValue status);

    Optional<User> findByUsernameAndCompanyIdAndStatus(String username, Long companyId, StatusDefinedValue status);

    /**
     * The calling user is always left out of the result, through the currentUserId comparison. An
     * empty criteria string, or a null status or role, turns off that filter. The criteria must be lowercase
     * to match.
     */
    @Query("SELECT u FROM User u WHERE ( LENGTH(:criteria) = 0 OR LOWER(u.username) LIKE %:criteria% OR LOWER(u.name) LIKE %:criteria% OR LOWER(u.lastName) LIKE %:criteria% OR LOWER(u.email) LIKE %:criteria% ) AND ( :status IS NULL OR u.status = :status ) AND ( :role IS NULL OR u.role = :role) AND u.company.id = :companyId AND u.id != :currentUserId")
    Page<User> findAllByCriteriaAndCompanyIdAndStatusAndRole(@Param("criteria") String criteria, @Param("currentUserId") Long currentUserId, @Param("companyId") Long companyId, @Param("status") StatusDefinedValue status, @Param("role") RoleDefinedValue role, Pageable pageable);

}
