package com.privora.core.exception;

/**
 * Unchecked; thrown when the device is not assigned to the collector.
 */
public class DeviceNotFoundForCollectorException extends RuntimeException {

    /**
     * Fixed message built from the simple class name; the device and collector ids are not
     * included.
     */
    public DeviceNotFoundForCollectorException() {
        super(DeviceNotFoundForCollectorException.class.getSimpleName() + ": Device not found for collector.");
    }

}
