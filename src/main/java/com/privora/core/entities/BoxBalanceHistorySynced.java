/*
 * JPA entity for table box_balances_synced that pairs the fields inherited from
 * CommonSyncedProperties with the id of a to-sync box balance history row; equality also covers
 * the inherited fields.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "box_balances_history_synced")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class BoxBalanceHistorySynced extends CommonSyncedProperties {

    @NotNull
    private Long boxBalanceHistoryToSyncId;

    public BoxBalanceHistorySynced(Long boxBalanceHistoryToSyncId) {
        this.boxBalanceHistoryToSyncId = boxBalanceHistoryToSyncId;
    }

    public BoxBalanceHistorySynced() {

    }
}
