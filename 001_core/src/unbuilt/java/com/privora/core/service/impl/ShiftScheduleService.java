/*
 * Manages company-scoped shift schedules and the links from users to them; each User holds its own
 * shiftSchedule reference, so the links are written on the user side. Lookups and paged searches
 * return only ENABLED rows, and the user searches are limited to the cashier and collector roles.
 * create and update save the schedule with its user list detached, then point each listed user at
 * it. update and delete first run a bulk HQL update that clears the link from every user still on
 * the schedule. Deletion is soft: the status becomes DELETED and the row stays.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.exception.ShiftScheduleNotFoundException;
import com.privora.core.exception.UserNotFoundException;
import com.privora.core.repository.ShiftScheduleRepository;
import com.privora.core.repository.UserRepository;
import com.privora.core.service.IShiftScheduleService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.Session;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ShiftScheduleService implements IShiftScheduleService {

    /**
     * Used only to unwrap the Hibernate Session for the bulk unlink query in update and delete.
     */
    private final EntityManager entityManager;
    private final ShiftScheduleRepository shiftScheduleRepository;
    private final UserRepository userRepository;

    public ShiftScheduleService(EntityManager entityManager, ShiftScheduleRepository shiftScheduleRepository,
                                UserRepository userRepository) {
        this.entityManager = entityManager;
        this.shiftScheduleRepository = shiftScheduleRepository;
        this.userRepository = userRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<ShiftSchedule> findEnabledByNameAndCompanyId(String name, Long companyId) {
        return this.shiftScheduleRepository.findByNameAndCompanyIdAndStatus(name, companyId, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<ShiftSchedule> findEnabledByIdAndCompanyId(Long id, Long companyId) {
        return this.shiftScheduleRepository.findByIdAndCompanyIdAndStatus(id, companyId, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ShiftSchedule create(ShiftSchedule shiftSchedule) {
        // The user list is taken out and nulled before saving, so the repository persists only the
        // schedule row. The links are stored on each User and are written below.
        List<User> users = shiftSchedule.getUsers();
        shiftSchedule.setUsers(null);
        ShiftSchedule savedShiftSchedule = this.shiftScheduleRepository.save(shiftSchedule);
        //==============save association 
        List<User> fetchedUsers = Optional.ofNullable(users)
                .orElse(new ArrayList<>()).stream()
                .map(u -> fetchUser(u, shiftSchedule))
                .collect(Collectors.toList());
        this.userRepository.saveAll(fetchedUsers);
        return savedShiftSchedule;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ShiftSchedule update(ShiftSchedule shiftSchedule) {
        List<User> users = shiftSchedule.getUsers();
        shiftSchedule.setUsers(null);
        ShiftSchedule savedShiftSchedule = this.shiftScheduleRepository.save(shiftSchedule);
        //==============save association
        Session session = entityManager.unwrap(Session.class);
        // Unlinks every user currently on this schedule before relinking the new list, so users
        // left out of the list end up with no schedule; without this step they would keep pointing
        // here.
        this.removeFromAllUsers(session, savedShiftSchedule);
        List<User> fetchedUsers = Optional.ofNullable(users)
                .orElse(new ArrayList<>()).stream()
                .map(u -> fetchUser(u, shiftSchedule))
                .collect(Collectors.toList());
        this.userRepository.saveAll(fetchedUsers);
        // Re-reads the schedule by id after the user links change; a missing row throws
        // ShiftScheduleNotFoundException.
        savedShiftSchedule = this.shiftScheduleRepository.findById(savedShiftSchedule.getId()).orElseThrow(ShiftScheduleNotFoundException::new);
        return savedShiftSchedule;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean delete(Long id, Long companyId, Long currentUserId) {
        // Only an ENABLED schedule in the given company can be deleted. A missing id, an id from
        // another company or an already deleted id throws ShiftScheduleNotFoundException, so a
        // second delete of the same id fails instead of returning true.
        ShiftSchedule shiftSchedule = this.findEnabledByIdAndCompanyId(id, companyId)
                .orElseThrow(ShiftScheduleNotFoundException::new);
        Instant currentTime = Instant.now();
        // A User built with only its id set serves as the updatedBy reference, without loading the
        // acting user's row.
        User currentUser = new User();
        currentUser.setId(currentUserId);

        shiftSchedule.setUpdatedBy(currentUser);
        shiftSchedule.setUpdatedDate(currentTime);
        shiftSchedule.setStatus(StatusDefinedValue.DELETED);

        ShiftSchedule savedShiftSchedule = this.shiftScheduleRepository.save(shiftSchedule);
        //==============save association
        Session session = entityManager.unwrap(Session.class);
        // The soft delete also frees every user assigned to this schedule, stamping them with this
        // call's user id and time.
        this.removeFromAllUsers(session, savedShiftSchedule);
        return Boolean.TRUE;
    }

    @Override
    @Transactional(readOnly = true)
    public Page<ShiftSchedule> findAllEnabledByCriteria(String criteria, Long companyId, Pageable pageable) {
        return this.shiftScheduleRepository.findAllByCriteriaAndCompanyIdAndStatus(criteria, companyId, StatusDefinedValue.ENABLED, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<User> findAllAvailableEnabledUsersByCriteria(String criteria, Long shiftScheduleId, Long companyId,
                                                   Pageable pageable) {
        // The role filter is fixed to cashier and collector; criteria and shiftScheduleId are
        // passed to the repository query unchanged.
        return this.shiftScheduleRepository.findAllAvailableUsersByCriteriaAndCompanyIdAndStatusAndRole(criteria, shiftScheduleId, companyId,
                StatusDefinedValue.ENABLED,
                new RoleDefinedValue[]{RoleDefinedValue.ROLE_CASHIER, RoleDefinedValue.ROLE_COLLECTOR}, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<User> findAllAddedEnabledUsersByCriteria(String criteria, Long shiftScheduleId, Long companyId,
                                                   Pageable pageable) {
        return this.shiftScheduleRepository.findAllAddedUsersByCriteriaAndCompanyIdAndStatusAndRole(criteria, shiftScheduleId, companyId,
                StatusDefinedValue.ENABLED,
                new RoleDefinedValue[]{RoleDefinedValue.ROLE_CASHIER, RoleDefinedValue.ROLE_COLLECTOR}, pageable);
    }

    private void removeFromAllUsers(Session session, ShiftSchedule savedShiftSchedule) {
        // This HQL bulk update is built from the User entity name and changes rows directly in the
        // database, so User objects already loaded in the session are not refreshed by it. Its
        // audit values come from the schedule's updatedBy id and updatedDate.
        Query query = session.createQuery("Update " + User.class.getName() + " as o " +
                "set o.shiftSchedule.id = null, " +
                "o.updatedBy.id = :currentUserId, " +
                "o.updatedDate = :updatedDate " +
                "where o.shiftSchedule.id = :shiftScheduleId")
                .setParameter("shiftScheduleId", savedShiftSchedule.getId())
                .setParameter("currentUserId", savedShiftSchedule.getUpdatedBy().getId())
                .setParameter("updatedDate", savedShiftSchedule.getUpdatedDate());
        query.executeUpdate();
    }

    private User fetchUser(User u, ShiftSchedule savedShiftSchedule) {
        // Only the id of the passed entry is used. The managed user is loaded, and its schedule
        // and audit fields are copied from the schedule; the caller saves it.
        User user = this.userRepository.findById(u.getId()).orElseThrow(UserNotFoundException::new);
        user.setShiftSchedule(savedShiftSchedule);
        user.setUpdatedBy(savedShiftSchedule.getUpdatedBy());
        user.setUpdatedDate(savedShiftSchedule.getUpdatedDate());
        return user;
    }
}
