/*
 * Declares the columns that subclass entities share for a command to be sent to a device: command
 * text, the required device and its serial, an optional order detail, a testing flag and the
 * command type. These sit on top of the inherited id, status, dates and acting users.
 */
package com.privora.core.entities;

import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code combine the parent's result with every field declared here.
 */
@MappedSuperclass
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
@NoArgsConstructor
public abstract class CommonCommandToSendProperties extends ActionByBaseLongIdEntityProperties {
	protected String command;   
	@ManyToOne
	@NotNull
	protected Device device;
	@NotNull
	protected String deviceSerial;  	
	@ManyToOne
	protected OrderDetail orderDetail;	
	@NotNull
	protected Boolean testing;
	@NotNull
	@Enumerated(EnumType.STRING)
	protected DeviceCommandTypeDefinedValue commandType;   

	public CommonCommandToSendProperties(Long id, StatusDefinedValue status, Instant createdDate,
			Instant updatedDate, User createdBy, User updatedBy) {
		super(id, status, createdDate, updatedDate, createdBy, updatedBy);		
	}

	public CommonCommandToSendProperties(String command, Device device,
			String deviceSerial, OrderDetail orderDetail, Boolean testing,
			DeviceCommandTypeDefinedValue commandType) {
		super();
		this.command = command;
		this.device = device;
		this.deviceSerial = deviceSerial;
		this.orderDetail = orderDetail;
		this.testing = testing;
		this.commandType = commandType;
	}
}
