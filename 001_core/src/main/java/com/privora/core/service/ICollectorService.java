package com.privora.core.service;

import com.privora.core.entities.Collector;
import com.privora.core.entities.Device;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ICollectorService extends IEntityService<Collector, Long> {

    Optional<Collector> findEnabledByIdAndCompanyId(Long collectorId, Long companyId);

    Optional<Collector> findEnabledByUserIdAndCompanyId(Long userId, Long companyId);

    Page<Collector> findAllEnabledByCriteria(String criteria, Long companyId, Pageable pageable);

    /**
     * Filters devices already assigned to the collector at the given point of sale.
     */
    Page<Device> findEnabledAddedSlotMachinesWithHopperByCriteria(String criteria, Long collectorId, Long posId, Pageable pageable);

    /**
     * Returns a Boolean outcome and overloads the inherited delete(K), which returns void.
     */
    Boolean delete(Long collectorId, Long companyId, Long deviceId);

    List<Object> findAllEnabledAddedSlotMachinesWithHopper(Long collectorId, Long posId, Long companyId);

    List<Object> findAllEnabledAddedSlotMachineWithHopperPoses(Long collectorId, Long companyId);

    /**
     * Returns untyped rows, paged by point of sale and device for the collector.
     */
    Page<Object> findEnabledAddedSlotMachinesWithHopperByPosAndDevice(Long collectorId, Long posId, Long deviceId,Long companyId, Pageable pageable);
}
