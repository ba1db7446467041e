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
 * JPA entity for the order_detail_commands_received table: links an order detail to the received
 * command it was created from. Equality uses the id only, and printing leaves out both ends.
 */
@Entity
@Table(name = "order_detail_commands_received")
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class OrderDetailCommandReceived implements Serializable {

    /**
     * Equality uses only this id, which stays null until the insert. Two unsaved instances
     * therefore compare equal and share a hash.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    /**
     * This is the owning side, so setting this field is what stores the link OrderDetail reads
     * back.
     */
    @OneToOne
    @NotNull
    @ToString.Exclude
    private OrderDetail orderDetail;

    /**
     * Many rows here may point at the same received command.
     */
    @ManyToOne
    @NotNull
    @ToString.Exclude
    private CommandReceived commandReceived;

}
