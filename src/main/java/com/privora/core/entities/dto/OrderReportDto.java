/*
 * Flattened order row for reports. It holds the point-of-sale, user and device names as plain
 * strings beside the amounts and two payment flags. Null fields are left out of JSON.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
@AllArgsConstructor
public class OrderReportDto extends ActionByBaseLongIdDtoProperties {

    @JsonIgnore
    private Instant transactionDate;
    private String posName;
    private String userFullName;
    private String deviceName;
    private Double totalAmount;
    private Double returnedAmount;
    private Double paidAmount;
    private Boolean payBack;
    private Boolean billAcceptor;

    /**
     * Returns null when transactionDate is unset, so the NON_NULL rule drops it from the output.
     */
    public Date getTransactionInstantAsDate(){
        return Optional.ofNullable(transactionDate).map(Date::from).orElse(null);
    }
}
