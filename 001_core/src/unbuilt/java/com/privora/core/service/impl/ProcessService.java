/*
 * Looks up a process by name among ENABLED processes and creates or updates one by saving the
 * given entity as is. Create and update make the same save call, so whether a row is inserted or
 * updated depends on the entity, not on which method is called. Each write runs in a transaction
 * that is rolled back on any exception.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.Process;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.repository.ProcessRepository;
import com.privora.core.service.IProcessService;

import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProcessService implements IProcessService {

    private final ProcessRepository processRepository;

    public ProcessService(ProcessRepository processRepository) {
        this.processRepository = processRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Process> findEnabledByName(String name) {
        return processRepository.findByNameAndStatus(name, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Process create(Process process) {
        return processRepository.save(process);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Process update(Process process) {
        return processRepository.save(process);
    }
}
