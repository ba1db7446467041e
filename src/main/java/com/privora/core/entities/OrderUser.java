package com.privora.core.entities;

import com.privora.core.entities.role.RoleDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;

/**
 * JPA entity for the order_users table: the user of an order, with the username, names and role
 * as they were then. Equality uses the id only, and printing leaves out the order.
 */
@Entity
@Table(name = "order_users")
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class OrderUser implements Serializable {

    /**
     * Equality rests on this id alone, and it is null until insert. All unsaved instances are
     * equal to each other.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    /**
     * This is the owning side of Order.orderUser, so the link is stored only when this is set.
     */
    @OneToOne
    @NotNull
    @ToString.Exclude
    private Order order;

    /**
     * One user can appear on many orders, each with its own copy.
     */
    @ManyToOne
    @NotNull
    private User user;

    @NotNull
    private String username;

    @NotNull
    private String name;

    @NotNull
    private String lastName;

    /**
     * Stored as the constant name, so renaming a RoleDefinedValue constant leaves existing rows
     * without a match.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private RoleDefinedValue role;

}
