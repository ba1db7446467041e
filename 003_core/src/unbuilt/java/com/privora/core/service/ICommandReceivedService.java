/*
 * Declares the CommandReceived service contract on IEntityService with Long as the second type
 * argument. It adds an id-and-serial lookup, a paged query, a batch save and two cleanup
 * operations, one of them scoped by a user id.
 */
package com.privora.core.service;

import com.privora.core.entities.CommandReceived;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ICommandReceivedService extends IEntityService<CommandReceived, Long> {

    Optional<CommandReceived> findPendingForConfirmationByIdAndSerial(Long id, String serial);

    Page<CommandReceived> findAllWaitingToBeDecoded(final Pageable pageable);

    List<CommandReceived> saveAll(List<CommandReceived> commandsReceived);

    void cleanCommandsReceivedPendingToConfirm();

    void cleanCommandsReceivedPendingToConfirm(Long userId);

}
