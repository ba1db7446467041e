/*
 * Dto mirror of the User entity, with nested dtos for the company, shift schedule and point of
 * sale. JSON leaves out null fields, and the nested schedule and point of sale may list users in
 * turn.
 */
package com.privora.core.entities.dto;

import com.privora.core.entities.role.RoleDefinedValue;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * User data as callers see it. The password travels only inwards: it is never written out.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserDto extends ActionByBaseLongIdDtoProperties {

    private String username;
    /**
     * Jackson reads this from incoming JSON but never writes it into responses.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
    private String name;
    private String lastName;
    private String email;
    private String address;
    private String language;
    private String timezone;
    private String dateFormat;
    private String timeFormat;
    private String moneyFormat;
    private String socketId;
    private RoleDefinedValue role;
    /**
     * CompanyDto adds nothing beyond the base fields, so this nests the company's id, status,
     * dates and its own createdBy and updatedBy users.
     */
    private CompanyDto company;
    private ShiftScheduleDto shiftSchedule;
    /**
     * PosDto leaves its users list out of equality and printing, which stops equals and toString
     * on this field from cycling back to this user.
     */
    private PosDto pos;

}
