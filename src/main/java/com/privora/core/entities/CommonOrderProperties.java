/*
 * Declares the shared JPA-mapped state of an order: an optional box balance link, transaction
 * time, paid, returned and total amounts, test and late-confirm flags, and links to its detail
 * lines and to its user and POS records. The mapped superclass adds these columns to each concrete
 * subclass table. Lombok generates accessors and an equality that includes the inherited fields.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Commonly used order properties
 * 
 *
 */
@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class CommonOrderProperties extends ActionByBaseLongIdEntityProperties {

    /**
     * Many orders may point at one box balance, and with no NotNull it may be left null.
     */
    @ManyToOne
    protected BoxBalance boxBalance;

    @NotNull
    protected Instant transactionDate;

    @NotNull
    protected Double paidAmount;

    @NotNull
    protected Double returnedAmount;

    @NotNull
    protected Double totalAmount;

    /**
     * Inverse side, because each OrderDetail's order field holds the foreign key, so adding to
     * this list without setting that field persists no link. The list starts empty rather than
     * null, but the full constructor replaces it with whatever list is passed.
     */
    @OneToMany(mappedBy = "order")
    protected List<OrderDetail> orderDetails = new ArrayList<>();

    /**
     * Like orderPos below, this link's key lives on the other entity's order field, and it is
     * loaded lazily.
     */
    @OneToOne(mappedBy = "order", fetch = FetchType.LAZY)
    protected OrderUser orderUser;

    @OneToOne(mappedBy = "order", fetch = FetchType.LAZY)
    protected OrderPos orderPos;

    @NotNull
    protected Boolean testing;

    @NotNull
    protected Boolean lateConfirm;

    /**
     * Fills only the identity, status and audit fields, so the order values stay null and
     * orderDetails stays empty.
     */
    public CommonOrderProperties(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate,
            User createdBy, User updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
        this.createdBy = createdBy;
        this.updatedBy = updatedBy;
    }

    /**
     * Assigns only this class's fields after the implicit no-argument superclass constructor, so
     * identity and audit fields are not set.
     */
    public CommonOrderProperties(BoxBalance boxBalance, Instant transactionDate, Double paidAmount,
            Double returnedAmount, Double totalAmount, List<OrderDetail> orderDetails,
            OrderUser orderUser, OrderPos orderPos, Boolean testing, Boolean lateConfirm) {
        this.boxBalance = boxBalance;
        this.transactionDate = transactionDate;
        this.paidAmount = paidAmount;
        this.returnedAmount = returnedAmount;
        this.totalAmount = totalAmount;
        this.orderDetails = orderDetails;
        this.orderUser = orderUser;
        this.orderPos = orderPos;
        this.testing = testing;
        this.lateConfirm = lateConfirm;
    }

    public CommonOrderProperties() {
    }

}
