/*
 * Enumerates the two device types and repeats each name as a String constant that must match
 * name() exactly.
 */
package com.privora.core.entities.device.type;

public enum DeviceTypeDefinedValue {
    POT_O_GOLD_595,
    SLOT_MACHINE,
    ;

    public static final String POT_O_GOLD_595_AS_STRING = "POT_O_GOLD_595";
    public static final String SLOT_MACHINE_AS_STRING = "SLOT_MACHINE";
}
