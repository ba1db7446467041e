/*
 * Unchecked exception for when no device firmware version was chosen, whose message is prefixed
 * with its class name.
 */
package com.privora.core.exception;

public class DeviceFirmwareVersionNotSelectedException extends RuntimeException {

    public DeviceFirmwareVersionNotSelectedException() {
        super(DeviceFirmwareVersionNotSelectedException.class.getSimpleName() + ": Must select a Device Firmware Version.");
    }

}
