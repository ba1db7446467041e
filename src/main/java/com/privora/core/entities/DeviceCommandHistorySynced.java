/*
 * Stores in device_commands_history_synced the id of a DeviceCommandHistoryToSync row as a plain
 * Long column, not a JPA relation, next to the columns inherited from CommonSyncedProperties.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "device_commands_history_synced")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class DeviceCommandHistorySynced extends CommonSyncedProperties {

    @NotNull
    private Long deviceCommandHistoryToSyncId;

    /**
     * Sets only the referenced id, and inherited properties keep their superclass defaults.
     */
    public DeviceCommandHistorySynced(Long deviceCommandHistoryToSyncId) {
        this.deviceCommandHistoryToSyncId = deviceCommandHistoryToSyncId;
    }

    public DeviceCommandHistorySynced() {
        super();
    }

}
