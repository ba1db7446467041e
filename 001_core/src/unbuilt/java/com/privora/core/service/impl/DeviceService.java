/*
 * Manages devices and their side records in company-scoped, status-filtered queries. Creating a
 * device also saves a CurrentDeviceStatus built from it, and through IOrderMasterService an
 * initial hopper order when the initial hopper amount is positive. Updating creates that order
 * only when the caller asks for it. Delete is soft: the device is marked DELETED and a bulk HQL
 * update marks every CollectorDevice link of the device DELETED with the same author and time.
 */
package com.privora.core.service.impl;

import static com.privora.core.entities.status.StatusDefinedValue.DELETED;
import static com.privora.core.entities.status.StatusDefinedValue.ENABLED;
import static com.privora.core.entities.util.CurrentDeviceStatusUtil.buildEntityFrom;
import static com.privora.core.entities.util.OrderMasterUtil.buildEntityFromInitialHopperAmount;
import static java.lang.Boolean.FALSE;

import com.privora.core.entities.CollectorDevice;
import com.privora.core.entities.CurrentDeviceStatus;
import com.privora.core.entities.Device;
import com.privora.core.entities.OrderMaster;
import com.privora.core.entities.User;
import com.privora.core.exception.PosNotFoundException;
import com.privora.core.repository.CurrentDeviceStatusRepository;
import com.privora.core.repository.DeviceRepository;
import com.privora.core.service.IDeviceService;
import com.privora.core.service.IOrderMasterService;

import java.time.Instant;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.Session;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeviceService implements IDeviceService {

    private final EntityManager entityManager;
    private final DeviceRepository deviceRepository;
    private final IOrderMasterService orderMasterService;
    private final CurrentDeviceStatusRepository currentDeviceStatusRepository;

    public DeviceService(EntityManager entityManager,
                         DeviceRepository deviceRepository,
                         IOrderMasterService orderMasterService,
                         CurrentDeviceStatusRepository currentDeviceStatusRepository) {
        this.entityManager = entityManager;
        this.deviceRepository = deviceRepository;
        this.orderMasterService = orderMasterService;
        this.currentDeviceStatusRepository = currentDeviceStatusRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Device> findEnabledBySerial(String serial) {
        return deviceRepository.findBySerialAndStatus(serial, ENABLED);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Device> findEnabledByNameAndCompanyId(String name, Long companyId) {
        return deviceRepository.findByNameAndCompanyIdAndStatus(name, companyId, ENABLED);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Device> findEnabledByIdAndCompanyId(Long id, Long companyId) {
        return deviceRepository.findByIdAndCompanyIdAndStatus(id, companyId, ENABLED);
    }

    /**
     * Delegates with the flag set to FALSE.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Device create(Device device) {
        return create(device, FALSE);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Device create(Device device, Boolean createInitialHopperAmountOrder) {
        Device savedDevice = deviceRepository.save(device);
        if(device.getInitialHopperAmount().compareTo(0d) > 0) {
            // The order takes createdBy and pos from the device, so both must be set before
            // calling.
            OrderMaster orderMaster = buildEntityFromInitialHopperAmount(device.getCreatedBy(), device.getPos(), device);
            orderMasterService.create(orderMaster);
        }
        // Every created device gets exactly one CurrentDeviceStatus, built from the device passed
        // in, inside the same transaction.
        CurrentDeviceStatus currentDeviceStatus = buildEntityFrom(device);
        currentDeviceStatusRepository.save(currentDeviceStatus);
        return savedDevice;
    }

    /**
     * Delegates with FALSE, so a plain update never creates a hopper order.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Device update(Device device) {
        return update(device, FALSE);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Device update(Device device, Boolean createInitialHopperAmountOrder) {
        Device savedDevice = deviceRepository.save(device);
        // A null Boolean here fails on unboxing with a NullPointerException; when the flag is
        // TRUE, the order is attributed to updatedBy instead of createdBy.
        if(createInitialHopperAmountOrder) {
            OrderMaster orderMaster = buildEntityFromInitialHopperAmount(device.getUpdatedBy(), device.getPos(), device);
            orderMasterService.create(orderMaster);
        }
        return savedDevice;
    }

    /**
     * Only an ENABLED device of the company can be deleted; otherwise PosNotFoundException is
     * thrown and the transaction rolls back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean delete(Long id, Long companyId, Long currentUserId) {
        Device device = findEnabledByIdAndCompanyId(id, companyId).orElseThrow(PosNotFoundException::new);
        Instant currentTime = Instant.now();
        User currentUser = new User();
        currentUser.setId(currentUserId);
        device.setUpdatedBy(currentUser);
        device.setUpdatedDate(currentTime);
        device.setStatus(DELETED);
        // The device is saved before the bulk update, and removeCollectorDevices reads the
        // updatedBy id and updatedDate set just above from the saved copy.
        Device savedDevice = deviceRepository.save(device);
        Session session = entityManager.unwrap(Session.class);
        removeCollectorDevices(session, savedDevice);
        return Boolean.TRUE;
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Device> findAllEnabledByCriteriaAndPos(String criteria, Long posId, Pageable pageable) {
        return deviceRepository.findAllByCriteriaAndPosIdAndStatus(criteria, posId, ENABLED, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Device> findAllEnabledByCriteria(String criteria, Long companyId, Pageable pageable) {
        return deviceRepository.findAllByCriteriaAndCompanyIdAndStatus(criteria, companyId, ENABLED, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Device> findEnabledSlotMachinesWithHopperByCriteria(String criteria, Long companyId, Pageable pageable) {
        return deviceRepository.findEnabledSlotMachinesWithHopperByCriteria(criteria, companyId, ENABLED, pageable);
    }

    /**
     * The status goes in as its String name because this repository query takes a text parameter;
     * the result is an untyped row holding the device and its current total to pay for the box
     * balance.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<Object> findEnabledWithCurrentTotalToPayByIdAndBoxBalance(Long deviceId, Long boxBalanceId) {
        return deviceRepository.findWithCurrentTotalToPayByIdAndBoxBalanceAndStatus(deviceId, boxBalanceId, ENABLED.name());
    }

    // Marks every collector link of the device as deleted.
    private void removeCollectorDevices(Session session, Device savedDevice) {
        // Has no status filter, so links already DELETED get a new author and date. As a bulk
        // statement it goes straight to the database without touching CollectorDevice objects
        // already loaded in the session.
        Query q = session.createQuery("Update " + CollectorDevice.class.getName() + " as o" +
            " set o.status = :status, o.updatedBy.id = :currentUserId, o.updatedDate = :updatedDate" +
            " where o.device.id = :deviceId")
            .setParameter("deviceId", savedDevice.getId())
            .setParameter("status", DELETED)
            .setParameter("currentUserId", savedDevice.getUpdatedBy().getId())
            .setParameter("updatedDate", savedDevice.getUpdatedDate());
        q.executeUpdate();
    }

}
