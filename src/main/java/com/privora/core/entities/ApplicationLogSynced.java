/*
 * JPA entity for table application_logs_synced that pairs the fields inherited from
 * CommonSyncedProperties with the id of a to-sync application log row.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "application_logs_synced")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class ApplicationLogSynced extends CommonSyncedProperties {

    @NotNull
    private Long applicationLogToSyncId;

    public ApplicationLogSynced(Long applicationLogToSyncId) {
        this.applicationLogToSyncId = applicationLogToSyncId;
    }

    /**
     * JPA needs this no-argument constructor to load rows.
     */
    public ApplicationLogSynced() {

    }
}
