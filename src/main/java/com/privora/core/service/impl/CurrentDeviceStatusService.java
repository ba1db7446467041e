/*
 * Service over CurrentDeviceStatusRepository that saves status rows, runs reporting queries by
 * company, pos and device, and starts bulk maintenance updates of device totals and of the latest
 * report date. The report queries return untyped rows shaped by the repository.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.CurrentDeviceStatus;
import com.privora.core.repository.CurrentDeviceStatusRepository;
import com.privora.core.service.ICurrentDeviceStatusService;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CurrentDeviceStatusService implements ICurrentDeviceStatusService {

    private final CurrentDeviceStatusRepository currentDeviceStatusRepository;

    public CurrentDeviceStatusService(CurrentDeviceStatusRepository currentDeviceStatusRepository) {
        this.currentDeviceStatusRepository = currentDeviceStatusRepository;
    }

    @Transactional
    @Override
    public CurrentDeviceStatus create(CurrentDeviceStatus currentDeviceStatus) {
        return currentDeviceStatusRepository.save(currentDeviceStatus);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findAllByDeviceIdAndPosId(Long deviceId, Long posId, Long companyId, Pageable pageable) {
        // The repository takes its arguments in the order companyId, posId, deviceId, the reverse
        // of this method's own parameters; changing either order without the other filters on the
        // wrong ids.
        return currentDeviceStatusRepository.findAllByDeviceIdAndPosId(companyId, posId, deviceId, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Object> findTotalsByDeviceIdAndPosId(Long deviceId, Long posId, Long companyId) {
        // Same reversed argument order as above; the Optional holds the totals row, or is empty
        // when the query returns nothing.
        return currentDeviceStatusRepository.findTotalsByDeviceIdAndPosId(companyId, posId, deviceId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllPoses(Long companyId) {
        return currentDeviceStatusRepository.findAllPoses(companyId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllDevicesByPosId(Long posId, Long companyId) {
        return currentDeviceStatusRepository.findAllDevicesByPosId(companyId, posId);
    }

    /**
     * Recalculates totals for all devices in one repository call inside its own write transaction;
     * this method passes no filter.
     */
    @Override
    @Transactional
    public void updateDevicesTotals() {
        currentDeviceStatusRepository.updateDevicesTotals();
    }

    /**
     * Stamps the latest report date for the device with this serial; the new date value itself is
     * set inside the repository query.
     */
    @Override
    @Transactional
    public void updateLatestReportDate(String serial) {
        currentDeviceStatusRepository.updateLatestReportDate(serial);
    }

}
