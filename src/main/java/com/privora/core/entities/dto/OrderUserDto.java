package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.role.RoleDefinedValue;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The user of an order, with the username, names and role as they were then.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderUserDto {

    private Long id;
    /**
     * Kept out of toString so printing this snapshot does not walk back into its order.
     */
    @ToString.Exclude
    private OrderDto order;
    private UserDto user;
    private String username;
    private String name;
    private String lastName;
    private RoleDefinedValue role;

}
