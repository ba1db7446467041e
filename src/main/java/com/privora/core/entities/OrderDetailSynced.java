/*
 * Maps a row of order_details_synced, adding a required reference to an order detail awaiting sync
 * to the inherited synced properties.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality combines the superclass's fields with orderDetailToSyncId.
 */
@Getter
@Setter
@ToString
@Entity
@Table(name = "order_details_synced")
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class OrderDetailSynced extends CommonSyncedProperties {

    /**
     * References table order_details_to_sync
     */
    @NotNull
    private Long orderDetailToSyncId;

}
