/*
 * Spring Data JPA repository for OrderDetailDevice entities keyed by Long, offering only inherited
 * CRUD and paging.
 */
package com.privora.core.repository;

import com.privora.core.entities.OrderDetailDevice;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OrderDetailDeviceRepository  extends JpaRepository<OrderDetailDevice, Long> {
}
