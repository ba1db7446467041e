/*
 * Defines the order detail adjustment service: a paged search filtered by company, user, point of
 * sale, device and creation-date range. It also lists devices, users and points of sale, all
 * returned as untyped Object rows.
 */
package com.privora.core.service;

import com.privora.core.entities.OrderDetailAdjustment;

import java.time.Instant;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IOrderDetailAdjustmentService
        extends IEntityService<OrderDetailAdjustment, Long> {

    Page<Object> findAll(Long companyId, Long userId, Long posId, Long deviceId, Instant dateCreatedFrom, Instant dateCreatedTo, Pageable pageable);

    List<Object> findAllDevicesByUserIdAndPosId(Long currentUserId, Long id, Long companyId);

    List<Object> findAllUsersByPosId(Long currentUserId, Long companyId);

    List<Object> findAllPoses(Long companyId);
}
