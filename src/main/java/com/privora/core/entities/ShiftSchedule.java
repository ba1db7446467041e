package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * JPA entity for the shift_schedules table. Days are the comma-separated DayOfWeek names, e.g.
 * "MONDAY,FRIDAY". The users list is the inverse of User.shiftSchedule, so it is left out of
 * equality and printing.
 */
@Entity
@Table(name = "shift_schedules")
@Data
@EqualsAndHashCode(callSuper = true)
public class ShiftSchedule extends ActionByBaseLongIdEntityProperties {

    @NotNull
    private String name;

    private String description;

    /**
     * Not parsed here. NotNull rejects only null, so an empty string or a misspelled day still
     * passes.
     */
    @NotNull
    private String days;

    /**
     * Nothing here requires fromTime to come before toTime.
     */
    @NotNull
    private Instant fromTime;

    @NotNull
    private Instant toTime;

    /**
     * This is the inverse of User.shiftSchedule. Only setting that field on the user stores the
     * link.
     */
    @OneToMany(mappedBy = "shiftSchedule")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<User> users = new ArrayList<>();

    @ManyToOne
    @NotNull
    private Company company;

}
