package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * JPA entity for the poses table, a point of sale of a company. The users list is the inverse of
 * User.pos, so it is left out of equality and printing.
 */
@Entity
@Table(name = "poses")
@Data
@EqualsAndHashCode(callSuper = true)
public class Pos extends ActionByBaseLongIdEntityProperties {

    @NotNull
    private String name;

    private String description;

    private String address;

    @NotNull
    private Boolean external;

    @NotNull
    private Boolean offlineMode;

    /**
     * This is the inverse of User.pos. Adding a user to this list does not set that user's pos.
     */
    @OneToMany(mappedBy = "pos")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<User> users = new ArrayList<>();

    /**
     * Required here, while User.company is optional.
     */
    @ManyToOne
    @NotNull
    private Company company;

}
