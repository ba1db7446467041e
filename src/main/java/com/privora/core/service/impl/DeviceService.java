/*
 * Manages a company's devices. The finders return enabled devices by serial, name, id or search
 * criteria, and each write saves the device together with related records in one transaction that
 * rolls back on any exception. Creating a device may also create an initial hopper-amount order
 * through the order service, and it always saves a freshly built current-status record. Deleting
 * is a soft delete that marks the device and every CollectorDevice row pointing to it as deleted,
 * with the same user and timestamp.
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

import java.text.MessageFormat;
import java.time.Instant;
import java.util.Optional;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import org.hibernate.Session;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeviceService implements IDeviceService {
    
    private final EntityManager entityManager;
    private final DeviceRepository deviceRepository;
    private final IOrderService orderService;
    private final CurrentDeviceStatusRepository currentDeviceStatusRepository;

    public DeviceService(final EntityManager entityManager, final DeviceRepository deviceRepository, final IOrderService orderService,
            final CurrentDeviceStatusRepository currentDeviceStatusRepository) {
        this.entityManager = entityManager;
        this.deviceRepository = deviceRepository;
        this.orderService = orderService;
        this.currentDeviceStatusRepository = currentDeviceStatusRepository;
    }
    
    @Override
    @Transactional(readOnly = true)
    public Optional<Device> findEnabledBySerial(String serial) {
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
        // Passes FALSE for the order flag; in the two-argument create, whether an order is made
        // depends on the initial hopper amount.
        return create(device, Boolean.FALSE);
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Device create(final Device device, final Boolean createInitialHopperAmountOrder) {
        final Device savedDevice = deviceRepository.save(device);
        // An order is built only when the initial hopper amount is above zero, e.g. 0.00 creates
        // none and 25.50 creates one; a null amount throws and rolls back the device save.
        if (device.getInitialHopperAmount().compareTo(0.00) > 0) {
            final Order order = OrderUtil.buildEntityFromInitialHopperAmount(device.getCreatedBy(), device.getPos(), device);
            orderService.create(order);
        }
        // The status record is built from the passed device and saved after any order, all within
        // this same transaction.
        final CurrentDeviceStatus currentDeviceStatus = CurrentDeviceStatusUtil.buildEntityFrom(device);
        currentDeviceStatusRepository.save(currentDeviceStatus);
        return savedDevice;
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Device update(final Device device) {
        // With FALSE the branch in the two-argument update is skipped, so no order is created.
        return update(device, Boolean.FALSE);
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Device update(final Device device, final Boolean createInitialHopperAmountOrder) {
        final Device savedDevice = deviceRepository.save(device);
        // The flag is unboxed here, so a null Boolean throws NullPointerException after the device
        // save and rolls that save back; when true, the order is attributed to the device's
        // updatedBy user.
        if (createInitialHopperAmountOrder) {
            final Order order = OrderUtil.buildEntityFromInitialHopperAmount(device.getUpdatedBy(), device.getPos(), device);
            orderService.create(order);
        }
        return savedDevice;
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean delete(final Long id, final Long companyId, final Long currentUserId) {
        // Only an enabled device of this company qualifies, so a device that is already deleted or
        // belongs to another company throws PosNotFoundException.
        final Device device = findEnabledByIdAndCompanyId(id, companyId).orElseThrow(PosNotFoundException::new);
        final Instant currentTime = Instant.now();
        // A new User with just its id set becomes the updatedBy reference, for the device and also
        // for its collector devices.
        final User currentUser = new User();
        currentUser.setId(currentUserId);
        device.setUpdatedBy(currentUser);
        device.setUpdatedDate(currentTime);
        device.setStatus(StatusDefinedValue.DELETED);
        // The save comes first because the saved device supplies the user id and timestamp that
        // the collector-device update copies, so both records carry identical audit values.
        final Device savedDevice = deviceRepository.save(device);
        final Session session = entityManager.unwrap(Session.class);
        removeCollectorDevices(session, savedDevice);
        // Returns TRUE whenever it completes; failure shows only as an exception.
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
    public Page<Device> findEnabledSlotMachinesWithHopperByCriteria(String criteria, Long companyId, Pageable pageable) {
        return deviceRepository.findEnabledSlotMachinesWithHopperByCriteria(criteria, companyId, StatusDefinedValue.ENABLED, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Object> findEnabledWithCurrentTotalToPayByIdAndBoxBalance(final Long deviceId, final Long boxBalanceId) {
        // The status is passed as its enum name string rather than as the enum value.
        return deviceRepository.findWithCurrentTotalToPayByIdAndBoxBalanceAndStatus(deviceId, boxBalanceId, StatusDefinedValue.ENABLED.name());
    }
    
    private void removeCollectorDevices(final Session session, final Device savedDevice) {
        // MessageFormat inserts the fully qualified CollectorDevice class name for {0}; because it
        // treats single quotes and braces as special, any literal added to this query must be
        // escaped for it.
        final Query q = session.createQuery(MessageFormat.format("""
                UPDATE {0} AS o
                   SET o.status = :status,
                       o.updatedBy.id = :currentUserId,
                       o.updatedDate = :updatedDate
                 WHERE o.device.id = :deviceId
                """, CollectorDevice.class.getName()))
                .setParameter("deviceId", savedDevice.getId())
                .setParameter("status", StatusDefinedValue.DELETED)
                .setParameter("currentUserId", savedDevice.getUpdatedBy().getId())
                .setParameter("updatedDate", savedDevice.getUpdatedDate());
        // As a JPQL bulk update, this bypasses the persistence context, so CollectorDevice
        // entities already loaded in this session keep their old status until they are reloaded.
        q.executeUpdate();
    }
    
}
