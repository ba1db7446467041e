/*
 * Reads, saves and soft-deletes users, with role-specific wrappers for operators, cashiers and
 * accountants. Every finder returns only ENABLED users, and all except findEnabledByUsername also
 * filter by company. Each role-specific delete passes a fixed role to delete. delete loads the
 * user only when id, company, ENABLED status and that role all match, then marks it DELETED with
 * the caller's id and the current time as audit fields.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.User;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.exception.UserNotFoundException;
import com.privora.core.repository.UserRepository;
import com.privora.core.service.IUserService;

import java.time.Instant;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService implements IUserService {

    private final UserRepository userRepository;

    public UserService(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<User> findEnabledByUsername(String username) {
        // Searches by username across all companies, unlike the company-scoped variant below.
        return this.userRepository.findByUsernameAndStatus(username, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<User> findEnabledByUsernameAndCompanyId(String username, Long companyId) {
        return this.userRepository.findByUsernameAndCompanyIdAndStatus(username, companyId, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<User> findEnabledByIdAndCompanyId(Long id, Long companyId) {
        return this.userRepository.findByIdAndCompanyIdAndStatus(id, companyId, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public User create(User user) {
        // No fields are set here, so status, company and audit values must already be on the
        // entity; save inserts or updates depending on the entity state.
        return this.userRepository.save(user);
    }

    @Override
    @Transactional
    public User update(User user) {
        return this.userRepository.save(user);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean delete(Long id, Long companyId, RoleDefinedValue role, Long currentUserId) {
        // The role is part of the lookup, so deleting a cashier's id through deleteOperator finds
        // nothing and throws UserNotFoundException. A user that is already deleted also throws,
        // because only ENABLED rows match.
        User user = this.userRepository.findByIdAndCompanyIdAndStatusAndRole(id, companyId, StatusDefinedValue.ENABLED,
                role)
                .orElseThrow(UserNotFoundException::new);
        Instant currentTime = Instant.now();
        // updatedBy gets a User holding only the caller's id, so no query loads the acting user.
        User currentUser = new User();
        currentUser.setId(currentUserId);
        user.setUpdatedBy(currentUser);
        user.setUpdatedDate(currentTime);
        user.setStatus(StatusDefinedValue.DELETED);
        // The row is kept with status DELETED instead of being removed, so the ENABLED-only
        // finders stop returning it.
        this.userRepository.save(user);
        return Boolean.TRUE;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<User> findEnabledOperatorById(Long id, Long companyId) {
        return this.userRepository.findByIdAndCompanyIdAndStatusAndRole(id, companyId, StatusDefinedValue.ENABLED,
                RoleDefinedValue.ROLE_OPERATOR);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<User> findAllEnabledOperatorsByCriteria(String criteria, Long currentUserId, Long companyId, Pageable pageable) {
        return this.userRepository.findAllByCriteriaAndCompanyIdAndStatusAndRole(criteria, currentUserId, companyId, StatusDefinedValue.ENABLED,
                RoleDefinedValue.ROLE_OPERATOR, pageable);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean deleteOperator(Long id, Long companyId, Long currentUserId) {
        // delete is called on this rather than through the Spring proxy, so its own @Transactional
        // settings are not applied; this method's transaction covers the whole call.
        return this.delete(id, companyId, RoleDefinedValue.ROLE_OPERATOR, currentUserId);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<User> findEnabledCashierById(Long id, Long companyId) {
        return this.userRepository.findByIdAndCompanyIdAndStatusAndRole(id, companyId, StatusDefinedValue.ENABLED, RoleDefinedValue.ROLE_CASHIER);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<User> findAllEnabledCashiersByCriteria(String criteria, Long currentUserId, Long companyId, Pageable pageable) {
        return this.userRepository.findAllByCriteriaAndCompanyIdAndStatusAndRole(criteria, currentUserId, companyId,
                StatusDefinedValue.ENABLED, RoleDefinedValue.ROLE_CASHIER, pageable);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean deleteCashier(Long id, Long companyId, Long currentUserId) {
        // Same path as deleteOperator with ROLE_CASHIER, so only an enabled cashier of this
        // company can be removed.
        return this.delete(id, companyId, RoleDefinedValue.ROLE_CASHIER, currentUserId);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<User> findEnabledAccountantById(Long id, Long companyId) {
        // Accountants are matched by ROLE_ACCOUNTING here, in the search below and in
        // deleteAccountant.
        return this.userRepository.findByIdAndCompanyIdAndStatusAndRole(id, companyId, StatusDefinedValue.ENABLED, RoleDefinedValue.ROLE_ACCOUNTING);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<User> findAllEnabledAccountantsByCriteria(String criteria, Long currentUserId, Long companyId, Pageable pageable) {
        return this.userRepository.findAllByCriteriaAndCompanyIdAndStatusAndRole(criteria, currentUserId, companyId,
                StatusDefinedValue.ENABLED, RoleDefinedValue.ROLE_ACCOUNTING, pageable);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean deleteAccountant(Long id, Long companyId, Long currentUserId) {
        // Uses the same soft-delete path with ROLE_ACCOUNTING; an id belonging to another role
        // throws UserNotFoundException.
        return this.delete(id, companyId, RoleDefinedValue.ROLE_ACCOUNTING, currentUserId);
    }
}
