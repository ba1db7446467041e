/*
 * Gives OfflineSyncer entities, keyed by UUID, only the standard JpaRepository operations.
 */
package com.privora.core.repository;

import com.privora.core.entities.OfflineSyncer;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OfflineSyncerRepository extends JpaRepository<OfflineSyncer, UUID> {
}
