/*
 * Entity for table device_logs_synced that adds a required deviceLogToSyncId to the fields
 * inherited from CommonSyncedProperties.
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

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode( callSuper = true )
@Entity
@Table( name = "device_logs_synced" )
@ToString
public class DeviceLogSynced extends CommonSyncedProperties {

    @NotNull
    private Long deviceLogToSyncId;

}
