/*
 * Manages queued outgoing device commands: it finds the next one to send for a device and type,
 * pages commands waiting to be encoded, and writes them. The public write methods retry up to ten
 * attempts, 500 ms apart, and go through reverseProxyService. The Tx variants perform the
 * repository save or native update inside a transaction. Cleanup moves COMMAND_WAITING_TO_BE_SENT
 * rows older than five minutes to CONFIRMATION_FAILED, for all rows, for one id, or for the next
 * command of a device and type.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.repository.CommandToSendRepository;
import com.privora.core.service.ICommandToSendService;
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
public class CommandToSendService implements ICommandToSendService {

	private final EntityManager entityManager;
	private final CommandToSendRepository commandToSendRepository;
	private final IReverseProxyService reverseProxyService;

	public CommandToSendService(EntityManager entityManager,
			CommandToSendRepository commandToSendRepository, IReverseProxyService reverseProxyService
	) {
		this.entityManager = entityManager;
		this.commandToSendRepository = commandToSendRepository;
		this.reverseProxyService = reverseProxyService;
	}

	@Transactional(readOnly = true)
	@Override
	public Optional<CommandToSend> findCreditsSentToConfirmByIdAndSerial(Long id, String deviceSerial) {
		// Fixes command type CREDITS and status COMMAND_SENT, so callers supply only id and
		// serial; the repository query decides how those values are matched.
		return commandToSendRepository.findPendingForOrFailedConfirmationByIdAndCommandTypeAndSerialAndStatus(id,
				deviceSerial, DeviceCommandTypeDefinedValue.CREDITS, StatusDefinedValue.COMMAND_SENT);
	}

	@Transactional(readOnly = true)
	@Override
	public Optional<CommandToSend> findNextCommandToSendByDeviceSerialAndType(String deviceSerial,
			DeviceCommandTypeDefinedValue cmdType) {
		// The type is passed by enum name, so cmdType must not be null, or name() throws
		// NullPointerException before the query runs.
		return commandToSendRepository.findNextCommandToSendByDeviceSerialAndType(deviceSerial, cmdType.name());
	}

	@Transactional(readOnly = true)
	@Override
	public Page<CommandToSend> findAllWaitingToBeEncoded(Pageable pg) {
		return commandToSendRepository.findAllWaitingToBeEncoded(pg);
	}

	@Retryable(retryFor = { Exception.class }, maxAttempts = 10, backoff = @Backoff(delay = 500))
	@Override
	public List<CommandToSend> saveAll(final List<CommandToSend> collect) {
		return reverseProxyService.saveAllCommandsToSend(collect);
	}

	/**
	 * One transaction covers the whole list, so a failure rolls back every entity in it.
	 */
	@Transactional(rollbackFor = Exception.class)
	public List<CommandToSend> saveAllTx(final List<CommandToSend> collect) {
		return commandToSendRepository.saveAll(collect);
	}

	@Retryable(retryFor = { Exception.class }, maxAttempts = 10, backoff = @Backoff(delay = 500))
	@Override
	public CommandToSend update(final CommandToSend t) {
		return reverseProxyService.updateCommandToSend(t);
	}

	@Transactional(rollbackFor = Exception.class)
	public CommandToSend updateTx(final CommandToSend t) {
		return commandToSendRepository.save(t);
	}

	@Retryable(retryFor = { Exception.class }, maxAttempts = 10, backoff = @Backoff(delay = 500))
	@Override
	public CommandToSend create(final CommandToSend t) {
		return reverseProxyService.createCommandToSend(t);
	}

	@Transactional(rollbackFor = Exception.class)
	public CommandToSend createTx(final CommandToSend t) {
		return commandToSendRepository.save(t);
	}

	@Retryable(retryFor = { Exception.class }, maxAttempts = 10, backoff = @Backoff(delay = 500))
	@Override
	public void cleanCommandsToSendWaitingToBeSent() {
		reverseProxyService.cleanCommandsToSendWaitingToBeSent();
	}

	@Retryable(retryFor = { Exception.class }, maxAttempts = 10, backoff = @Backoff(delay = 500))
	@Override
	public void cleanCommandsToSendWaitingToBeSent(String deviceSerial, DeviceCommandTypeDefinedValue cmdType) {
		reverseProxyService.cleanCommandsToSendWaitingToBeSent(deviceSerial, cmdType);
	}

	@Retryable(retryFor = { Exception.class }, maxAttempts = 10, backoff = @Backoff(delay = 500))
	@Override
	public void cleanCommandsToSendWaitingToBeSent(Long serId) {
		reverseProxyService.cleanCommandsToSendWaitingToBeSent(serId);
	}

	@Transactional
	public void cleanCommandsToSendWaitingToBeSentTx() {
		// 0 is the value that the native WHERE clause treats as every row, so this call cleans all
		// stale waiting commands.
		cleanCommandsToSendWaitingToBeSentTx(0L);
	}

	@Transactional
	public void cleanCommandsToSendWaitingToBeSentTx(String deviceSerial, DeviceCommandTypeDefinedValue cmdType) {

		// Called on this object, so it joins this method's transaction instead of opening its own
		// read-only one.
		var xcmd = findNextCommandToSendByDeviceSerialAndType(deviceSerial, cmdType);

		// Passes the found command's id, so the update touches at most that one row, and only if
		// it is still waiting and at least five minutes old; when no waiting command is found,
		// nothing runs.
		xcmd.ifPresent(cmd -> cleanCommandsToSendWaitingToBeSentTx(cmd.getId()));

	}

	@Transactional
	public void cleanCommandsToSendWaitingToBeSentTx(final Long serId) {
		var session = entityManager.unwrap(Session.class);
		// TIMESTAMPDIFF counts whole minutes: a row created at 10:00:00 stays waiting at 10:04:59
		// (4) and is marked from 10:05:00 (5).
		var q = session.createNativeQuery("""
				UPDATE commands_to_send
				   SET status = 'CONFIRMATION_FAILED'
				 WHERE (:id = 0 OR id = :id)
				   AND status = 'COMMAND_WAITING_TO_BE_SENT'
				   AND TIMESTAMPDIFF(MINUTE, created_date, NOW()) >= 5
				""", Integer.class);
		// A null serId turns into 0 and so updates every stale waiting row; the value is matched
		// against the id column.
		q.setParameter("id", Optional.ofNullable(serId).orElse(0L));
		q.executeUpdate();
	}

}
