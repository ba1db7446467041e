/*
 * Two money constants, US and RD, with no attached data or behaviour.
 */
package com.privora.core.entities.money;

public enum MoneyDefinedValue {

  US, RD

}
