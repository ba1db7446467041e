/*
 * Thin transactional wrapper over CommandReceivedRepository: it pages received commands still
 * waiting to be decoded and saves them one at a time or in batches. Reads run read-only, and
 * writes roll back on any exception.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.CommandReceived;
import com.privora.core.repository.CommandReceivedRepository;
import com.privora.core.service.ICommandReceivedService;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CommandReceivedService implements ICommandReceivedService {

    private final CommandReceivedRepository commandReceivedRepository;

    public CommandReceivedService(CommandReceivedRepository commandReceivedRepository) {
        this.commandReceivedRepository = commandReceivedRepository;
    }

    /**
     * Which rows count as waiting to be decoded is decided by the repository query; this method
     * only applies the page request.
     */
    @Override
    @Transactional(readOnly = true)
    public Page<CommandReceived> findAllWaitingToBeDecoded(Pageable pageable) {
        return commandReceivedRepository.findAllWaitingToBeDecoded(pageable);
    }

    /**
     * The whole list is saved in one transaction, so an exception on any element rolls back all of
     * them.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<CommandReceived> saveAll(List<CommandReceived> commandsReceived) {
        return commandReceivedRepository.saveAll(commandsReceived);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommandReceived create(CommandReceived commandReceived) {
        return commandReceivedRepository.save(commandReceived);
    }

}
