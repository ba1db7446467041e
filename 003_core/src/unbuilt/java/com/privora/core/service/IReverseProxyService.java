/*
 * Declares a standalone contract that does not extend IEntityService and groups order,
 * received-command and command-to-send operations behind one interface. Its methods take the same
 * parameter types as their counterparts in IOrderService, ICommandReceivedService and
 * ICommandToSendService. For example, orderServiceCreatePayBack matches createPayBack.
 */
package com.privora.core.service;

import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.device.command.DeviceCommandType;

import java.util.List;
import java.util.Map;

public interface IReverseProxyService {

    Order orderServiceCreate(Order order);

    Order orderServiceUpdate(Order order);

    List<Order> orderServiceCreateAll(List<Order> order);

    List<Order> orderServiceUpdateAll(List<Order> order);

    Map<CommandReceived, List<Order>> orderServiceCreateAllFromCommandsReceived(Map<CommandReceived, List<Order>> commandReceivedOrders);

    Order orderServiceCreatePayBack(Order order, Device device, Long payback);

    Order orderServiceCreateAndSendCredits(Order order);

    void orderServiceCleanOrdersPendingToConfirm();

    void cleanCommandsReceivedPendingToConfirm();

    /**
     * Takes a Long named companyDeviceId, where the ICommandReceivedService overload names its
     * Long userId.
     */
    void cleanCommandsReceivedPendingToConfirm(Long companyDeviceId);

    /**
     * Batch-saves received commands; the batch save for commands to send is the separately named
     * saveAllCommandsToSend.
     */
    List<CommandReceived> saveAll(List<CommandReceived> commandsReceived);

    CommandReceived create(CommandReceived commandReceived);

    CommandReceived update(CommandReceived commandReceived);

    List<CommandToSend> saveAllCommandsToSend(List<CommandToSend> commandToSend);

    CommandToSend createCommandToSend(CommandToSend commandToSend);

    CommandToSend updateCommandToSend(CommandToSend commandToSend);

    void cleanCommandsToSendWaitingToBeSent();

    void cleanCommandsToSendWaitingToBeSent(String companyDeviceSerial, DeviceCommandType type);

    void cleanCommandsToSendWaitingToBeSent(Long companyDeviceId);
}
