/*
 * Fixed set of three engine process names with no fields or behaviour.
 */
package com.privora.core.entities.engine.process;

public enum EngineProcessDefinedName {

  DEVICE_CREDIT_DECODER, DEVICE_CREDIT_ENCODER, ASYNC_PROCESS_REQ_PROCESSOR

}
