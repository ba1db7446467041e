/*
 * Names the bill acceptor counter, five lettered counters and a billing credits-in counter.
 */
package com.privora.core.entities.counter.type;

public enum CounterTypeDefinedValue {
    COUNTER_BILL_ACCEPTOR,
    COUNTER_A,
    COUNTER_B,
    COUNTER_C,
    COUNTER_D,
    COUNTER_E,
    COUNTER_CREDITS_IN_FROM_BILLING,
}
