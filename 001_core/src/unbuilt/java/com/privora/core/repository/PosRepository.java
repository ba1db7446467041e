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

@Repository
public interface PosRepository extends JpaRepository<Pos, Long> {

    /**
     * Returns the point of sale only if it belongs to the company and has the given status.
     */
    Optional<Pos> findByIdAndCompanyIdAndStatus(Long id, Long companyId, StatusDefinedValue status);

    Optional<Pos> findByNameAndCompanyIdAndStatus(String name, Long companyId, StatusDefinedValue status);

    /**
     * An empty criteria string matches every row. The criteria text is compared to lowercased
     * columns, so the caller must pass it lowercased. The status filter is skipped only when it is
     * null, and the result is always limited to the given company.
     */
    @Query("SELECT p FROM Pos p WHERE ( LENGTH(:criteria) = 0 OR LOWER(p.name) LIKE %:criteria% OR LOWER(p.description) LIKE %:criteria% OR LOWER(p.address) LIKE %:criteria% ) AND ( :status IS NULL OR p.status = :status ) AND p.company.id = :companyId ")
    Page<Pos> findAllByCriteriaAndCompanyIdAndStatus(@Param("criteria") String criteria, @Param("companyId") Long companyId, @Param("status") StatusDefinedValue status, Pageable pageable);

    List<Pos> findAllByCompanyIdAndStatus(Long companyId, StatusDefinedValue status);

    /**
     * A posId of 0 returns only users with no point of sale. Any other id returns users already on
     * that point of sale as well as users on none. Both the role and status filters are skipped
     * when they are null.
     */
    @Query("SELECT u FROM User u WHERE ( LENGTH(:criteria) = 0 OR LOWER(u.username) LIKE %:criteria% OR LOWER(u.name) LIKE %:criteria% OR LOWER(u.lastName) LIKE %:criteria% OR LOWER(u.email) LIKE %:criteria% ) AND ( :status IS NULL OR u.status = :status ) AND ( :role IS NULL OR u.role = :role) AND u.company.id = :companyId AND ((CAST(:posId as string) != '0' AND (u.pos.id = :posId OR u.pos.id = null)) OR (CAST(:posId as string) = '0' AND u.pos.id = null))")
    Page<User> findAllAvailableUsersByCriteriaAndCompanyIdAndStatusAndRole(@Param("criteria") String criteria, @Param("posId") Long posId, @Param("companyId") Long companyId, @Param("status") StatusDefinedValue status, @Param("role") RoleDefinedValue role, Pageable pageable);

    /**
     * Only users assigned to exactly this point of sale are returned. Users with no point of sale
     * never match, because the comparison is an equality on the pos id.
     */
    @Query("SELECT u FROM User u WHERE ( LENGTH(:criteria) = 0 OR LOWER(u.username) LIKE %:criteria% OR LOWER(u.name) LIKE %:criteria% OR LOWER(u.lastName) LIKE %:criteria% OR LOWER(u.email) LIKE %:criteria% ) AND ( :status IS NULL OR u.status = :status ) AND ( :role IS NULL OR u.role = :role) AND u.company.id = :companyId AND u.pos.id = :posId")
    Page<User> findAllAddedUsersByCriteriaAndCompanyIdAndStatusAndRole(@Param("criteria") String criteria, @Param("posId") Long posId, @Param("companyId") Long companyId, @Param("status") StatusDefinedValue status, @Param("role") RoleDefinedValue role, Pageable pageable);

}
