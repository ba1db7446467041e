/*
 * Declares the EngineProcess service, adding an Optional lookup by name to IEntityService.
 */
package com.privora.core.service;

import com.privora.core.entities.EngineProcess;

import java.util.Optional;

public interface IEngineProcessService extends IEntityService<EngineProcess, Long> {

    Optional<EngineProcess> findEnabledByName(String name);

}
