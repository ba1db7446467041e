/*
 * Declares the columns that subclass entities share for a device location record: generated id,
 * device serial and required device link, the received command it came with, coordinates, a device
 * timestamp and a creation instant. Equality and hash code use id alone.
 */
package com.privora.core.entities;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.Instant;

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
public abstract class CommonDeviceLocationHistoryProperties implements Serializable {	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	protected Long id;
	@NotNull
	protected String 		deviceSerial;
	@ManyToOne
	@NotNull
	protected Device 		device;
	@ManyToOne
	@NotNull
	protected CommandReceived	commandReceived; 
	// Only @NotNull applies to the coordinates; without range constraints, any Double value, NaN
	// included, passes validation.
	@NotNull
	protected Double 		latitude;	
	@NotNull
	protected Double 		longitude;		
	@NotNull
	protected Long 			deviceTimestamp;  
	@NotNull
	protected Instant		createdDate;	
}
