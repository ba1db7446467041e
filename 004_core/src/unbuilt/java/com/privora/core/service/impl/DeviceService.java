/*
 * Manages devices: looks up only ENABLED devices, creates and updates devices, and soft-deletes
 * them. Creating a device also saves a CurrentDeviceStatus row for it. It adds an initial order
 * through the order service when the initial hopper amount is positive. Deleting a device marks it
 * DELETED, then runs a bulk HQL update that marks all of its collector-device links DELETED with
 * the same user and timestamp. Each write method runs in one transaction that rolls back on any
 * exception, so partial results are not committed.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.CollectorDevice;
import com.privora.core.entities.CurrentDeviceStatus;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.User;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.entities.util.CurrentDeviceStatusUtil;
import com.privora.core.entities.util.OrderUtil;
import com.privora.core.exception.PosNotFoundException;
import com.privora.core.repository.CurrentDeviceStatusRepository;
import com.privora.core.repository.DeviceRepository;
import com.privora.core.service.IDeviceService;
import com.privora.core.service.IOrderService;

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

    /**
     * Used only by delete, which unwraps it to a Hibernate Session to run the bulk status update
     * on collector devices.
     */
    private final EntityManager entityManager;
    private final DeviceRepository deviceRepository;
    private final IOrderService orderService;
    private final CurrentDeviceStatusRepository currentDeviceStatusRepository;

    public DeviceService(
            EntityManager entityManager,
            DeviceRepository deviceRepository,
            IOrderService orderService,
            CurrentDeviceStatusRepository currentDeviceStatusRepository) {
        this.entityManager = entityManager;
        this.deviceRepository = deviceRepository;
        this.orderService = orderService;
        this.currentDeviceStatusRepository = currentDeviceStatusRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Device> findEnabledBySerial(final String serial) {
        // These finders return only rows whose status is ENABLED, so a soft-deleted device reads
        // as absent.
        return deviceRepository.findBySerialAndStatus(serial, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Device> findEnabledByNameAndCompanyId(final String name, final Long companyId) {
        return deviceRepository.findByNameAndCompanyIdAndStatus(name, companyId, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Device> findEnabledByIdAndCompanyId(final Long id, final Long companyId) {
        return deviceRepository.findByIdAndCompanyIdAndStatus(id, companyId, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Device create(final Device device) {
        // Delegates with the flag set to false.
        return this.create(device, Boolean.FALSE);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Device create(final Device device, final Boolean createInitialHopperAmountOrder) {
        // creating the device
        Device savedDevice = deviceRepository.save(device);

        //Creating the device's initial order
        if (device.getInitialHopperAmount().compareTo(Double.valueOf(0.00)) > 0) {
            // The order is built only when the initial hopper amount is above zero: 50.0 yields an
            // order and 0.0 yields none. The amount must not be null because compareTo is called
            // on it. The order is attributed to the device's creator and its POS.
            Order order = OrderUtil.buildEntityFromInitialHopperAmount(device.getCreatedBy(), device.getPos(), device);
            this.orderService.create(order);
        }

        // creating the currentDeviceStatus
        CurrentDeviceStatus currentDeviceStatus = CurrentDeviceStatusUtil.buildEntityFrom(device);
        // A status row is saved for every new device, whatever the hopper amount. Because it
        // shares the transaction, a failure here also rolls back the device and the order.
        this.currentDeviceStatusRepository.save(currentDeviceStatus);
        return savedDevice;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Device update(final Device device) {
        // Delegates with false, so a plain update never creates an order.
        return this.update(device, Boolean.FALSE);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Device update(final Device device, final Boolean createInitialHopperAmountOrder) {
        Device savedDevice = deviceRepository.save(device);

        // The Boolean is unboxed here, so it must not be null. When it is true, an
        // initial-hopper-amount order is created and attributed to the updating user.
        if (createInitialHopperAmountOrder) {
            Order order = OrderUtil.buildEntityFromInitialHopperAmount(device.getUpdatedBy(), device.getPos(), device);
            this.orderService.create(order);
        }

        return savedDevice;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean delete(final Long id, final Long companyId, final Long currentUserId) {
        // Only an ENABLED device of the given company can be deleted. Otherwise
        // PosNotFoundException is thrown and nothing is changed.
        final Device device = findEnabledByIdAndCompanyId(id, companyId).orElseThrow(PosNotFoundException::new);
        final Instant currentTime = Instant.now();
        // A User that carries only the id is enough to set the updatedBy reference.
        final User currentUser = new User();
        currentUser.setId(currentUserId);
        device.setUpdatedBy(currentUser);
        device.setUpdatedDate(currentTime);
        // Soft delete: the row is kept with status DELETED, so the ENABLED finders stop returning
        // it.
        device.setStatus(StatusDefinedValue.DELETED);
        final Device savedDevice = deviceRepository.save(device);
        // The Session belongs to the current transaction, so the device and its links commit or
        // roll back together.
        Session session = entityManager.unwrap(Session.class);
        this.removeCollectorDevices(session, savedDevice);
        return Boolean.TRUE;
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Device> findAllEnabledByCriteriaAndPos(final String criteria, final Long posId, final Pageable pageable) {
        return deviceRepository.findAllByCriteriaAndPosIdAndStatus(criteria, posId, StatusDefinedValue.ENABLED, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Device> findAllEnabledByCriteria(final String criteria, final Long companyId, final Pageable pageable) {
        return deviceRepository.findAllByCriteriaAndCompanyIdAndStatus(criteria, companyId, StatusDefinedValue.ENABLED, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Device> findEnabledSlotMachinesWithHopperByCriteria(final String criteria, final Long companyId, final Pageable pageable) {
        return deviceRepository.findEnabledSlotMachinesWithHopperByCriteria(criteria, companyId, StatusDefinedValue.ENABLED, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Object> findEnabledWithCurrentTotalToPayByIdAndBoxBalance(final Long deviceId, final Long boxBalanceId) {
        // Status is passed as the enum's name String, unlike the other finders, which pass the
        // enum itself.
        return deviceRepository.findWithCurrentTotalToPayByIdAndBoxBalanceAndStatus(deviceId, boxBalanceId, StatusDefinedValue.ENABLED.name());
    }

    private void removeCollectorDevices(final Session session, final Device savedDevice) {
        // %s is filled with CollectorDevice's fully qualified class name, which serves as the HQL
        // entity name.
        final String hqlDelete = "UPDATE %s AS o\n"
                + "   SET o.status = :status,\n"
                + "       o.updatedBy.id = :currentUserId,\n"
                + "       o.updatedDate = :updatedDate\n"
                + " WHERE o.device.id = :deviceId\n";
        // The links get the device's updatedBy id and updatedDate, so both carry identical audit
        // values. A device with no links updates zero rows.
        final Query q = session.createQuery(String.format(hqlDelete, CollectorDevice.class.getName()))
                .setParameter("deviceId", savedDevice.getId())
                .setParameter("status", StatusDefinedValue.DELETED)
                .setParameter("currentUserId", savedDevice.getUpdatedBy().getId())
                .setParameter("updatedDate", savedDevice.getUpdatedDate());
        // A bulk HQL update goes straight to the database and bypasses the persistence context.
        // CollectorDevice entities already loaded in this session keep their old status.
        q.executeUpdate();
    }
}
