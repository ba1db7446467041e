/*
 * Persists BoxBalanceHistoryToSync records by passing them to the injected repository inside a
 * transaction.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.BoxBalanceHistoryToSync;
import com.privora.core.repository.BoxBalanceHistoryToSyncRepository;
import com.privora.core.service.IBoxBalanceHistoryToSyncService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BoxBalanceHistoryToSyncService implements IBoxBalanceHistoryToSyncService {

    private final BoxBalanceHistoryToSyncRepository boxBalanceHistoryToSyncRepository;

    public BoxBalanceHistoryToSyncService(BoxBalanceHistoryToSyncRepository boxBalanceHistoryToSyncRepository) {
        this.boxBalanceHistoryToSyncRepository = boxBalanceHistoryToSyncRepository;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public BoxBalanceHistoryToSync create(BoxBalanceHistoryToSync boxBalanceHistoryToSync) {
        // Callers should keep the returned entity, because Spring Data save may return a different
        // instance from the one passed in.
        return boxBalanceHistoryToSyncRepository.save(boxBalanceHistoryToSync);
    }

}
