/*
 * Pages through CommandReceived rows; the one custom query selects those in status
 * COMMAND_WAITING_TO_BE_DECODED.
 */
package com.privora.core.repository;

import com.privora.core.entities.CommandReceived;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CommandReceivedRepository extends JpaRepository<CommandReceived, Long> {

  /**
   * Ordering by ascending id returns lower ids first and keeps a stable order between pages.
   */
  @Query("SELECT cr " +
          "FROM CommandReceived cr " +
          "WHERE cr.status = 'COMMAND_WAITING_TO_BE_DECODED' " +
          "ORDER BY cr.id ASC")
  Page<CommandReceived> findAllWaitingToBeDecoded(Pageable pageable);

}
