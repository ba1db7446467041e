package com.privora.core.entities.dto;


import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Shift schedule data as callers see it: the days both as the stored comma-separated string and as
 * one flag a day, and the times both as instants and as dates.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ShiftScheduleDto extends ActionByBaseLongIdDtoProperties {

    private String name;
    private String description;
    private String days;
    private Boolean monday;
    private Boolean tuesday;
    private Boolean wednesday;
    private Boolean thursday;
    private Boolean friday;
    private Boolean saturday;
    private Boolean sunday;
    private Instant fromTime;
    private Instant toTime;
    /**
     * Users are left out of equality and toString, so the user list never affects how schedules
     * compare.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private List<UserDto> users = new ArrayList<>();
    private CompanyDto company;

    /**
     * Stays null when fromTime is null instead of defaulting to some date, so the date form always
     * matches the instant.
     */
    public Date getFromTimeAsDate() {
        return Optional.ofNullable(fromTime).map(Date::from).orElse(null);
    }

    /**
     * Null when toTime is null, the same rule as getFromTimeAsDate.
     */
    public Date getToTimeAsDate() {
        return Optional.ofNullable(toTime).map(Date::from).orElse(null);
    }

}
