/*
 * Converts CurrentDeviceStatus between entity and DTO; it holds a device's latest report date,
 * status and amounts in and out. It also creates the starting status for a device and reads
 * positional report rows. Light builders link company, device and Pos as new objects holding only
 * an id, while full builders convert them through CompanyUtil, DeviceUtil and PosUtil.
 * buildDtoReportFrom picks its layout from the row length: 14 columns for a per-device row or 3
 * for a totals row.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Company;
import com.privora.core.entities.CurrentDeviceStatus;
import com.privora.core.entities.Device;
import com.privora.core.entities.Pos;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.dto.CompanyDto;
import com.privora.core.entities.dto.CurrentDeviceStatusDto;
import com.privora.core.entities.dto.DeviceDto;
import com.privora.core.entities.dto.PosDto;

import java.sql.Timestamp;
import java.util.Optional;

public class CurrentDeviceStatusUtil {
	
	/**
	 * Private, because the class only offers static builders.
	 */
	private CurrentDeviceStatusUtil() {
		super();
	}

	/**
	 * Scalar fields are copied one by one. Each present relation becomes a new DTO holding only
	 * its id, and an absent one stays null.
	 */
	public static CurrentDeviceStatusDto buildLightDtoFrom(CurrentDeviceStatus currentDeviceStatus) {
		CurrentDeviceStatusDto currentDeviceStatusDto = new CurrentDeviceStatusDto();
		currentDeviceStatusDto.setId(currentDeviceStatus.getId());
		currentDeviceStatusDto.setCreatedDate(currentDeviceStatus.getCreatedDate());
		currentDeviceStatusDto.setUpdatedDate(currentDeviceStatus.getUpdatedDate());
		currentDeviceStatusDto.setLatestReportDate(currentDeviceStatus.getLatestReportDate());
		currentDeviceStatusDto.setStatus(currentDeviceStatus.getStatus());
		currentDeviceStatusDto.setTotalAmountIn(currentDeviceStatus.getTotalAmountIn());
		currentDeviceStatusDto.setTotalAmountOut(currentDeviceStatus.getTotalAmountOut());
		if(currentDeviceStatus.getCompany() != null) {
			currentDeviceStatusDto.setCompany(new CompanyDto());
			currentDeviceStatusDto.getCompany().setId(currentDeviceStatus.getCompany().getId());
		}
		if(currentDeviceStatus.getDevice() != null) {
			currentDeviceStatusDto.setDevice(new DeviceDto());
			currentDeviceStatusDto.getDevice().setId(currentDeviceStatus.getDevice().getId());
		}
		if(currentDeviceStatus.getPos() != null) {
			currentDeviceStatusDto.setPos(new PosDto());
			currentDeviceStatusDto.getPos().setId(currentDeviceStatus.getPos().getId());
		}
		return currentDeviceStatusDto;
	}
	
	/**
	 * Differs from buildLightDtoFrom only in the relations, which go through the light builders of
	 * their own utilities instead of becoming id-only DTOs.
	 */
	public static CurrentDeviceStatusDto buildDtoFrom(CurrentDeviceStatus currentDeviceStatus) {
		CurrentDeviceStatusDto currentDeviceStatusDto = new CurrentDeviceStatusDto();
		currentDeviceStatusDto.setId(currentDeviceStatus.getId());
		currentDeviceStatusDto.setCreatedDate(currentDeviceStatus.getCreatedDate());
		currentDeviceStatusDto.setUpdatedDate(currentDeviceStatus.getUpdatedDate());
		currentDeviceStatusDto.setLatestReportDate(currentDeviceStatus.getLatestReportDate());
		currentDeviceStatusDto.setStatus(currentDeviceStatus.getStatus());
		currentDeviceStatusDto.setTotalAmountIn(currentDeviceStatus.getTotalAmountIn());
		currentDeviceStatusDto.setTotalAmountOut(currentDeviceStatus.getTotalAmountOut());
		currentDeviceStatusDto.setCompany(Optional.ofNullable(currentDeviceStatus.getCompany()).map(CompanyUtil::buildLightDtoFrom).orElse(null));
		currentDeviceStatusDto.setDevice(Optional.ofNullable(currentDeviceStatus.getDevice()).map(DeviceUtil::buildLightDtoFrom).orElse(null));
		currentDeviceStatusDto.setPos(Optional.ofNullable(currentDeviceStatus.getPos()).map(PosUtil::buildLightDtoFrom).orElse(null));
		return currentDeviceStatusDto;
	}

	public static CurrentDeviceStatusDto buildDtoReportFrom(final Object object){
		CurrentDeviceStatusDto dto = new CurrentDeviceStatusDto();
		// A value that is not an Object array throws ClassCastException. A row of any length other
		// than 14 or 3 returns a DTO with every field left at its default.
		Object[] arrObjets =(Object[]) object;

		// Per-device row by index: 0 is the status id, 1 and 2 the Pos id and name, and 3 to 6 the
		// device id, name, type and serial. Index 7 is the latest report date, 8 and 9 the amounts
		// in and out, 10 the device status text, 11 the elapsed time in status, and 12 and 13 the
		// benefits and benefits percentage. A null at any index throws NullPointerException.
		if(arrObjets.length == 14){
			dto.setId(Long.parseLong(arrObjets[0].toString()));

			PosDto dtoPos = new PosDto();
			dtoPos.setId(Long.parseLong(arrObjets[1].toString()));
			dtoPos.setName(arrObjets[2].toString());
			dto.setPos(dtoPos);

			DeviceDto deviceDto = new DeviceDto();
			deviceDto.setId(Long.parseLong(arrObjets[3].toString()));
			deviceDto.setName(arrObjets[4].toString());
			// The column text must match a DeviceTypeDefinedValue constant name exactly, because
			// valueOf throws IllegalArgumentException otherwise.
			deviceDto.setDeviceType(DeviceTypeDefinedValue.valueOf(arrObjets[5].toString()));
			deviceDto.setSerial(arrObjets[6].toString());
			dto.setDevice(deviceDto);

			// The column must hold a java.sql.Timestamp, which JDBC returns for timestamp columns.
			// Any other type throws ClassCastException.
			dto.setLatestReportDate(((Timestamp) arrObjets[7]).toInstant());
			// Parsing the text form accepts any numeric column type, so a BigDecimal 125.50
			// becomes 125.5.
			dto.setTotalAmountIn(Double.parseDouble(arrObjets[8].toString()));
			dto.setTotalAmountOut(Double.parseDouble(arrObjets[9].toString()));
			dto.setDeviceStatus(arrObjets[10].toString());
			dto.setElapsedTimeInStatus(Long.parseLong(arrObjets[11].toString()));
            dto.setBenefits(Double.parseDouble(arrObjets[12].toString()));
            dto.setBenefitsPercentage(Double.parseDouble(arrObjets[13].toString()));
		}else if(arrObjets.length == 3){
			// Totals row: amount in, amount out and benefits, filling the same fields as indexes
			// 8, 9 and 12 of the per-device row. For example, 200, 150 and 50 give 200.0, 150.0
			// and 50.0.
			dto.setTotalAmountIn(Double.parseDouble(arrObjets[0].toString()));
			dto.setTotalAmountOut(Double.parseDouble(arrObjets[1].toString()));
			dto.setBenefits(Double.parseDouble(arrObjets[2].toString()));
		}
		return dto;
	}

	/**
	 * Mirror of buildLightDtoFrom: each present relation becomes a new entity holding only its id.
	 */
	public static CurrentDeviceStatus buildLightEntityFrom(CurrentDeviceStatusDto currentDeviceStatusDto) {
		CurrentDeviceStatus currentDeviceStatus = new CurrentDeviceStatus();
		currentDeviceStatus.setId(currentDeviceStatusDto.getId());
		currentDeviceStatus.setCreatedDate(currentDeviceStatusDto.getCreatedDate());
		currentDeviceStatus.setUpdatedDate(currentDeviceStatusDto.getUpdatedDate());
		currentDeviceStatus.setLatestReportDate(currentDeviceStatusDto.getLatestReportDate());
		currentDeviceStatus.setStatus(currentDeviceStatusDto.getStatus());
		currentDeviceStatus.setTotalAmountIn(currentDeviceStatusDto.getTotalAmountIn());
		currentDeviceStatus.setTotalAmountOut(currentDeviceStatusDto.getTotalAmountOut());
		if(currentDeviceStatusDto.getCompany() != null) {
			currentDeviceStatus.setCompany(new Company());
			currentDeviceStatus.getCompany().setId(currentDeviceStatusDto.getCompany().getId());
		}
		if(currentDeviceStatusDto.getDevice() != null) {
			currentDeviceStatus.setDevice(new Device());
			currentDeviceStatus.getDevice().setId(currentDeviceStatusDto.getDevice().getId());
		}
		if(currentDeviceStatusDto.getPos() != null) {
			currentDeviceStatus.setPos(new Pos());
			currentDeviceStatus.getPos().setId(currentDeviceStatusDto.getPos().getId());
		}
		return currentDeviceStatus;
	}
	
	/**
	 * Builds the starting record for a device, with no id set and both totals at 0.0. The latest
	 * report date is the device's updated date. Company and Pos are the device's Pos and that
	 * Pos's company, assigned by reference. The device's Pos must be non-null, or getCompany
	 * throws NullPointerException.
	 */
	public static CurrentDeviceStatus buildEntityFrom(Device device) {
		CurrentDeviceStatus currentDeviceStatus = new CurrentDeviceStatus();
		currentDeviceStatus.setCreatedDate(device.getCreatedDate());
		currentDeviceStatus.setUpdatedDate(device.getUpdatedDate());
		currentDeviceStatus.setLatestReportDate(device.getUpdatedDate());
		currentDeviceStatus.setStatus(device.getStatus());
		currentDeviceStatus.setTotalAmountIn(0.0);
		currentDeviceStatus.setTotalAmountOut(0.0);
		currentDeviceStatus.setCompany(device.getPos().getCompany());
		currentDeviceStatus.setDevice(device);
		currentDeviceStatus.setPos(device.getPos());
		return currentDeviceStatus;
	}
	
	/**
	 * Overload taking a DTO: same scalar copy as the light version, but relations go through the
	 * light entity builders of CompanyUtil, DeviceUtil and PosUtil.
	 */
	public static CurrentDeviceStatus buildEntityFrom(CurrentDeviceStatusDto currentDeviceStatusDto) {
		CurrentDeviceStatus currentDeviceStatus = new CurrentDeviceStatus();
		currentDeviceStatus.setId(currentDeviceStatusDto.getId());
		currentDeviceStatus.setCreatedDate(currentDeviceStatusDto.getCreatedDate());
		currentDeviceStatus.setUpdatedDate(currentDeviceStatusDto.getUpdatedDate());
		currentDeviceStatus.setLatestReportDate(currentDeviceStatusDto.getLatestReportDate());
		currentDeviceStatus.setStatus(currentDeviceStatusDto.getStatus());
		currentDeviceStatus.setTotalAmountIn(currentDeviceStatusDto.getTotalAmountIn());
		currentDeviceStatus.setTotalAmountOut(currentDeviceStatusDto.getTotalAmountOut());
		currentDeviceStatus.setCompany(Optional.ofNullable(currentDeviceStatusDto.getCompany()).map(CompanyUtil::buildLightEntityFrom).orElse(null));
		currentDeviceStatus.setDevice(Optional.ofNullable(currentDeviceStatusDto.getDevice()).map(DeviceUtil::buildLightEntityFrom).orElse(null));
		currentDeviceStatus.setPos(Optional.ofNullable(currentDeviceStatusDto.getPos()).map(PosUtil::buildLightEntityFrom).orElse(null));
		return currentDeviceStatus;
	}
	
}
