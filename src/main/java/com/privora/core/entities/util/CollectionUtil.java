/*
 * Converts collection records between the Collection entity and CollectionDto, and turns raw query
 * rows into collection-related DTOs. Each direction of entity and DTO conversion comes in two
 * forms. The light form replaces every related object with a new instance carrying only its id.
 * The full form passes each related object to the light builder of that type's own util class. The
 * row builders take an Object that must hold values in a fixed column order, and they parse each
 * column from its toString form. The class keeps no state, so its methods can be called in any
 * order.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Collection;
import com.privora.core.entities.Collector;
import com.privora.core.entities.Company;
import com.privora.core.entities.Device;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.Pos;
import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;
import com.privora.core.entities.dto.ApprovedCollectionDto;
import com.privora.core.entities.dto.CollectionDto;
import com.privora.core.entities.dto.CollectorDto;
import com.privora.core.entities.dto.CompanyDto;
import com.privora.core.entities.dto.DeviceDto;
import com.privora.core.entities.dto.OrderDetailDto;
import com.privora.core.entities.dto.OrdersSoldByDeviceAfterCollectionDto;
import com.privora.core.entities.dto.PosDto;
import com.privora.core.entities.dto.ShiftScheduleDto;
import com.privora.core.entities.dto.UserDto;
import com.privora.core.entities.status.StatusDefinedValue;

import java.sql.Timestamp;
import java.util.Optional;

public class CollectionUtil {

	/**
	 * Private so the class cannot be instantiated; every method in it is static.
	 */
	private CollectionUtil() {

	}
	
	/**
	 * Builds a DTO whose scalar fields match the entity, while its nine references become id-only
	 * stubs, so only getId is read from each related object.
	 * BasePropertiesUtil.buildActionBaseDtoFrom runs on the new dto first, and the collection
	 * fields follow. The collection argument must not be null, because its getters are called
	 * directly.
	 */
	public static CollectionDto buildLightDtoFrom(final Collection collection) {
		final CollectionDto collectionDto = new CollectionDto();
		BasePropertiesUtil.buildActionBaseDtoFrom(collectionDto, collection);
		collectionDto.setDeniedTransactionDate(collection.getDeniedTransactionDate());
		collectionDto.setApprovedTransactionDate(collection.getApprovedTransactionDate());
		collectionDto.setPendingTransactionDate(collection.getPendingTransactionDate());
		collectionDto.setTransactionDate(collection.getTransactionDate());
		collectionDto.setCollectedAmount(collection.getCollectedAmount());
		collectionDto.setCollectorCommissionPercentage(collection.getCollectorCommissionPercentage());
		collectionDto.setGaveAwayAmount(collection.getGaveAwayAmount());
		collectionDto.setInitialHopperAmount(collection.getInitialHopperAmount());
		collectionDto.setTotalAmountIn(collection.getTotalAmountIn());
		collectionDto.setTotalAmountOut(collection.getTotalAmountOut());
		collectionDto.setTotalCreditsIn(collection.getTotalCreditsIn());
		collectionDto.setTotalCollectedCreditsIn(collection.getTotalCollectedCreditsIn());
		collectionDto.setTotalCreditsOut(collection.getTotalCreditsOut());
		collectionDto.setTotalCollectedCreditsOut(collection.getTotalCollectedCreditsOut());
		collectionDto.setTotalToDeliver(collection.getTotalToDeliver());
		collectionDto.setTesting(collection.getTesting());
		// Each reference is null-checked before its stub is built. When the entity has no
		// approver, approvedBy is left as the new CollectionDto had it, and getId is never called
		// on null.
		if (collection.getApprovedBy() != null) { 
			collectionDto.setApprovedBy(new UserDto());
			collectionDto.getApprovedBy().setId(collection.getApprovedBy().getId());
		}
		if (collection.getDeniedBy() != null) {
			collectionDto.setDeniedBy(new UserDto());
			collectionDto.getDeniedBy().setId(collection.getDeniedBy().getId());
		}
		if (collection.getCompany() != null) {
			collectionDto.setCompany(new CompanyDto());
			collectionDto.getCompany().setId(collection.getCompany().getId());
		}
		if (collection.getCollector() != null) {
			collectionDto.setCollector(new CollectorDto());
			collectionDto.getCollector().setId(collection.getCollector().getId());
		}
		if (collection.getPos() != null) {
			collectionDto.setPos(new PosDto());
			collectionDto.getPos().setId(collection.getPos().getId());
		}
		if (collection.getDevice() != null) {
			collectionDto.setDevice(new DeviceDto());
			collectionDto.getDevice().setId(collection.getDevice().getId());
		}
		if (collection.getShiftSchedule() != null) {
			collectionDto.setShiftSchedule(new ShiftScheduleDto());
			collectionDto.getShiftSchedule().setId(collection.getShiftSchedule().getId());
		}
		if (collection.getOrderDetail() != null) {
			collectionDto.setOrderDetail(new OrderDetailDto());
			collectionDto.getOrderDetail().setId(collection.getOrderDetail().getId());
		}
		if (collection.getLastDeviceOrderDetail() != null) {
			collectionDto.setLastDeviceOrderDetail(new OrderDetailDto());
			collectionDto.getLastDeviceOrderDetail().setId(collection.getLastDeviceOrderDetail().getId());
		}
		return collectionDto;
	}
	
	/**
	 * Copies the same scalar fields as buildLightDtoFrom. Each reference is converted by that
	 * type's buildLightDtoFrom instead of being stubbed with only its id.
	 */
	public static CollectionDto buildDtoFrom(final Collection collection) {
		final CollectionDto collectionDto = new CollectionDto();
		BasePropertiesUtil.buildActionBaseDtoFrom(collectionDto, collection);
		collectionDto.setDeniedTransactionDate(collection.getDeniedTransactionDate());
		collectionDto.setApprovedTransactionDate(collection.getApprovedTransactionDate());
		collectionDto.setPendingTransactionDate(collection.getPendingTransactionDate());
		collectionDto.setTransactionDate(collection.getTransactionDate());
		collectionDto.setCollectedAmount(collection.getCollectedAmount());
		collectionDto.setCollectorCommissionPercentage(collection.getCollectorCommissionPercentage());
		collectionDto.setGaveAwayAmount(collection.getGaveAwayAmount());
		collectionDto.setInitialHopperAmount(collection.getInitialHopperAmount());
		collectionDto.setTotalAmountIn(collection.getTotalAmountIn());
		collectionDto.setTotalAmountOut(collection.getTotalAmountOut());
		collectionDto.setTotalCreditsIn(collection.getTotalCreditsIn()); 
		collectionDto.setTotalCollectedCreditsIn(collection.getTotalCollectedCreditsIn());
		collectionDto.setTotalCreditsOut(collection.getTotalCreditsOut());
		collectionDto.setTotalCollectedCreditsOut(collection.getTotalCollectedCreditsOut());
		collectionDto.setTotalToDeliver(collection.getTotalToDeliver());
		collectionDto.setTesting(collection.getTesting());
	    // Optional.ofNullable with map and orElse(null) calls the converter only on a non-null
	    // reference and otherwise stores null. Unlike the light variant, the setter runs for every
	    // reference.
	    collectionDto.setApprovedBy(Optional.ofNullable(collection.getApprovedBy()).map(UserUtil::buildLightDtoFrom).orElse(null));
	    collectionDto.setDeniedBy(Optional.ofNullable(collection.getDeniedBy()).map(UserUtil::buildLightDtoFrom).orElse(null));
	    collectionDto.setCompany(Optional.ofNullable(collection.getCompany()).map(CompanyUtil::buildLightDtoFrom).orElse(null));
	    collectionDto.setCollector(Optional.ofNullable(collection.getCollector()).map(CollectorUtil::buildLightDtoFrom).orElse(null));
	    collectionDto.setPos(Optional.ofNullable(collection.getPos()).map(PosUtil::buildLightDtoFrom).orElse(null));
	    collectionDto.setDevice(Optional.ofNullable(collection.getDevice()).map(DeviceUtil::buildLightDtoFrom).orElse(null));
	    collectionDto.setShiftSchedule(Optional.ofNullable(collection.getShiftSchedule()).map(ShiftScheduleUtil::buildLightDtoFrom).orElse(null));
	    collectionDto.setOrderDetail(Optional.ofNullable(collection.getOrderDetail()).map(OrderDetailUtil::buildLightDtoFrom).orElse(null));
	    collectionDto.setLastDeviceOrderDetail(Optional.ofNullable(collection.getLastDeviceOrderDetail()).map(OrderDetailUtil::buildLightDtoFrom).orElse(null));
		return collectionDto;
	}
	
	/**
	 * Reads a pending-collection row laid out as collection id, device id, device name, device
	 * serial, pos id and pos name at indices 0 to 5. For example, the row {12, 3, "Slot A", "SN9",
	 * 5, "Bar"} gives collection 12 with device 3 and pos 5. A null column throws
	 * NullPointerException on toString. Ids must print as whole numbers: 7 parses, but 7.0 throws
	 * NumberFormatException.
	 */
	public static CollectionDto buildPendingCollectionTableDtoFrom(final Object rawValues) {
		final CollectionDto collectionDto = new CollectionDto();
		final DeviceDto deviceDto = new DeviceDto();
		final PosDto posDto = new PosDto();
		// rawValues must be an Object[], or this cast throws ClassCastException; an array shorter
		// than six elements throws ArrayIndexOutOfBoundsException below.
		final Object values[] = (Object[]) rawValues;
		collectionDto.setId(Long.parseLong(values[0].toString()));
		deviceDto.setId(Long.parseLong(values[1].toString()));
		deviceDto.setName(values[2].toString());
		deviceDto.setSerial(values[3].toString());
		posDto.setId(Long.parseLong(values[4].toString()));
		posDto.setName(values[5].toString());
		collectionDto.setDevice(deviceDto);
		collectionDto.setPos(posDto);
		return collectionDto;
	}

	/**
	 * Reads a pending-approval row of at least 22 elements; indices 4, 5 and 15 are not read, so
	 * the query must place each value exactly at the index used here. Amounts go through
	 * Double.parseDouble and credit counts through Integer.parseInt. An amount column printing 40
	 * therefore becomes 40.0, while a credit column printing 40.0 throws NumberFormatException.
	 */
	public static CollectionDto buildPendingApprovalCollectionTableDtoFrom(final Object rawValues) {
		final CollectionDto collectionDto = new CollectionDto();
		final CollectorDto collectorDto = new CollectorDto();
		final UserDto userDto = new UserDto();
		final DeviceDto deviceDto = new DeviceDto();
		final PosDto posDto = new PosDto();
		final Object values[] = (Object[]) rawValues;
		collectionDto.setId(Long.parseLong(values[0].toString()));
		collectionDto.setCollectedAmount(Double.parseDouble(values[1].toString()));
		collectionDto.setTotalAmountIn(Double.parseDouble(values[2].toString()));
		collectionDto.setTotalAmountOut(Double.parseDouble(values[3].toString()));
		deviceDto.setId(Long.parseLong(values[6].toString()));
		deviceDto.setName(values[7].toString());
		deviceDto.setSerial(values[8].toString());
		posDto.setId(Long.parseLong(values[9].toString()));
		posDto.setName(values[10].toString());
		// The collector takes its id from column 11 and gets a nested user stub holding the id,
		// name and last name from columns 12 to 14, attached below.
		collectorDto.setId(Long.parseLong(values[11].toString()));
		userDto.setId(Long.parseLong(values[12].toString()));
		userDto.setName(values[13].toString());
		userDto.setLastName(values[14].toString());
		collectorDto.setUser(userDto);
		collectionDto.setDevice(deviceDto);
		collectionDto.setPos(posDto);
		collectionDto.setCollector(collectorDto);
		// The status text must match an enum constant name exactly, including case, or valueOf
		// throws IllegalArgumentException.
		collectionDto.setStatus(StatusDefinedValue.valueOf(values[16].toString()));
		collectionDto.setGaveAwayAmount(Double.parseDouble(values[17].toString()));
		collectionDto.setTotalCollectedCreditsIn(Integer.parseInt(values[18].toString()));
		collectionDto.setTotalCollectedCreditsOut(Integer.parseInt(values[19].toString()));
		collectionDto.setCollectorCommissionPercentage(Double.parseDouble(values[20].toString()));
		collectionDto.setCollectorCommissionAmount(Double.parseDouble(values[21].toString()));
		return collectionDto;
	}
	
	/**
	 * Copies the DTO's scalar fields onto a new entity, mirroring buildDtoFrom in the other
	 * direction. Each non-null reference is converted with its util's buildLightEntityFrom, and a
	 * null reference is stored as null.
	 */
	public static Collection buildEntityFrom(final CollectionDto collectionDto) {
		final Collection collection = new Collection();
		// The base fields are filled by BasePropertiesUtil before the collection-specific fields
		// are set; the DTO must not be null.
		BasePropertiesUtil.buildActionBaseEntityFrom(collection, collectionDto);
		collection.setDeniedTransactionDate(collectionDto.getDeniedTransactionDate());
		collection.setApprovedTransactionDate(collectionDto.getApprovedTransactionDate());
		collection.setPendingTransactionDate(collectionDto.getPendingTransactionDate());
		collection.setTransactionDate(collectionDto.getTransactionDate());
		collection.setCollectedAmount(collectionDto.getCollectedAmount());
		collection.setCollectorCommissionPercentage(collectionDto.getCollectorCommissionPercentage());
		collection.setGaveAwayAmount(collectionDto.getGaveAwayAmount());
		collection.setInitialHopperAmount(collectionDto.getInitialHopperAmount());
		collection.setTotalAmountIn(collectionDto.getTotalAmountIn());
		collection.setTotalAmountOut(collectionDto.getTotalAmountOut());
		collection.setTotalCreditsIn(collectionDto.getTotalCreditsIn());
		collection.setTotalCollectedCreditsIn(collectionDto.getTotalCollectedCreditsIn());
		collection.setTotalCreditsOut(collectionDto.getTotalCreditsOut());
		collection.setTotalCollectedCreditsOut(collectionDto.getTotalCollectedCreditsOut());
		collection.setTotalToDeliver(collectionDto.getTotalToDeliver());
		collection.setTesting(collectionDto.getTesting()); 
	    collection.setApprovedBy(Optional.ofNullable(collectionDto.getApprovedBy()).map(UserUtil::buildLightEntityFrom).orElse(null));
	    collection.setDeniedBy(Optional.ofNullable(collectionDto.getDeniedBy()).map(UserUtil::buildLightEntityFrom).orElse(null));
	    collection.setCompany(Optional.ofNullable(collectionDto.getCompany()).map(CompanyUtil::buildLightEntityFrom).orElse(null));
	    collection.setCollector(Optional.ofNullable(collectionDto.getCollector()).map(CollectorUtil::buildLightEntityFrom).orElse(null));
	    collection.setPos(Optional.ofNullable(collectionDto.getPos()).map(PosUtil::buildLightEntityFrom).orElse(null));
	    collection.setDevice(Optional.ofNullable(collectionDto.getDevice()).map(DeviceUtil::buildLightEntityFrom).orElse(null));
	    collection.setShiftSchedule(Optional.ofNullable(collectionDto.getShiftSchedule()).map(ShiftScheduleUtil::buildLightEntityFrom).orElse(null));
	    collection.setOrderDetail(Optional.ofNullable(collectionDto.getOrderDetail()).map(OrderDetailUtil::buildLightEntityFrom).orElse(null));
	    collection.setLastDeviceOrderDetail(Optional.ofNullable(collectionDto.getLastDeviceOrderDetail()).map(OrderDetailUtil::buildLightEntityFrom).orElse(null));
		return collection;
	}
	
	/**
	 * Entity counterpart of buildLightDtoFrom. Each non-null DTO reference becomes a freshly
	 * constructed entity with only its id set, and null references are left as the new Collection
	 * had them.
	 */
	public static Collection buildLightEntityFrom(final CollectionDto collectionDto) {
		final Collection collection = new Collection();
		BasePropertiesUtil.buildActionBaseEntityFrom(collection, collectionDto);
		collection.setDeniedTransactionDate(collectionDto.getDeniedTransactionDate());
		collection.setApprovedTransactionDate(collectionDto.getApprovedTransactionDate());
		collection.setPendingTransactionDate(collectionDto.getPendingTransactionDate());
		collection.setTransactionDate(collectionDto.getTransactionDate());
		collection.setCollectedAmount(collectionDto.getCollectedAmount());
		collection.setCollectorCommissionPercentage(collectionDto.getCollectorCommissionPercentage());
		collection.setGaveAwayAmount(collectionDto.getGaveAwayAmount());
		collection.setInitialHopperAmount(collectionDto.getInitialHopperAmount());
		collection.setTotalAmountIn(collectionDto.getTotalAmountIn());
		collection.setTotalAmountOut(collectionDto.getTotalAmountOut());
		collection.setTotalCreditsIn(collectionDto.getTotalCreditsIn());
		collection.setTotalCollectedCreditsIn(collectionDto.getTotalCollectedCreditsIn());
		collection.setTotalCreditsOut(collectionDto.getTotalCreditsOut());
		collection.setTotalCollectedCreditsOut(collectionDto.getTotalCollectedCreditsOut());
		collection.setTotalToDeliver(collectionDto.getTotalToDeliver());
		collection.setTesting(collectionDto.getTesting());
		if (collectionDto.getApprovedBy() != null) {
			collection.setApprovedBy(new User());
			collection.getApprovedBy().setId(collectionDto.getApprovedBy().getId());
		}
		if (collectionDto.getDeniedBy() != null) {
			collection.setDeniedBy(new User());
			collection.getDeniedBy().setId(collectionDto.getDeniedBy().getId());
		}
		if (collectionDto.getCompany() != null) {
			collection.setCompany(new Company());
			collection.getCompany().setId(collectionDto.getCompany().getId());
		}
		if (collectionDto.getCollector() != null) {
			collection.setCollector(new Collector());
			collection.getCollector().setId(collectionDto.getCollector().getId());
		}
		if (collectionDto.getPos() != null) {
			collection.setPos(new Pos());
			collection.getPos().setId(collectionDto.getPos().getId());
		}
		if (collectionDto.getDevice() != null) {
			collection.setDevice(new Device());
			collection.getDevice().setId(collectionDto.getDevice().getId());
		}
		if (collectionDto.getShiftSchedule() != null) {
			collection.setShiftSchedule(new ShiftSchedule());
			collection.getShiftSchedule().setId(collectionDto.getShiftSchedule().getId());
		}
		if (collectionDto.getOrderDetail() != null) {
			collection.setOrderDetail(new OrderDetail());
			collection.getOrderDetail().setId(collectionDto.getOrderDetail().getId());
		}
		if (collectionDto.getLastDeviceOrderDetail() != null) {
			collection.setLastDeviceOrderDetail(new OrderDetail());
			collection.getLastDeviceOrderDetail().setId(collectionDto.getLastDeviceOrderDetail().getId());
		}
		return collection;
	}

	/**
	 * Handles two row shapes. The first is an Object[] of exactly five columns: pos name, device
	 * id, device name, device serial and total sold. The second is a single scalar holding only
	 * the total; for example, a value printing 125.50 sets totalSold to 125.5. A null argument
	 * fails the instanceof test and then throws NullPointerException on toString.
	 */
	public static OrdersSoldByDeviceAfterCollectionDto buildOrdersSoldByDeviceDtoFromDeviceTotalsAfterCollection(final Object deviceTotalsAfterCollectionValues) {
		final OrdersSoldByDeviceAfterCollectionDto ordersSoldByDeviceAfterCollectionDto = new OrdersSoldByDeviceAfterCollectionDto();
		if (deviceTotalsAfterCollectionValues instanceof Object[] values) {
			 // The length is checked before any indexing, so an array of another length cannot go
			 // out of bounds; it returns a DTO with nothing set.
			 if(values.length == 5) {
				 ordersSoldByDeviceAfterCollectionDto.setPosName(values[0].toString());
				 ordersSoldByDeviceAfterCollectionDto.setDeviceId(Long.parseLong(values[1].toString()));
				 ordersSoldByDeviceAfterCollectionDto.setDeviceName(values[2].toString());
				 ordersSoldByDeviceAfterCollectionDto.setDeviceSerial(values[3].toString());
				 ordersSoldByDeviceAfterCollectionDto.setTotalSold(Double.parseDouble(values[4].toString()));
			 }
	    } else {
	    	ordersSoldByDeviceAfterCollectionDto.setTotalSold(Double.parseDouble(deviceTotalsAfterCollectionValues.toString()));
	    }
		return ordersSoldByDeviceAfterCollectionDto;
	}
	
	/**
	 * Tells two row shapes apart by length: 23 columns describe one approved collection in full,
	 * and 4 columns carry aggregate totals. Any other length returns an empty DTO. The row must be
	 * an Object[], or the cast throws ClassCastException.
	 */
	public static ApprovedCollectionDto buildApprovedCollection(final Object row) {
		final ApprovedCollectionDto approvedCollectionDto = new ApprovedCollectionDto();
		final Object values[] = (Object[]) row;
		if(values.length == 23) {
			approvedCollectionDto.setCollectionId(Long.parseLong(values[0].toString()));
			approvedCollectionDto.setPosId(Long.parseLong(values[1].toString()));
			approvedCollectionDto.setPosName(values[2].toString());
			approvedCollectionDto.setCollectorId(Long.parseLong(values[3].toString()));
			approvedCollectionDto.setCollectorName(values[4].toString());
			approvedCollectionDto.setCollectorLastName(values[5].toString());
			approvedCollectionDto.setCollectorFullName(values[6].toString());
			approvedCollectionDto.setDeviceId(Long.parseLong(values[7].toString()));
			approvedCollectionDto.setDeviceName(values[8].toString());
			approvedCollectionDto.setDeviceSerial(values[9].toString());
			// Column 10 is cast rather than parsed, so the query must return a java.sql.Timestamp
			// there. Any other date type throws ClassCastException, and null throws
			// NullPointerException.
			approvedCollectionDto.setApprovedTransactionDate(((Timestamp)values[10]).toInstant());
			approvedCollectionDto.setCollectedAmount(Double.parseDouble(values[11].toString()));
			approvedCollectionDto.setInitialHopperAmount(Double.parseDouble(values[12].toString()));
			approvedCollectionDto.setGaveAwayAmount(Double.parseDouble(values[13].toString()));
			approvedCollectionDto.setCollectorCommissionPercentage(Double.parseDouble(values[14].toString()));
			approvedCollectionDto.setCollectorCommissionAmount(Double.parseDouble(values[15].toString()));
			approvedCollectionDto.setBenefits(Double.parseDouble(values[16].toString()));
			approvedCollectionDto.setAccountantId(Long.parseLong(values[17].toString()));
			approvedCollectionDto.setAccountantName(values[18].toString());
			approvedCollectionDto.setAccountantLastName(values[19].toString());
			approvedCollectionDto.setAccountantFullName(values[20].toString());
			approvedCollectionDto.setTotalCollectedCreditsIn(Integer.parseInt(values[21].toString()));
			approvedCollectionDto.setTotalCollectedCreditsOut(Integer.parseInt(values[22].toString()));
		} else if(values.length == 4) {
			// For example, the totals row {500, 20, 48, 432} sets collected amount 500.0,
			// gave-away amount 20.0, commission amount 48.0 and benefits 432.0; ids, names and
			// dates stay unset.
			approvedCollectionDto.setCollectedAmount(Double.parseDouble(values[0].toString()));
			approvedCollectionDto.setGaveAwayAmount(Double.parseDouble(values[1].toString()));
			approvedCollectionDto.setCollectorCommissionAmount(Double.parseDouble(values[2].toString()));
			approvedCollectionDto.setBenefits(Double.parseDouble(values[3].toString()));
		}
		return approvedCollectionDto;
	}
	
}
