/*
 * Links one order detail to one received command by creating an OrderDetailCommandReceived that
 * holds both objects as given.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.OrderDetailCommandReceived;

public class OrderDetailCommandReceivedUtil {
    private OrderDetailCommandReceivedUtil() {}

    /**
     * Stores the two references without checking them, so a null argument leaves that side of the
     * link null.
     */
    public static OrderDetailCommandReceived buildFromOrderDetail(OrderDetail orderDetail, CommandReceived commandReceived) {
        OrderDetailCommandReceived orderDetailCommandReceived = new OrderDetailCommandReceived();
        orderDetailCommandReceived.setOrderDetail(orderDetail);
        orderDetailCommandReceived.setCommandReceived(commandReceived);
        return orderDetailCommandReceived;
    }

}
