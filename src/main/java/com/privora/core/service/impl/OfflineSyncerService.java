/*
 * Saves new offline-syncer records through the repository in a transaction that rolls back on any
 * exception, checked ones included.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.OfflineSyncer;
import com.privora.core.repository.OfflineSyncerRepository;
import com.privora.core.service.IOfflineSyncerService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OfflineSyncerService implements IOfflineSyncerService {

    private final OfflineSyncerRepository offlineSyncerRepository;
    
    public OfflineSyncerService(final OfflineSyncerRepository offlineSyncerRepository) {
        this.offlineSyncerRepository = offlineSyncerRepository;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public OfflineSyncer create(final OfflineSyncer offlineSyncer) {
        // Returns the instance from the repository save, which may differ from the one passed in
        // and is the one to use afterwards.
        return offlineSyncerRepository.save(offlineSyncer);
    }

}
