/*
 * Manages company-scoped shift schedules and the cashier and collector users who belong to them.
 * Lookups and listings return only ENABLED schedules, and deletion is a soft delete to status
 * DELETED. Membership is stored on each User: create links the listed users, while update and
 * delete first clear every user pointing at the schedule with a bulk JPQL update, and update then
 * relinks the new list. Each touched user receives the schedule's updatedBy and updatedDate, so
 * both must be set on the schedule before these writes.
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

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import org.hibernate.Session;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ShiftScheduleService implements IShiftScheduleService {

	private final EntityManager entityManager;

	private final ShiftScheduleRepository shiftScheduleRepository;

	private final UserRepository userRepository;

	public ShiftScheduleService(EntityManager entityManager, ShiftScheduleRepository shiftScheduleRepository, UserRepository userRepository) {
		this.entityManager = entityManager;
		this.shiftScheduleRepository = shiftScheduleRepository;
		this.userRepository = userRepository;
	}

	@Override
	@Transactional(readOnly = true)
	public Optional<ShiftSchedule> findEnabledByNameAndCompanyId(String name, Long companyId) {
		return shiftScheduleRepository.findByNameAndCompanyIdAndStatus(name, companyId, StatusDefinedValue.ENABLED);
	}

	@Override
	@Transactional(readOnly = true)
	public Optional<ShiftSchedule> findEnabledByIdAndCompanyId(Long id, Long companyId) {
		return shiftScheduleRepository.findByIdAndCompanyIdAndStatus(id, companyId, StatusDefinedValue.ENABLED);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ShiftSchedule create(ShiftSchedule shiftSchedule) {
		List<User> users = shiftSchedule.getUsers();
		// The listed users serve only to carry ids. The list is cleared so that saving the
		// schedule does not write them, and the links are set on reloaded users instead.
		shiftSchedule.setUsers(null);
		ShiftSchedule savedShiftSchedule = shiftScheduleRepository.save(shiftSchedule);
		// A null list counts as empty. Each id is reloaded, and an unknown id throws
		// UserNotFoundException, which rolls back the schedule save as well because rollbackFor
		// covers every exception.
		List<User> fetchedUsers = Optional.ofNullable(users).orElse(new ArrayList<>()).stream().map(u -> fetchUser(u, shiftSchedule)).collect(Collectors.toList());
		userRepository.saveAll(fetchedUsers);
		return savedShiftSchedule;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ShiftSchedule update(ShiftSchedule shiftSchedule) {
		List<User> users = shiftSchedule.getUsers();
		shiftSchedule.setUsers(null);
		ShiftSchedule savedShiftSchedule = shiftScheduleRepository.save(shiftSchedule);
		Session session = entityManager.unwrap(Session.class);
		// Clearing comes before relinking so the bulk update cannot undo the new links. For
		// example, if users A and B were assigned and the list holds only B, A ends with no
		// schedule and B is linked again.
		removeFromAllUsers(session, savedShiftSchedule);
		List<User> fetchedUsers = Optional.ofNullable(users).orElse(new ArrayList<>()).stream().map(u -> fetchUser(u, shiftSchedule)).collect(Collectors.toList());
		userRepository.saveAll(fetchedUsers);
		// Re-reads the schedule by id after the user writes; if no row is found,
		// ShiftScheduleNotFoundException is raised.
		savedShiftSchedule = shiftScheduleRepository.findById(savedShiftSchedule.getId()).orElseThrow(ShiftScheduleNotFoundException::new);
		return savedShiftSchedule;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Boolean delete(Long id, Long companyId, Long currentUserId) {
		// Only an ENABLED schedule in the given company qualifies; any other id raises
		// ShiftScheduleNotFoundException.
		ShiftSchedule shiftSchedule = findEnabledByIdAndCompanyId(id, companyId).orElseThrow(ShiftScheduleNotFoundException::new);
		Instant currentTime = Instant.now();
		// A User with only its id set is enough for the updatedBy reference, and that id is later
		// written onto every detached user.
		User currentUser = new User();
		currentUser.setId(currentUserId);
		shiftSchedule.setUpdatedBy(currentUser);
		shiftSchedule.setUpdatedDate(currentTime);
		shiftSchedule.setStatus(StatusDefinedValue.DELETED);
		ShiftSchedule savedShiftSchedule = shiftScheduleRepository.save(shiftSchedule);
		Session session = entityManager.unwrap(Session.class);
		removeFromAllUsers(session, savedShiftSchedule);
		// TRUE is returned whenever no exception occurred. Detached users keep their other fields
		// apart from the audit stamp.
		return Boolean.TRUE;
	}

	@Override
	@Transactional(readOnly = true)
	public Page<ShiftSchedule> findAllEnabledByCriteria(String criteria, Long companyId, Pageable pageable) {
		return shiftScheduleRepository.findAllByCriteriaAndCompanyIdAndStatus(criteria, companyId, StatusDefinedValue.ENABLED, pageable);
	}

	@Override
	@Transactional(readOnly = true)
	public Page<User> findAllAvailableEnabledUsersByCriteria(String criteria, Long companyId, Long shiftScheduleId, Pageable pageable) {
		// Users holding either the cashier or the collector role are matched. The arguments are
		// reordered so that shiftScheduleId is passed before companyId.
		return shiftScheduleRepository
			.findAllAvailableUsersByCriteriaAndCompanyIdAndStatusAndRole(criteria, shiftScheduleId, companyId, StatusDefinedValue.ENABLED,
				new RoleDefinedValue[] { RoleDefinedValue.ROLE_CASHIER, RoleDefinedValue.ROLE_COLLECTOR },
				pageable);
	}

	@Override
	@Transactional(readOnly = true)
	public Page<User> findAllAddedEnabledUsersByCriteria(String criteria, Long companyId, Long shiftScheduleId, Pageable pageable) {
		return shiftScheduleRepository
			.findAllAddedUsersByCriteriaAndCompanyIdAndStatusAndRole(criteria, shiftScheduleId, companyId, StatusDefinedValue.ENABLED,
				new RoleDefinedValue[] { RoleDefinedValue.ROLE_CASHIER, RoleDefinedValue.ROLE_COLLECTOR },
				pageable);
	}

	// Bulk-detaches every user currently assigned to the given shift schedule.
	private void removeFromAllUsers(Session session, ShiftSchedule savedShiftSchedule) {
		// updatedBy must be non-null because its id is read. Each matching user gets a null
		// schedule, plus the schedule's updater and timestamp.
		Query q = session.createQuery(String.format(
				"UPDATE %s as o\n" + "   SET o.shiftSchedule.id = null,\n" + "       o.updatedBy.id = :currentUserId,\n" + "       o.updatedDate = :updatedDate\n"
					+ " WHERE o.shiftSchedule.id = :shiftScheduleId\n", User.class.getName())).setParameter("shiftScheduleId", savedShiftSchedule.getId())
			.setParameter("currentUserId", savedShiftSchedule.getUpdatedBy().getId()).setParameter("updatedDate", savedShiftSchedule.getUpdatedDate());

		q.executeUpdate();
	}

	private User fetchUser(User u, ShiftSchedule savedShiftSchedule) {
		// Only the passed user's id is used. The stored user is loaded, linked to the schedule and
		// stamped with the schedule's audit fields.
		User user = userRepository.findById(u.getId()).orElseThrow(UserNotFoundException::new);
		user.setShiftSchedule(savedShiftSchedule);
		user.setUpdatedBy(savedShiftSchedule.getUpdatedBy());
		user.setUpdatedDate(savedShiftSchedule.getUpdatedDate());
		return user;
	}
}
