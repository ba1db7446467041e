/*
 * Six order detail type constants, with no fields or methods of their own.
 */
package com.privora.core.entities.orderdetail.type;

public enum OrderDetailTypeDefinedValue {

  CREDITS_FROM_DEVICE, CREDITS_IN_FOR_DEVICE, PAID_CREDITS_OUT_FROM_DEVICE, DEVICE_COLLECTION_DENIED,
  DEVICE_COLLECTION_APPROVED, DEVICE_INITIAL_HOPPER_AMOUNT

}
