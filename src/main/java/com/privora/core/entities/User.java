package com.privora.core.entities;

import com.privora.core.entities.role.RoleDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * JPA entity for the users table: a person who signs in with a username and password under one
 * role, with the company, point of sale and shift schedule assigned to them. The first users of a
 * company have no creator, so createdBy and updatedBy are optional.
 */
@Entity
@Table(name = "users")
@Data
@EqualsAndHashCode(callSuper = true)
public class User extends ActionByBaseLongIdEntityWithOptionalCreatedByAndUpdatedByProperties implements IPassword, IRole {

    @NotNull
    private String username;

    /**
     * Left out of toString so the password is never printed. The Lombok equals and hashCode still
     * include it.
     */
    @NotNull
    @ToString.Exclude
    private String password;

    @NotNull
    private String name;

    @NotNull
    private String lastName;

    private String email;

    private String address;

    private String language;

    private String timezone;

    private String dateFormat;

    private String timeFormat;

    private String moneyFormat;

    private String socketId;

    /**
     * Stored as the constant name, so renaming a role constant leaves existing rows without a
     * match.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private RoleDefinedValue role;

    /**
     * Optional, together with shiftSchedule and pos, so a user may belong to no company.
     */
    @ManyToOne
    private Company company;

    @ManyToOne
    private ShiftSchedule shiftSchedule;

    @ManyToOne
    private Pos pos;

    /**
     * This returns the enum constant name of role. A user whose role is null throws
     * NullPointerException here.
     */
    @Override
    public String getRoleStr() {
        return role.name();
    }

}
