/*
 * Reads and updates order details through the repository. The finders return details for one id or
 * one order, filtered to a fixed status. The two collection methods pass a device or collection id
 * straight to repository updates inside a transaction that rolls back on any exception.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.repository.OrderDetailRepository;
import com.privora.core.service.IOrderDetailService;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderDetailService implements IOrderDetailService {

    private final EntityManager entityManager;
    private final OrderDetailRepository orderDetailRepository;
    
    public OrderDetailService(final EntityManager entityManager, final OrderDetailRepository orderDetailRepository) {
        this.entityManager = entityManager;
        this.orderDetailRepository = orderDetailRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<OrderDetail> findEnabledById(final Long id) {
        // Shares its repository finder with the pending lookup below, where only the status
        // argument differs, so a detail in any other status yields an empty result.
        return orderDetailRepository.findByIdAndStatus(id, StatusDefinedValue.ENABLED);
    }
    
    @Override
    @Transactional(readOnly = true)
    public Optional<OrderDetail> findPendingForConfirmationById(final Long id) {
        return orderDetailRepository.findByIdAndStatus(id, StatusDefinedValue.PENDING_FOR_CONFIRMATION);
    }

    @Override
    @Transactional(readOnly = true)
    public List<OrderDetail> findEnabledByOrderId(final Long orderId) {
        // Only enabled details are returned, so an order with none gives an empty list.
        return orderDetailRepository.findByOrderIdAndStatus(orderId, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateProcessedCollection(Long deviceId, Long collectionId) {
        orderDetailRepository.updateProcessedCollection(deviceId, collectionId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void removeProcessedCollection(final Long collectionId) {
        orderDetailRepository.removeProcessedCollection(collectionId);
    }

}
