/*
 * Defines the received-command service: lookup by id and serial in the pending-confirmation state,
 * pages of commands to decode or to confirm, batch save, and cleanup of pending commands either
 * across all rows or for one id.
 */
package com.privora.core.service;

import com.privora.core.entities.CommandReceived;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ICommandReceivedService
        extends IEntityService<CommandReceived, Long> {

    Optional<CommandReceived> findPendingForConfirmationByIdAndSerial(Long id, String serial);

    Page<CommandReceived> findAllWaitingToBeDecoded(Pageable pageable);

    Page<CommandReceived> findAllPendingForConfirmation(Pageable pageable);

    List<CommandReceived> saveAll(List<CommandReceived> commandsReceived);

    void cleanCommandsReceivedPendingToConfirm();

    void cleanCommandsReceivedPendingToConfirm(Long id);
}
