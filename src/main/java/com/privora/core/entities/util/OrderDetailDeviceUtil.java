/*
 * Converts between OrderDetailDevice entities and OrderDetailDeviceDto objects in both directions,
 * in a light form and a full form. The light builders copy the scalar columns and give each
 * non-null device or order detail link a new object that holds only its id. The full builders copy
 * the same scalars and pass each link to a light builder of OrderDetailUtil or DeviceUtil. So when
 * OrderDetailUtil's full builder calls the light DTO builder here, the back link to the order
 * detail is only an id stub and the mapping does not cycle. The class has no state and all its
 * methods are static, so calls can come in any order.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Device;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.OrderDetailDevice;
import com.privora.core.entities.dto.DeviceDto;
import com.privora.core.entities.dto.OrderDetailDeviceDto;
import com.privora.core.entities.dto.OrderDetailDto;

import java.util.Optional;

public class OrderDetailDeviceUtil {

	/**
	 * Private, so the class is used only through its static builders.
	 */
	private OrderDetailDeviceUtil() {
	}
	
	/**
	 * Copies the scalars and gives each non-null link a bare DTO with only its id. A null link
	 * stays null on the DTO. A null argument fails with NullPointerException on the first getter.
	 */
	public static OrderDetailDeviceDto buildLightDtoFrom(OrderDetailDevice orderDetailDevice) {
		OrderDetailDeviceDto orderDetailDeviceDto = new OrderDetailDeviceDto();
		
		orderDetailDeviceDto.setId(orderDetailDevice.getId());
		orderDetailDeviceDto.setDeviceName(orderDetailDevice.getDeviceName());
		orderDetailDeviceDto.setDeviceSerial(orderDetailDevice.getDeviceSerial());
		orderDetailDeviceDto.setDeviceCounterType(orderDetailDevice.getDeviceCounterType());
		orderDetailDeviceDto.setDeviceType(orderDetailDevice.getDeviceType());
		orderDetailDeviceDto.setInitialHopperAmount(orderDetailDevice.getInitialHopperAmount());
		
		if(orderDetailDevice.getDevice() != null) {
			orderDetailDeviceDto.setDevice(new DeviceDto());
			orderDetailDeviceDto.getDevice().setId(orderDetailDevice.getDevice().getId());
		}
		if(orderDetailDevice.getOrderDetail() != null) {
			orderDetailDeviceDto.setOrderDetail(new OrderDetailDto());
			orderDetailDeviceDto.getOrderDetail().setId(orderDetailDevice.getOrderDetail().getId());
		}
		
		return orderDetailDeviceDto; 
	}
	
	public static OrderDetailDeviceDto buildDtoFrom(OrderDetailDevice orderDetailDevice) {
		OrderDetailDeviceDto orderDetailDeviceDto = new OrderDetailDeviceDto();
		
		orderDetailDeviceDto.setId(orderDetailDevice.getId());
		orderDetailDeviceDto.setDeviceName(orderDetailDevice.getDeviceName());
		orderDetailDeviceDto.setDeviceSerial(orderDetailDevice.getDeviceSerial());
		orderDetailDeviceDto.setDeviceCounterType(orderDetailDevice.getDeviceCounterType());
		orderDetailDeviceDto.setDeviceType(orderDetailDevice.getDeviceType());
		orderDetailDeviceDto.setInitialHopperAmount(orderDetailDevice.getInitialHopperAmount());
		
		// Optional sends a present order detail through OrderDetailUtil.buildLightDtoFrom and
		// turns an absent one into null. The result matches the null checks of the light builder,
		// except that the nested DTO also gets its own type, quantity, amount and late-confirm
		// fields.
		orderDetailDeviceDto.setOrderDetail(Optional.ofNullable(orderDetailDevice.getOrderDetail()).map(OrderDetailUtil::buildLightDtoFrom).orElse(null));
		orderDetailDeviceDto.setDevice(Optional.ofNullable(orderDetailDevice.getDevice()).map(DeviceUtil::buildLightDtoFrom).orElse(null));
		
		return orderDetailDeviceDto; 
	}
	
	public static OrderDetailDevice buildEntityFrom(OrderDetailDeviceDto orderDetailDeviceDto) {
		OrderDetailDevice orderDetailDevice = new OrderDetailDevice();
		
		orderDetailDevice.setId(orderDetailDeviceDto.getId());
		orderDetailDevice.setDeviceName(orderDetailDeviceDto.getDeviceName());
		orderDetailDevice.setDeviceSerial(orderDetailDeviceDto.getDeviceSerial());
		orderDetailDevice.setDeviceCounterType(orderDetailDeviceDto.getDeviceCounterType());
		orderDetailDevice.setDeviceType(orderDetailDeviceDto.getDeviceType());
		// In the entity direction hasHopper is copied and initialHopperAmount is not, so the
		// entity built here takes no hopper amount from the DTO.
		orderDetailDevice.setHasHopper(orderDetailDeviceDto.getHasHopper());
		
		orderDetailDevice.setOrderDetail(Optional.ofNullable(orderDetailDeviceDto.getOrderDetail()).map(OrderDetailUtil::buildLightEntityFrom).orElse(null));
		orderDetailDevice.setDevice(Optional.ofNullable(orderDetailDeviceDto.getDevice()).map(DeviceUtil::buildLightEntityFrom).orElse(null));
		
		return orderDetailDevice; 
	}
	
	/**
	 * The device and order detail become new instances that carry only the DTO's ids. Their other
	 * fields keep whatever defaults those classes give them, and a null link on the DTO leaves the
	 * entity link unset.
	 */
	public static OrderDetailDevice buildLightEntityFrom(OrderDetailDeviceDto orderDetailDeviceDto) {
		OrderDetailDevice orderDetailDevice = new OrderDetailDevice();
		
		orderDetailDevice.setId(orderDetailDeviceDto.getId());
		orderDetailDevice.setDeviceName(orderDetailDeviceDto.getDeviceName());
		orderDetailDevice.setDeviceSerial(orderDetailDeviceDto.getDeviceSerial());
		orderDetailDevice.setDeviceCounterType(orderDetailDeviceDto.getDeviceCounterType());
		orderDetailDevice.setDeviceType(orderDetailDeviceDto.getDeviceType());
		orderDetailDevice.setHasHopper(orderDetailDeviceDto.getHasHopper());
		
		if(orderDetailDeviceDto.getDevice() != null) {
			orderDetailDevice.setDevice(new Device());
			orderDetailDevice.getDevice().setId(orderDetailDeviceDto.getDevice().getId());
		}
		if(orderDetailDeviceDto.getOrderDetail() != null) {
			orderDetailDevice.setOrderDetail(new OrderDetail());
			orderDetailDevice.getOrderDetail().setId(orderDetailDeviceDto.getOrderDetail().getId());
		}
		
		return orderDetailDevice; 
	}
}
