/*
 * Holds one command history entry in device_commands_history_to_sync with the device's serial and
 * id, the received command's id, type, value and message, two timestamps and sync bookkeeping.
 * Every reference to another record is a plain Long id, not a JPA relation, so no joins or
 * cascades apply. Both constructors leave all state to the caller, and the no-argument one is what
 * JPA uses when loading rows.
 */
package com.privora.core.entities;

import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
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

/**
 * Equality and hash code use only id, so two unsaved instances, both with a null id, are equal and
 * collapse into one entry in a HashSet.
 */
@Entity
@Table(name = "device_commands_history_to_sync")
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class DeviceCommandHistoryToSync implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    @NotNull
    private String deviceSerial;

    @NotNull
    private Long deviceId;

    @NotNull
    private Long commandReceivedId;

    @NotNull
    @Enumerated(EnumType.STRING)
    private DeviceCommandTypeDefinedValue commandType;

    @NotNull
    private String commandValue;

    @NotNull
    private String commandMessage;

    /**
     * A raw number reported by the device, kept apart from the createdDate Instant and not
     * converted to it.
     */
    @NotNull
    private Long deviceTimestamp;

    @NotNull
    private Instant createdDate;

    @NotNull
    private Long deviceCommandHistoryId;

    @NotNull
    private Instant syncCreatedDate;

    @NotNull
    private Long offlineSyncerId;

    /**
     * Stored as the enum constant's name, so renaming a StatusDefinedValue constant breaks
     * existing rows.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private StatusDefinedValue syncStatus;

    /**
     * Accepts an explicit id, which must be null for a row the database is to number.
     */
    public DeviceCommandHistoryToSync(
            Long id,
            String deviceSerial,
            Long deviceId,
            Long commandReceivedId,
            DeviceCommandTypeDefinedValue commandType,
            String commandValue,
            String commandMessage,
            Long deviceTimestamp,
            Instant createdDate,
            Long deviceCommandHistoryId,
            Instant syncCreatedDate,
            Long offlineSyncerId,
            StatusDefinedValue syncStatus) {
        this.id = id;
        this.deviceSerial = deviceSerial;
        this.deviceId = deviceId;
        this.commandReceivedId = commandReceivedId;
        this.commandType = commandType;
        this.commandValue = commandValue;
        this.commandMessage = commandMessage;
        this.deviceTimestamp = deviceTimestamp;
        this.createdDate = createdDate;
        this.deviceCommandHistoryId = deviceCommandHistoryId;
        this.syncCreatedDate = syncCreatedDate;
        this.offlineSyncerId = offlineSyncerId;
        this.syncStatus = syncStatus;

    }

    public DeviceCommandHistoryToSync() {
    }

}
