/*
 * Declares order-detail lookups and updates on top of the generic IEntityService operations for
 * OrderDetail keyed by Long. It covers single-row finds by status, per-order lists, setting or
 * clearing a processed collection link, and paged or grouped queries filtered by pos, user, device
 * and time window.
 */
package com.privora.core.service;

import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IOrderDetailService extends IEntityService<OrderDetail, Long> {

	Optional<OrderDetail> findEnabledById(Long orderDetailId);

	Optional<OrderDetail> findByIdAndStatus(Long orderDetailId, StatusDefinedValue status);

	Optional<OrderDetail> findPendingForConfirmationById(Long orderDetailId);

	List<OrderDetail> findEnabledByOrderId(Long orderId);

	void updateProcessedCollection(Long orderDetailId, Long collectionId);

	void removeProcessedCollection(Long orderDetailId);

	/**
	 * Returns Page<Object> rather than Page<OrderDetail>, so the row shape is set by the
	 * implementation and callers must cast to match it.
	 */
	Page<Object> findPendingForAdjustments(Long posId, Long userId, Long serId, Long deviceId, Instant dTimeFrom,
			Instant dTimeTo, Pageable pg);

	Page<Object> findAll(Long posId, Long userId, Long serId, Long deviceId, String serial, Instant dTimeFrom,
			Instant dTimeTo, Pageable pg);

	/**
	 * Overloaded by device id and by device serial; each returns at most one detail, or empty when
	 * none matches.
	 */
	Optional<OrderDetail> findLatestPendingForAdjustments(Long deviceId);

	Optional<OrderDetail> findLatestPendingForAdjustments(String deviceSerial);

	Optional<OrderDetail> findLatestPendingForConfirmation(Long deviceId);

	Optional<OrderDetail> findLatestPendingForConfirmation(String deviceSerial);

	/**
	 * These grouped lookups narrow step by step: poses by serid, then users within a pos, then
	 * devices for a user at a pos; the pending-for-adjustment set mirrors the unfiltered set.
	 */
	List<Object> findPendingForAdjustmentDevicesByUserIdAndPosId(Long serid, Long posId, Long userId);

	List<Object> findPendingForAdjustmentUsersByPosId(Long serid, Long posId);

	List<Object> findPendingForAdjustmentPoses(Long serid);

	List<Object> findAllDevicesByUserIdAndPosId(Long serid, Long posId, Long userId);

	List<Object> findAllUsersByPosId(Long serid, Long posId);

	List<Object> findAllPoses(Long serid);

}
