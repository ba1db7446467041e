/*
 * Serves box balance lookups and saves as a Spring service that passes each call to
 * BoxBalanceRepository. Reads run in read-only transactions, and writes run in transactions that
 * roll back on any Exception. Only findLastEnabledByPosId reshapes its result. The three
 * opened-box lookups fix isOpened to TRUE, isClosed to FALSE and status to ENABLED, so callers
 * supply only identifiers.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.entities.util.BoxBalanceUtil;
import com.privora.core.repository.BoxBalanceRepository;
import com.privora.core.service.IBoxBalanceService;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BoxBalanceService implements IBoxBalanceService{

  private final BoxBalanceRepository boxBalanceRepository;

  public BoxBalanceService(BoxBalanceRepository boxBalanceRepository) {
    this.boxBalanceRepository = boxBalanceRepository;
  }

  /**
   * Each element is one native result row holding a pos id and name, one per pos that has at least
   * one balance in the company.
   */
  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllPosesGroupedByPoses(Long companyId) {
    return boxBalanceRepository.findAllPosesGroupedByPoses(companyId);
  }

  /**
   * A posId of 0 lifts the pos filter, returning every user with a balance anywhere in the
   * company.
   */
  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllUsersGroupedByPosesAndUsers(Long companyId, Long posId) {
    return boxBalanceRepository.findAllUsersGroupedByPosesAndUsers(companyId, posId);
  }

  @Override
  @Transactional(readOnly = true)
  public Page<BoxBalance> findAllByUserIdAndPosIdAndDateRange(
    Long companyId, 
    Long userId, 
    Long posId, 
    Instant from, 
    Instant to,
    Pageable pageable
  ) {
  	return boxBalanceRepository.findAllByUserIdAndPosIdAndDateRange(companyId, userId, posId, from, to, pageable);
  }

  /**
   * The ENABLED row with the highest id goes through BoxBalanceUtil.buildDtoFrom and then
   * buildEntityFrom, so callers get what those builders produce; an empty result skips both steps.
   */
  @Override
  @Transactional(readOnly = true)
  public Optional<BoxBalance> findLastEnabledByPosId(Long posId) {
    Optional<BoxBalance> boxBalanceOptional = boxBalanceRepository.findLastByPosIdAndStatus(posId, StatusDefinedValue.ENABLED);
    boxBalanceOptional = boxBalanceOptional
        .map(BoxBalanceUtil::buildDtoFrom)
        .map(BoxBalanceUtil::buildEntityFrom);
    return boxBalanceOptional;
  }

  /**
   * Matches only a row that is opened, not closed and ENABLED; an existing id in any other state
   * yields an empty Optional.
   */
  @Override
  @Transactional(readOnly = true)
  public Optional<BoxBalance> findEnabledOpenedById(Long id) {
    return boxBalanceRepository.findByIdAndIsOpenedAndIsClosedAndStatus(
      id, 
      Boolean.TRUE, 
      Boolean.FALSE, 
      StatusDefinedValue.ENABLED
    );
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<BoxBalance> findOpenedEnabledByUserIdAndPosIdAndCompanyId(Long userId, Long posId, Long companyId) {
    return boxBalanceRepository.findByUserIdAndPosIdAndCompanyIdAndIsOpenedAndIsClosedAndStatus(
      userId, 
      posId,
      companyId,
      Boolean.TRUE, 
      Boolean.FALSE, 
      StatusDefinedValue.ENABLED
    );
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<BoxBalance> findOpenedEnabledByPosIdAndCompanyId(Long posId, Long companyId) {
    return boxBalanceRepository.findByPosIdAndCompanyIdAndIsOpenedAndIsClosedAndStatus(
      posId,
      companyId,
      Boolean.TRUE, 
      Boolean.FALSE, 
      StatusDefinedValue.ENABLED
    );
  }

  /**
   * Both create and update call save, which Spring Data JPA treats as an insert or a merge
   * depending on whether the entity is new, so the two differ only in how callers use them.
   */
  @Override
  @Transactional(rollbackFor = Exception.class)
  public BoxBalance create(BoxBalance boxBalance) {
  	return boxBalanceRepository.save(boxBalance);
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public BoxBalance update(BoxBalance boxBalance) {
  	return boxBalanceRepository.save(boxBalance);
  }

}
