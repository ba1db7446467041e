/*
 * Pairs a sales total with one device's id, name and serial and its point-of-sale name. Null
 * fields are left out of JSON.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
@AllArgsConstructor
public class OrdersSoldByDeviceAfterCollectionDto {

    private String posName;
    private Long deviceId;
    private String deviceName;
    private String deviceSerial;
    private Double totalSold;
}
