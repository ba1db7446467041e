package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The point of sale of an order, with its name and address as they were then.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderPosDto {

    private Long id;
    /**
     * Kept out of toString so printing this snapshot does not walk back into its order.
     */
    @ToString.Exclude
    private OrderDto order;
    private PosDto pos;
    private String name;
    private String address;

}
