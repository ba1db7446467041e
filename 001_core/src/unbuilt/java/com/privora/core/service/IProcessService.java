/*
 * Service contract for processes. It adds a lookup of an enabled process by name to the generic
 * entity operations.
 */
package com.privora.core.service;

import java.util.Optional;

public interface IProcessService extends IEntityService<com.privora.core.entities.Process, Long> {

    Optional<com.privora.core.entities.Process> findEnabledByName(String name);

}
