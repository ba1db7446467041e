/*
 * Declares one contract for creating and updating orders, received commands, commands to send,
 * order detail adjustments, collections and current device status, plus several clean-up calls. It
 * holds no state and fixes no call order, so those rules belong to whatever implements it.
 */
package com.privora.core.service;

import com.privora.core.entities.Collection;
import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.CurrentDeviceStatus;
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

    /**
     * Takes orders grouped in a map keyed by received command and returns a map of the same key
     * and value types, so callers can keep each order list paired with its command.
     */
    Map<CommandReceived, List<Order>> orderServiceCreateAllFromCommandsReceived(Map<CommandReceived, List<Order>> ordersByCommandReceived);

    Order orderServiceCreatePayBack(Order order, Device device, Long latestOrderDetailId);

    Order orderServiceCreateAndSendCredits(Order order);

    void orderServiceCleanOrdersPendingToConfirm();

    void cleanCommandsReceivedPendingToConfirm();

    /**
     * Overload of the parameterless clean-up, scoped to a single received-command id.
     */
    void cleanCommandsReceivedPendingToConfirm(Long commandReceivedId);

    List<CommandReceived> saveAll(List<CommandReceived> commandsReceived);

    CommandReceived create(CommandReceived commandReceived);

    CommandReceived update(CommandReceived commandReceived);

    List<CommandToSend> saveAllCommandsToSend(List<CommandToSend> commandsToSend);

    CommandToSend createCommandToSend(CommandToSend commandToSend);

    CommandToSend updateCommandToSend(CommandToSend commandToSend);

    void cleanCommandsToSendWaitingToBeSent();

    /**
     * Narrows the clean-up of waiting commands to one device serial and one defined command type,
     * whereas the next overload narrows it by received-command id.
     */
    void cleanCommandsToSendWaitingToBeSent(String serial, DeviceCommandTypeDefinedValue commandType);

    void cleanCommandsToSendWaitingToBeSent(Long commandReceivedId);

    OrderDetailAdjustment createAdjustment(OrderDetailAdjustment adjustment);

    Collection collectionServiceCreate(Collection collection);

    Collection collectionServiceCollectPending(Collection collection);

    Collection collectionServiceApproveCollection(Collection collection);

    Collection collectionServiceDenyCollection(Collection collection);

    CurrentDeviceStatus currentDeviceStatusServiceCreate(CurrentDeviceStatus currentDeviceStatus);

    void currentDeviceStatusServiceUpdateLatestReportDate(String serial);

    void commandReceivedServiceMarkCommandsReceivedAsDuplicated();

}
