/*
 * Maps OrderUser entities to OrderUserDto objects and back, copying the id, name, last name,
 * username and role and handling the links to the order and the user. The light builders give each
 * non-null link a new object with only its id. The full builders convert each link with the light
 * builder of OrderUtil or UserUtil, and a null link stays null either way. All methods are static
 * and the private constructor blocks instances.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Order;
import com.privora.core.entities.OrderUser;
import com.privora.core.entities.User;
import com.privora.core.entities.dto.OrderDto;
import com.privora.core.entities.dto.OrderUserDto;
import com.privora.core.entities.dto.UserDto;

import java.util.Optional;

public class OrderUserUtil {

	private OrderUserUtil() {}

	/**
	 * The argument is read at once, so a null OrderUser throws NullPointerException rather than
	 * returning null.
	 */
	public static OrderUserDto buildLightDtoFrom(OrderUser orderUser) {
		OrderUserDto orderUserDto = new OrderUserDto();
		
		orderUserDto.setId(orderUser.getId());
		orderUserDto.setLastName(orderUser.getLastName());
		orderUserDto.setUsername(orderUser.getUsername());
		orderUserDto.setRole(orderUser.getRole());
		orderUserDto.setName(orderUser.getName());
		
		if(orderUser.getOrder() != null) {
			orderUserDto.setOrder(new OrderDto());
			orderUserDto.getOrder().setId(orderUser.getOrder().getId());
		}
		
		if(orderUser.getUser() != null) {
			orderUserDto.setUser(new UserDto());
			orderUserDto.getUser().setId(orderUser.getUser().getId());
		}
		
		return orderUserDto; 
	}
	
	public static OrderUserDto buildDtoFrom(OrderUser orderUser) {
		OrderUserDto orderUserDto = new OrderUserDto();
		
		orderUserDto.setId(orderUser.getId());
		orderUserDto.setLastName(orderUser.getLastName());
		orderUserDto.setUsername(orderUser.getUsername());
		orderUserDto.setRole(orderUser.getRole());
		orderUserDto.setName(orderUser.getName());
		
		// Optional turns an absent order or user into a null link and sends a present one through
		// the other class's light builder.
		orderUserDto.setOrder(Optional.ofNullable(orderUser.getOrder()).map(OrderUtil::buildLightDtoFrom).orElse(null));
		orderUserDto.setUser(Optional.ofNullable(orderUser.getUser()).map(UserUtil::buildLightDtoFrom).orElse(null));
		
		return orderUserDto; 
	}
	
	public static OrderUser buildEntityFrom(OrderUserDto orderUserDto) {
		OrderUser orderUser = new OrderUser();
		
		orderUser.setId(orderUserDto.getId());
		orderUser.setLastName(orderUserDto.getLastName());
		orderUser.setUsername(orderUserDto.getUsername());
		orderUser.setRole(orderUserDto.getRole());
		orderUser.setName(orderUserDto.getName());
		
		orderUser.setOrder(Optional.ofNullable(orderUserDto.getOrder()).map(OrderUtil::buildLightEntityFrom).orElse(null));
		orderUser.setUser(Optional.ofNullable(orderUserDto.getUser()).map(UserUtil::buildLightEntityFrom).orElse(null));
		
		return orderUser; 
	}
	
	/**
	 * The stubs here are new Order and User instances with only the id copied from the DTO. Any
	 * other field sent on the nested DTOs does not reach the entity.
	 */
	public static OrderUser buildLightEntityFrom(OrderUserDto orderUserDto) {
		OrderUser orderUser = new OrderUser();
		
		orderUser.setId(orderUserDto.getId());
		orderUser.setLastName(orderUserDto.getLastName());
		orderUser.setUsername(orderUserDto.getUsername());
		orderUser.setRole(orderUserDto.getRole());
		orderUser.setName(orderUserDto.getName());
		
		if(orderUserDto.getOrder() != null) {
			orderUser.setOrder(new Order());
			orderUser.getOrder().setId(orderUserDto.getOrder().getId());
		}
		
		if(orderUserDto.getUser() != null) {
			orderUser.setUser(new User());
			orderUser.getUser().setId(orderUserDto.getUser().getId());
		}
		
		return orderUser; 
	}
}
