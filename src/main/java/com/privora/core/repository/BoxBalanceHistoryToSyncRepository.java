/*
 * Exposes only the CRUD and paging methods inherited from JpaRepository for
 * BoxBalanceHistoryToSync rows keyed by a Long id.
 */
package com.privora.core.repository;

import com.privora.core.entities.BoxBalanceHistoryToSync;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BoxBalanceHistoryToSyncRepository extends JpaRepository<BoxBalanceHistoryToSync, Long> {
}
