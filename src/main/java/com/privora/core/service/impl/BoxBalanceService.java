/*
 * Reads and writes box balances by passing every call to BoxBalanceRepository inside a Spring
 * transaction. Lookups run read-only and fix criteria such as ENABLED status and the opened/closed
 * flags, so callers pass only ids. Create and update both persist through save and roll back on
 * any exception, checked ones included.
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

	@Transactional(readOnly = true)
	@Override
	public List<Object> findAllPosesGroupedByPoses(Long serId) {
		return boxBalanceRepository.findAllPosesGroupedByPoses(serId);
	}

	@Transactional(readOnly = true)
	@Override
	public List<Object> findAllUsersGroupedByPosesAndUsers(Long serId, Long posId) {
		return boxBalanceRepository.findAllUsersGroupedByPosesAndUsers(serId, posId);
	}

	@Transactional(readOnly = true)
	@Override
	public Page<BoxBalance> findAllByUserIdAndPosIdAndDateRange(Long userId, Long posId, Long serId, Instant dTimeFrom,
			Instant dTimeTo, Pageable pg) {
		// The repository takes serId first and then userId and posId, which differs from this
		// method's own order, so a change to either signature must keep the mapping aligned.
		return boxBalanceRepository.findAllByUserIdAndPosIdAndDateRange(serId, userId, posId, dTimeFrom, dTimeTo, pg);
	}

	@Transactional(readOnly = true)
	@Override
	public Optional<BoxBalance> findLastEnabledByPosId(Long posId) {
		// Only ENABLED balances for the pos count; the repository query decides which one is last.
		return boxBalanceRepository.findLastByPosIdAndStatus(posId, StatusDefinedValue.ENABLED);
	}

	@Transactional(readOnly = true)
	@Override
	public Optional<BoxBalance> findEnabledOpenedById(Long id) {
		// Open means isOpened true and isClosed false together, so a balance flagged both opened
		// and closed is not returned.
		return boxBalanceRepository.findByIdAndIsOpenedAndIsClosedAndStatus(id, true, false,
				StatusDefinedValue.ENABLED);
	}

	@Transactional(readOnly = true)
	@Override
	public Optional<BoxBalance> findOpenedEnabledByUserIdAndPosIdAndCompanyId(Long userId, Long posId, Long companyId) {
		return boxBalanceRepository.findByUserIdAndPosIdAndCompanyIdAndIsOpenedAndIsClosedAndStatus(userId, posId,
				companyId, true, false, StatusDefinedValue.ENABLED);
	}

	@Transactional(readOnly = true)
	@Override
	public Optional<BoxBalance> findOpenedEnabledByPosIdAndCompanyId(Long posId, Long companyId) {
		return boxBalanceRepository.findByPosIdAndCompanyIdAndIsOpenedAndIsClosedAndStatus(posId, companyId, true,
				false, StatusDefinedValue.ENABLED);
	}

	/**
	 * rollbackFor widens Spring's default, which rolls back only on unchecked exceptions.
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public BoxBalance create(BoxBalance boxBalance) {
		return boxBalanceRepository.save(boxBalance);
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public BoxBalance update(BoxBalance boxBalance) {
		// Same save call as create; save inserts or merges depending on whether the entity is new,
		// so this method does not check that the balance already exists.
		return boxBalanceRepository.save(boxBalance);
	}

}
