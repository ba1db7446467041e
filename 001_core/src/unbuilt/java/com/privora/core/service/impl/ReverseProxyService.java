/*
 * Forwards calls for orders, received and outgoing device commands, order detail adjustments,
 * collections and device status to the matching Tx-suffixed method on one of six injected
 * services, and returns whatever that method returns. Order methods that take an order or a
 * collection of orders first pass the argument through GeneralUtil.clone and hand the result on,
 * not the caller's object. Every other method forwards its arguments unchanged. The class keeps no
 * state of its own beyond the service references set once in the constructor.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.Collection;
import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.CurrentDeviceStatus;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.OrderDetailAdjustment;
import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
import com.privora.core.service.IReverseProxyService;
import com.privora.core.util.GeneralUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ReverseProxyService implements IReverseProxyService {

    private final OrderService orderService;

    private final CommandReceivedService commandReceivedService;

    private final CommandToSendService commandToSendService;

    private final OrderDetailAdjustmentService orderDetailAdjustmentService;

    private final CollectionService collectionService;

    private final CurrentDeviceStatusService currentDeviceStatusService;

    public ReverseProxyService(@Lazy OrderService orderService, @Lazy CommandReceivedService commandReceivedService, @Lazy CommandToSendService commandToSendService, @Lazy OrderDetailAdjustmentService orderDetailAdjustmentService, @Lazy CollectionService collectionService, @Lazy CurrentDeviceStatusService currentDeviceStatusService) {
        this.orderService = orderService;
        this.commandReceivedService = commandReceivedService;
        this.commandToSendService = commandToSendService;
        this.orderDetailAdjustmentService = orderDetailAdjustmentService;
        this.collectionService = collectionService;
        this.currentDeviceStatusService = currentDeviceStatusService;
    }

    @Override
    public Order orderServiceCreate(Order order) {
        // The service receives the value GeneralUtil.clone returns, not the caller's order, so
        // whatever createTx does to its argument acts on that returned object.
        Order clonedOrder = GeneralUtil.clone(order);
        return this.orderService.createTx(clonedOrder);
    }

    @Override
    public Order orderServiceUpdate(Order order) {
        Order clonedOrder = GeneralUtil.clone(order);
        return this.orderService.updateTx(clonedOrder);
    }

    @Override
    public Map<CommandReceived, List<Order>> orderServiceCreateAllFromCommandsReceived(Map<CommandReceived, List<Order>> commandReceivedOrdersMap) {
        // The raw cast requires the caller's map to be a HashMap or subclass at runtime. A TreeMap
        // or a Map.of result throws ClassCastException before any cloning or service call happens.
        Map<CommandReceived, List<Order>> clonedCommandReceivedOrdersMap = GeneralUtil.clone((HashMap) commandReceivedOrdersMap);
        return this.orderService.createAllFromCommandsReceivedTx(clonedCommandReceivedOrdersMap);
    }

    @Override
    public List<Order> orderServiceCreateAll(List<Order> orders) {
        // The same rule holds for lists: an ArrayList or subclass passes, but a List.of or
        // Arrays.asList result throws ClassCastException here.
        List<Order> clonedOrders = GeneralUtil.clone((ArrayList) orders);
        return this.orderService.createAllTx(clonedOrders);
    }

    @Override
    public List<Order> orderServiceUpdateAll(List<Order> orders) {
        List<Order> clonedOrders = GeneralUtil.clone((ArrayList) orders);
        return this.orderService.updateAllTx(clonedOrders);
    }

    @Override
    public Order orderServiceCreatePayBack(Order order, Device device, Long lastOrderDetailIdFromPayBack) {
        // Only the order goes through clone, while device and lastOrderDetailIdFromPayBack reach
        // createPayBackTx exactly as given.
        Order clonedOrder = GeneralUtil.clone(order);
        return this.orderService.createPayBackTx(clonedOrder, device, lastOrderDetailIdFromPayBack);
    }

    @Override
    public Order orderServiceCreateAndSendCredits(Order order) {
        Order clonedOrder = GeneralUtil.clone(order);
        return this.orderService.createAndSendCreditsTx(clonedOrder);
    }

    @Override
    public void orderServiceCleanOrdersPendingToConfirm() {
        this.orderService.cleanOrdersPendingToConfirmTx();
    }

    @Override
    public void cleanCommandsReceivedPendingToConfirm() {
        this.commandReceivedService.cleanCommandsReceivedPendingToConfirmTx();
    }

    @Override
    public void cleanCommandsReceivedPendingToConfirm(Long id) {
        // This overload narrows the cleanup by an id and goes to a separate single-argument
        // service method, not to the no-argument one used above.
        this.commandReceivedService.cleanCommandsReceivedPendingToConfirmTx(id);
    }

    @Override
    public List<CommandReceived> saveAll(List<CommandReceived> commandsReceived) {
        // This method and all later ones skip GeneralUtil.clone, so the service works on the
        // caller's own objects.
        return this.commandReceivedService.saveAllTx(commandsReceived);
    }

    @Override
    public CommandReceived create(CommandReceived commandReceived) {
        return this.commandReceivedService.createTx(commandReceived);
    }

    @Override
    public CommandReceived update(CommandReceived commandReceived) {
        return this.commandReceivedService.updateTx(commandReceived);
    }

    @Override
    public List<CommandToSend> saveAllCommandsToSend(List<CommandToSend> commandsToSend) {
        return this.commandToSendService.saveAllTx(commandsToSend);
    }

    @Override
    public CommandToSend createCommandToSend(CommandToSend commandsToSend) {
        return this.commandToSendService.createTx(commandsToSend);
    }

    @Override
    public CommandToSend updateCommandToSend(CommandToSend commandToSend) {
        return this.commandToSendService.updateTx(commandToSend);
    }

    /**
     * Three overloads share this name and are chosen at compile time by argument types: none, a
     * serial plus a command type, or a Long id. Each maps to the service overload with the same
     * parameters.
     */
    @Override
    public void cleanCommandsToSendWaitingToBeSent() {
        this.commandToSendService.cleanCommandsToSendWaitingToBeSentTx();
    }

    @Override
    public void cleanCommandsToSendWaitingToBeSent(String serial, DeviceCommandTypeDefinedValue cmdType) {
        this.commandToSendService.cleanCommandsToSendWaitingToBeSentTx(serial, cmdType);
    }

    @Override
    public void cleanCommandsToSendWaitingToBeSent(Long id) {
        this.commandToSendService.cleanCommandsToSendWaitingToBeSentTx(id);
    }

    @Override
    public OrderDetailAdjustment createAdjustment(OrderDetailAdjustment orderDetailAdjustment) {
        return this.orderDetailAdjustmentService.createTx(orderDetailAdjustment);
    }

    /**
     * Collection here is the imported entity com.privora.core.entities.Collection, not
     * java.util.Collection, which this file never imports.
     */
    @Override
    public Collection collectionServiceCreate(Collection collection) {
        return this.collectionService.createTx(collection);
    }

    @Override
    public Collection collectionServiceCollectPending(Collection collection) {
        return this.collectionService.collectPendingTx(collection);
    }

    @Override
    public Collection collectionServiceApproveCollection(Collection collection) {
        return this.collectionService.approveCollectionTx(collection);
    }

    @Override
    public Collection collectionServiceDenyCollection(Collection collection) {
        return this.collectionService.denyCollectionTx(collection);
    }

    @Override
    public CurrentDeviceStatus currentDeviceStatusServiceCreate(CurrentDeviceStatus currentDeviceStatus) {
        return this.currentDeviceStatusService.createTx(currentDeviceStatus);
    }

    @Override
    public void currentDeviceStatusServiceUpdateLatestReportDate(String serial) {
        this.currentDeviceStatusService.updateLatestReportDateTx(serial);
    }

    @Override
    public void commandReceivedServiceMarkCommandsReceivedAsDuplicated() {
        // Like the clean methods, this takes no input and returns nothing, so which commands count
        // as duplicated is decided entirely inside the service.
        this.commandReceivedService.markCommandsReceivedAsDuplicatedTx();
    }
}
