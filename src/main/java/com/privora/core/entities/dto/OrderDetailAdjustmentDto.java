/*
 * Carries one adjustment made to an order detail: amounts, paid amounts and statuses before and
 * after, the reason and adjustment type, and the related order detail, user, point of sale, device
 * and company, on top of the inherited id, status and audit fields. Null fields are left out of
 * the JSON. The transaction instant is not written as is; it is read through a Date getter. The
 * two difference getters treat any missing amount as zero, so callers always get a number.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.adjustment.type.AdjustmentTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class OrderDetailAdjustmentDto extends ActionByBaseLongIdDtoProperties {
    /**
     * Keeps the raw Instant out of JSON; getTransactionInstantAsDate exposes it as a
     * java.util.Date instead.
     */
    @JsonIgnore
    private Instant transactionDate;
    private Double amountToAdjust;
    private Double adjustedAmount;
    private StatusDefinedValue statusToAdjust;
    private StatusDefinedValue adjustedStatus;
    private String reason;
    private AdjustmentTypeDefinedValue adjustmentType;
    private OrderDetailDto orderDetail;
    private UserDto adjustedBy;
    private PosDto pos;
    private DeviceDto device;
    private CompanyDto company;
    private Double paidAmountToAdjust;
    private Double adjustedPaidAmount;

    /**
     * Sets only the inherited base fields, so every adjustment field starts null.
     */
    public OrderDetailAdjustmentDto(Long id, StatusDefinedValue status, Instant createdDate,
                                    Instant updatedDate, UserDto createdBy, UserDto updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }

    /**
     * Returns null instead of failing when transactionDate is unset.
     */
    public Date getTransactionInstantAsDate() {
        return Optional.ofNullable(transactionDate).map(Date::from).orElse(null);
    }

    /**
     * Subtracts the adjusted amount from the amount to adjust, with nulls counted as zero: 50.0
     * and null give 50.0, and both null give 0.0.
     */
    public Double getTotalAmountDiff() {
        return Optional.ofNullable(amountToAdjust).orElse(0.0) - Optional.ofNullable(adjustedAmount).orElse(0.0);
    }

    /**
     * Works the same way for paid amounts: 20.0 to adjust and 35.0 adjusted give -15.0.
     */
    public Double getTotalPaidAmountDiff() {
        return Optional.ofNullable(paidAmountToAdjust).orElse(0.0) - Optional.ofNullable(adjustedPaidAmount).orElse(0.0);
    }

}
