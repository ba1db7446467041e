/*
 * Manages commands queued for devices: lookups query the repository in read-only transactions,
 * each public write or cleanup is retried and passed to the reverse proxy service, and the
 * Tx-suffixed methods perform the repository saves and the native cleanup in their own
 * transactions. Cleanup marks commands still waiting to be sent after two minutes or more as
 * confirmation-failed, either for one id, for the next queued command of a serial and type, or,
 * with id 0, for all of them.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.device.command.DeviceCommandType;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.repository.CommandToSendRepository;
import com.privora.core.service.ICommandToSendService;
import com.privora.core.service.IReverseProxyService;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.Query;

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
    
    public CommandToSendService(final EntityManager entityManager, final CommandToSendRepository commandToSendRepository,
            final IReverseProxyService reverseProxyService) {
        this.entityManager = entityManager;
        this.commandToSendRepository = commandToSendRepository;
        this.reverseProxyService = reverseProxyService;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<CommandToSend> findCreditsSentToConfirmByIdAndSerial(final Long commandToSendId, final String serial) {
        // Besides the id and serial, the match is narrowed to CREDITS commands in COMMAND_SENT
        // status, so a command of any other type or status yields an empty result.
        return commandToSendRepository.findPendingForOrFailedConfirmationByIdAndCommandTypeAndSerialAndStatus(commandToSendId, serial,
                DeviceCommandType.CREDITS, StatusDefinedValue.COMMAND_SENT);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<CommandToSend> findNextCommandToSendByDeviceSerialAndType(final String serial, final DeviceCommandType cmdType) {
        // The type reaches the repository as its enum name string, e.g. CREDITS becomes "CREDITS";
        // a null type throws NullPointerException before any query runs.
        return commandToSendRepository.findNextCommandToSendByDeviceSerialAndType(serial, cmdType.name());
    }

    @Override
    @Transactional(readOnly = true)
    public Page<CommandToSend> findAllWaitingToBeEncoded(final Pageable pageable) {
        return commandToSendRepository.findAllWaitingToBeEncoded(pageable);
    }

    /**
     * Called up to 10 times on any exception with 500 ms between attempts; if every attempt fails,
     * the last exception propagates to the caller.
     */
    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500L))
    public List<CommandToSend> saveAll(final List<CommandToSend> commandsToSend) {
        return reverseProxyService.saveAllCommandsToSend(commandsToSend);
    }
    
    @Transactional(rollbackFor = Exception.class)
    public List<CommandToSend> saveAllTx(final List<CommandToSend> commandsToSend) {
        return commandToSendRepository.saveAll(commandsToSend);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500L))
    public CommandToSend update(final CommandToSend commandToSend) {
        return reverseProxyService.updateCommandToSend(commandToSend);
    }
    
    @Transactional(rollbackFor = Exception.class)
    public CommandToSend updateTx(final CommandToSend commandToSend) {
        return commandToSendRepository.save(commandToSend);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500L))
    public CommandToSend create(final CommandToSend commandToSend) {
        return reverseProxyService.createCommandToSend(commandToSend);
    }
    
    @Transactional(rollbackFor = Exception.class)
    public CommandToSend createTx(final CommandToSend commandToSend) {
        return commandToSendRepository.save(commandToSend);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500L))
    public void cleanCommandsToSendWaitingToBeSent() {
        reverseProxyService.cleanCommandsToSendWaitingToBeSent();
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500L))
    public void cleanCommandsToSendWaitingToBeSent(final String serial, final DeviceCommandType cmdType) {
        reverseProxyService.cleanCommandsToSendWaitingToBeSent(serial, cmdType);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500L))
    public void cleanCommandsToSendWaitingToBeSent(final Long id) {
        reverseProxyService.cleanCommandsToSendWaitingToBeSent(id);
    }

    @Transactional
    public void cleanCommandsToSendWaitingToBeSentTx() {
        // Delegating with 0 makes the ':id = 0' branch match every row, so all stale waiting
        // commands are marked failed.
        cleanCommandsToSendWaitingToBeSentTx(0L);
    }

    @Transactional
    public void cleanCommandsToSendWaitingToBeSentTx(final String serial, final DeviceCommandType cmdType) {
        // Only the single next queued command for this serial and type is a candidate, and nothing
        // is updated when none is found. The lookup is a call on this object rather than through
        // the Spring proxy, so it runs inside this method's transaction instead of opening a
        // read-only one.
        findNextCommandToSendByDeviceSerialAndType(serial, cmdType)
                .ifPresent(commandToSend -> cleanCommandsToSendWaitingToBeSentTx(commandToSend.getId()));
    }
    
    @Transactional
    public void cleanCommandsToSendWaitingToBeSentTx(final Long id) {
        final Session session = entityManager.unwrap(Session.class);
        // Only rows still waiting to be sent and at least two whole minutes old change, so a
        // command found by the serial-and-type lookup but created under two minutes ago keeps its
        // status.
        final Query q = session.createNativeQuery("""
                UPDATE commands_to_send
                   SET status = 'CONFIRMATION_FAILED'
                 WHERE (:id = 0 OR id = :id)
                   AND status = 'COMMAND_WAITING_TO_BE_SENT'
                   AND TIMESTAMPDIFF(MINUTE, created_date, NOW()) >= 2
                """);
        // A null id is turned into 0, which selects every stale waiting command rather than none.
        q.setParameter("id", Optional.ofNullable(id).orElse(0L));
        q.executeUpdate();
    }

}
