/*
 * Service contract for outgoing commands. It fetches the next command for a device serial, pages
 * commands waiting to be encoded, and saves commands in batches.
 */
package com.privora.core.service;

import com.privora.core.entities.CommandToSend;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ICommandToSendService extends IEntityService<CommandToSend, Long> {

    /**
     * Returns an Optional, so a serial with nothing queued gives an empty value.
     */
    Optional<CommandToSend> findNextCommandToSendByDeviceSerial(String deviceSerial);

    Page<CommandToSend> findAllWaitingToBeEncoded(Pageable pageable);

    List<CommandToSend> saveAll(List<CommandToSend> commandsToSend);
}
