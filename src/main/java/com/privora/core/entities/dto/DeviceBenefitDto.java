/*
 * Holds one device's sales summary within a point of sale: names, serial and type, with sold,
 * returned and benefit totals as Doubles. Jackson omits null fields, and equality and hash code
 * compare all eight fields.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceBenefitDto {

    private String posName;
    private Long deviceId;
    private String deviceName;
    private String deviceSerial;
    private DeviceTypeDefinedValue deviceType;
    private Double totalSold;
    private Double totalReturned;
    private Double totalBenefits;

    /**
     * Arguments map one to one onto fields in declaration order; totals are stored as given, with
     * no check that benefits equal sold minus returned.
     */
    public DeviceBenefitDto(String posName, Long deviceId, String deviceName, String deviceSerial, DeviceTypeDefinedValue deviceType, Double totalSold, Double totalReturned, Double totalBenefits) {
        this.posName = posName;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceSerial = deviceSerial;
        this.deviceType = deviceType;
        this.totalSold = totalSold;
        this.totalReturned = totalReturned;
        this.totalBenefits = totalBenefits;
    }
}
