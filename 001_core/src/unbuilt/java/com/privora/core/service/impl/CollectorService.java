/*
 * Persists collectors, together with their login user and device links, and reads them back scoped
 * to a company and the ENABLED status. Writes run in transactions that roll back on any exception.
 * Create and update both detach the user and the device links, save the user first, save the
 * collector pointing at the saved user, and then save each link against the saved collector.
 * Delete is soft: the collector and its user get the DELETED status, and the
 * removeCollectorDevices bulk HQL update marks every link row of the collector DELETED with the
 * same author and timestamp.
 */
package com.privora.core.service.impl;

import static com.privora.core.entities.status.StatusDefinedValue.DELETED;
import static com.privora.core.entities.status.StatusDefinedValue.ENABLED;

import com.privora.core.entities.Collector;
import com.privora.core.entities.CollectorDevice;
import com.privora.core.entities.Device;
import com.privora.core.entities.User;
import com.privora.core.exception.CollectorNotFoundException;
import com.privora.core.repository.CollectorDeviceRepository;
import com.privora.core.repository.CollectorRepository;
import com.privora.core.repository.UserRepository;
import com.privora.core.service.ICollectorService;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.Session;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CollectorService implements ICollectorService {

    private final EntityManager entityManager;
    private final CollectorRepository collectorRepository;
    private final UserRepository userRepository;
    private final CollectorDeviceRepository collectorDeviceRepository;

    public CollectorService(EntityManager entityManager,
                            CollectorRepository collectorRepository,
                            UserRepository userRepository,
                            CollectorDeviceRepository collectorDeviceRepository) {
        this.entityManager = entityManager;
        this.collectorRepository = collectorRepository;
        this.userRepository = userRepository;
        this.collectorDeviceRepository = collectorDeviceRepository;
    }

    /**
     * The match covers the collector id, the company of the collector's user and the ENABLED
     * status, so soft-deleted collectors and those of other companies come back as an empty
     * Optional.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<Collector> findEnabledByIdAndCompanyId(Long id, Long companyId) {
        return collectorRepository.findByIdAndUserCompanyIdAndStatus(id, companyId, ENABLED);
    }

    /**
     * Here the id is matched against the collector's user id, not the collector id, with the same
     * company and status scoping.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<Collector> findEnabledByUserIdAndCompanyId(Long id, Long companyId) {
        return collectorRepository.findByUserIdAndUserCompanyIdAndStatus(id, companyId, ENABLED);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Collector> findAllEnabledByCriteria(String criteria, Long companyId, Pageable pageable) {
        return collectorRepository.findAllByCriteriaAndCompanyIdAndStatus(criteria, companyId, ENABLED, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Device> findEnabledAddedSlotMachinesWithHopperByCriteria(String criteria, Long collectorId, Long companyId,
                                                                         Pageable pageable) {
        return collectorRepository.findEnabledAddedSlotMachinesWithHopperByCriteria(criteria, collectorId, companyId, ENABLED, pageable);
    }

    /**
     * These native-style lookups receive the status as its String name, not the enum constant,
     * because the repository queries here take a text parameter.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllEnabledAddedSlotMachinesWithHopper(Long posId, Long collectorId, Long companyId) {
        return collectorRepository.findAllEnabledAddedSlotMachinesWithHopper(posId, collectorId, companyId, ENABLED.name());
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllEnabledAddedSlotMachineWithHopperPoses(Long collectorId, Long companyId) {
        return collectorRepository.findAllEnabledAddedSlotMachineWithHopperPoses(collectorId, companyId, ENABLED.name());
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findEnabledAddedSlotMachinesWithHopperByPosAndDevice(Long posId, Long deviceId, Long collectorId,
                                                                             Long companyId, Pageable pageable) {
        return collectorRepository.findEnabledAddedSlotMachinesWithHopperByPosAndDevice(posId, deviceId, collectorId, companyId,
            ENABLED.name(), pageable);
    }

    /**
     * The user and link list are taken off the collector before any save, so the collector is
     * saved only once the user exists and can be referenced, and each link is saved only after the
     * collector it points to.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Collector create(Collector collector) {
        User user = collector.getUser();
        collector.setUser(null);
        List<CollectorDevice> collectorDevices = collector.getCollectorDevices();
        collector.setCollectorDevices(null);
        User savedUser = userRepository.save(user);
        collector.setUser(savedUser);
        Collector savedCollector = collectorRepository.save(collector);
        // A null link list saves just the user and the collector; an empty list saves the same and
        // loops over nothing.
        if (collectorDevices != null) {
            collectorDevices.forEach(cd -> {
               // Each link takes its audit fields and status from the saved collector, so links
               // created together match their collector exactly, for example an ENABLED collector
               // yields ENABLED links.
               cd.setCollector(savedCollector);
               cd.setCreatedDate(savedCollector.getCreatedDate());
               cd.setCreatedBy(savedCollector.getCreatedBy());
               cd.setUpdatedDate(savedCollector.getUpdatedDate());
               cd.setUpdatedBy(savedCollector.getUpdatedBy());
               cd.setStatus(savedCollector.getStatus());
               collectorDeviceRepository.save(cd);
            });
        }
        return savedCollector;
    }

    /**
     * Works like create, but the collector's existing links are replaced rather than added to.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Collector update(Collector collector) {
        User user = collector.getUser();
        collector.setUser(null);
        List<CollectorDevice> collectorDevices = collector.getCollectorDevices();
        collector.setCollectorDevices(null);
        User savedUser = userRepository.save(user);
        collector.setUser(savedUser);
        Collector savedCollector = collectorRepository.save(collector);
        // The bulk delete must run before the new links are saved; if it ran after, it would also
        // mark the links just written as DELETED.
        Session session = entityManager.unwrap(Session.class);
        removeCollectorDevices(session, savedCollector);
        if (collectorDevices != null) {
            collectorDevices.forEach(cd -> {
               cd.setCollector(savedCollector);
               cd.setCreatedDate(savedCollector.getCreatedDate());
               cd.setCreatedBy(savedCollector.getCreatedBy());
               cd.setUpdatedDate(savedCollector.getUpdatedDate());
               cd.setUpdatedBy(savedCollector.getUpdatedBy());
               cd.setStatus(savedCollector.getStatus());
               collectorDeviceRepository.save(cd);
            });
        }
        return savedCollector;
    }

    /**
     * Only an ENABLED collector of the given company can be deleted; otherwise
     * CollectorNotFoundException is thrown and the transaction rolls back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean delete(Long id, Long companyId, Long currentUserId) {
        Collector collector = collectorRepository.findByIdAndUserCompanyIdAndStatus(id, companyId, ENABLED)
            .orElseThrow(CollectorNotFoundException::new);
        Instant currentTime = Instant.now();
        // A User holding only the id serves as the updatedBy reference for the collector, its user
        // and, through removeCollectorDevices, its links.
        User currentUser = new User();
        currentUser.setId(currentUserId);
        collector.setUpdatedBy(currentUser);
        collector.setUpdatedDate(currentTime);
        collector.setStatus(DELETED);
        collector.getUser().setUpdatedBy(currentUser);
        collector.getUser().setUpdatedDate(currentTime);
        collector.getUser().setStatus(DELETED);
        // This call needs updatedBy and updatedDate already set on the collector, because the bulk
        // update copies them into each link row.
        Session session = entityManager.unwrap(Session.class);
        removeCollectorDevices(session, collector);
        userRepository.save(collector.getUser());
        collectorRepository.save(collector);
        return Boolean.TRUE;
    }

    // Marks every device link of the collector as deleted.
    private void removeCollectorDevices(Session session, Collector savedCollector) {
        // The update has no status filter, so links already DELETED are stamped again. It reads
        // getUpdatedBy().getId(), so a collector without updatedBy fails with a
        // NullPointerException. As a bulk HQL statement it goes straight to the database and does
        // not change CollectorDevice objects already loaded in the session.
        Query q = session.createQuery("Update " + CollectorDevice.class.getName() + " as o" +
            " set o.status = :status, o.updatedBy.id = :currentUserId, o.updatedDate = :updatedDate" +
            " where o.collector.id = :collectorId")
            .setParameter("collectorId", savedCollector.getId())
            .setParameter("status", DELETED)
            .setParameter("currentUserId", savedCollector.getUpdatedBy().getId())
            .setParameter("updatedDate", savedCollector.getUpdatedDate());
        q.executeUpdate();
    }

}
