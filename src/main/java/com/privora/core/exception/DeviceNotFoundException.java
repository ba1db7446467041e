package com.privora.core.exception;

/**
 * Unchecked; thrown when no enabled device matches.
 */
public class DeviceNotFoundException extends RuntimeException {

    /**
     * The message is fixed: "DeviceNotFoundException: Device not found." and never carries an id.
     */
    public DeviceNotFoundException() {
        super(DeviceNotFoundException.class.getSimpleName() + ": Device not found.");
    }

}
