/*
 * Bundles an order, its received command and a flag into one serializable holder; Lombok generates
 * the accessors, equals, hashCode and toString.
 */
package com.privora.core.util;

import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.Order;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OrderServiceCreateOrderParams implements Serializable {
    private Order order;
    private CommandReceived commandReceived;
    /**
     * False only after the no-argument constructor; the three-argument constructor stores whatever
     * it is given, null included.
     */
    private Boolean sendCommandFromOrder = Boolean.FALSE;

    public OrderServiceCreateOrderParams(Order order, CommandReceived commandReceived, Boolean sendCommandFromOrder) {
        this.order = order;
        this.commandReceived = commandReceived;
        this.sendCommandFromOrder = sendCommandFromOrder;
    }
}
