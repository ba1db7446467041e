/*
 * Closed set of three entity type constants, with no attached data.
 */
package com.privora.core.entities.entity.type;

public enum EntityTypeDefinedValue {

  BOX_BALANCE, ORDER, ORDER_DETAIL_ADJUSTMENT

}
