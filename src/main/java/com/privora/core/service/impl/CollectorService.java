/*
 * Manages collectors, each tied to a User and to a set of CollectorDevice links within a company.
 * Every read is a read-only repository query fixed to the ENABLED status. Writes split the
 * collector into its user and its links. The user is saved first, then the collector pointing at
 * the saved user, then each link pointing at the saved collector and copying its audit fields and
 * status. Update and delete never remove link rows: they mark a collector's existing links DELETED
 * through a bulk HQL update, and delete also marks the collector and its user DELETED.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.Collector;
import com.privora.core.entities.CollectorDevice;
import com.privora.core.entities.Device;
import com.privora.core.entities.User;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.exception.CollectorNotFoundException;
import com.privora.core.repository.CollectorDeviceRepository;
import com.privora.core.repository.CollectorRepository;
import com.privora.core.repository.UserRepository;
import com.privora.core.service.ICollectorService;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import org.hibernate.Session;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CollectorService
        implements ICollectorService {

    private final EntityManager entityManager;

    private final CollectorRepository collectorRepository;

    private final UserRepository userRepository;

    private final CollectorDeviceRepository collectorDeviceRepository;

    public CollectorService(EntityManager entityManager, CollectorRepository collectorRepository,
                            UserRepository userRepository, CollectorDeviceRepository collectorDeviceRepository) {
        this.entityManager = entityManager;
        this.collectorRepository = collectorRepository;
        this.userRepository = userRepository;
        this.collectorDeviceRepository = collectorDeviceRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Collector> findEnabledByIdAndCompanyId(Long id, Long companyId) {
        return collectorRepository.findByIdAndUserCompanyIdAndStatus(id, companyId, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Collector> findEnabledByUserIdAndCompanyId(Long id, Long companyId) {
        return collectorRepository.findByUserIdAndUserCompanyIdAndStatus(id, companyId, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Collector> findAllEnabledByCriteria(String criteria, Long companyId, Pageable pageable) {
        return collectorRepository.findAllByCriteriaAndCompanyIdAndStatus(criteria, companyId, StatusDefinedValue.ENABLED, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Device> findEnabledAddedSlotMachinesWithHopperByCriteria(String criteria, Long collectorId, Long companyId, Pageable pageable) {
        return collectorRepository.findEnabledAddedSlotMachinesWithHopperByCriteria(criteria, collectorId, companyId,
                StatusDefinedValue.ENABLED, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllEnabledAddedSlotMachinesWithHopper(Long posId, Long collectorId, Long companyId) {
        // These report queries take the status as its name string rather than the enum and return
        // untyped Object rows.
        return collectorRepository.findAllEnabledAddedSlotMachinesWithHopper(posId, collectorId, companyId, StatusDefinedValue.ENABLED.name());
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllEnabledAddedSlotMachineWithHopperPoses(Long collectorId, Long companyId) {
        return collectorRepository.findAllEnabledAddedSlotMachineWithHopperPoses(collectorId, companyId, StatusDefinedValue.ENABLED.name());
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findEnabledAddedSlotMachinesWithHopperByPosAndDevice(Long posId, Long deviceId, Long collectorId,
                                                                             Long companyId, Pageable pageable) {
        return collectorRepository.findEnabledAddedSlotMachinesWithHopperByPosAndDevice(posId, deviceId, collectorId,
                companyId, StatusDefinedValue.ENABLED.name(), pageable);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Collector create(Collector collector) {
        // The user and the device list are detached from the collector so each part can be saved
        // in order. The user goes first so the collector references the saved user, and the links
        // go last so they reference the saved collector. The device list is not put back on the
        // collector that was passed in.
        User user = collector.getUser();
        collector.setUser(null);
        List<CollectorDevice> collectorDevices = collector.getCollectorDevices();
        collector.setCollectorDevices(null);
        // Create requires the collector to carry a user, because Spring Data rejects saving a null
        // entity.
        User savedUser = userRepository.save(user);
        collector.setUser(savedUser);
        Collector savedCollector = collectorRepository.save(collector);
        // A null device list is allowed and creates a collector with no links.
        if (collectorDevices != null) {
            collectorDevices.forEach(cd -> {
                cd.setCollector(savedCollector);
                // Each link copies the collector's created and updated audit values and its
                // status, so a new collector and its links share timestamps and state.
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
        // Existing links are marked DELETED before the supplied ones are saved. If the steps were
        // reversed, the bulk update, which matches every link of this collector, would mark the
        // new links DELETED too. Old link rows stay in the table, and the supplied list becomes
        // the active set.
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

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean delete(Long id, Long companyId, Long currentUserId) {
        // Only an ENABLED collector in the given company can be deleted. An already deleted
        // collector, or one from another company, raises CollectorNotFoundException.
        Collector collector = collectorRepository.findByIdAndUserCompanyIdAndStatus(id, companyId, StatusDefinedValue.ENABLED)
                .orElseThrow(CollectorNotFoundException::new);
        Instant currentTime = Instant.now();
        // A User with only its id set serves as the updatedBy reference; it is not loaded or saved
        // here.
        User currentUser = new User();
        currentUser.setId(currentUserId);
        collector.setUpdatedBy(currentUser);
        collector.setUpdatedDate(currentTime);
        // The delete is a status change: the collector and its user get DELETED with one shared
        // timestamp and editor, and their rows remain.
        collector.setStatus(StatusDefinedValue.DELETED);
        collector.getUser().setUpdatedBy(currentUser);
        collector.getUser().setUpdatedDate(currentTime);
        collector.getUser().setStatus(StatusDefinedValue.DELETED);
        Session session = entityManager.unwrap(Session.class);
        // Runs after updatedBy and updatedDate are set, because removeCollectorDevices stamps the
        // links with those values.
        removeCollectorDevices(session, collector);
        userRepository.save(collector.getUser());
        collectorRepository.save(collector);
        // Returns TRUE whenever the collector was found, since the not-found case ends in the
        // exception instead.
        return Boolean.TRUE;
    }

    /**
     * Runs a bulk HQL update that marks every link of the collector DELETED and stamps it with the
     * collector's updatedBy id and updatedDate. The update bypasses the persistence context, so
     * link entities already loaded in the session keep their old values. The collector must have a
     * non-null updatedBy, or getId() throws NullPointerException.
     */
    private void removeCollectorDevices(Session session, Collector savedCollector) {
        Query q = session.createQuery(String.format("UPDATE %s AS o\n" +
                        "   SET o.status = :status,\n" +
                        "       o.updatedBy.id = :currentUserId,\n" +
                        "       o.updatedDate = :updatedDate\n" +
                        " WHERE o.collector.id = :collectorId\n",
                CollectorDevice.class.getName()))
                .setParameter("collectorId", savedCollector.getId())
                .setParameter("status", StatusDefinedValue.DELETED)
                .setParameter("currentUserId", savedCollector.getUpdatedBy().getId())
                .setParameter("updatedDate", savedCollector.getUpdatedDate());
        q.executeUpdate();
    }
}
