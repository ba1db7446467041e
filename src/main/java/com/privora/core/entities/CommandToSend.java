package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * JPA entity for the commands_to_send table: a command waiting to be encoded and sent to a device.
 */
@Entity
@Table(name = "commands_to_send")
@Data
@EqualsAndHashCode(callSuper = true)
public class CommandToSend extends CommonCommandToSendProperties {

}
