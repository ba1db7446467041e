package com.privora.core.repository;

import com.privora.core.entities.OrderUser;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * OrderUser repository
 */
@Repository
public interface OrderUserRepository extends JpaRepository<OrderUser, Long> {
}
