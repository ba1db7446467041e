/*
 * Holds one company feature as its feature string plus the owning company as a nested CompanyDto.
 * Null fields are left out of JSON output.
 */
package com.privora.core.entities.dto;


import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A feature turned on for a company.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CompanyFeatureDto extends ActionByBaseLongIdDtoProperties {

    private String feature;
    private CompanyDto company;

}
