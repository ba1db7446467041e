/*
 * Maps a device to the devices table: its name, serial, secret, money conversion rates, credit and
 * hopper settings, owning Pos, and its type, communication and firmware settings. The six-argument
 * constructor fills the inherited id, status and created/updated dates and users, and the
 * sixteen-argument constructor fills only this class's own fields. The IPassword and IRole methods
 * read the secret and the device type.
 */
package com.privora.core.entities;

import com.privora.core.entities.communication.Provider;
import com.privora.core.entities.device.communication.type.DeviceCommunicationTypeDefinedValue;
import com.privora.core.entities.device.firmware.DeviceFirmwareVersionDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.time.Instant;

@Entity
@Table(name = "devices")
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
public class Device  extends ActionByBaseLongIdEntityProperties implements IPassword, IRole {

    @NotNull
    private String name;

    private String description;

    @NotNull
    private String serial;

    @NotNull
    private Double moneyInConversionRate;

    @NotNull
    private Double moneyOutConversionRate;

    @NotNull
    private Integer maxCreditsToSend;

    @NotNull
    private Boolean hasHopper;

    @NotNull
    private Double initialHopperAmount;

    /**
     * Stored as the constant's name, not its ordinal, so reordering DeviceTypeDefinedValue is
     * harmless but renaming a constant leaves existing rows unreadable.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private DeviceTypeDefinedValue deviceType;

    @ManyToOne
    @NotNull
    private Pos pos;

    /**
     * Left out of the Lombok toString so a logged device does not show it, yet getPassword returns
     * it unchanged.
     */
    @NotNull
    @ToString.Exclude
    private String secret;

    @NotNull
    private Boolean testing;

    @NotNull
    @Enumerated(EnumType.STRING)
    private DeviceCommunicationTypeDefinedValue communicationType;

    @Enumerated(EnumType.STRING)
    private Provider simProvider;

    private String simNumber;

    @NotNull
    @Enumerated(EnumType.STRING)
    private DeviceFirmwareVersionDefinedValue firmwareVersion;

    public Device(
            Long id,
            StatusDefinedValue status,
            Instant createdDate,
            Instant updatedDate,
            User createdBy,
            User updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }

    @Override
    public String getPassword() {
        return secret;
    }

    @Override
    public String getRoleStr() {
        // Throws NullPointerException while deviceType is unset, because @NotNull is only a
        // validation constraint and guards nothing here.
        return deviceType.name();
    }

    public Device() {
        super();
    }

    /**
     * The implicit super() call leaves the inherited id, status and audit fields at the superclass
     * defaults.
     */
    public Device(String name,
                  String description,
                  String serial,
                  Double moneyInConversionRate,
                  Double moneyOutConversionRate,
                  Integer maxCreditsToSend,
                  Boolean hasHopper,
                  Double initialHopperAmount,
                  DeviceTypeDefinedValue deviceType,
                  Pos pos,
                  String secret,
                  Boolean testing,
                  DeviceCommunicationTypeDefinedValue communicationType,
                  Provider simProvider,
                  String simNumber,
                  DeviceFirmwareVersionDefinedValue firmwareVersion) {
        this.name = name;
        this.description = description;
        this.serial = serial;
        this.moneyInConversionRate = moneyInConversionRate;
        this.moneyOutConversionRate = moneyOutConversionRate;
        this.maxCreditsToSend = maxCreditsToSend;
        this.hasHopper = hasHopper;
        this.initialHopperAmount = initialHopperAmount;
        this.deviceType = deviceType;
        this.pos = pos;
        this.secret = secret;
        this.testing = testing;
        this.communicationType = communicationType;
        this.simProvider = simProvider;
        this.simNumber = simNumber;
        this.firmwareVersion = firmwareVersion;
    }
}
