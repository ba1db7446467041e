/*
 * Service contract for collectors, scoped by company. It looks collectors up by id or user, pages
 * them by criteria, and lists the slot machines with hopper assigned to a collector, grouped by
 * point of sale and device.
 */
package com.privora.core.service;

import com.privora.core.entities.Collector;
import com.privora.core.entities.Device;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ICollectorService extends IEntityService<Collector, Long> {

    /**
     * Both lookups return an empty Optional when no enabled collector matches in the company.
     */
    Optional<Collector> findEnabledByIdAndCompanyId(Long collectorId, Long companyId);

    Optional<Collector> findEnabledByUserIdAndCompanyId(Long userId, Long companyId);

    Page<Collector> findAllEnabledByCriteria(String criteria, Long companyId, Pageable pageable);

    /**
     * Filters devices already assigned to the collector within the given company.
     */
    Page<Device> findEnabledAddedSlotMachinesWithHopperByCriteria(String criteria, Long collectorId, Long companyId, Pageable pageable);

    /**
     * Returns a Boolean and also takes the current user id, unlike the generic delete(K).
     */
    Boolean delete(Long collectorId, Long companyId, Long currentUserId);

    /**
     * Untyped list for one point of sale. The next method lists the points of sale themselves for
     * the same collector.
     */
    List<Object> findAllEnabledAddedSlotMachinesWithHopper(Long posId, Long collectorId, Long companyId);

    List<Object> findAllEnabledAddedSlotMachineWithHopperPoses(Long collectorId, Long companyId);

    /**
     * Paged, untyped rows narrowed by point of sale and device for one collector and company.
     */
    Page<Object> findEnabledAddedSlotMachinesWithHopperByPosAndDevice(Long posId, Long deviceId, Long collectorId,Long companyId, Pageable pageable);
}
