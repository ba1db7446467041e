/*
 * Maps OrderPos entities to OrderPosDto objects and back, copying the id, address and name and
 * handling the links to the order and the pos. The light builders reduce each non-null link to a
 * new object holding only its id. The full builders instead hand each link to the light builders
 * of OrderUtil and PosUtil, and a null link stays null in every builder.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Order;
import com.privora.core.entities.OrderPos;
import com.privora.core.entities.Pos;
import com.privora.core.entities.dto.OrderDto;
import com.privora.core.entities.dto.OrderPosDto;
import com.privora.core.entities.dto.PosDto;

import java.util.Optional;

public class OrderPosUtil {

	/**
	 * Private, so only the static builders are used.
	 */
	private OrderPosUtil() {}

	/**
	 * A null argument throws NullPointerException on the first getter instead of giving a null
	 * result.
	 */
	public static OrderPosDto buildLightDtoFrom(OrderPos orderPos) {
		OrderPosDto orderPosDto = new OrderPosDto();
		
		orderPosDto.setId(orderPos.getId());
		orderPosDto.setAddress(orderPos.getAddress());
		orderPosDto.setName(orderPos.getName());
		
		if(orderPos.getOrder() != null) {
			orderPosDto.setOrder(new OrderDto());
			orderPosDto.getOrder().setId(orderPos.getOrder().getId());
		}
		if(orderPos.getPos() != null) {
			orderPosDto.setPos(new PosDto());
			orderPosDto.getPos().setId(orderPos.getPos().getId());
		}
		
		return orderPosDto; 
	}
	
	public static OrderPosDto buildDtoFrom(OrderPos orderPos) {
		OrderPosDto orderPosDto = new OrderPosDto();
		
		orderPosDto.setId(orderPos.getId());
		orderPosDto.setAddress(orderPos.getAddress());
		orderPosDto.setName(orderPos.getName());
		
		// A null order or pos gives a null link on the DTO. A present one is converted by the
		// other class's light builder rather than being stubbed here.
		orderPosDto.setOrder(Optional.ofNullable(orderPos.getOrder()).map(OrderUtil::buildLightDtoFrom).orElse(null));
		orderPosDto.setPos(Optional.ofNullable(orderPos.getPos()).map(PosUtil::buildLightDtoFrom).orElse(null));
		
		return orderPosDto; 
	}
	
	public static OrderPos buildEntityFrom(OrderPosDto orderPosDto) {
		OrderPos orderPos = new OrderPos();
		
		orderPos.setId(orderPosDto.getId());
		orderPos.setAddress(orderPosDto.getAddress());
		orderPos.setName(orderPosDto.getName());
		
		orderPos.setOrder(Optional.ofNullable(orderPosDto.getOrder()).map(OrderUtil::buildLightEntityFrom).orElse(null));
		orderPos.setPos(Optional.ofNullable(orderPosDto.getPos()).map(PosUtil::buildLightEntityFrom).orElse(null));
		
		return orderPos; 
	}
	
	/**
	 * Each non-null link becomes a fresh Order or Pos with only the DTO's id copied. Any other
	 * field sent on the nested DTOs is dropped.
	 */
	public static OrderPos buildLightEntityFrom(OrderPosDto orderPosDto) {
		OrderPos orderPos = new OrderPos();
		
		orderPos.setId(orderPosDto.getId());
		orderPos.setAddress(orderPosDto.getAddress());
		orderPos.setName(orderPosDto.getName());
		
		if(orderPosDto.getOrder() != null) {
			orderPos.setOrder(new Order());
			orderPos.getOrder().setId(orderPosDto.getOrder().getId());
		}
		if(orderPosDto.getPos() != null) {
			orderPos.setPos(new Pos());
			orderPos.getPos().setId(orderPosDto.getPos().getId());
		}
		
		return orderPos; 
	}
}
