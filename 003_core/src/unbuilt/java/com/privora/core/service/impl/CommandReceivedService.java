/*
 * Handles received-command records: lookups query the repository in read-only transactions, while
 * each public write or cleanup is retried and passed to the reverse proxy service rather than
 * touching the repository itself. The methods ending in Tx hold the repository saves and the
 * native status update, each in its own transaction. The cleanup marks records pending
 * confirmation for two minutes or more as confirmation-failed, either for one id or, with id 0,
 * for every such record.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.repository.CommandReceivedRepository;
import com.privora.core.service.ICommandReceivedService;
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
public class CommandReceivedService implements ICommandReceivedService {
    
    private final EntityManager entityManager;
    private final CommandReceivedRepository commandReceivedRepository;
    private final IReverseProxyService reverseProxyService;
    
    public CommandReceivedService(final EntityManager entityManager, final CommandReceivedRepository commandReceivedRepository,
            final IReverseProxyService reverseProxyService) {
        this.entityManager = entityManager;
        this.commandReceivedRepository = commandReceivedRepository;
        this.reverseProxyService = reverseProxyService;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<CommandReceived> findPendingForConfirmationByIdAndSerial(final Long id, final String serial) {
        // Empty unless one record matches the id, the serial and the pending-for-confirmation
        // status all at once.
        return commandReceivedRepository.findByIdAndSerialAndStatus(id, serial, StatusDefinedValue.PENDING_FOR_CONFIRMATION);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<CommandReceived> findAllWaitingToBeDecoded(final Pageable pageable) {
        return commandReceivedRepository.findAllWaitingToBeDecoded(pageable);
    }

    /**
     * Spring Retry calls this up to 10 times in total on any exception, waiting a fixed 500 ms
     * between attempts, so a lasting failure surfaces after about 4.5 seconds of waiting plus the
     * calls themselves; the other retryable methods here use the same policy.
     */
    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500L))
    public List<CommandReceived> saveAll(final List<CommandReceived> commandsReceived) {
        return reverseProxyService.saveAll(commandsReceived);
    }
    
    /**
     * Rolls back for checked exceptions as well as runtime ones; the list returned is the one the
     * repository gives back from the save.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<CommandReceived> saveAllTx(final List<CommandReceived> commandsReceived) {
        return commandReceivedRepository.saveAll(commandsReceived);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500L))
    public CommandReceived create(final CommandReceived commandReceived) {
        return reverseProxyService.create(commandReceived);
    }
    
    @Transactional(rollbackFor = Exception.class)
    public CommandReceived createTx(final CommandReceived commandReceived) {
        return commandReceivedRepository.save(commandReceived);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500L))
    public CommandReceived update(final CommandReceived commandReceived) {
        return reverseProxyService.update(commandReceived);
    }
    
    @Transactional(rollbackFor = Exception.class)
    public CommandReceived updateTx(final CommandReceived commandReceived) {
        return commandReceivedRepository.save(commandReceived);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500L))
    public void cleanCommandsReceivedPendingToConfirm() {
        reverseProxyService.cleanCommandsReceivedPendingToConfirm();
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500L))
    public void cleanCommandsReceivedPendingToConfirm(final Long id) {
        reverseProxyService.cleanCommandsReceivedPendingToConfirm(id);
    }
    
    @Transactional
    public void cleanCommandsReceivedPendingToConfirmTx() {
        // Passing 0 makes the ':id = 0' branch true for every row, so all pending records at least
        // two minutes old are marked failed.
        cleanCommandsReceivedPendingToConfirmTx(0L);
    }
    
    @Transactional
    public void cleanCommandsReceivedPendingToConfirmTx(final Long id) {
        final Session session = entityManager.unwrap(Session.class);
        // TIMESTAMPDIFF counts whole minutes, so a record created at 10:00:00 is untouched at
        // 10:01:59 (difference 1) and marked failed from 10:02:00 (difference 2).
        final Query q = session.createNativeQuery("""
                UPDATE commands_received
                   SET status = 'CONFIRMATION_FAILED'
                 WHERE (:id = 0 OR id = :id)
                   AND status = 'PENDING_FOR_CONFIRMATION'
                   AND TIMESTAMPDIFF(MINUTE, created_date, NOW()) >= 2
                """);
        // A null id becomes 0, which widens the update to all stale pending records rather than
        // matching none.
        q.setParameter("id", Optional.ofNullable(id).orElse(0L));
        q.executeUpdate();
    }

}
