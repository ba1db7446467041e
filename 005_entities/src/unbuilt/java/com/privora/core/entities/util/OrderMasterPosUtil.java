/*
 * Converts OrderMasterPos entities to OrderMasterPosDTO objects and back, each direction in a
 * light form and a full form. All four methods copy id, address and name straight across. They
 * differ only in how the order master link and the pos link are carried. Light forms replace each
 * non-null link with a new bare object that holds just the linked id. Full forms pass each
 * non-null link to the light converter in OrderMasterUtil or PosUtil.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.OrderMaster;
import com.privora.core.entities.OrderMasterPos;
import com.privora.core.entities.Pos;
import com.privora.core.entities.dto.OrderMasterDTO;
import com.privora.core.entities.dto.OrderMasterPosDTO;
import com.privora.core.entities.dto.PosDTO;

import java.util.Optional;

public class OrderMasterPosUtil {

    /**
     * Every method is static, so the private constructor keeps the class from being instantiated.
     */
    private OrderMasterPosUtil() {
    }

    /**
     * Keeps the DTO shallow: each link becomes a stub that carries only the id, so no other field
     * of the linked objects is read.
     */
    public static OrderMasterPosDTO buildLightDTOFrom(OrderMasterPos orderMasterPos) {
        OrderMasterPosDTO orderMasterPosDTO = new OrderMasterPosDTO();

        orderMasterPosDTO.setId(orderMasterPos.getId());
        orderMasterPosDTO.setAddress(orderMasterPos.getAddress());
        orderMasterPosDTO.setName(orderMasterPos.getName());
        // A null order master skips the setter entirely, so the field keeps whatever value a new
        // OrderMasterPosDTO starts with.
        if (orderMasterPos.getOrderMaster() != null) {
            orderMasterPosDTO.setOrderMaster(new OrderMasterDTO());
            orderMasterPosDTO.getOrderMaster().setId(orderMasterPos.getOrderMaster().getId());
        }
        if (orderMasterPos.getPos() != null) {
            orderMasterPosDTO.setPos(new PosDTO());
            orderMasterPosDTO.getPos().setId(orderMasterPos.getPos().getId());
        }

        return orderMasterPosDTO;
    }

    public static OrderMasterPosDTO buildDTOFrom(OrderMasterPos orderMasterPos) {
        OrderMasterPosDTO orderMasterPosDTO = new OrderMasterPosDTO();

        orderMasterPosDTO.setId(orderMasterPos.getId());
        orderMasterPosDTO.setAddress(orderMasterPos.getAddress());
        orderMasterPosDTO.setName(orderMasterPos.getName());
        // Optional sends a non-null order master through OrderMasterUtil's light converter and
        // turns a null one into an explicit null.
        orderMasterPosDTO.setOrderMaster(Optional.ofNullable(orderMasterPos.getOrderMaster()).map(OrderMasterUtil::buildLightDTOFrom).orElse(null));
        orderMasterPosDTO.setPos(Optional.ofNullable(orderMasterPos.getPos()).map(PosUtil::buildLightDTOFrom).orElse(null));

        return orderMasterPosDTO;
    }

    public static OrderMasterPos buildEntityFrom(OrderMasterPosDTO orderMasterPosDTO) {
        OrderMasterPos orderMasterPos = new OrderMasterPos();

        orderMasterPos.setId(orderMasterPosDTO.getId());
        orderMasterPos.setAddress(orderMasterPosDTO.getAddress());
        orderMasterPos.setName(orderMasterPosDTO.getName());
        // Mirrors buildDTOFrom in reverse: each non-null linked DTO goes through its light entity
        // converter, and a missing link is set to null.
        orderMasterPos.setOrderMaster(Optional.ofNullable(orderMasterPosDTO.getOrderMaster()).map(OrderMasterUtil::buildLightEntityFrom).orElse(null));
        orderMasterPos.setPos(Optional.ofNullable(orderMasterPosDTO.getPos()).map(PosUtil::buildLightEntityFrom).orElse(null));

        return orderMasterPos;
    }

    public static OrderMasterPos buildLightEntityFrom(OrderMasterPosDTO orderMasterPosDTO) {
        OrderMasterPos orderMasterPos = new OrderMasterPos();

        orderMasterPos.setId(orderMasterPosDTO.getId());
        orderMasterPos.setAddress(orderMasterPosDTO.getAddress());
        orderMasterPos.setName(orderMasterPosDTO.getName());
        // Only the id is copied onto a new OrderMaster, so the result refers to the order master
        // without carrying its other fields.
        if (orderMasterPosDTO.getOrderMaster() != null) {
            orderMasterPos.setOrderMaster(new OrderMaster());
            orderMasterPos.getOrderMaster().setId(orderMasterPosDTO.getOrderMaster().getId());
        }
        if (orderMasterPosDTO.getPos() != null) {
            orderMasterPos.setPos(new Pos());
            orderMasterPos.getPos().setId(orderMasterPosDTO.getPos().getId());
        }

        return orderMasterPos;
    }

}
