/*
 * Manages a company's points of sale and the cashier users assigned to them. Lookups and lists
 * match only ENABLED points of sale, and cashier searches only enabled users with the cashier
 * role, through repository queries. Create and update save the point of sale without its user
 * list, then load each listed user by id and set its pos and audit fields from the point of sale.
 * Update and delete first unlink every user currently on that point of sale with a bulk HQL
 * update. Delete is a soft delete that only sets status DELETED.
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

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.Session;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PosService implements IPosService {

    private final EntityManager     entityManager;
    private final PosRepository     posRepository;
    private final UserRepository    userRepository;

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

    /**
     * Users are taken off before the save and linked from the user side afterwards; a null list
     * means no users. An unknown user id throws UserNotFoundException and rolls back the saved
     * point of sale.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Pos create(Pos pos) {
        List<User> users = pos.getUsers();
        pos.setUsers(null);
        Pos savedPos = posRepository.save(pos);

        List<User> fetchedUsers = Optional.ofNullable(users).orElse(new ArrayList<>()).stream().map(u -> fetchUser(u, pos)).collect(Collectors.toList());
        userRepository.saveAll(fetchedUsers);

        return savedPos;
    }

    /**
     * Replaces the user assignment instead of adding to it: every user currently on the point of
     * sale is unlinked before the listed users are linked. The saved pos's updatedBy must be set,
     * since the unlink reads its id. The point of sale is read again by id at the end, and
     * PosNotFoundException is thrown if it is missing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Pos update(Pos pos) {
        List<User> users = pos.getUsers();
        pos.setUsers(null);

        Pos savedPos = posRepository.save(pos);

        Session session = entityManager.unwrap(Session.class);
        // Must run before the new links are saved; run after them, it would also clear the users
        // just assigned.
        removeFromAllUsers(session, savedPos);

        List<User> fetchedUsers = Optional.ofNullable(users).orElse(new ArrayList<>()).stream().map(u -> fetchUser(u, pos)).collect(Collectors.toList());
        userRepository.saveAll(fetchedUsers);

        savedPos = posRepository.findById(savedPos.getId()).orElseThrow(PosNotFoundException::new);
        return savedPos;
    }

    /**
     * Only an ENABLED point of sale of the given company can be deleted; any other id throws
     * PosNotFoundException. The updater is a new User holding only the id, used as a reference for
     * both the stamp and the user unlink. TRUE is returned whenever no exception is thrown.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean delete(Long id, Long companyId, Long currentUserId) {
        Pos pos = findEnabledByIdAndCompanyId(id, companyId).orElseThrow(PosNotFoundException::new);

        // soft delete
        Instant currentTime = Instant.now();

        User currentUser = new User();
        currentUser.setId(currentUserId);

        pos.setUpdatedBy(currentUser);
        pos.setUpdatedDate(currentTime);
        pos.setStatus(StatusDefinedValue.DELETED);
        Pos savedPos = posRepository.save(pos);

        Session session = entityManager.unwrap(Session.class);
        removeFromAllUsers(session, savedPos);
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
    public Page<User> findAllAvailableEnabledCashiersByCriteria(String criteria, Long posId, Long companyId, Pageable pageable) {
        return posRepository.findAllAvailableUsersByCriteriaAndCompanyIdAndStatusAndRole(criteria, posId, companyId, StatusDefinedValue.ENABLED, RoleDefinedValue.ROLE_CASHIER, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<User> findAllAddedEnabledCashiersByCriteria(String criteria, Long posId, Long companyId, Pageable pageable) {
        return posRepository.findAllAddedUsersByCriteriaAndCompanyIdAndStatusAndRole(criteria, posId, companyId, StatusDefinedValue.ENABLED, RoleDefinedValue.ROLE_CASHIER, pageable);
    }

    /**
     * Clears the pos link on every user pointing at this point of sale and stamps those users with
     * the point of sale's updater and update time.
     */
    private void removeFromAllUsers(Session session, Pos savedPos) {
        Query q = session.createQuery("Update " + User.class.getName() + " as o set o.pos.id = null, o.updatedBy.id = :currentUserId, o.updatedDate = :updatedDate where o.pos.id = :posId")
                .setParameter("posId", savedPos.getId())
                .setParameter("currentUserId", savedPos.getUpdatedBy().getId())
                .setParameter("updatedDate", savedPos.getUpdatedDate());
        q.executeUpdate();
    }

    /**
     * Loads the stored user by the supplied user's id, so the supplied user's other fields are
     * ignored, and copies the point of sale's audit stamp onto it.
     */
    private User fetchUser(User u, Pos savedPos) {
        User user = userRepository.findById(u.getId()).orElseThrow(UserNotFoundException::new);
        user.setPos(savedPos);
        user.setUpdatedBy(savedPos.getUpdatedBy());
        user.setUpdatedDate(savedPos.getUpdatedDate());
        return user;
    }
}
