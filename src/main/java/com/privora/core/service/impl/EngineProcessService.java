/*
 * Looks up enabled engine processes by name and saves them through the repository, with writes in
 * transactions that roll back on any exception.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.EngineProcess;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.repository.EngineProcessRepository;
import com.privora.core.service.IEngineProcessService;

import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EngineProcessService implements IEngineProcessService {

    private final EngineProcessRepository engineProcessRepository;
    
    public EngineProcessService(final EngineProcessRepository engineProcessRepository) {
        this.engineProcessRepository = engineProcessRepository;
    }
    
    @Override
    @Transactional(readOnly = true)
    public Optional<EngineProcess> findEnabledByName(final String name) {
        // Empty when no process with that name is enabled.
        return engineProcessRepository.findByNameAndStatus(name, StatusDefinedValue.ENABLED);
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public EngineProcess create(final EngineProcess engineProcess) {
        // Create and update both call save, which Spring Data treats as an insert or a merge
        // depending on whether the entity is new, so the two methods behave the same.
        return engineProcessRepository.save(engineProcess);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public EngineProcess update(final EngineProcess engineProcess) {
        return engineProcessRepository.save(engineProcess);
    }

}
