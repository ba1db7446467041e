/*
 * Declares the shared JPA-mapped state of an order line item: its owning order, enum type,
 * quantity, amount and late-confirm flag, plus links to a collection, a device and a
 * received-command record. As a mapped superclass it has no table of its own, and each concrete
 * subclass entity gets these columns in its own table. Lombok generates accessors and equality,
 * and equality also covers the inherited fields.
 */
package com.privora.core.entities;

import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToOne;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Commonly used order detail properties
 * 
 *
 */
@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class CommonOrderDetailProperties extends ActionByBaseLongIdEntityProperties {

    // the order this detail belongs to
    @ManyToOne
    @NotNull
    protected Order order;

    /**
     * Stored as the enum constant's name, so renaming a constant breaks existing rows while
     * reordering constants does not.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    protected OrderDetailTypeDefinedValue orderDetailType;

    @NotNull
    protected Integer quantity;

    @NotNull
    protected Double amount;

    /**
     * Inverse side of this and the next two one-to-one links: the foreign key is the other
     * entity's orderDetail field, so setting this field alone writes nothing to the database.
     */
    @OneToOne(mappedBy = "orderDetail", fetch = FetchType.LAZY)
    protected Collection collection;

    @OneToOne(mappedBy = "orderDetail", fetch = FetchType.LAZY)
    protected OrderDetailDevice orderDetailDevice;

    @OneToOne(mappedBy = "orderDetail", fetch = FetchType.LAZY)
    protected OrderDetailCommandReceived orderDetailCommandReceived;

    @NotNull
    protected Boolean lateConfirm;

    // a processed related collection
    @ManyToOne
    private Collection processedCollection;

    /**
     * Fills only the inherited identity, status and audit fields, and leaves every detail field
     * null until it is set.
     */
    public CommonOrderDetailProperties(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate,
            User createdBy, User updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }

    /**
     * Sets only this class's fields after the implicit no-argument superclass constructor, so id,
     * status and audit fields stay unset; processedCollection, unlike collection, is the owning
     * side and gets its own join column here.
     */
    public CommonOrderDetailProperties(Order order, OrderDetailTypeDefinedValue orderDetailType,
            Integer quantity, Double amount, Collection collection,
            OrderDetailDevice orderDetailDevice, OrderDetailCommandReceived orderDetailCommandReceived,
            Boolean lateConfirm, Collection processedCollection) {
        this.order = order;
        this.orderDetailType = orderDetailType;
        this.quantity = quantity;
        this.amount = amount;
        this.collection = collection;
        this.orderDetailDevice = orderDetailDevice;
        this.orderDetailCommandReceived = orderDetailCommandReceived;
        this.lateConfirm = lateConfirm;
        this.processedCollection = processedCollection;
    }

    /**
     * No-argument constructor that JPA needs in order to instantiate subclass entities when
     * loading rows.
     */
    public CommonOrderDetailProperties() {
    }

}
