package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The common properties for BoxBalance
 */
@MappedSuperclass
@EqualsAndHashCode(callSuper = true)
@Data
public abstract class CommonBoxBalanceProperties extends ActionByBaseLongIdEntityProperties {


    /**
     * Open and closed are two flags with no rule here linking them, so both or neither may be
     * true.
     */
    @NotNull
    protected Boolean isOpened;
    @NotNull
    protected Boolean isClosed;
    @NotNull
    protected Instant openingTime; // the time when the POS BoxBalance was created and started opening
    /**
     * Closing time may be null, unlike opening time, which leaves room for a box that is not yet
     * closed.
     */
    protected Instant closingTime; // the time when the POS BoxBalance was finished during closing
    @NotNull
    protected Double openingAmount; // the money amount when the POS BoxBalance was created and started opening
    @NotNull
    protected Double currentAmount;
    @NotNull
    protected Double totalPaidAmount; // the calculated total PAID amount
    @NotNull
    protected Double totalReturnedAmount; // the calculated RETURNED amount
    @NotNull
    protected Double totalSoldAmount; // the calculated total SOLD amount
    /**
     * Closing amount must be non-null even while the box is open.
     */
    @NotNull
    protected Double closingAmount; // the money amount when the POS BoxBalance was finished during closing
    @ManyToOne @NotNull
    protected User user; // the employee who opens and closes the POS BoxBalance
    @ManyToOne @NotNull
    protected Pos pos;
    @ManyToOne @NotNull
    protected ShiftSchedule shiftSchedule;
    @ManyToOne @NotNull
    protected Company company;
    /**
     * Reopen is required, but the reopen and reclose dates may stay null.
     */
    @NotNull
    protected Boolean reopen;
    protected Instant reOpenedDate;
    protected Instant reClosedDate;


    /**
     * Sets only the inherited base fields; every own property stays null even where marked
     * not-null.
     */
    public CommonBoxBalanceProperties(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate, User createdBy, User updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }

    /**
     * Sets only this class's properties; id, status, dates and audit users from the base class
     * stay unset.
     */
    public CommonBoxBalanceProperties(Boolean isOpened, Boolean isClosed, Instant openingTime, Instant closingTime,
                                      Double openingAmount, Double currentAmount, Double totalPaidAmount,
                                      Double totalReturnedAmount, Double totalSoldAmount, Double closingAmount, User user,
                                      Pos pos, ShiftSchedule shiftSchedule, Company company, Boolean reopen,
                                      Instant reOpenedDate, Instant reClosedDate) {
        this.isOpened = isOpened;
        this.isClosed = isClosed;
        this.openingTime = openingTime;
        this.closingTime = closingTime;
        this.openingAmount = openingAmount;
        this.currentAmount = currentAmount;
        this.totalPaidAmount = totalPaidAmount;
        this.totalReturnedAmount = totalReturnedAmount;
        this.totalSoldAmount = totalSoldAmount;
        this.closingAmount = closingAmount;
        this.user = user;
        this.pos = pos;
        this.shiftSchedule = shiftSchedule;
        this.company = company;
        this.reopen = reopen;
        this.reOpenedDate = reOpenedDate;
        this.reClosedDate = reClosedDate;
    }

    /**
     * No-argument constructor for the persistence provider; it leaves all not-null fields null.
     */
    public CommonBoxBalanceProperties(){}



}
