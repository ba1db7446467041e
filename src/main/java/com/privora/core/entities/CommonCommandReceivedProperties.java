/*
 * Declares the columns that subclass entities share for a received command: status, creation
 * instant, database-generated id, command text, device serial, testing and confirmation flags,
 * command type, and a lazily loaded inverse list of order-detail links. As a mapped superclass it
 * has no table of its own; each subclass entity maps these columns into its table. Equality and
 * hash code use id alone.
 */
package com.privora.core.entities;

import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;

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
public abstract class CommonCommandReceivedProperties implements Serializable {
	public static final String DATA_FIELD_NAME = "data";
	public static final String COMMAND_RECEIVED_FIELD_NAME = "cmd_rcv";
	public static final String COMMAND_RECEIVED_ID_FIELD_NAME = "cmd_rcv_id";
	public static final String COMMAND_TO_SEND_ID_FIELD_NAME = "cmd_send_id";
	public static final String COMMAND_RECEIVED_VALID_FIELD_NAME = "cmd_rcv_valid"; 
	@NotNull
	@Enumerated(EnumType.STRING)
	protected StatusDefinedValue status;
	@NotNull
	protected Instant createdDate;
	// IDENTITY lets the database assign the key on insert, so id stays null until the row is
	// saved; because equality compares only id, two unsaved instances compare equal and share a
	// hash code.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	protected Long id;
	@NotNull
	protected String command; 	
	@NotNull
	protected String serial; 
	@NotNull
	protected Boolean testing;
	@NotNull
	@Enumerated(EnumType.STRING)
	protected DeviceCommandTypeDefinedValue commandType;  	
	// Inverse side: each owning OrderDetailCommandReceived holds the foreign key through its
	// "commandReceived" property, so setting this field alone writes nothing.
	@OneToMany(mappedBy = "commandReceived", fetch = FetchType.LAZY)
	@ToString.Exclude
	protected List<OrderDetailCommandReceived> orderDetailCommandReceived;
	@NotNull
	protected Boolean confirmation; 
}
