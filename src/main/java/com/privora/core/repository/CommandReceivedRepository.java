/*
 * Queries received device commands by status. It serves two paged queues read oldest first by
 * ascending id, plus a lookup that succeeds only when the id, serial and status all match.
 */
package com.privora.core.repository;

import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CommandReceivedRepository extends JpaRepository<CommandReceived, Long> {

    public Optional<CommandReceived> findByIdAndSerialAndStatus(Long id, String serial, StatusDefinedValue status);

    /**
     * Pages through commands still waiting to be decoded. Ordering by id keeps the page boundaries
     * stable while the set of waiting commands is unchanged.
     */
    @Query("""
      SELECT cr
        FROM CommandReceived cr
       WHERE cr.status = 'COMMAND_WAITING_TO_BE_DECODED'
       ORDER BY cr.id ASC
      """)
    public Page<CommandReceived> findAllWaitingToBeDecoded(Pageable pageable);

    /**
     * Pages through commands pending confirmation, with the same ascending-id order as the decode
     * queue.
     */
    @Query("""
      SELECT cr
        FROM CommandReceived cr
       WHERE cr.status = 'PENDING_FOR_CONFIRMATION'
       ORDER BY cr.id ASC
      """)
    public Page<CommandReceived> findAllPendingForConfirmation(Pageable pageable);

}
