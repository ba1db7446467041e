/*
 * Holds sales totals for one point of sale and user; Jackson leaves null fields out when
 * serializing.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@AllArgsConstructor
@NoArgsConstructor
public class BenefitDto {
    /**
     * The all-args constructor follows this declaration order, so reordering fields changes its
     * parameters.
     */
    private String posName;

    private String userFullName;

    private Double totalSoldFromBA;

    private Double totalSoldByUser;

    private Double totalSold;

    private Double totalReturned;

    private Double totalBenefits;
}
