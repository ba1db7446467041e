/*
 * Spring Data JPA repository for OrderMasterPos entities keyed by Long, offering only inherited
 * CRUD and paging.
 */
package com.privora.core.repository;

import com.privora.core.entities.OrderMasterPos;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OrderMasterPosRepository  extends JpaRepository<OrderMasterPos, Long> {
}
