package com.privora.core.entities;

import jakarta.persistence.Entity;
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
 * JPA entity for the order_poses table: the point of sale of an order, with its name and address
 * as they were then. Equality uses the id only, and printing leaves out the order.
 */
@Entity
@Table(name = "order_poses")
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class OrderPos implements Serializable {

    /**
     * Only the id takes part in equality and it is null before the insert, so unsaved instances
     * all count as equal.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    /**
     * This is the owning side of Order.orderPos. The link is written only from here.
     */
    @OneToOne
    @NotNull
    @ToString.Exclude
    private Order order;

    @ManyToOne
    @NotNull
    private Pos pos;

    @NotNull
    private String name;

    /**
     * Optional, unlike name, so it may be null.
     */
    private String address;

}
