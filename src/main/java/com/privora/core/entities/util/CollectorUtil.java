/*
 * Converts between Collector entities and CollectorDto objects in both directions.
 * BasePropertiesUtil handles the shared base properties and UserUtil handles the linked user. The
 * light variants copy the two amounts and a light user, while the full variants also carry the
 * collector devices, keeping only those whose status equals ENABLED. buildDropDownDtoFrom instead
 * reads a positional query row into a DTO holding an id and a user name.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Collector;
import com.privora.core.entities.User;
import com.privora.core.entities.dto.CollectorDto;
import com.privora.core.entities.dto.UserDto;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.Collectors;

public class CollectorUtil {
	
	/**
	 * Private, because the class only offers static builders and is not meant to be instantiated.
	 */
	private CollectorUtil() {
		super();
	}

	public static CollectorDto buildLightDtoFrom(Collector collector) {
		CollectorDto collectorDto = new CollectorDto();
		BasePropertiesUtil.buildActionBaseDtoFrom(collectorDto, collector);
		collectorDto.setMaxAmountToCollect(collector.getMaxAmountToCollect());
		collectorDto.setMaxAmountToGiveAway(collector.getMaxAmountToGiveAway());
		// A null user stays null instead of being passed to UserUtil.
		collectorDto.setUser(Optional.ofNullable(collector.getUser()).map(UserUtil::buildLightDtoFrom).orElse(null));
		return collectorDto;
	}
	
	public static CollectorDto buildDtoFrom(Collector collector) {
		CollectorDto collectorDto = new CollectorDto();
		BasePropertiesUtil.buildActionBaseDtoFrom(collectorDto, collector);
		collectorDto.setMaxAmountToCollect(collector.getMaxAmountToCollect());
		collectorDto.setMaxAmountToGiveAway(collector.getMaxAmountToGiveAway());
		collectorDto.setUser(Optional.ofNullable(collector.getUser()).map(UserUtil::buildDtoFrom).orElse(null));
		// A null or empty device list becomes a new empty list. Otherwise each device whose status
		// is ENABLED becomes a light DTO, so three devices of which two are ENABLED yield two
		// entries. A device with a null status throws NullPointerException from equals.
		collectorDto.setCollectorDevices(
				Optional.ofNullable(collector.getCollectorDevices()).filter(list -> !list.isEmpty()).orElse(new ArrayList<>())
				.stream()
				.filter(cd -> cd.getStatus().equals(StatusDefinedValue.ENABLED))
				.map(CollectorDeviceUtil::buildLightDtoFrom)
				.collect(Collectors.toList()));
		return collectorDto;
	}

	public static CollectorDto buildDropDownDtoFrom(final Object object){
		CollectorDto dto = new CollectorDto();
		UserDto dtoUser = new UserDto();
		// The argument must be an Object array, such as one result row of a projection query, or
		// the cast throws ClassCastException. Indexes 0, 2 and 3 are read, and a null at any of
		// them throws NullPointerException from toString.
		Object[] arrObjets =(Object[]) object;

		// Parsing the text form accepts integer types of any width, so Integer 7 and BigInteger 7
		// both give 7L. A value whose text has a decimal point, such as 7.0, throws
		// NumberFormatException.
		dto.setId(Long.parseLong(arrObjets[0].toString()));

		dtoUser.setName(arrObjets[2].toString());
		dtoUser.setLastName(arrObjets[3].toString());
		dto.setUser(dtoUser);

		return dto;
	}
	
	public static Collector buildEntityFrom(CollectorDto collectorDto) {
		Collector collector = new Collector();
		BasePropertiesUtil.buildActionBaseEntityFrom(collector, collectorDto);
		collector.setMaxAmountToCollect(collectorDto.getMaxAmountToCollect());
		collector.setMaxAmountToGiveAway(collectorDto.getMaxAmountToGiveAway());
		collector.setUser(Optional.ofNullable(collectorDto.getUser()).map(UserUtil::buildEntityFrom).orElse(null));
		// Uses the same ENABLED-only filtering as buildDtoFrom, here applied to the DTO's devices
		// and mapped to light entities.
		collector.setCollectorDevices(
				Optional.ofNullable(collectorDto.getCollectorDevices()).filter(list -> !list.isEmpty()).orElse(new ArrayList<>())
				.stream()
				.filter(cd -> cd.getStatus().equals(StatusDefinedValue.ENABLED))
				.map(CollectorDeviceUtil::buildLightEntityFrom)
				.collect(Collectors.toList()));
		return collector;
	}
	
	public static Collector buildLightEntityFrom(CollectorDto collectorDto) {
		Collector collector = new Collector();
		BasePropertiesUtil.buildActionBaseEntityFrom(collector, collectorDto);
		collector.setMaxAmountToCollect(collectorDto.getMaxAmountToCollect());
		collector.setMaxAmountToGiveAway(collectorDto.getMaxAmountToGiveAway());
		collector.setUser(Optional.ofNullable(collectorDto.getUser()).map(UserUtil::buildLightEntityFrom).orElse(null));
		return collector;
	}
	
}
