/*
 * Manages company-scoped point-of-sale records and the cashier users assigned to them. Lookups and
 * listings return only ENABLED records, and deletion is a soft delete that sets status DELETED.
 * Assignment is stored on each User: create links the listed users, while update and delete first
 * clear every user's link to the pos with a bulk JPQL update, and update then relinks the new
 * list. Each touched user receives the pos's updatedBy and updatedDate, so both must be set on the
 * pos before these writes.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.Pos;
import com.privora.core.entities.User;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.exception.PosNotFoundException;
import com.privora.core.exception.UserNotFoundException;
import com.privora.core.repository.PosRepository;
import com.privora.core.repository.UserRepository;
import com.privora.core.service.IPosService;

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
public class PosService implements IPosService {

	private final EntityManager entityManager;

	private final PosRepository posRepository;

	private final UserRepository userRepository;

	public PosService(EntityManager entityManager, PosRepository posRepository, UserRepository userRepository) {
		this.entityManager = entityManager;
		this.posRepository = posRepository;
		this.userRepository = userRepository;
	}

	@Override
	@Transactional(readOnly = true)
	public Optional<Pos> findEnabledByNameAndCompanyId(String name, Long companyId) {
		return posRepository.findByNameAndCompanyIdAndStatus(name, companyId, StatusDefinedValue.ENABLED);
	}

	@Override
	@Transactional(readOnly = true)
	public Optional<Pos> findEnabledByIdAndCompanyId(Long id, Long companyId) {
		return posRepository.findByIdAndCompanyIdAndStatus(id, companyId, StatusDefinedValue.ENABLED);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Pos create(Pos pos) {
		// The incoming users serve only to carry ids. The list is cleared so that saving the pos
		// does not write them, and the links are set on freshly loaded users below instead.
		List<User> users = pos.getUsers();
		pos.setUsers(null);
		Pos savedPos = posRepository.save(pos);
		// A null user list is treated as empty, which saves the pos with no users. Each entry is
		// reloaded by id, and an id with no user row aborts the transaction with
		// UserNotFoundException.
		List<User> fetchedUsers = Optional.ofNullable(users).orElse(new ArrayList<>()).stream().map(u -> fetchUser(u, pos)).collect(Collectors.toList());
		userRepository.saveAll(fetchedUsers);
		return savedPos;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Pos update(Pos pos) {
		List<User> users = pos.getUsers();
		pos.setUsers(null);
		Pos savedPos = posRepository.save(pos);
		Session session = entityManager.unwrap(Session.class);
		// Clearing runs before the new links are saved, so the bulk update cannot null out the
		// users just assigned. Users left out of the list end up with no pos.
		removeFromAllUsers(session, savedPos);
		List<User> fetchedUsers = Optional.ofNullable(users).orElse(new ArrayList<>()).stream().map(u -> fetchUser(u, pos)).collect(Collectors.toList());
		userRepository.saveAll(fetchedUsers);
		// Re-reads the pos by id after the user writes; if no row is found, PosNotFoundException
		// is raised.
		savedPos = posRepository.findById(savedPos.getId()).orElseThrow(PosNotFoundException::new);
		return savedPos;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Boolean delete(Long id, Long companyId, Long currentUserId) {
		// Only an ENABLED pos of the given company can be deleted; any other id raises
		// PosNotFoundException.
		Pos pos = findEnabledByIdAndCompanyId(id, companyId).orElseThrow(PosNotFoundException::new);
		Instant currentTime = Instant.now();
		// A User with only its id set is enough for the updatedBy reference, and that id is later
		// written onto every detached user.
		User currentUser = new User();
		currentUser.setId(currentUserId);
		pos.setUpdatedBy(currentUser);
		pos.setUpdatedDate(currentTime);
		pos.setStatus(StatusDefinedValue.DELETED);
		Pos savedPos = posRepository.save(pos);
		Session session = entityManager.unwrap(Session.class);
		removeFromAllUsers(session, savedPos);
		// TRUE is returned whenever no exception was thrown.
		return Boolean.TRUE;
	}

	@Override
	@Transactional(readOnly = true)
	public Page<Pos> findAllEnabledByCriteria(String criteria, Long companyId, Pageable pageable) {
		return posRepository.findAllByCriteriaAndCompanyIdAndStatus(criteria, companyId, StatusDefinedValue.ENABLED, pageable);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Pos> findAllEnabled(Long companyId) {
		return posRepository.findAllByCompanyIdAndStatus(companyId, StatusDefinedValue.ENABLED);
	}

	@Override
	@Transactional(readOnly = true)
	public Page<User> findAllAvailableEnabledCashiersByCriteria(String criteria, Long companyId, Long posId, Pageable pageable) {
		// The arguments are reordered here: posId is passed before companyId.
		return posRepository.findAllAvailableUsersByCriteriaAndCompanyIdAndStatusAndRole(criteria, posId, companyId, StatusDefinedValue.ENABLED, RoleDefinedValue.ROLE_CASHIER, pageable);
	}

	@Override
	@Transactional(readOnly = true)
	public Page<User> findAllAddedEnabledCashiersByCriteria(String criteria, Long companyId, Long posId, Pageable pageable) {
		return posRepository.findAllAddedUsersByCriteriaAndCompanyIdAndStatusAndRole(criteria, posId, companyId, StatusDefinedValue.ENABLED, RoleDefinedValue.ROLE_CASHIER, pageable);
	}

	// Bulk-detaches every user currently assigned to the given pos.
	private void removeFromAllUsers(Session session, Pos savedPos) {
		// Reads savedPos.getUpdatedBy().getId(), so updatedBy must be non-null. Every user whose
		// pos id matches gets a null pos, plus the pos's updater and timestamp.
		Query q = session.createQuery(String.format(
				"UPDATE %s AS o\n   SET o.pos.id = null,\n       o.updatedBy.id = :currentUserId,\n       o.updatedDate = :updatedDate\n WHERE o.pos.id = :posId\n",
				User.class.getName())).setParameter("posId", savedPos.getId()).setParameter("currentUserId", savedPos.getUpdatedBy().getId())
			.setParameter("updatedDate", savedPos.getUpdatedDate());

		q.executeUpdate();
	}

	private User fetchUser(User u, Pos savedPos) {
		// Only the passed user's id is used. The stored user is loaded, linked to the pos and
		// stamped with the pos's audit fields.
		User user = userRepository.findById(u.getId()).orElseThrow(UserNotFoundException::new);
		user.setPos(savedPos);
		user.setUpdatedBy(savedPos.getUpdatedBy());
		user.setUpdatedDate(savedPos.getUpdatedDate());
		return user;
	}
}
