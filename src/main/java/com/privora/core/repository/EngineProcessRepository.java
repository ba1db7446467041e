/*
 * Fetches an engine process by its name and status, on top of the standard JpaRepository
 * operations.
 */
package com.privora.core.repository;

import com.privora.core.entities.EngineProcess;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface EngineProcessRepository extends JpaRepository<EngineProcess, Long> {
    Optional<EngineProcess> findByNameAndStatus(String name, StatusDefinedValue status);
}
