/*
 * Builds CommandReceived objects from a device message's data map and the reporting Device. The
 * builders layer on each other. buildCommandReceived sets the command text, creation time, serial
 * and testing flag, and the pending builder adds the PENDING_FOR_CONFIRMATION status. The credits
 * and confirmation builders then set the confirmation flag, and the typed confirmation builders
 * finally set a command type. Each call returns a new object, so the builders share no state.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.Device;
import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.util.Map;

public class CommandReceivedUtil {
	
	private CommandReceivedUtil() {
		super();
	}

	/**
	 * The command text is the map's "data" entry as received, so a map without that key leaves it
	 * null. The creation time is taken when this runs, not from the message. The device must be
	 * non-null because its serial and testing flag are read.
	 */
	public static CommandReceived buildCommandReceived(Map<String, String> dataMap, Device device) {
		CommandReceived commandReceived = new CommandReceived();
		commandReceived.setCommand(dataMap.get("data"));
		commandReceived.setCreatedDate(Instant.now());
		commandReceived.setSerial(device.getSerial());
		commandReceived.setTesting(device.getTesting());
		return commandReceived;
	}
	
	/**
	 * Status is the only field added on top of buildCommandReceived.
	 */
	public static CommandReceived buildCommandReceivedPendingForConfirmationFromDevice(Map<String, String> dataMap, Device device) {
		CommandReceived commendReceivedPendingForConfirmationFromDevice = buildCommandReceived(dataMap, device);
		commendReceivedPendingForConfirmationFromDevice.setStatus(StatusDefinedValue.PENDING_FOR_CONFIRMATION);
		return commendReceivedPendingForConfirmationFromDevice;
	}

	/**
	 * Credits messages are stored with confirmation FALSE. The confirmation builders below reuse
	 * the same pending status but set TRUE, so the flag is what separates the two kinds.
	 */
	public static CommandReceived buildCommandReceivedAsCredits(Map<String, String> dataMap, Device device) {
		CommandReceived commandReceivedAsCredits = buildCommandReceivedPendingForConfirmationFromDevice(dataMap, device);
		commandReceivedAsCredits.setCommandType(DeviceCommandTypeDefinedValue.CREDITS);
		commandReceivedAsCredits.setConfirmation(Boolean.FALSE);
		return commandReceivedAsCredits;
	}
	
	/**
	 * Leaves the command type unset. The four typed builders below fill it in as CREDITS,
	 * ATTENDANT_SWITCH_ACTIVATION, BLOCK_DEVICE_WORK or RESUME_DEVICE_WORK.
	 */
	public static CommandReceived buildCommandReceivedAsConfirmation(Map<String, String> dataMap, Device device) {
		CommandReceived commandReceivedAsConfirmation = buildCommandReceivedPendingForConfirmationFromDevice(dataMap, device);
		commandReceivedAsConfirmation.setConfirmation(Boolean.TRUE);
		return commandReceivedAsConfirmation;
	}

	/**
	 * With buildCommandReceivedAsCredits this gives two CREDITS records that differ only in the
	 * confirmation flag: false for the credits message itself and true for its confirmation.
	 */
	public static CommandReceived buildCommandReceivedAsCreditsConfirmation(Map<String, String> dataMap, Device device) {
		CommandReceived commandToSendAsCreditsConfirmation = buildCommandReceivedAsConfirmation(dataMap, device);
		commandToSendAsCreditsConfirmation.setCommandType(DeviceCommandTypeDefinedValue.CREDITS);
		return commandToSendAsCreditsConfirmation;
	}
	
	public static CommandReceived buildCommandReceivedAsAttSignalConfirmation(Map<String, String> dataMap, Device device) {
		CommandReceived commandToSendAsAttSignalConfirmation = buildCommandReceivedAsConfirmation(dataMap, device);
		commandToSendAsAttSignalConfirmation.setCommandType(DeviceCommandTypeDefinedValue.ATTENDANT_SWITCH_ACTIVATION);
		return commandToSendAsAttSignalConfirmation;
	}
	
	public static CommandReceived buildCommandReceivedAsBlockDeviceWorkSignalConfirmation(Map<String, String> dataMap, Device device) {
		CommandReceived commandToSendAsBlockDeviceWorkSignalConfirmation = buildCommandReceivedAsConfirmation(dataMap, device);
		commandToSendAsBlockDeviceWorkSignalConfirmation.setCommandType(DeviceCommandTypeDefinedValue.BLOCK_DEVICE_WORK);
		return commandToSendAsBlockDeviceWorkSignalConfirmation;
	}
	
	public static CommandReceived buildCommandReceivedAsResumeDeviceWorkSignalConfirmation(Map<String, String> dataMap, Device device) {
		CommandReceived commandToSendAsResumeDeviceWorkSignalConfirmation = buildCommandReceivedAsConfirmation(dataMap, device);
		commandToSendAsResumeDeviceWorkSignalConfirmation.setCommandType(DeviceCommandTypeDefinedValue.RESUME_DEVICE_WORK);
		return commandToSendAsResumeDeviceWorkSignalConfirmation;
	}
	
}
