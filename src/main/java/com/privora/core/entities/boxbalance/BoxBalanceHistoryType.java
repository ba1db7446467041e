/*
 * Labels a box balance history entry as incoming, outgoing or an adjustment.
 */
package com.privora.core.entities.boxbalance;

public enum BoxBalanceHistoryType {
    IN,
    OUT,
    ADJUST,
}
