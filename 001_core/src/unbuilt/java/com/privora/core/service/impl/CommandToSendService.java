/*
 * Transactional wrapper over CommandToSendRepository for the outgoing command queue: it fetches
 * the next command for one device serial, pages commands still waiting to be encoded, and saves
 * single or batched changes. Writes roll back on any exception.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.CommandToSend;
import com.privora.core.repository.CommandToSendRepository;
import com.privora.core.service.ICommandToSendService;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CommandToSendService implements ICommandToSendService {

    private final CommandToSendRepository commandToSendRepository;

    public CommandToSendService(CommandToSendRepository commandToSendRepository) {
        this.commandToSendRepository = commandToSendRepository;
    }

    /**
     * Returns at most one command for the serial; an empty Optional means the repository query
     * found nothing pending for that device.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<CommandToSend> findNextCommandToSendByDeviceSerial(String serial) {
        return commandToSendRepository.findNextCommandToSendByDeviceSerial(serial);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<CommandToSend> findAllWaitingToBeEncoded(Pageable pageable) {
        return commandToSendRepository.findAllWaitingToBeEncoded(pageable);
    }

    /**
     * A failure on any element rolls back the whole batch.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<CommandToSend> saveAll(List<CommandToSend> commandsToSend) {
        return commandToSendRepository.saveAll(commandsToSend);
    }

    /**
     * Update is a plain save, so an entity without an id would be inserted rather than updated.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommandToSend update(CommandToSend commandToSend) {
        return commandToSendRepository.save(commandToSend);
    }

}
