/*
 * Service contract for box balances. It finds the last enabled or currently opened balance of a
 * point of sale, optionally for one user, and pages balances over a date range.
 */
package com.privora.core.service;

import com.privora.core.entities.BoxBalance;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IBoxBalanceService extends IEntityService<BoxBalance, Long> {

    /**
     * Returns Optional, so a point of sale with no balance gives an empty value.
     */
    Optional<BoxBalance> findLastEnabledByPosId(Long posId);

    Optional<BoxBalance> findEnabledOpenedById(Long boxBalanceId);

    Optional<BoxBalance> findOpenedEnabledByUserIdAndPosIdAndCompanyId(Long userId, Long posId, Long companyId);

    Optional<BoxBalance> findOpenedEnabledByPosIdAndCompanyId(Long posId, Long companyId);

    Page<BoxBalance> findAllByUserIdAndPosIdAndDateRange(Long userId, Long posId, Long companyId, Instant from, Instant to, Pageable pageable);

    /**
     * These return plain lists of untyped grouping rows, by point of sale and then by user, with
     * no paging.
     */
    List<Object> findAllPosesGroupedByPoses(Long companyId);

    List<Object> findAllUsersGroupedByPosesAndUsers(Long companyId, Long posId);
}
