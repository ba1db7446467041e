/*
 * Reads order details by id, by order, or by device, user, pos and company scope, and writes the
 * processed-collection marks, each by passing the call straight to OrderDetailRepository inside a
 * Spring transaction. Reads run read-only, and the two collection writes roll back on any
 * exception. Several finders fix the status themselves, so callers choose ENABLED or
 * PENDING_FOR_CONFIRMATION by method rather than by argument.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.repository.OrderDetailRepository;
import com.privora.core.service.IOrderDetailService;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import jakarta.persistence.EntityManager;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderDetailService implements IOrderDetailService {

  private final EntityManager entityManager;
  private final OrderDetailRepository orderDetailRepository;

  public OrderDetailService(
      EntityManager entityManager, OrderDetailRepository orderDetailRepository) {
    this.entityManager = entityManager;
    this.orderDetailRepository = orderDetailRepository;
  }

  /**
   * Same repository query as findByIdAndStatus with the status fixed to ENABLED; an empty Optional
   * means no detail with that id has that status.
   */
  @Override
  @Transactional(readOnly = true)
  public Optional<OrderDetail> findEnabledById(final Long id) {
    return this.orderDetailRepository.findByIdAndStatus(id, StatusDefinedValue.ENABLED);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<OrderDetail> findByIdAndStatus(final Long id, final StatusDefinedValue status) {
    return this.orderDetailRepository.findByIdAndStatus(id, status);
  }

  /**
   * Same query with the status fixed to PENDING_FOR_CONFIRMATION.
   */
  @Override
  @Transactional(readOnly = true)
  public Optional<OrderDetail> findPendingForConfirmationById(final Long id) {
    return this.orderDetailRepository.findByIdAndStatus(id, StatusDefinedValue.PENDING_FOR_CONFIRMATION);
  }

  @Override
  @Transactional(readOnly = true)
  public List<OrderDetail> findEnabledByOrderId(final Long orderId) {
    // Only the order's ENABLED details are returned, as a list that may be empty.
    return this.orderDetailRepository.findByOrderIdAndStatus(orderId, StatusDefinedValue.ENABLED);
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public void updateProcessedCollection(Long deviceId, Long collectionId) {
    // Passes deviceId then collectionId; which rows change is set by the repository query, and any
    // exception undoes the change.
    this.orderDetailRepository.updateProcessedCollection(deviceId, collectionId);
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public void removeProcessedCollection(Long collectionId) {
    this.orderDetailRepository.removeProcessedCollection(collectionId);
  }

  /**
   * Parameters arrive as posId, userId, companyId but reach the repository with companyId first,
   * then posId and userId; keep both orders in mind when adding a filter.
   */
  @Override
  @Transactional(readOnly = true)
  public Page<Object> findPendingForAdjustments(Long posId, Long userId, Long companyId, Long deviceId,
      Instant from, Instant to, Pageable pageable) {
    return this.orderDetailRepository.findPendingForAdjustments(companyId, posId, userId, deviceId, from, to, pageable);
  }

  @Override
  @Transactional(readOnly = true)
  public Page<Object> findAll(Long posId, Long userId, Long companyId, Long deviceId,
      String status, Instant from, Instant to, Pageable pageable) {
    // Same reordering as above, with the raw status string between deviceId and the date range.
    return this.orderDetailRepository.findAll(companyId, posId, userId, deviceId, status, from, to, pageable);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<OrderDetail> findLatestPendingForAdjustments(Long deviceId) {
    // Overloaded by key: this one takes the numeric device id, the next the device serial string;
    // both return at most one detail.
    return this.orderDetailRepository.findLatestPendingForAdjustments(deviceId);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<OrderDetail> findLatestPendingForAdjustments(String deviceSerial) {
    return this.orderDetailRepository.findLatestPendingForAdjustments(deviceSerial);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<OrderDetail> findLatestPendingForConfirmation(Long deviceId) {
    // Same pair of overloads for the pending-for-confirmation case, by id or by serial.
    return this.orderDetailRepository.findLatestPendingForConfirmation(deviceId);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<OrderDetail> findLatestPendingForConfirmation(String deviceSerial) {
    return this.orderDetailRepository.findLatestPendingForConfirmation(deviceSerial);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findPendingForAdjustmentDevicesByUserIdAndPosId(Long companyId, Long posId, Long userId) {
    // Unlike the paged finders above, these list finders take companyId, posId and userId in the
    // same order the repository expects.
    return this.orderDetailRepository.findPendingForAdjustmentDevicesByUserIdAndPosId(companyId, posId, userId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findPendingForAdjustmentUsersByPosId(Long companyId, Long posId) {
    return this.orderDetailRepository.findPendingForAdjustmentUsersByPosId(companyId, posId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findPendingForAdjustmentPoses(Long companyId) {
    return this.orderDetailRepository.findPendingForAdjustmentPoses(companyId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllDevicesByUserIdAndPosId(Long companyId, Long posId, Long userId) {
    return this.orderDetailRepository.findAllDevicesByUserIdAndPosId(companyId, posId, userId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllUsersByPosId(Long companyId, Long posId) {
    return this.orderDetailRepository.findAllUsersByPosId(companyId, posId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllPoses(Long companyId) {
    return this.orderDetailRepository.findAllPoses(companyId);
  }
}
