/*
 * Carries one order's payment amounts, line items, user, point of sale and box balance on top of
 * the inherited id, status and audit fields. Null fields are left out of JSON.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.status.StatusDefinedValue;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
@AllArgsConstructor
public class OrderDto extends ActionByBaseLongIdDtoProperties{

    private Boolean testing;
    private Boolean lateConfirm;
    private BoxBalanceDto boxBalance;
    /**
     * Hidden from JSON as an Instant. It is written instead, as a Date, through
     * getTransactionInstantAsDate.
     */
    @JsonIgnore
    private Instant transactionDate;
    private Double paidAmount;
    private Double returnedAmount;
    private Double totalAmount;

    /**
     * Starts empty under the no-args and six-argument constructors. The all-args constructor
     * stores whatever list it is given.
     */
    private List<OrderDetailDto> orderDetails = new ArrayList<>();
    private OrderUserDto orderUser;
    private OrderPosDto orderPos;

    public Date getTransactionInstantAsDate(){
        return Optional.ofNullable(transactionDate).map(Date::from).orElse(null);
    }

    public OrderDto(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate, UserDto createdBy, UserDto updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }
}
