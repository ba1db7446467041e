/*
 * Dto mirror of the Pos entity. Fields that are null are dropped from JSON output, but an empty
 * users list is still written.
 */
package com.privora.core.entities.dto;


import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * Point of sale data as callers see it, with its enabled users.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PosDto extends ActionByBaseLongIdDtoProperties {

    private String name;
    private String description;
    private String address;
    private Boolean external;
    private Boolean offlineMode;
    /**
     * Each UserDto can point back to this point of sale through its pos field, so including this
     * list in equals or toString would recurse without end.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private List<UserDto> users = new ArrayList<>();
    private CompanyDto company;

}
