/*
 * Unchecked exception for a device that still has order details pending adjustment, whose message
 * is prefixed with its class name.
 */
package com.privora.core.exception;

public class DeviceHasPendingOrderDetailsForAdjustmentsException extends RuntimeException {

    public DeviceHasPendingOrderDetailsForAdjustmentsException() {
        super(DeviceHasPendingOrderDetailsForAdjustmentsException.class.getSimpleName() + ": Device has pending order details to be adjusted.");
    }

}
