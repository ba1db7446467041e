/*
 * Gives Spring Data JPA access to OrderDetail rows by Long id, with derived queries matching an id
 * or an order master together with a status value.
 */
package com.privora.core.repository;

import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OrderDetailRepository  extends JpaRepository<OrderDetail, Long> {

    Optional<OrderDetail> findByIdAndStatus(Long id, StatusDefinedValue status);

    /**
     * Returns every detail of the order master in that status, or an empty list.
     */
    List<OrderDetail> findByOrderMasterIdAndStatus(Long orderMasterId, StatusDefinedValue status);
}
