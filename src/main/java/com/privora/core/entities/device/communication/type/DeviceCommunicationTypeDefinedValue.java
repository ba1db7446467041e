/*
 * Distinguishes the two ways a device communicates: Wi-Fi or GSM.
 */
package com.privora.core.entities.device.communication.type;

public enum DeviceCommunicationTypeDefinedValue {
    WIFI,
    GSM,
    ;
}
