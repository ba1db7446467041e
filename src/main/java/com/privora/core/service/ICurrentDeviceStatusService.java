/*
 * Service contract for device status. It pages status rows and totals by device and point of sale,
 * lists the points of sale and devices for filtering, and has two update operations with no
 * result.
 */
package com.privora.core.service;

import com.privora.core.entities.CurrentDeviceStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ICurrentDeviceStatusService extends IEntityService<CurrentDeviceStatus, Long> {
    Page<Object> findAllByDeviceIdAndPosId(Long deviceId, Long posId, Long id, Pageable pageable);

    Optional<Object> findTotalsByDeviceIdAndPosId(Long deviceId, Long posId, Long companyId);

    List<Object> findAllPoses(Long companyId);

    List<Object> findAllDevicesByPosId(Long posId, Long companyId);

    /**
     * Takes no arguments and returns nothing, so any effect is visible only through the status
     * rows.
     */
    void updateDevicesTotals();

    /**
     * Keyed by device serial rather than id.
     */
    void updateLatestReportDate(String deviceSerial);
}
