/*
 * Spring Data repository for Process entities keyed by Long. Its one derived query finds a process
 * by exact name and status.
 */
package com.privora.core.repository;

import com.privora.core.entities.status.StatusDefinedValue;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProcessRepository extends JpaRepository<com.privora.core.entities.Process, Long> {

    /**
     * The result is an Optional, so a missing name and status pair gives an empty value rather
     * than null.
     */
    Optional<com.privora.core.entities.Process> findByNameAndStatus(String name, StatusDefinedValue status);

}
