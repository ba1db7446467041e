/*
 * Carries one order as a JSON bean with its amounts, box balance, user and point-of-sale links,
 * and detail lines. Lombok builds accessors and an equality that includes inherited fields; null
 * fields are left out of JSON.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.status.StatusDefinedValue;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderMasterDTO extends ActionByBaseDTOProperties {

    private BoxBalanceDTO boxBalance;
    @JsonIgnore
    private Instant transactionDate;
    private Double paidAmount;
    private Double returnedAmount;
    private Double totalAmount;
    /**
     * Starts empty from the short constructors, but the all-args constructor stores whatever list
     * it is given, including null.
     */
    private List<OrderDetailDTO> orderDetails = new ArrayList<>();
    private OrderMasterUserDTO orderMasterUser;
    private OrderMasterPosDTO orderMasterPos;

    /**
     * Sets only inherited fields.
     */
    public OrderMasterDTO(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate, UserDTO createdBy, UserDTO updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }

    /**
     * Returns null when the instant is unset, so JSON leaves this property out.
     */
    public Date getTransactionInstantAsDate() {
        return Optional.ofNullable(transactionDate).map(Date::from).orElse(null);
    }

    public OrderMasterDTO() {

    }
}
