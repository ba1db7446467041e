/*
 * Maps one row of order_detail_devices_to_sync as a JPA entity. Each row records a device attached
 * to an order detail: its name, serial, type, hopper data and firmware, plus sync metadata
 * (creation instant, offline syncer id and status). Lombok generates the getters, setters, both
 * constructors and toString, and Bean Validation @NotNull checks guard most fields.
 */
package com.privora.core.entities;

import com.privora.core.entities.counter.type.CounterTypeDefinedValue;
import com.privora.core.entities.device.firmware.DeviceFirmwareVersionDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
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
 * Equality and hash code use only id. Two unsaved rows, whose ids are both null, therefore compare
 * equal, and an entity's hash code changes once the database assigns its id.
 */
@Getter
@Setter
@ToString
@Entity
@Table(name = "order_detail_devices_to_sync")
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(of = {"id"})
public class OrderDetailDeviceToSync implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Contains a Long reference to table order_details_to_sync
     */
    @NotNull
    private Long orderDetailId;
    @NotNull
    private Long deviceId;
    @NotNull
    private String deviceName;
    @NotNull
    private String deviceSerial;
    // Stored as the enum constant's name, so renaming a constant breaks existing rows. Unlike
    // deviceType, this column may be null.
    @Enumerated(EnumType.STRING)
    private CounterTypeDefinedValue deviceCounterType;
    @Enumerated(EnumType.STRING)
    @NotNull
    private DeviceTypeDefinedValue deviceType;
    @NotNull
    private Double initialHopperAmount;
    @NotNull
    private Boolean hasHopper;
    // Like deviceCounterType, stored by name and allowed to be null.
    @Enumerated(EnumType.STRING)
    private DeviceFirmwareVersionDefinedValue deviceFirmwareVersion;
    @NotNull
    private Long orderDetailDeviceId;

    /**
     * Common Properties
     */

    @NotNull
    private Instant syncCreatedDate;
    @NotNull
    private Long offlineSyncerId;
    @NotNull
    @Enumerated(EnumType.STRING)
    private StatusDefinedValue syncStatus;


}
