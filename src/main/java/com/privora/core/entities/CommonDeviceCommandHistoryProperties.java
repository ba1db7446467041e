/*
 * Declares the columns that subclass entities share for a device's command history: generated id,
 * device serial and required device link, the received command it belongs to, the command type,
 * value and message, a device timestamp and a creation instant. Equality and hash code use id
 * alone.
 */
package com.privora.core.entities;

import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.Instant;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@MappedSuperclass
@Getter
@Setter
@EqualsAndHashCode(of = {"id"} )
@ToString
@AllArgsConstructor
@NoArgsConstructor
public abstract class CommonDeviceCommandHistoryProperties implements Serializable {	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	protected Long id;
	// deviceSerial is stored beside the device link, and nothing here keeps the two consistent.
	@NotNull
	protected String 		deviceSerial;
	@ManyToOne
	@NotNull
	protected Device 		device;
	@ManyToOne
	@NotNull
	protected CommandReceived	commandReceived; 	
	@NotNull
	@Enumerated(EnumType.STRING)
	protected DeviceCommandTypeDefinedValue commandType;	
	@NotNull
	protected String 		commandValue;		
	@NotNull
	protected String 		commandMessage;		
	// A plain Long, unlike createdDate, which is an Instant; neither is set by this class.
	@NotNull
	protected Long 			deviceTimestamp;  
	@NotNull
	protected Instant		createdDate;	
}
