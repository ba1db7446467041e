/*
 * Stores received device commands and serves a lookup by id, serial and status plus a paged queue
 * of commands still waiting to be decoded.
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

    Optional<CommandReceived> findByIdAndSerialAndStatus(Long id, String serial,
                                                         StatusDefinedValue status);

    /**
     * The status is a fixed literal here, and ascending id hands out the oldest waiting rows first
     * across pages.
     */
    @Query("""
            SELECT cr
              FROM CommandReceived cr
             WHERE cr.status = 'COMMAND_WAITING_TO_BE_DECODED'
             ORDER BY cr.id ASC
            """)
    Page<CommandReceived> findAllWaitingToBeDecoded(Pageable pageable);
}
