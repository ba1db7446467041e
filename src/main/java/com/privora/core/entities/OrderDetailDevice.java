package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * JPA entity for the order_detail_devices table: the device an order detail was made for, with a
 * copy of the device's data at that time.
 */
@Entity
@Table(name = "order_detail_devices")
@Data
@EqualsAndHashCode(callSuper = true)
public class OrderDetailDevice extends CommonOrderDetailDeviceProperties {

}
