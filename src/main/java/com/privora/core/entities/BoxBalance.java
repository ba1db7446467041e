package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * JPA entity for the box_balances table: the cash box a user opens and closes at a point of sale.
 */
@Entity
@Table(name = "box_balances")
@Data
@EqualsAndHashCode(callSuper = true)
public class BoxBalance extends CommonBoxBalanceProperties {

}
