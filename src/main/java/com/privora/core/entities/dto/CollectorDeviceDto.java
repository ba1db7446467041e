/*
 * Links a collector to a device with a commission percentage, added to the base-class id, status
 * and audit fields. Null fields are omitted from JSON.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.status.StatusDefinedValue;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Instant;
import java.util.Optional;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CollectorDeviceDto extends ActionByBaseLongIdDtoProperties {
    private CollectorDto collector;
    private  DeviceDto device;
    private Double commissionPercentage;

    /**
     * Sets only the base fields; collector, device and commission stay null.
     */
    public CollectorDeviceDto(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate, UserDto createdBy, UserDto updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }

    public String getCommissionPercentageStr() {
        // A null commission becomes "0", and 12.5 becomes "12.5".
        return Optional.ofNullable(commissionPercentage).map(Object::toString).orElse("0");
    }
}
