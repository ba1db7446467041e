/*
 * Keeps the queue of commands to be sent to devices. Public writes and cleanups retry through
 * IReverseProxyService, and the methods ending in Tx do the repository or native SQL work inside
 * their own transaction. The lookups find the next command of a type for a device serial, find a
 * sent credits command awaiting confirmation, and page commands waiting to be encoded. The cleanup
 * moves rows that have sat in COMMAND_WAITING_TO_BE_SENT for ten minutes or more to
 * CONFIRMATION_FAILED. It can act on the whole table, on one id, or on the next command for a
 * given serial and type.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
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
public class CommandToSendService
        implements ICommandToSendService {

    private final EntityManager entityManager;

    private final CommandToSendRepository commandToSendRepository;

    private final IReverseProxyService reverseProxyService;

    public CommandToSendService(EntityManager entityManager, CommandToSendRepository commandToSendRepository,
                                IReverseProxyService reverseProxyService) {
        this.entityManager = entityManager;
        this.commandToSendRepository = commandToSendRepository;
        this.reverseProxyService = reverseProxyService;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<CommandToSend> findCreditsSentToConfirmByIdAndSerial(Long commandToSendId, String serial) {
        // The command type is pinned to CREDITS and the status to COMMAND_SENT, so the caller
        // supplies only the id and serial. The repository receives them in the order id, serial,
        // type, status.
        return commandToSendRepository.findPendingForOrFailedConfirmationByIdAndCommandTypeAndSerialAndStatus(
                commandToSendId, serial, DeviceCommandTypeDefinedValue.CREDITS, StatusDefinedValue.COMMAND_SENT);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<CommandToSend> findNextCommandToSendByDeviceSerialAndType(String serial, DeviceCommandTypeDefinedValue cmdType) {
        // The type is passed as its enum name string, so a null cmdType throws
        // NullPointerException before any query runs.
        return commandToSendRepository.findNextCommandToSendByDeviceSerialAndType(serial, cmdType.name());
    }

    @Override
    @Transactional(readOnly = true)
    public Page<CommandToSend> findAllWaitingToBeEncoded(Pageable pageable) {
        return commandToSendRepository.findAllWaitingToBeEncoded(pageable);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public List<CommandToSend> saveAll(List<CommandToSend> commandsToSend) {
        return reverseProxyService.saveAllCommandsToSend(commandsToSend);
    }

    @Transactional(rollbackFor = Exception.class)
    public List<CommandToSend> saveAllTx(List<CommandToSend> commandsToSend) {
        return commandToSendRepository.saveAll(commandsToSend);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public CommandToSend update(CommandToSend commandToSend) {
        return reverseProxyService.updateCommandToSend(commandToSend);
    }

    @Transactional(rollbackFor = Exception.class)
    public CommandToSend updateTx(CommandToSend commandToSend) {
        return commandToSendRepository.save(commandToSend);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public CommandToSend create(CommandToSend commandsToSend) {
        return reverseProxyService.createCommandToSend(commandsToSend);
    }

    @Transactional(rollbackFor = Exception.class)
    public CommandToSend createTx(CommandToSend commandsToSend) {
        return commandToSendRepository.save(commandsToSend);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public void cleanCommandsToSendWaitingToBeSent() {
        reverseProxyService.cleanCommandsToSendWaitingToBeSent();
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public void cleanCommandsToSendWaitingToBeSent(String serial, DeviceCommandTypeDefinedValue cmdType) {
        reverseProxyService.cleanCommandsToSendWaitingToBeSent(serial, cmdType);
    }

    @Override
    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public void cleanCommandsToSendWaitingToBeSent(Long id) {
        reverseProxyService.cleanCommandsToSendWaitingToBeSent(id);
    }

    @Transactional
    public void cleanCommandsToSendWaitingToBeSentTx() {
        // Passes 0, which the SQL treats as match-all, so every stale waiting command is marked
        // failed.
        cleanCommandsToSendWaitingToBeSentTx(0L);
    }

    @Transactional
    public void cleanCommandsToSendWaitingToBeSentTx(String serial, DeviceCommandTypeDefinedValue cmdType) {
        // Targets only the single next command for this serial and type, and changes nothing if
        // there is none. The found row still has to pass the status and ten-minute age checks in
        // the SQL, so a fresh command stays untouched. The lookup runs inside this method's
        // transaction.
        findNextCommandToSendByDeviceSerialAndType(serial, cmdType).ifPresent(commandToSend ->
                cleanCommandsToSendWaitingToBeSentTx(commandToSend.getId()));
    }

    @Transactional
    public void cleanCommandsToSendWaitingToBeSentTx(Long id) {
        Session session = entityManager.unwrap(Session.class);
        // When :id is 0 the first test is true for all rows; otherwise only that id matches.
        // TIMESTAMPDIFF counts whole minutes. A row created at 08:00:00 is still waiting at
        // 08:09:59 (diff 9) and is marked failed from 08:10:00 (diff 10).
        Query q = session.createNativeQuery("UPDATE commands_to_send\n" +
                        "   SET status = 'CONFIRMATION_FAILED'\n" +
                        " WHERE (:id = 0 OR id = :id)\n" +
                        "   AND status = 'COMMAND_WAITING_TO_BE_SENT'\n" +
                        "   AND TIMESTAMPDIFF(MINUTE, created_date, NOW()) >= 10\n");
        // A null id becomes 0 and therefore cleans every stale row, not none.
        q.setParameter("id", Optional.ofNullable(id).orElse(0L));
        q.executeUpdate();
    }
}
