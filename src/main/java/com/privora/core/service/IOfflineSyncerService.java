/*
 * Declares the OfflineSyncer service on IEntityService with UUID, not Long, as the type argument.
 */
package com.privora.core.service;

import com.privora.core.entities.OfflineSyncer;

import java.util.UUID;

public interface IOfflineSyncerService extends IEntityService<OfflineSyncer, UUID> {
}
