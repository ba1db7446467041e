/*
 * Declares the Order service contract: batch create and update, creation keyed by CommandReceived,
 * paybacks and credit sending, and paged and total reporting queries filtered by ids, device data
 * and an Instant range. Reporting methods return Object, Page<Object> or List<Object>, so the
 * implementation fixes the row shape and callers must cast.
 */
package com.privora.core.service;

import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IOrderService extends IEntityService<Order, Long> {

    List<Order> createAll(List<Order> orders);

    List<Order> updateAll(List<Order> orders);

    /**
     * The argument and the result are both maps from a CommandReceived to its list of orders.
     */
    Map<CommandReceived, List<Order>> createAllFromCommandsReceived(Map<CommandReceived, List<Order>> commandReceivedOrders);

    Order createPayBack(Order order, Device device, Long payback);

    Order createAndSendCredits(Order order);

    /**
     * Arguments are positional: first the value declared as manufacturerId, then posId and
     * deviceId, then the from and to Instants that bound the range.
     */
    Page<Object> findAllBenefitsByUserIdAndPosIdAndDateRange(Long manufacturerId, Long posId, Long deviceId, Instant from, Instant to, Pageable pageable);

    Optional<Object> findTotalBenefitsByUserIdAndPosIdAndDateRange(Long manufacturerId, Long posId, Long deviceId, Instant from, Instant to);

    Page<Object> findAllBenefitsByPosIdAndDateRange(Long manufacturerId, Long posId, Instant from, Instant to, Pageable pageable);

    Optional<Object> findTotalBenefitsByPosIdAndDateRange(Long manufacturerId, Long posId, Instant from, Instant to);

    Page<Object> findAllByUserIdAndPosIdAndDateRange(Long userId, Long posId, Long deviceId, Instant from, Instant to, String state, Pageable pageable);

    /**
     * Returns a single untyped Object of totals for one collection id.
     */
    Object getTotalsForCollection(Long collectionId);

    List<Object> findAllPosesGroupedByPoses(Long userId);

    List<Object> findAllUsersGroupedByPosesAndUsers(Long userId, Long posId);

    /**
     * Takes both a deviceSerial string and a deviceId, with companyId first; the credits variants
     * below use the same parameter order.
     */
    Page<Object> findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long companyId, Long posId, String deviceSerial, Long deviceId, Instant from, Instant to, Pageable pageable);

    Optional<Object> findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long companyId, Long posId, String deviceSerial, Long deviceId, Instant from, Instant to);

    List<Object> findAllPosesByDeviceType(Long userId, String deviceType);

    List<Object> findAllDevicesByDeviceTypeAndPosId(Long posId, Long deviceId, String deviceType);

    Page<Object> findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long companyId, Long posId,
                                                                           String deviceSerial, Long deviceId, Instant from, Instant to, Pageable pageable);

    Optional<Object> findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long companyId, Long posId, String deviceSerial, Long deviceId, Instant from, Instant to);

    void cleanOrdersPendingToConfirm();
}
