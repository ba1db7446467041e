/*
 * JPA entity for table box_balances_history_to_sync that copies a box balance change (its type,
 * box, manager user, and the amounts before and after with their difference) together with the
 * source history id, sync creation time, syncer id and sync status. Equality and hash code rely on
 * the generated id only.
 */
package com.privora.core.entities;

import com.privora.core.entities.boxbalance.BoxBalanceHistoryType;
import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.time.Instant;

@Entity
@Table(name = "box_balances_history_to_sync")
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class BoxBalanceHistoryToSync
        implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    /**
     * Saved by constant name, not by ordinal.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private BoxBalanceHistoryType type;

    @NotNull
    private Long boxBalanceId;
    @NotNull
    private Long managerUserId;

    /**
     * The three amounts are set independently; nothing in this class derives diffAmount from the
     * other two.
     */
    @NotNull
    private Double previousAmount;
    @NotNull
    private Double currentAmount;
    @NotNull
    private Double diffAmount;

    @NotNull
    private Instant createdDate;

    @NotNull
    private Long boxBalanceHistoryId;

    @NotNull
    private Instant syncCreatedDate;

    /**
     * Unlike the application log sync table, this table requires the syncer id.
     */
    @NotNull
    private Long offlineSyncerId;
    @NotNull
    @Enumerated(EnumType.STRING)
    private StatusDefinedValue syncStatus;

    /**
     * Assigns all twelve fields as given, without validation.
     */
    public BoxBalanceHistoryToSync(Long id,
            BoxBalanceHistoryType type,
            Long boxBalanceId,
            Long managerUserId,
            Double previousAmount,
            Double currentAmount,
            Double diffAmount,
            Instant createdDate,
            Long boxBalanceHistoryId,
            Instant syncCreatedDate,
            Long offlineSyncerId,
            StatusDefinedValue syncStatus) {
        this.id = id;
        this.type = type;
        this.boxBalanceId = boxBalanceId;
        this.managerUserId = managerUserId;
        this.previousAmount = previousAmount;
        this.currentAmount = currentAmount;
        this.diffAmount = diffAmount;
        this.createdDate = createdDate;
        this.boxBalanceHistoryId = boxBalanceHistoryId;
        this.syncCreatedDate = syncCreatedDate;
        this.offlineSyncerId = offlineSyncerId;
        this.syncStatus = syncStatus;
    }

    public BoxBalanceHistoryToSync() {

    }

}
