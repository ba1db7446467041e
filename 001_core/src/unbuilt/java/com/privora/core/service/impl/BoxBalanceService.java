/*
 * Hands box-balance reads and writes to BoxBalanceRepository, each inside a Spring transaction.
 * Lookups run read-only, while create and update run read-write and roll back on any Exception,
 * checked ones included. The open-box lookups fix opened to true, closed to false and status to
 * ENABLED, so callers pass only ids. The injected repository is the only state kept.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.status.StatusDefinedValue;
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
public class BoxBalanceService implements IBoxBalanceService {
	
	private final BoxBalanceRepository boxBalanceRepository;

	public BoxBalanceService(BoxBalanceRepository boxBalanceRepository) {
		this.boxBalanceRepository = boxBalanceRepository;
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Object> findAllPosesGroupedByPoses(Long companyId) {
		return boxBalanceRepository.findAllPosesGroupedByPoses(companyId);
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Object> findAllUsersGroupedByPosesAndUsers(Long companyId, Long posId) {
		return boxBalanceRepository.findAllUsersGroupedByPosesAndUsers(companyId, posId);
	}

	@Override
	@Transactional(readOnly = true)
	public Page<BoxBalance> findAllByUserIdAndPosIdAndDateRange(Long companyId, Long userId, Long posId, Instant from, Instant to, Pageable pageable) {
		return boxBalanceRepository.findAllByUserIdAndPosIdAndDateRange(companyId, userId, posId, from, to, pageable);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Optional<BoxBalance> findLastEnabledByPosId(Long posId) {
		// Status goes in as the enum's name string here, while the opened/closed lookups below
		// pass the enum itself, so the repository parameter types differ between them.
		return boxBalanceRepository.findLastByPosIdAndStatus(posId, StatusDefinedValue.ENABLED.name());
	}
	
	@Override
	@Transactional(readOnly = true)
	public Optional<BoxBalance> findEnabledOpenedById(Long id) {
		// A box matches only when it is opened, not yet closed and ENABLED. An unknown id or an
		// already closed box gives an empty Optional.
		return boxBalanceRepository.findByIdAndIsOpenedAndIsClosedAndStatus(id, Boolean.TRUE, Boolean.FALSE, StatusDefinedValue.ENABLED);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Optional<BoxBalance> findOpenedEnabledByUserIdAndPosIdAndCompanyId(Long userId, Long posId, Long companyId) {
		return boxBalanceRepository.findByUserIdAndPosIdAndCompanyIdAndIsOpenedAndIsClosedAndStatus(userId, posId, companyId, Boolean.TRUE, Boolean.FALSE, StatusDefinedValue.ENABLED);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Optional<BoxBalance> findOpenedEnabledByPosIdAndCompanyId(Long posId, Long companyId) {
		return boxBalanceRepository.findByPosIdAndCompanyIdAndIsOpenedAndIsClosedAndStatus(posId, companyId, Boolean.TRUE, Boolean.FALSE, StatusDefinedValue.ENABLED);
	}
	
	@Override
	@Transactional(rollbackFor = Exception.class)
	public BoxBalance create(BoxBalance boxBalance) {
		// Both create and update call save. Whether a row is inserted or merged depends on the
		// entity's id and not on which of the two methods is called.
		return boxBalanceRepository.save(boxBalance);
	}
	
	@Override
	@Transactional(rollbackFor = Exception.class)
	public BoxBalance update(BoxBalance boxBalance) {
		return boxBalanceRepository.save(boxBalance);
	}
}
