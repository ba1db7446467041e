/*
 * Defines the command-to-send service: it finds the next command of a type for a device serial and
 * a sent credits command to confirm. It also pages commands awaiting encoding, saves batches, and
 * cleans up waiting commands for all rows, one id, or one serial and type.
 */
package com.privora.core.service;

import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ICommandToSendService
        extends IEntityService<CommandToSend, Long> {

    Optional<CommandToSend> findNextCommandToSendByDeviceSerialAndType(String deviceSerialNum, DeviceCommandTypeDefinedValue type);

    Optional<CommandToSend> findCreditsSentToConfirmByIdAndSerial(Long commandToSendId, String serial);

    Page<CommandToSend> findAllWaitingToBeEncoded(Pageable pageable);

    List<CommandToSend> saveAll(List<CommandToSend> commandsToSend);

    void cleanCommandsToSendWaitingToBeSent();

    void cleanCommandsToSendWaitingToBeSent(Long id);

    void cleanCommandsToSendWaitingToBeSent(String serial, DeviceCommandTypeDefinedValue cmdType);
}
