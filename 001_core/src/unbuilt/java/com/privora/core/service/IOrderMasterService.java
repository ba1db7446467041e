/*
 * Service contract for order masters. It covers batch creation, payback and credit creation, and
 * many read-only reports. Each report is scoped by company and usually by a user, point of sale or
 * device, and by an Instant range. Report rows are typed as Object, so callers must cast them to
 * the shape the implementation returns. Each paged report comes with a matching Optional total
 * that takes the same filters without the Pageable.
 */
package com.privora.core.service;

import com.privora.core.entities.Device;
import com.privora.core.entities.OrderMaster;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IOrderMasterService extends IEntityService<OrderMaster, Long> {

    List<OrderMaster> createAll(List<OrderMaster> orderMasters);

    /**
     * Unlike the generic create, it also takes the device and a box balance id.
     */
    OrderMaster createPayBack(OrderMaster orderMasterToSave, Device device, Long boxBalanceId);

    OrderMaster createAndSendCredits(OrderMaster orderMaster);

    /**
     * The two methods below share the user, point of sale, company and date-range filters. One
     * pages the rows and the other gives an Optional total, which is empty when there is no
     * result.
     */
    Page<Object> findAllBenefitsByUserIdAndPosIdAndDateRange(Long userId, Long posId, Long companyId, Instant from, Instant to, Pageable pageable);

    Optional<Object> findTotalBenefitsByUserIdAndPosIdAndDateRange(Long userId, Long posId, Long companyId, Instant from, Instant to);

    Page<Object> findAllBenefitsByPosIdAndDateRange(Long posId, Long companyId, Instant from, Instant to, Pageable pageable);

    Optional<Object> findTotalBenefitsByPosIdAndDateRange(Long posId, Long companyId, Instant from, Instant to);

    Page<Object> findAllByUserIdAndPosIdAndDateRange(Long userId, Long posId, Long companyId, Instant from, Instant to, Pageable pageable);

    /**
     * Returns a single untyped object, not a Page or Optional, for one collector within a company.
     */
    Object getTotalsForCollection(Long collectorId, Long companyId);

    /**
     * These grouping queries return plain lists, with no paging, meant as filter choices, first by
     * point of sale and then by user within one point of sale.
     */
    List<Object> findAllPosesGroupedByPoses(Long companyId);

    List<Object> findAllUsersGroupedByPosesAndUsers(Long companyId, Long posId);

    /**
     * The device reports below take the device type as a free String alongside ids for the device,
     * company and point of sale.
     */
    Page<Object> findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long deviceId, Long companyId, String deviceType, Long posId, Instant from, Instant to, Pageable pageable);

    Optional<Object> findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long deviceId, Long companyId, String deviceType, Long posId, Instant from, Instant to);

    List<Object> findAllPosesByDeviceType(Long companyId, String deviceType);

    List<Object> findAllDevicesByDeviceTypeAndPosId(Long companyId, Long posId, String deviceType);

    Page<Object> findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long deviceId, Long companyId, String deviceType, Long posId, Instant from, Instant to, Pageable pageable);

    Optional<Object> findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long deviceId, Long companyId, String deviceType, Long posId, Instant from, Instant to);
}
