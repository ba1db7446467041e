/*
 * Maps OrderDetail entities to OrderDetailDto objects and back, and builds an OrderDetailDto from
 * one positional query row given as an object array. The light builders give each linked order,
 * device line and collection a stub with only its id. The full builders pass each link to the
 * matching light builder, so nested objects are filled one level deep. Shared fields go through
 * BasePropertiesUtil before the detail's own type, quantity, amount and late-confirm values are
 * copied. canBeAdjusted holds the rule for which detail types may be adjusted, and it treats null
 * as not adjustable.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Collection;
import com.privora.core.entities.Order;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.OrderDetailDevice;
import com.privora.core.entities.dto.CollectionDto;
import com.privora.core.entities.dto.DeviceDto;
import com.privora.core.entities.dto.OrderDetailDeviceDto;
import com.privora.core.entities.dto.OrderDetailDto;
import com.privora.core.entities.dto.OrderDto;
import com.privora.core.entities.dto.OrderPosDto;
import com.privora.core.entities.dto.OrderUserDto;
import com.privora.core.entities.dto.PosDto;
import com.privora.core.entities.dto.UserDto;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import java.sql.Timestamp;
import java.util.Optional;

public class OrderDetailUtil {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private OrderDetailUtil() {}

	public static OrderDetailDto buildLightDtoFrom(OrderDetail orderDetail) {
		OrderDetailDto orderDetailDto = new OrderDetailDto();
		BasePropertiesUtil.buildActionBaseDtoFrom(orderDetailDto, orderDetail);
		
		orderDetailDto.setOrderDetailType(orderDetail.getOrderDetailType());
		orderDetailDto.setQuantity(orderDetail.getQuantity());
		orderDetailDto.setAmount(orderDetail.getAmount());
		orderDetailDto.setLateConfirm(orderDetail.getLateConfirm());
		
		if(orderDetail.getOrder() != null) {
			orderDetailDto.setOrder(new OrderDto());
			orderDetailDto.getOrder().setId(orderDetail.getOrder().getId());
		}
		
		if(orderDetail.getOrderDetailDevice() != null) {
			orderDetailDto.setOrderDetailDevice(new OrderDetailDeviceDto());
			orderDetailDto.getOrderDetailDevice().setId(orderDetail.getOrderDetailDevice().getId());
		}
		
		if(orderDetail.getCollection() != null) {
			orderDetailDto.setCollection(new CollectionDto());
			orderDetailDto.getCollection().setId(orderDetail.getCollection().getId());
		}
		
		return orderDetailDto; 
	}
	
	public static OrderDetailDto buildDtoFrom(OrderDetail orderDetail) {
		OrderDetailDto orderDetailDto = new OrderDetailDto();
		BasePropertiesUtil.buildActionBaseDtoFrom(orderDetailDto, orderDetail);
		
		orderDetailDto.setOrderDetailType(orderDetail.getOrderDetailType());
		orderDetailDto.setQuantity(orderDetail.getQuantity());
		orderDetailDto.setAmount(orderDetail.getAmount());
		orderDetailDto.setLateConfirm(orderDetail.getLateConfirm());
		
		orderDetailDto.setOrder((Optional.ofNullable(orderDetail.getOrder()).map(OrderUtil::buildLightDtoFrom).orElse(null)));
		// OrderDetailDeviceUtil.buildLightDtoFrom gives the device line only id stubs for its own
		// device and order detail. The detail is therefore not mapped again inside its own device
		// line.
		orderDetailDto.setOrderDetailDevice(Optional.ofNullable(orderDetail.getOrderDetailDevice()).map(OrderDetailDeviceUtil::buildLightDtoFrom).orElse(null));
		orderDetailDto.setCollection(Optional.ofNullable(orderDetail.getCollection()).map(CollectionUtil::buildLightDtoFrom).orElse(null));
		
		return orderDetailDto; 
	}
	
	/**
	 * Reads a positional row. Index 0 is the detail id and 1 the transaction time as a Timestamp.
	 * Indexes 2 and 3 are the pos id and name, and 4 to 6 the device id, name and serial. Index 7
	 * is the quantity, 8 the amount and 9 the status name. Indexes 10 and 11 are the user's name
	 * and last name, 14 to 16 the paid, returned and total amounts, and 17 the detail type name.
	 * The argument must be an Object[] or the cast throws ClassCastException, and a null at any
	 * index read throws NullPointerException on toString.
	 */
	public static OrderDetailDto buildDtoFrom(Object obj) {
		OrderDetailDto orderDetailDto = new OrderDetailDto();
		Object[] array = (Object[])obj;
	    // Numbers are read through toString and then parsed, so any numeric column type whose text
	    // is a plain integer works. For example, a BigInteger 42 gives "42" and then 42L, while
	    // text such as "42.0" throws NumberFormatException.
	    orderDetailDto.setId(Long.parseLong(array[0].toString()));
	    
	    PosDto pos = new PosDto();
	    
	    OrderDto order = new OrderDto();
	    // Index 1 must hold a java.sql.Timestamp for this cast; toInstant keeps the same moment as
	    // an Instant.
	    order.setTransactionDate(((Timestamp)array[1]).toInstant());
	    
	    pos.setId(Long.parseLong(array[2].toString()));
	    pos.setName(array[3].toString());
	    
	    DeviceDto device = new DeviceDto();
	    device.setId(Long.parseLong(array[4].toString()));
	    device.setName(array[5].toString());
	    device.setSerial(array[6].toString());
	    
	    OrderPosDto orderPos = new OrderPosDto();
	    // The pos name is set on the OrderPosDto itself as well as on its nested PosDto, so code
	    // reading either one gets the same value.
	    orderPos.setName(pos.getName());
	    orderPos.setPos(pos);
	    
	    order.setOrderPos(orderPos);
	    
	    orderDetailDto.setOrder(order);
	    
	    // The detail device holds the full DeviceDto and also copies its name and serial onto its
	    // own fields.
	    OrderDetailDeviceDto orderDetailDeviceDto = new OrderDetailDeviceDto();
	    orderDetailDeviceDto.setDevice(device);
	    orderDetailDeviceDto.setDeviceName(device.getName());
	    orderDetailDeviceDto.setDeviceSerial(device.getSerial());
	    orderDetailDto.setOrderDetailDevice(orderDetailDeviceDto);
	    
	    orderDetailDto.setQuantity(Integer.parseInt(array[7].toString()));
	    orderDetailDto.setAmount(Double.parseDouble(array[8].toString()));
	    // valueOf needs the exact enum constant name, so a status text that matches no constant
	    // throws IllegalArgumentException. The same holds for the detail type read at index 17.
	    orderDetailDto.setStatus(StatusDefinedValue.valueOf(array[9].toString()));
	    
	    OrderUserDto orderUser = new OrderUserDto();
	    UserDto user = new UserDto();
	    user.setName(array[10].toString());
	    user.setLastName(array[11].toString());
	    orderUser.setUser(user);
	    orderUser.setName(user.getName());
	    orderUser.setLastName(user.getLastName());
	    order.setOrderUser(orderUser);
	    order.setPaidAmount(Double.parseDouble(array[14].toString()));
	    order.setReturnedAmount(Double.parseDouble(array[15].toString()));
	    order.setTotalAmount(Double.parseDouble(array[16].toString()));
	    orderDetailDto.setOrderDetailType(OrderDetailTypeDefinedValue.valueOf(array[17].toString()));
		return orderDetailDto;
	}
	
	public static OrderDetail buildEntityFrom(OrderDetailDto orderDetailDto) {
		OrderDetail orderDetail = new OrderDetail();
		BasePropertiesUtil.buildActionBaseEntityFrom(orderDetail, orderDetailDto);
		
		orderDetail.setOrderDetailType(orderDetailDto.getOrderDetailType());
		orderDetail.setQuantity(orderDetailDto.getQuantity());
		orderDetail.setAmount(orderDetailDto.getAmount());
		orderDetail.setLateConfirm(orderDetailDto.getLateConfirm());
		
		// Each link goes through a light entity builder. For the device line that means
		// OrderDetailDeviceUtil.buildLightEntityFrom, which reduces the line's own links to
		// id-only stubs.
		orderDetail.setOrder(Optional.ofNullable(orderDetailDto.getOrder()).map(OrderUtil::buildLightEntityFrom).orElse(null));
		orderDetail.setOrderDetailDevice(Optional.ofNullable(orderDetailDto.getOrderDetailDevice()).map(OrderDetailDeviceUtil::buildLightEntityFrom).orElse(null));
		orderDetail.setCollection(Optional.ofNullable(orderDetailDto.getCollection()).map(CollectionUtil::buildLightEntityFrom).orElse(null));
		return orderDetail; 
	}
	
	/**
	 * Copies the same fields as buildEntityFrom. Each non-null link becomes a new entity with only
	 * the DTO's id set, and a null link leaves the entity's link unset.
	 */
	public static OrderDetail buildLightEntityFrom(OrderDetailDto orderDetailDto) {
		OrderDetail orderDetail = new OrderDetail();
		BasePropertiesUtil.buildActionBaseEntityFrom(orderDetail, orderDetailDto);
		
		orderDetail.setOrderDetailType(orderDetailDto.getOrderDetailType());
		orderDetail.setQuantity(orderDetailDto.getQuantity());
		orderDetail.setAmount(orderDetailDto.getAmount());
		orderDetail.setLateConfirm(orderDetailDto.getLateConfirm());
		
		if(orderDetailDto.getOrder() != null) {
			orderDetail.setOrder(new Order());
			orderDetail.getOrder().setId(orderDetailDto.getOrder().getId());
		}
		
		if(orderDetailDto.getOrderDetailDevice() != null) {
			orderDetail.setOrderDetailDevice(new OrderDetailDevice());
			orderDetail.getOrderDetailDevice().setId(orderDetailDto.getOrderDetailDevice().getId());
		}
		
		if(orderDetailDto.getCollection() != null) {
			orderDetail.setCollection(new Collection());
			orderDetail.getCollection().setId(orderDetailDto.getCollection().getId());
		}
		
		return orderDetail; 
	}
	
	/**
	 * Returns TRUE only for CREDITS_IN_FOR_DEVICE, PAID_CREDITS_OUT_FROM_DEVICE and
	 * DEVICE_COLLECTION_APPROVED; every other type gives FALSE. A null type also gives FALSE
	 * through orElse instead of throwing, so the boxed result is never null.
	 */
	public static Boolean canBeAdjusted(OrderDetailTypeDefinedValue orderDetailType) {
		return Optional.ofNullable(orderDetailType).map(ot -> ot == OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE ||
				ot == OrderDetailTypeDefinedValue.PAID_CREDITS_OUT_FROM_DEVICE ||
				ot == OrderDetailTypeDefinedValue.DEVICE_COLLECTION_APPROVED).orElse(Boolean.FALSE);
	}
}
