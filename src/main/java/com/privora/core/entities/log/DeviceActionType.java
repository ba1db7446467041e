/*
 * Five device action constants, with UNKNOWN as the final catch-all.
 */
package com.privora.core.entities.log;

public enum DeviceActionType {

  DEVICE_COMMAND, DEVICE_CREDITS, DEVICE_STATUS, DEVICE_LOCATION, UNKNOWN

}
