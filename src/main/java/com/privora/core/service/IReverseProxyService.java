/*
 * Gathers into one delegate the write and cleanup operations for orders, received commands,
 * commands to send, order detail adjustments and async process requests. Order members cover
 * single and batch create or update, orders built from received commands, pay-back and
 * send-credits orders, and cleanup of pending orders. CommandReceivedService and
 * CommandToSendService call the command members from their retryable methods. Cleanup comes in a
 * match-all form and in forms narrowed by an id, and for commands to send also by serial and
 * command type.
 */
package com.privora.core.service;

import com.privora.core.entities.AsyncProcessRequest;
import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.OrderDetailAdjustment;
import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;

import java.util.List;
import java.util.Map;

public interface IReverseProxyService {

    Order orderServiceCreate(Order order);

    Order orderServiceUpdate(Order order);

    List<Order> orderServiceCreateAll(List<Order> orders);

    List<Order> orderServiceUpdateAll(List<Order> orders);

    Map<CommandReceived, List<Order>> orderServiceCreateAllFromCommandsReceived(Map<CommandReceived, List<Order>> initOrdersMap);

    Order orderServiceCreatePayBack(Order refundOrder, Device slotDevice, Long confirmedCommandReceivedId);

    Order orderServiceCreateAndSendCredits(Order order);

    void orderServiceCleanOrdersPendingToConfirm();


    void cleanCommandsReceivedPendingToConfirm();

    void cleanCommandsReceivedPendingToConfirm(Long commandReceivedId);

    List<CommandReceived> saveAll(List<CommandReceived> commandsReceived);

    CommandReceived create(CommandReceived commandReceived);

    CommandReceived update(CommandReceived commandReceived);


    List<CommandToSend> saveAllCommandsToSend(List<CommandToSend> commandsToSend);

    CommandToSend createCommandToSend(CommandToSend commandsToSend);

    CommandToSend updateCommandToSend(CommandToSend commandsToSend);

    void cleanCommandsToSendWaitingToBeSent();

    void cleanCommandsToSendWaitingToBeSent(String serialNum, DeviceCommandTypeDefinedValue command);

    void cleanCommandsToSendWaitingToBeSent(Long commandToSendId);

    OrderDetailAdjustment createAdjustment(OrderDetailAdjustment adjustment);

    List<AsyncProcessRequest> asyncProcessRequestSaveAll(List<AsyncProcessRequest> asyncProcessRequests);
}
