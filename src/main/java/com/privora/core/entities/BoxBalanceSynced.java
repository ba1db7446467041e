/*
 * JPA entity for table box_balances_synced that combines the inherited CommonSyncedProperties
 * fields with the required id of a to-sync box balance row.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "box_balances_synced")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class BoxBalanceSynced extends CommonSyncedProperties {

    @NotNull
    private Long boxBalanceToSyncId;

    public BoxBalanceSynced(Long boxBalanceToSyncId) {
        this.boxBalanceToSyncId = boxBalanceToSyncId;
    }

    /**
     * Kept for JPA, which needs a no-argument constructor.
     */
    public BoxBalanceSynced() {

    }
}
