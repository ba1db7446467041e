/*
 * Service contract for points of sale, scoped by company. It pages them by criteria, lists all
 * enabled ones, and pages the cashiers that are available to a point of sale or already added to
 * it.
 */
package com.privora.core.service;

import com.privora.core.entities.Pos;
import com.privora.core.entities.User;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IPosService extends IEntityService<Pos, Long> {

    /**
     * Returns a Boolean and takes the company id plus a third id, unlike the generic delete(K).
     */
    Boolean delete(Long id, Long companyId, Long shiftScheduleId);

    Optional<Pos> findEnabledByIdAndCompanyId(Long id, Long companyId);

    Page<Pos> findAllEnabledByCriteria(String criteria, Long companyId, Pageable pageable);

    List<Pos> findAllEnabled(Long companyId);

    Optional<Pos> findEnabledByNameAndCompanyId(String name, Long companyId);

    /**
     * The two methods below page users for one point of sale. "Available" and "added" are separate
     * queries, so a user can appear in both lists.
     */
    Page<User> findAllAvailableEnabledCashiersByCriteria(String criteria, Long companyId, Long posId, Pageable pageable);

    Page<User> findAllAddedEnabledCashiersByCriteria(String criteria, Long companyId, Long posId, Pageable pageable);
}
