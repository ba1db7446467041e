/*
 * Spring Data JPA repository for OrderMasterUser entities keyed by Long, offering only inherited
 * CRUD and paging.
 */
package com.privora.core.repository;

import com.privora.core.entities.OrderMasterUser;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OrderMasterUserRepository  extends JpaRepository<OrderMasterUser, Long> {

}
