/*
 * Declares the columns that subclass entities share for a device log entry: generated id, device
 * serial and required device link, an optional company, the function path, realm, action type and
 * severity, a required title with optional parameters, response and message, a device timestamp
 * and a creation instant. Equality and hash code use id alone.
 */
package com.privora.core.entities;

import com.privora.core.entities.log.DeviceActionType;
import com.privora.core.entities.log.Severity;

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
public abstract class CommonDeviceLogProperties implements Serializable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	protected Long id;
	@NotNull
	protected String 		deviceSerial;
	@ManyToOne
	@NotNull
	protected Device 		device;
	// Without @NotNull, an entry may be saved with no company.
	@ManyToOne
	protected Company 	company;
	@NotNull
	protected String 		functionFullPath;
	@NotNull
	protected String		realm;    	
	@NotNull
	@Enumerated(EnumType.STRING)
	protected DeviceActionType	actionType;
	@NotNull
	@Enumerated(EnumType.STRING)
	protected Severity 	severity;  
	// parameters, response and message carry no @NotNull, so they may be null, while title is
	// required.
	protected String 		parameters;   
	protected String 		response;   
	@NotNull
	protected String 		title;   
	protected String 		message; 
	@NotNull
	protected Long 			deviceTimestamp;  
	@NotNull
	protected Instant		createdDate;	
}
