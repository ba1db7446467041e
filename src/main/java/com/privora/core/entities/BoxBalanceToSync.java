/*
 * Holds a pending sync copy of a box balance in the box_balances_to_sync table: its opening and
 * closing state, amounts, user, point of sale, shift and company, plus sync metadata. Lombok
 * generates accessors, constructors and an equals/hashCode that include superclass fields.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Instant;

/**
 * The all-args constructor takes fields in declaration order, so reordering fields changes its
 * parameters for every caller.
 */
@Entity
@Table(name = "box_balances_to_sync")
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class BoxBalanceToSync extends ActionByBaseLongIdEntityToSyncProperties {

    @NotNull
    private Long boxBalanceId;
    @NotNull
    private Instant syncCreatedDate;
    @NotNull
    private Long offlineSyncerId;
    /**
     * The constant's name is stored, so renaming a StatusDefinedValue constant leaves existing
     * rows unreadable.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private StatusDefinedValue syncStatus;
    @NotNull
    private Boolean isOpened;
    @NotNull
    private Boolean isClosed;
    @NotNull
    private Instant openingTime;
    private Instant closingTime;
    @NotNull
    private Double openingAmount;
    @NotNull
    private Double currentAmount;
    @NotNull
    private Double totalPaidAmount;
    @NotNull
    private Double totalReturnedAmount;
    @NotNull
    private Double totalSoldAmount;
    @NotNull
    private Double closingAmount;
    @NotNull
    private Long userId;
    @NotNull
    private Long posId;
    @NotNull
    private Long shiftScheduleId;
    @NotNull
    private Company company;
    @NotNull
    private Boolean reopen;
    private Instant reOpenedDate;
    private Instant reClosedDate;
}
