/*
 * Maps order_detail_commands_received_synced, adding to the inherited synced properties one
 * required id of a to-sync command row.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "order_detail_commands_received_synced")
@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@EqualsAndHashCode(callSuper = true)
public class OrderDetailCommandReceivedSynced extends CommonSyncedProperties {
        
        /**
         * Held as a plain Long rather than a mapped association, so no join to the to-sync entity
         * is defined here.
         */
        @NotNull
        private Long orderDetailCommandReceivedToSyncId;
        
}
