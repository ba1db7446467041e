package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * JPA entity for the order_details table: one line of an order.
 */
@Entity
@Table(name = "order_details")
@Data
@EqualsAndHashCode(callSuper = true)
public class OrderDetail extends CommonOrderDetailProperties {

}
