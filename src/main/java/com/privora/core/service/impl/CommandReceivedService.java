/*
 * Looks up received device commands and writes them through two layers. The public interface
 * methods retry up to ten attempts, 500 ms apart, on any exception and hand the work to
 * reverseProxyService. The Tx variants do the repository save or native update inside a
 * transaction. A native update marks pending-for-confirmation rows older than five minutes as
 * CONFIRMATION_FAILED, either all of them or a single row by id.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.repository.CommandReceivedRepository;
import com.privora.core.service.ICommandReceivedService;
import com.privora.core.service.IReverseProxyService;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Optional;

import org.hibernate.Session;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CommandReceivedService implements ICommandReceivedService {

	/**
	 * Used only to reach the Hibernate Session for the native cleanup update.
	 */
	private final EntityManager entityManager;
	private final CommandReceivedRepository commandReceivedRepository;
	private final IReverseProxyService reverseProxyService;

	public CommandReceivedService(EntityManager entityManager,
			CommandReceivedRepository commandReceivedRepository, IReverseProxyService reverseProxyService
	) {
		this.entityManager = entityManager;
		this.commandReceivedRepository = commandReceivedRepository;
		this.reverseProxyService = reverseProxyService;
	}

	@Transactional(readOnly = true)
	@Override
	public Optional<CommandReceived> findPendingForConfirmationByIdAndSerial(Long id, String deviceSerial) {
		return commandReceivedRepository.findByIdAndSerialAndStatus(id, deviceSerial,
				StatusDefinedValue.PENDING_FOR_CONFIRMATION);
	}

	@Transactional(readOnly = true)
	@Override
	public Page<CommandReceived> findAllWaitingToBeDecoded(Pageable pg) {
		return commandReceivedRepository.findAllWaitingToBeDecoded(pg);
	}

	@Transactional(readOnly = true)
	@Override
	public Page<CommandReceived> findAllPendingForConfirmation(Pageable pg) {
		return commandReceivedRepository.findAllPendingForConfirmation(pg);
	}

	/**
	 * maxAttempts counts the first call, so a failing save is tried ten times with a fixed 500 ms
	 * pause, and each attempt repeats the whole delegated batch.
	 */
	@Retryable(retryFor = { Exception.class }, maxAttempts = 10, backoff = @Backoff(delay = 500))
	@Override
	public List<CommandReceived> saveAll(final List<CommandReceived> collect) {
		return reverseProxyService.saveAll(collect);
	}

	/**
	 * Saves the batch in one transaction, so a failure rolls back every entity in the list.
	 */
	@Transactional(rollbackFor = Exception.class)
	public List<CommandReceived> saveAllTx(final List<CommandReceived> collect) {
		return commandReceivedRepository.saveAll(collect);
	}

	@Retryable(retryFor = { Exception.class }, maxAttempts = 10, backoff = @Backoff(delay = 500))
	@Override
	public CommandReceived create(final CommandReceived t) {
		return reverseProxyService.create(t);
	}

	@Transactional(rollbackFor = Exception.class)
	public CommandReceived createTx(final CommandReceived t) {
		return commandReceivedRepository.save(t);
	}

	@Retryable(retryFor = { Exception.class }, maxAttempts = 10, backoff = @Backoff(delay = 500))
	@Override
	public CommandReceived update(final CommandReceived t) {
		return reverseProxyService.update(t);
	}

	@Transactional(rollbackFor = Exception.class)
	public CommandReceived updateTx(final CommandReceived t) {
		return commandReceivedRepository.save(t);
	}

	@Retryable(retryFor = { Exception.class }, maxAttempts = 10, backoff = @Backoff(delay = 500))
	@Override
	public void cleanCommandsReceivedPendingToConfirm() {
		reverseProxyService.cleanCommandsReceivedPendingToConfirm();
	}

	@Retryable(retryFor = { Exception.class }, maxAttempts = 10, backoff = @Backoff(delay = 500))
	@Override
	public void cleanCommandsReceivedPendingToConfirm(final Long serId) {
		reverseProxyService.cleanCommandsReceivedPendingToConfirm(serId);
	}

	@Transactional
	public void cleanCommandsReceivedPendingToConfirmTx() {
		// 0 is the value that the native WHERE clause treats as every row.
		cleanCommandsReceivedPendingToConfirmTx(0L);
	}

	@Transactional
	public void cleanCommandsReceivedPendingToConfirmTx(final Long serId) {
		var session = entityManager.unwrap(Session.class);
		// TIMESTAMPDIFF counts whole elapsed minutes: a row created at 10:00:00 is left alone at
		// 10:04:59 (4) and is updated from 10:05:00 (5). Only rows still PENDING_FOR_CONFIRMATION
		// change, so a second run finds nothing more to change in rows already marked.
		var q = session.createNativeQuery("""
				UPDATE commands_received
				   SET status = 'CONFIRMATION_FAILED'
				 WHERE (:id = 0 OR id = :id)
				   AND status = 'PENDING_FOR_CONFIRMATION'
				   AND TIMESTAMPDIFF(MINUTE, created_date, NOW()) >= 5
				""", Integer.class);
		// A null serId becomes 0, which widens the update to all pending rows instead of failing;
		// the value is compared against the id column.
		q.setParameter("id", Optional.ofNullable(serId).orElse(0L));
		// The affected-row count is discarded, so callers cannot tell whether any row was marked.
		q.executeUpdate();
	}

}
