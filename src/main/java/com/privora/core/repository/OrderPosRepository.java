package com.privora.core.repository;

import com.privora.core.entities.OrderPos;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * OrderPos repository
 */
@Repository
public interface OrderPosRepository extends JpaRepository<OrderPos, Long> {
}
