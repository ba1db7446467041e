/*
 * Enumerates the two device firmware version values, V1_0 and V1_1.
 */
package com.privora.core.entities.device.firmware;

public enum DeviceFirmwareVersionDefinedValue {
    V1_0,
    V1_1,
    ;
}
