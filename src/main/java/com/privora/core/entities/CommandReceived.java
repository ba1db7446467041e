package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * JPA entity for the commands_received table: a command as a device sent it.
 */
@Entity
@Table(name = "commands_received")
@Data
@EqualsAndHashCode(callSuper = true)
public class CommandReceived extends CommonCommandReceivedProperties {

}
