/*
 * Gives OrderDetailCommandReceived entities, keyed by Long, only the standard JpaRepository
 * operations.
 */
package com.privora.core.repository;

import com.privora.core.entities.OrderDetailCommandReceived;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OrderDetailCommandReceivedRepository extends JpaRepository<OrderDetailCommandReceived, Long> {

}
