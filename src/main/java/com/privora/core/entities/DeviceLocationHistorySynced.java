/*
 * Stores in device_locations_history_synced the id of a DeviceLocationHistoryToSync row as a plain
 * Long column, without a JPA relation, beside the CommonSyncedProperties columns.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "device_locations_history_synced")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class DeviceLocationHistorySynced extends CommonSyncedProperties {

    @NotNull
    private Long deviceLocationHistoryToSyncId;

    /**
     * Sets only the referenced id, and inherited properties keep their superclass defaults.
     */
    public DeviceLocationHistorySynced(Long deviceLocationHistoryToSyncId) {
        this.deviceLocationHistoryToSyncId = deviceLocationHistoryToSyncId;
    }

    public DeviceLocationHistorySynced() {
        super();
    }

}
