/*
 * Declares the CommandToSend service contract on IEntityService with a Long type argument. It adds
 * Optional lookups keyed by device serial, a paged query, a batch save and three cleanup overloads
 * that differ in scope.
 */
package com.privora.core.service;

import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.device.command.DeviceCommandType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ICommandToSendService extends IEntityService<CommandToSend, Long> {

    /**
     * The second parameter is named finishTotal but accepts any DeviceCommandType value.
     */
    Optional<CommandToSend> findNextCommandToSendByDeviceSerialAndType(String serial, DeviceCommandType finishTotal);

    Optional<CommandToSend> findCreditsSentToConfirmByIdAndSerial(Long id, String serial);

    Page<CommandToSend> findAllWaitingToBeEncoded(final Pageable pageable);

    List<CommandToSend> saveAll(List<CommandToSend> commandsToSend);

    void cleanCommandsToSendWaitingToBeSent();

    void cleanCommandsToSendWaitingToBeSent(Long userId);

    void cleanCommandsToSendWaitingToBeSent(String serial, DeviceCommandType command);

}
