/*
 * Service contract for orders. It covers batch creation and update, creation from received
 * commands, pay-back and credit orders, and upkeep of box balances. Most methods are reporting
 * queries over benefits and credits, filtered by company, pos, user, device type and an Instant
 * range. Those reporting results are untyped Object rows, so callers depend on the implementation
 * for their shape.
 */
package com.privora.core.service;

import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IOrderService
    extends IEntityService<Order, Long> {

  List<Order> createAll(List<Order> orders);

  List<Order> updateAll(List<Order> orders);

  /**
   * Both the argument and the result map each CommandReceived to a list of orders.
   */
  Map<CommandReceived, List<Order>> createAllFromCommandsReceived(
      Map<CommandReceived, List<Order>> ordersByCommandReceived);

  Order createPayBack(Order payBackOrder, Device device,
      Long commandToSendId);

  Order createAndSendCredits(Order order);

  /**
   * This pairs with findTotalBenefitsByUserIdAndPosIdAndDateRange, which takes the same filters
   * without the Pageable and returns an Optional total.
   */
  Page<Object> findAllBenefitsByUserIdAndPosIdAndDateRange(
      Long userId,
      Long posId,
      Long companyId,
      Instant from,
      Instant to,
      Pageable pageable);

  Optional<Object> findTotalBenefitsByUserIdAndPosIdAndDateRange(
      Long userId,
      Long posId,
      Long companyId,
      Instant from,
      Instant to);

  Page<Object> findAllBenefitsByPosIdAndDateRange(
      Long posId,
      Long companyId,
      Instant from,
      Instant to,
      Pageable pageable);

  Optional<Object> findTotalBenefitsByPosIdAndDateRange(
      Long posId,
      Long companyId,
      Instant from,
      Instant to);

  /**
   * paidStatus is a plain String here, while findByIdAndStatuses filters on StatusDefinedValue.
   */
  Page<Object> findAllByUserIdAndPosIdAndDateRange(
      Long userId,
      Long posId,
      Long companyId,
      Instant from,
      Instant to,
      String paidStatus,
      Pageable pageable);

  Object getTotalsForCollection(Long collectionId);

  List<Object> findAllPosesGroupedByPoses(Long companyId);

  List<Object> findAllUsersGroupedByPosesAndUsers(
      Long companyId,
      Long posId);

  /**
   * deviceId and posId are both Long and sit side by side, so swapping them still compiles. The
   * credits variants below use the same argument order.
   */
  Page<Object> findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
      Long deviceId,
      Long posId,
      String deviceType,
      Long companyId,
      Instant from,
      Instant to,
      Pageable pageable);

  Optional<Object> findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
      Long deviceId,
      Long posId,
      String deviceType,
      Long companyId,
      Instant from,
      Instant to);

  List<Object> findAllPosesByDeviceType(
      Long companyId,
      String deviceType);

  List<Object> findAllDevicesByDeviceTypeAndPosId(
      Long companyId,
      Long posId,
      String deviceType);

  Page<Object> findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
      Long deviceId,
      Long posId,
      String deviceType,
      Long companyId,
      Instant from,
      Instant to,
      Pageable pageable);

  Optional<Object> findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
      Long deviceId,
      Long posId,
      String deviceType,
      Long companyId,
      Instant from,
      Instant to);

  /**
   * The method takes no input, so which orders count as pending is decided entirely by the
   * implementation.
   */
  void cleanOrdersPendingToConfirm();

  BoxBalance updateBoxBalanceFrom(Order order);

  Optional<Order> findEnabledById(Long id);

  /**
   * An empty result covers both a missing id and an order outside the given statuses.
   */
  Optional<Order> findByIdAndStatuses(Long id, List<StatusDefinedValue> statuses);
}
