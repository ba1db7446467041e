/*
 * Carries one device's identifying details, its POS name and four credit totals, all as nullable
 * boxed values.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceCreditsDto {

    private String posName;
    private Long deviceId;
    private String deviceName;
    private String deviceSerial;
    private DeviceTypeDefinedValue deviceType;
    private Long totalCreditsIn;
    private Long totalCreditsOut;
    private Long totalCreditsInBa;
    private Long totalCreditsInByUser;

}
