/*
 * Creates CommandToSend objects queued for devices and turns a queued command into the text
 * payload for the device. Each builder sets the status COMMAND_WAITING_TO_BE_ENCODED and one
 * command type. The credits builder takes the device, serial and audit fields from an order detail
 * and its device link, while the three device-signal builders take them from a Device.
 * buildCommandFrom later reads the command type and the creator's id to produce the payload.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.OrderDetailDevice;
import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;

public class CommandToSendUtil {
	
	private CommandToSendUtil() {
		super();
	}

	/**
	 * Creator, updater and both dates are copied from the order detail, so the command carries the
	 * detail's audit data rather than the time it is built. The testing flag comes from the order.
	 * The serial is read from the link itself, not from the linked device.
	 */
	public static CommandToSend buildCreditsCommandToSend(OrderDetail orderDetail, OrderDetailDevice orderDetailDevice, Order order) {
		CommandToSend creditsCommandToSend = new CommandToSend();
		creditsCommandToSend.setDevice(orderDetailDevice.getDevice());
		creditsCommandToSend.setDeviceSerial(orderDetailDevice.getDeviceSerial());
		creditsCommandToSend.setOrderDetail(orderDetail);
		creditsCommandToSend.setCreatedBy(orderDetail.getCreatedBy());
		creditsCommandToSend.setUpdatedBy(orderDetail.getUpdatedBy());
		creditsCommandToSend.setCreatedDate(orderDetail.getCreatedDate());
		creditsCommandToSend.setUpdatedDate(orderDetail.getUpdatedDate());
		creditsCommandToSend.setStatus(StatusDefinedValue.COMMAND_WAITING_TO_BE_ENCODED);
		creditsCommandToSend.setCommandType(DeviceCommandTypeDefinedValue.CREDITS);
		creditsCommandToSend.setTesting(order.getTesting());
		return creditsCommandToSend;
	}
	
	/**
	 * The device-signal builders do not set createdBy. The caller must set it before
	 * buildCommandFrom, which reads its id.
	 */
	public static CommandToSend buildAttendantSignalCommandToSend(Device device) {
		CommandToSend attendantSignalCommandToSend = new CommandToSend();
		attendantSignalCommandToSend.setDevice(device);
		attendantSignalCommandToSend.setDeviceSerial(device.getSerial());
		attendantSignalCommandToSend.setStatus(StatusDefinedValue.COMMAND_WAITING_TO_BE_ENCODED);
		attendantSignalCommandToSend.setCommandType(DeviceCommandTypeDefinedValue.ATTENDANT_SWITCH_ACTIVATION);
		attendantSignalCommandToSend.setTesting(device.getTesting());
		return attendantSignalCommandToSend;
	}
	
	public static CommandToSend buildResumeDeviceWorkCommandToSend(Device device) {
		CommandToSend resumeDeviceWorkCommandToSend = new CommandToSend();
		resumeDeviceWorkCommandToSend.setDevice(device);
		resumeDeviceWorkCommandToSend.setDeviceSerial(device.getSerial());
		resumeDeviceWorkCommandToSend.setStatus(StatusDefinedValue.COMMAND_WAITING_TO_BE_ENCODED);
		resumeDeviceWorkCommandToSend.setCommandType(DeviceCommandTypeDefinedValue.RESUME_DEVICE_WORK);
		resumeDeviceWorkCommandToSend.setTesting(device.getTesting());
		return resumeDeviceWorkCommandToSend;
	}
	
	public static CommandToSend buildBlockDeviceWorkCommandToSend(Device device) {
		CommandToSend blockDeviceWorkCommandToSend = new CommandToSend();
		blockDeviceWorkCommandToSend.setDevice(device);
		blockDeviceWorkCommandToSend.setDeviceSerial(device.getSerial());
		blockDeviceWorkCommandToSend.setStatus(StatusDefinedValue.COMMAND_WAITING_TO_BE_ENCODED);
		blockDeviceWorkCommandToSend.setCommandType(DeviceCommandTypeDefinedValue.BLOCK_DEVICE_WORK);
		blockDeviceWorkCommandToSend.setTesting(device.getTesting());
		return blockDeviceWorkCommandToSend;
	}
	
	/**
	 * Each of the three accepted types yields "[current epoch millis, creator id, 1]", so creator
	 * id 42 at epoch millis T gives "[T,42,1]". Any other type, CREDITS included, throws
	 * IllegalArgumentException, and a null type or null creator throws NullPointerException.
	 */
	public static String buildCommandFrom(CommandToSend commandToSend) {
		if(commandToSend.getCommandType().equals(DeviceCommandTypeDefinedValue.ATTENDANT_SWITCH_ACTIVATION)) {
			return "["+Instant.now().toEpochMilli()+","+commandToSend.getCreatedBy().getId()+",1]";
		} else if(commandToSend.getCommandType().equals(DeviceCommandTypeDefinedValue.RESUME_DEVICE_WORK)) {
			return "["+Instant.now().toEpochMilli()+","+commandToSend.getCreatedBy().getId()+",1]";
		} else if(commandToSend.getCommandType().equals(DeviceCommandTypeDefinedValue.BLOCK_DEVICE_WORK)) {
			return "["+Instant.now().toEpochMilli()+","+commandToSend.getCreatedBy().getId()+",1]";
		}
		throw new IllegalArgumentException("Unsupported device command type");
	}

}
