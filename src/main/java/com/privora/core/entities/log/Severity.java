/*
 * Three constants declared ERROR, WARN, INFO; compareTo follows that order.
 */
package com.privora.core.entities.log;

public enum Severity {

  ERROR, WARN, INFO

}
