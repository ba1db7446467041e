/*
 * Read-only lookups of order detail lines restricted to the ENABLED status, either one line by id
 * or all lines of an order master.
 */
package com.privora.core.service.impl;

import static com.privora.core.entities.status.StatusDefinedValue.ENABLED;

import com.privora.core.entities.OrderDetail;
import com.privora.core.repository.OrderDetailRepository;
import com.privora.core.service.IOrderDetailService;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderDetailService implements IOrderDetailService {

    private final OrderDetailRepository orderDetailRepository;

    public OrderDetailService(OrderDetailRepository orderDetailRepository) {
        this.orderDetailRepository = orderDetailRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<OrderDetail> findEnabledById(Long id) {
        return orderDetailRepository.findByIdAndStatus(id, ENABLED);
    }

    /**
     * Rows of the order master that are not ENABLED are left out, so the list can be empty even
     * when the master has lines.
     */
    @Override
    @Transactional(readOnly = true)
    public List<OrderDetail> findEnabledByOrderMasterId(Long orderMasterId) {
        return orderDetailRepository.findByOrderMasterIdAndStatus(orderMasterId, ENABLED);
    }

}
