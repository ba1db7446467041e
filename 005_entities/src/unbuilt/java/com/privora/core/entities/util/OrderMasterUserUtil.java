/*
 * Converts OrderMasterUser entities to OrderMasterUserDTO objects and back, each direction in a
 * light form and a full form. Every method copies id, last name, username, role and name one to
 * one. The methods differ only in how they carry the order master link and the user link. Light
 * forms turn each non-null link into a new bare object with just its id. Full forms pass each
 * non-null link to the light converter in OrderMasterUtil or UserUtil. In each method the scalar
 * fields are set before the links, and nothing in a link depends on them.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.OrderMaster;
import com.privora.core.entities.OrderMasterUser;
import com.privora.core.entities.User;
import com.privora.core.entities.dto.OrderMasterDTO;
import com.privora.core.entities.dto.OrderMasterUserDTO;
import com.privora.core.entities.dto.UserDTO;

import java.util.Optional;

public class OrderMasterUserUtil {

    /**
     * All members are static, so instances are prevented by the private constructor.
     */
    private OrderMasterUserUtil() {
    }

    /**
     * Each link becomes an id-only stub, which keeps the result one level deep whatever the linked
     * order master or user holds.
     */
    public static OrderMasterUserDTO buildLightDTOFrom(OrderMasterUser orderMasterUser) {
        OrderMasterUserDTO orderMasterUserDTO = new OrderMasterUserDTO();

        orderMasterUserDTO.setId(orderMasterUser.getId());
        orderMasterUserDTO.setLastName(orderMasterUser.getLastName());
        orderMasterUserDTO.setUsername(orderMasterUser.getUsername());
        orderMasterUserDTO.setRole(orderMasterUser.getRole());
        orderMasterUserDTO.setName(orderMasterUser.getName());
        // When the order master is null the setter is never called, so the DTO field keeps the
        // default of a new OrderMasterUserDTO.
        if (orderMasterUser.getOrderMaster() != null) {
            orderMasterUserDTO.setOrderMaster(new OrderMasterDTO());
            orderMasterUserDTO.getOrderMaster().setId(orderMasterUser.getOrderMaster().getId());
        }
        // Same id-only stub for the user: a new UserDTO receives just the user's id.
        if (orderMasterUser.getUser() != null) {
            orderMasterUserDTO.setUser(new UserDTO());
            orderMasterUserDTO.getUser().setId(orderMasterUser.getUser().getId());
        }

        return orderMasterUserDTO;
    }

    public static OrderMasterUserDTO buildDTOFrom(OrderMasterUser orderMasterUser) {
        OrderMasterUserDTO orderMasterUserDTO = new OrderMasterUserDTO();

        orderMasterUserDTO.setId(orderMasterUser.getId());
        orderMasterUserDTO.setLastName(orderMasterUser.getLastName());
        orderMasterUserDTO.setUsername(orderMasterUser.getUsername());
        orderMasterUserDTO.setRole(orderMasterUser.getRole());
        orderMasterUserDTO.setName(orderMasterUser.getName());
        // Optional maps a present order master through OrderMasterUtil's light converter and
        // yields null when it is absent.
        orderMasterUserDTO.setOrderMaster(Optional.ofNullable(orderMasterUser.getOrderMaster()).map(OrderMasterUtil::buildLightDTOFrom).orElse(null));
        // The user link is handled the same way, through UserUtil's light DTO converter.
        orderMasterUserDTO.setUser(Optional.ofNullable(orderMasterUser.getUser()).map(UserUtil::buildLightDTOFrom).orElse(null));

        return orderMasterUserDTO;
    }

    public static OrderMasterUser buildEntityFrom(OrderMasterUserDTO orderMasterUserDTO) {
        OrderMasterUser orderMasterUser = new OrderMasterUser();

        orderMasterUser.setId(orderMasterUserDTO.getId());
        orderMasterUser.setLastName(orderMasterUserDTO.getLastName());
        orderMasterUser.setUsername(orderMasterUserDTO.getUsername());
        orderMasterUser.setRole(orderMasterUserDTO.getRole());
        orderMasterUser.setName(orderMasterUserDTO.getName());
        // Linked DTOs become entities only through their light converters, and a missing link is
        // set to null explicitly.
        orderMasterUser.setOrderMaster(Optional.ofNullable(orderMasterUserDTO.getOrderMaster()).map(OrderMasterUtil::buildLightEntityFrom).orElse(null));
        orderMasterUser.setUser(Optional.ofNullable(orderMasterUserDTO.getUser()).map(UserUtil::buildLightEntityFrom).orElse(null));

        return orderMasterUser;
    }

    public static OrderMasterUser buildLightEntityFrom(OrderMasterUserDTO orderMasterUserDTO) {
        OrderMasterUser orderMasterUser = new OrderMasterUser();

        orderMasterUser.setId(orderMasterUserDTO.getId());
        orderMasterUser.setLastName(orderMasterUserDTO.getLastName());
        orderMasterUser.setUsername(orderMasterUserDTO.getUsername());
        orderMasterUser.setRole(orderMasterUserDTO.getRole());
        orderMasterUser.setName(orderMasterUserDTO.getName());
        // A new OrderMaster is created with only the DTO's id, so this entity points at its order
        // master by id alone.
        if (orderMasterUserDTO.getOrderMaster() != null) {
            orderMasterUser.setOrderMaster(new OrderMaster());
            orderMasterUser.getOrderMaster().setId(orderMasterUserDTO.getOrderMaster().getId());
        }
        // The user is handled the same way: a non-null user DTO yields a bare User that holds only
        // its id.
        if (orderMasterUserDTO.getUser() != null) {
            orderMasterUser.setUser(new User());
            orderMasterUser.getUser().setId(orderMasterUserDTO.getUser().getId());
        }

        return orderMasterUser;
    }

}
