/*
 * Links one order detail to a device. It holds the device's name, serial, counter type, device
 * type, initial hopper amount and hopper flag as their own fields next to the DeviceDto reference.
 * Equality rests on the id alone, and toString skips the owning order detail. OrderDetailDto
 * prints and compares this object, so these two settings keep those calls from looping back
 * between the two classes.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.counter.type.CounterTypeDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@NoArgsConstructor
public class OrderDetailDeviceDto {

    /**
     * Only the id takes part in equals and hashCode, so two links with the same id are equal even
     * when their device fields differ.
     */
    @EqualsAndHashCode.Include
    private Long id;
    /**
     * Left out because OrderDetailDto.toString prints orderDetailDevice, which would otherwise
     * print this detail again without end.
     */
    @ToString.Exclude
    private OrderDetailDto orderDetail;
    private DeviceDto device;
    private String deviceName;
    private String deviceSerial;
    private CounterTypeDefinedValue deviceCounterType;
    private DeviceTypeDefinedValue deviceType;
    private Double initialHopperAmount;
    private Boolean hasHopper;

    /**
     * Assigns each argument to its field as given, with no checks, so null arguments stay null.
     */
    public OrderDetailDeviceDto(Long id, OrderDetailDto orderDetail, DeviceDto device,
                                String deviceName, String deviceSerial, CounterTypeDefinedValue deviceCounterType,
                                DeviceTypeDefinedValue deviceType, Double initialHopperAmount, Boolean hasHopper) {
        this.id = id;
        this.orderDetail = orderDetail;
        this.device = device;
        this.deviceName = deviceName;
        this.deviceSerial = deviceSerial;
        this.deviceCounterType = deviceCounterType;
        this.deviceType = deviceType;
        this.initialHopperAmount = initialHopperAmount;
        this.hasHopper = hasHopper;
    }
}
