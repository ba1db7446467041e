package com.privora.core.entities.process;

/**
 * Enumerates two named processes, a command decoder and a command encoder.
 */
public enum ProcessDefinedName {

    COMMAND_DECODER,
    COMMAND_ENCODER

}
