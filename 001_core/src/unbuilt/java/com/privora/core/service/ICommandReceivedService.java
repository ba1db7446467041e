/*
 * Service contract for received commands. On top of the generic entity operations, it adds a paged
 * lookup of commands waiting to be decoded and a batch save.
 */
package com.privora.core.service;

import com.privora.core.entities.CommandReceived;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ICommandReceivedService extends IEntityService<CommandReceived, Long> {
    Page<CommandReceived> findAllWaitingToBeDecoded(Pageable pageable);

    List<CommandReceived> saveAll(List<CommandReceived> commandReceived);
}
