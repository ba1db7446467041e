/*
 * Declares the BoxBalanceHistoryToSync service with no methods beyond IEntityService over Long.
 */
package com.privora.core.service;

import com.privora.core.entities.BoxBalanceHistoryToSync;

public interface IBoxBalanceHistoryToSyncService extends IEntityService<BoxBalanceHistoryToSync, Long> {
}
