/*
 * Declares the order detail service contract on top of the generic entity service for OrderDetail
 * with Long ids. Single-row lookups return Optional, and collections come back as List or Page.
 * Several report queries return untyped Object rows rather than entities, so callers must know the
 * row shape each one yields. Most filters take a company id together with user, point-of-sale and
 * device ids, and the paged searches also take a creation-date range.
 */
package com.privora.core.service;

import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IOrderDetailService
        extends IEntityService<OrderDetail, Long> {

    Optional<OrderDetail> findEnabledById(Long id);

    Optional<OrderDetail> findByIdAndStatus(Long id, StatusDefinedValue status);

    Optional<OrderDetail> findPendingForConfirmationById(Long id);

    List<OrderDetail> findEnabledByOrderId(Long orderId);

    void updateProcessedCollection(Long companyId, Long userId);

    void removeProcessedCollection(Long companyId);

    Page<Object> findPendingForAdjustments(Long userId, Long posId, Long deviceId, Long companyId,
                                           Instant dateCreatedFrom, Instant dateCreatedTo, Pageable pageable);

    Page<Object> findAll(Long companyId, Long userId, Long posId, Long deviceId, String orderRef,
                         Instant dateCreatedFrom, Instant dateCreatedTo, Pageable pageable);

    /**
     * Two overloads look up the same kind of record, one keyed by a company id and the other by an
     * operator string.
     */
    Optional<OrderDetail> findLatestPendingForAdjustments(Long companyId);

    Optional<OrderDetail> findLatestPendingForAdjustments(String operator);

    List<Object> findPendingForAdjustmentDevicesByUserIdAndPosId(Long currentUserId, Long id, Long companyId);

    List<Object> findPendingForAdjustmentUsersByPosId(Long currentUserId, Long companyId);

    List<Object> findPendingForAdjustmentPoses(Long companyId);

    List<Object> findAllDevicesByUserIdAndPosId(Long currentUserId, Long id, Long companyId);

    List<Object> findAllUsersByPosId(Long posId, Long companyId);

    List<Object> findAllPoses(Long companyId);
}
