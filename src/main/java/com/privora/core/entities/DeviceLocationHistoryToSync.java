/*
 * JPA entity for table device_locations_history_to_sync that holds a device location reading
 * (serial, coordinates, device timestamp) together with sync bookkeeping: the source history row
 * id, the offline syncer id, when the sync copy was made and its status.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.time.Instant;

/**
 * Equality and hash code use only id, so two unsaved rows, both with a null id, compare equal.
 */
@Getter
@Setter
@Entity
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode( of = "id" )
@ToString
@Table(name = "device_locations_history_to_sync")
public class DeviceLocationHistoryToSync  implements Serializable {

    /**
     * With IDENTITY the database assigns id on insert, so it stays null until the row is
     * persisted.
     */
    @Id
    @GeneratedValue( strategy = GenerationType.IDENTITY )
    private Long id;

    @NotNull
    private String deviceSerial;
    @NotNull
    private Long deviceId;
    @NotNull
    private Long commandReceivedId;
    @NotNull
    private Double latitude;
    @NotNull
    private Double longitude;
    @NotNull
    private Long deviceTimestamp;
    @NotNull
    private Instant createdDate;
    @NotNull
    private Long deviceLocationHistoryId;
    @NotNull
    private Instant syncCreatedDate;
    @NotNull
    private Long offlineSyncerId;
    /**
     * Stored as the constant's name, so renaming a StatusDefinedValue constant leaves existing
     * rows unreadable.
     */
    @NotNull
    @Enumerated( EnumType.STRING )
    private StatusDefinedValue syncStatus;

}
