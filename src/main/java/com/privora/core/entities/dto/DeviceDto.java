/*
 * Holds a device's configuration and payment settings for transfer, on top of the id, status,
 * timestamps and acting users passed to the base class. Apart from the no-argument constructor,
 * one constructor fills only those base values through super and the other only this class's
 * nineteen fields. Whichever is used leaves the other group null until setters run. The getters
 * ending in Str turn the numeric settings into text, substituting "0" for null.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.communication.Provider;
import com.privora.core.entities.device.communication.type.DeviceCommunicationTypeDefinedValue;
import com.privora.core.entities.device.firmware.DeviceFirmwareVersionDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.time.Instant;
import java.util.Optional;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceDto extends ActionByBaseLongIdDtoProperties {

    private String name;
    private String description;
    private String serial;
    private Double moneyInConversionRate;
    private Double moneyOutConversionRate;
    private Integer maxCreditsToSend;
    private DeviceTypeDefinedValue deviceType;
    private PosDto pos;
    private Boolean hasHopper;
    private Double initialHopperAmount;
    /**
     * Left out of toString so it does not show up in logged output; it still takes part in
     * equality and has a getter.
     */
    @ToString.Exclude
    private String secret;
    private Boolean testing;
    private DeviceCommunicationTypeDefinedValue communicationType;
    private Provider simProvider;
    private String simNumber;
    private DeviceFirmwareVersionDefinedValue firmwareVersion;
    private Double totalToPay;
    private Long lastOrderDetailIdFromPayBack;
    private Double commissionPercentage;

    /**
     * Sets only inherited values; every field of this class starts null.
     */
    public DeviceDto(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate, UserDto createdBy, UserDto updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }

    /**
     * A rate of 1.5 gives "1.5" and null gives "0". Because Double.toString is used, a stored 0.0
     * gives "0.0" and very small rates such as 0.0001 give "1.0E-4".
     */
    public String getMoneyInConversionRateStr() {
        return Optional.ofNullable(this.moneyInConversionRate).map(Object::toString).orElse("0");
    }

    public String getMoneyOutConversionRateStr() {
        return Optional.ofNullable(this.moneyOutConversionRate).map(Object::toString).orElse("0");
    }

    /**
     * Integer values print as plain digits, for example 500 becomes "500".
     */
    public String getMaxCreditsToSendStr() {
        return Optional.ofNullable(this.maxCreditsToSend).map(Object::toString).orElse("0");
    }

    public String getInitialHopperAmountStr() {
        return Optional.ofNullable(this.initialHopperAmount).map(Object::toString).orElse("0");
    }

    /**
     * Same null-to-"0" rule; a percentage of 12.5 gives "12.5".
     */
    public String getCommissionPercentageStr() {
        return Optional.ofNullable(this.commissionPercentage).map(Object::toString).orElse("0");
    }

    /**
     * Leaves every inherited value, including id, null. Arguments are positional and several share
     * a type, so swapping two Double or Boolean arguments compiles without error.
     */
    public DeviceDto(String name, String description, String serial, Double moneyInConversionRate,
                     Double moneyOutConversionRate, Integer maxCreditsToSend, DeviceTypeDefinedValue deviceType,
                     PosDto pos, Boolean hasHopper, Double initialHopperAmount, String secret, Boolean testing,
                     DeviceCommunicationTypeDefinedValue communicationType, Provider simProvider, String simNumber,
                     DeviceFirmwareVersionDefinedValue firmwareVersion, Double totalToPay,
                     Long lastOrderDetailIdFromPayBack, Double commissionPercentage) {
        this.name = name;
        this.description = description;
        this.serial = serial;
        this.moneyInConversionRate = moneyInConversionRate;
        this.moneyOutConversionRate = moneyOutConversionRate;
        this.maxCreditsToSend = maxCreditsToSend;
        this.deviceType = deviceType;
        this.pos = pos;
        this.hasHopper = hasHopper;
        this.initialHopperAmount = initialHopperAmount;
        this.secret = secret;
        this.testing = testing;
        this.communicationType = communicationType;
        this.simProvider = simProvider;
        this.simNumber = simNumber;
        this.firmwareVersion = firmwareVersion;
        this.totalToPay = totalToPay;
        this.lastOrderDetailIdFromPayBack = lastOrderDetailIdFromPayBack;
        this.commissionPercentage = commissionPercentage;
    }
}
