/*
 * Forwards persistence calls to the order, received-command, command-to-send, adjustment and
 * async-request services, always calling the target's Tx-suffixed method. Order operations first
 * copy their argument with GeneralUtil.clone and hand the copy to the target. Every other
 * operation passes the caller's objects through unchanged. Because calls go through this separate
 * bean, each one enters the target through its Spring proxy rather than as a call within the same
 * object, and the target's result is returned as is.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.AsyncProcessRequest;
import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.CommandToSend;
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

	private final AsyncProcessRequestService asyncProcessRequestService;

	public ReverseProxyService(@Lazy OrderService orderService, @Lazy CommandReceivedService commandReceivedService, @Lazy CommandToSendService commandToSendService, @Lazy OrderDetailAdjustmentService orderDetailAdjustmentService, @Lazy AsyncProcessRequestService asyncProcessRequestService) {
		this.orderService = orderService;
		this.commandReceivedService = commandReceivedService;
		this.commandToSendService = commandToSendService;
		this.orderDetailAdjustmentService = orderDetailAdjustmentService;
		this.asyncProcessRequestService = asyncProcessRequestService;
	}

	@Override
	public Order orderServiceCreate(Order order) {
		// The target receives a copy rather than the caller's instance; the returned order is
		// whatever the target produces from that copy.
		Order clonedOrder = GeneralUtil.clone(order);
		return orderService.createTx(clonedOrder);
	}

	@Override
	public Order orderServiceUpdate(Order order) {
		Order clonedOrder = GeneralUtil.clone(order);
		return orderService.updateTx(clonedOrder);
	}

	@Override
	public Map<CommandReceived, List<Order>> orderServiceCreateAllFromCommandsReceived(
			Map<CommandReceived, List<Order>> commandReceivedOrdersMap) {
		// The cast requires callers to pass a HashMap; any other Map implementation fails here
		// with ClassCastException, before the target is reached.
		Map<CommandReceived, List<Order>> clonedCommandReceivedOrdersMap =
				GeneralUtil.clone((HashMap<CommandReceived, List<Order>>)commandReceivedOrdersMap);
		return orderService.createAllFromCommandsReceivedTx(clonedCommandReceivedOrdersMap);
	}

	@Override
	public List<Order> orderServiceCreateAll(List<Order> orders) {
		// The cast requires an ArrayList; other List types, such as an immutable list, fail with
		// ClassCastException before anything is saved.
		List<Order> clonedOrders = GeneralUtil.clone((ArrayList<Order>)orders);
		return orderService.createAllTx(clonedOrders);
	}

	@Override
	public List<Order> orderServiceUpdateAll(List<Order> orders) {
		// This has the same ArrayList requirement as orderServiceCreateAll.
		List<Order> clonedOrders = GeneralUtil.clone((ArrayList<Order>)orders);
		return orderService.updateAllTx(clonedOrders);
	}

	@Override
	public Order orderServiceCreatePayBack(Order order, Device device, Long lastOrderDetailIdFromPayBack) {
		Order clonedOrder = GeneralUtil.clone(order);
		// Only the order is copied; the device and the id are passed through as given.
		return orderService.createPayBackTx(clonedOrder, device, lastOrderDetailIdFromPayBack);
	}

	@Override
	public Order orderServiceCreateAndSendCredits(Order order) {
		Order clonedOrder = GeneralUtil.clone(order);
		return orderService.createAndSendCreditsTx(clonedOrder);
	}

	@Override
	public void orderServiceCleanOrdersPendingToConfirm() {
		orderService.cleanOrdersPendingToConfirmTx();
	}

	@Override
	public void cleanCommandsReceivedPendingToConfirm() {
		commandReceivedService.cleanCommandsReceivedPendingToConfirmTx();
	}

	@Override
	public void cleanCommandsReceivedPendingToConfirm(Long id) {
		// This overload passes the id along to the target, unlike the no-argument variant above.
		commandReceivedService.cleanCommandsReceivedPendingToConfirmTx(id);
	}

	@Override
	public List<CommandReceived> saveAll(List<CommandReceived> commandsReceived) {
		// Command lists are not cloned, so the target works directly on the caller's objects.
		return commandReceivedService.saveAllTx(commandsReceived);
	}

	@Override
	public CommandReceived create(CommandReceived commandReceived) {
		return commandReceivedService.createTx(commandReceived);
	}

	@Override
	public CommandReceived update(CommandReceived commandReceived) {
		return commandReceivedService.updateTx(commandReceived);
	}

	@Override
	public List<CommandToSend> saveAllCommandsToSend(List<CommandToSend> commandsToSend) {
		return commandToSendService.saveAllTx(commandsToSend);
	}

	@Override
	public CommandToSend createCommandToSend(CommandToSend commandsToSend) {
		return commandToSendService.createTx(commandsToSend);
	}

	@Override
	public CommandToSend updateCommandToSend(CommandToSend commandToSend) {
		return commandToSendService.updateTx(commandToSend);
	}

	@Override
	public void cleanCommandsToSendWaitingToBeSent() {
		commandToSendService.cleanCommandsToSendWaitingToBeSentTx();
	}

	/**
	 * The three overloads choose the target variant by their arguments: none, a serial with a
	 * command type, or an id.
	 */
	@Override
	public void cleanCommandsToSendWaitingToBeSent(String serial, DeviceCommandTypeDefinedValue cmdType) {
		commandToSendService.cleanCommandsToSendWaitingToBeSentTx(serial, cmdType);
	}

	@Override
	public void cleanCommandsToSendWaitingToBeSent(Long id) {
		commandToSendService.cleanCommandsToSendWaitingToBeSentTx(id);
	}

	@Override
	public OrderDetailAdjustment createAdjustment(OrderDetailAdjustment orderDetailAdjustment) {
		return orderDetailAdjustmentService.createTx(orderDetailAdjustment);
	}

	@Override
	public List<AsyncProcessRequest> asyncProcessRequestSaveAll(List<AsyncProcessRequest> asyncProcessRequests) {
		// The list is passed through uncloned, like the other non-order calls.
		return asyncProcessRequestService.saveAllTx(asyncProcessRequests);
	}
}
