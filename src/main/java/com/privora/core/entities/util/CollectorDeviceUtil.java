/*
 * Converts collector-device links between the CollectorDevice entity and CollectorDeviceDto. Each
 * conversion copies the commission percentage and converts the linked device and collector. The
 * light methods use the light builders of DeviceUtil and CollectorUtil, while buildDtoFrom and
 * buildEntityFrom use their full builders, so the depth of the result follows the variant chosen.
 * A null link stays null in every variant.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Collector;
import com.privora.core.entities.CollectorDevice;
import com.privora.core.entities.Device;
import com.privora.core.entities.dto.CollectorDeviceDto;
import com.privora.core.entities.dto.CollectorDto;
import com.privora.core.entities.dto.DeviceDto;

import java.util.Optional;

public class CollectorDeviceUtil {

	/**
	 * Private so the class cannot be instantiated; every method in it is static.
	 */
	private CollectorDeviceUtil() {
		
	}
	
	/**
	 * BasePropertiesUtil fills the shared base fields first. The argument must not be null,
	 * because its getters are called directly.
	 */
	public static CollectorDeviceDto buildLightDtoFrom(final CollectorDevice collectorDevice) { 
		final CollectorDeviceDto collectorDeviceDto = new CollectorDeviceDto();
		BasePropertiesUtil.buildActionBaseDtoFrom(collectorDeviceDto, collectorDevice);
		collectorDeviceDto.setCommissionPercentage(collectorDevice.getCommissionPercentage());
		collectorDeviceDto.setDevice(Optional.ofNullable(collectorDevice.getDevice()).map(DeviceUtil::buildLightDtoFrom).orElse(null));
		collectorDeviceDto.setCollector(Optional.ofNullable(collectorDevice.getCollector()).map(CollectorUtil::buildLightDtoFrom).orElse(null));
		return collectorDeviceDto;
	}
	
	public static CollectorDeviceDto buildDtoFrom(final CollectorDevice collectorDevice) {
		final CollectorDeviceDto collectorDeviceDto = new CollectorDeviceDto();
		BasePropertiesUtil.buildActionBaseDtoFrom(collectorDeviceDto, collectorDevice);
		collectorDeviceDto.setCommissionPercentage(collectorDevice.getCommissionPercentage());
		// Uses the full builders, unlike buildLightDtoFrom, so this DTO carries whatever
		// DeviceUtil.buildDtoFrom and CollectorUtil.buildDtoFrom produce.
		collectorDeviceDto.setDevice(Optional.ofNullable(collectorDevice.getDevice()).map(DeviceUtil::buildDtoFrom).orElse(null));
		collectorDeviceDto.setCollector(Optional.ofNullable(collectorDevice.getCollector()).map(CollectorUtil::buildDtoFrom).orElse(null));
		return collectorDeviceDto;
	}
	
	public static CollectorDevice buildEntityFrom(final CollectorDeviceDto collectorDeviceDto) {
		final CollectorDevice collectorDevice = new CollectorDevice();
		BasePropertiesUtil.buildActionBaseEntityFrom(collectorDevice, collectorDeviceDto);
		collectorDevice.setCommissionPercentage(collectorDeviceDto.getCommissionPercentage());
		// The full entity builders are used here, while buildLightEntityFrom below uses the light
		// ones for the same two links.
		collectorDevice.setDevice(Optional.ofNullable(collectorDeviceDto.getDevice()).map(DeviceUtil::buildEntityFrom).orElse(null));
		collectorDevice.setCollector(Optional.ofNullable(collectorDeviceDto.getCollector()).map(CollectorUtil::buildEntityFrom).orElse(null));
		return collectorDevice;
	}
	
	
	public static CollectorDevice buildLightEntityFrom(final CollectorDeviceDto collectorDeviceDto) {
		final CollectorDevice collectorDevice = new CollectorDevice();
		BasePropertiesUtil.buildActionBaseEntityFrom(collectorDevice, collectorDeviceDto);
		collectorDevice.setCommissionPercentage(collectorDeviceDto.getCommissionPercentage());
		collectorDevice.setDevice(Optional.ofNullable(collectorDeviceDto.getDevice()).map(DeviceUtil::buildLightEntityFrom).orElse(null));
		collectorDevice.setCollector(Optional.ofNullable(collectorDeviceDto.getCollector()).map(CollectorUtil::buildLightEntityFrom).orElse(null));
		return collectorDevice;
	}
	
}
