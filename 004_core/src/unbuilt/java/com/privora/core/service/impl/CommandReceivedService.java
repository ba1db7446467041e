/*
 * Stores and maintains records of received commands in two layers. The public write and cleanup
 * methods carry Spring Retry annotations and hand the work to IReverseProxyService. The matching
 * methods ending in Tx write straight through the repository, or run a native SQL update, inside
 * their own transaction. Read methods run in read-only transactions against the repository. The
 * cleanup marks commands that have stayed in PENDING_FOR_CONFIRMATION for ten minutes or more as
 * CONFIRMATION_FAILED, either across the whole table or for a single id.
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
public class CommandReceivedService
        implements ICommandReceivedService {

    private final EntityManager entityManager;

    private final CommandReceivedRepository commandReceivedRepository;

    private final IReverseProxyService reverseProxyService;

    public CommandReceivedService(EntityManager entityManager, CommandReceivedRepository commandReceivedRepository,
                                  IReverseProxyService reverseProxyService) {
        this.entityManager = entityManager;
        this.commandReceivedRepository = commandReceivedRepository;
        this.reverseProxyService = reverseProxyService;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<CommandReceived> findPendingForConfirmationByIdAndSerial(Long id, String serial) {
        // The status is fixed to PENDING_FOR_CONFIRMATION, so a command with a matching id and
        // serial in any other status yields an empty result.
        return commandReceivedRepository.findByIdAndSerialAndStatus(id, serial, StatusDefinedValue.PENDING_FOR_CONFIRMATION);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<CommandReceived> findAllWaitingToBeDecoded(Pageable pageable) {
        return commandReceivedRepository.findAllWaitingToBeDecoded(pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<CommandReceived> findAllPendingForConfirmation(Pageable pageable) {
        return commandReceivedRepository.findAllPendingForConfirmation(pageable);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public List<CommandReceived> saveAll(List<CommandReceived> commandsReceived) {
        return reverseProxyService.saveAll(commandsReceived);
    }

    /**
     * Saves the whole list in one transaction. With rollbackFor = Exception.class, checked
     * exceptions roll back too, so an exception on any item undoes the entire batch.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<CommandReceived> saveAllTx(List<CommandReceived> commandsReceived) {
        return commandReceivedRepository.saveAll(commandsReceived);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public CommandReceived create(CommandReceived commandReceived) {
        return reverseProxyService.create(commandReceived);
    }

    @Transactional(rollbackFor = Exception.class)
    public CommandReceived createTx(CommandReceived commandReceived) {
        return commandReceivedRepository.save(commandReceived);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public CommandReceived update(CommandReceived commandReceived) {
        return reverseProxyService.update(commandReceived);
    }

    @Transactional(rollbackFor = Exception.class)
    public CommandReceived updateTx(CommandReceived commandReceived) {
        return commandReceivedRepository.save(commandReceived);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public void cleanCommandsReceivedPendingToConfirm() {
        reverseProxyService.cleanCommandsReceivedPendingToConfirm();
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public void cleanCommandsReceivedPendingToConfirm(Long id) {
        reverseProxyService.cleanCommandsReceivedPendingToConfirm(id);
    }

    @Transactional
    public void cleanCommandsReceivedPendingToConfirmTx() {
        // Zero acts as the match-all id in the SQL, so this variant fails every stale pending
        // command.
        cleanCommandsReceivedPendingToConfirmTx(0L);
    }

    @Transactional
    public void cleanCommandsReceivedPendingToConfirmTx(Long id) {
        Session session = entityManager.unwrap(Session.class);
        // When :id is 0 the first test is true for every row; otherwise only the row with that id
        // passes, and the status and age tests still apply. TIMESTAMPDIFF counts whole minutes. A
        // row created at 12:00:00 is untouched at 12:09:59 (diff 9) and is updated from 12:10:00
        // (diff 10).
        Query q = session.createNativeQuery("UPDATE commands_received\n" +
                        "   SET status = 'CONFIRMATION_FAILED'\n" +
                        " WHERE (:id = 0 OR id = :id)\n" +
                        "   AND status = 'PENDING_FOR_CONFIRMATION'\n" +
                        "   AND TIMESTAMPDIFF(MINUTE, created_date, NOW()) >= 10\n");
        // A null id is turned into 0, so passing null cleans every stale row rather than none.
        q.setParameter("id", Optional.ofNullable(id).orElse(0L));
        q.executeUpdate();
    }
}
