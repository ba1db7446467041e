/*
 * Enumerates the eight command types that can be issued to a device.
 */
package com.privora.core.entities.device.command;

public enum DeviceCommandTypeDefinedValue {
    CREDITS,
    ATTENDANT_SWITCH_ACTIVATION,
    BLOCK_DEVICE_WORK,
    RESUME_DEVICE_WORK,
    PANIC,
    PING,
    LOCATION,
    LOGS,
    ;
}
