package com.privora.core.service;

import com.privora.core.entities.User;
import com.privora.core.entities.role.RoleDefinedValue;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Service contract for users. Lookups return only enabled users and most are scoped to a company
 * id, so a user from another company is reported as absent rather than returned.
 */
public interface IUserService extends IEntityService<User, Long> {
	Optional<User> findEnabledByUsername(String username);
	/**
	 * Takes the target id, its company and the role the target must hold, and the session user's
	 * id.
	 */
	Boolean delete(Long userId, Long companyId, RoleDefinedValue role, Long sessionUserId);
	Optional<User> findEnabledByUsernameAndCompanyId(String username, Long companyId);
	Optional<User> findEnabledByIdAndCompanyId(Long userId, Long companyId);

	/**
	 * The operator, cashier and accountant groups share one shape: lookup by id within a company,
	 * paged search by criteria leaving out the session user, and delete on behalf of a session user.
	 */
	Optional<User> findEnabledOperatorById(Long operatorId, Long companyId);
	Page<User> findAllEnabledOperatorsByCriteria(String criteria, Long sessionUserId, Long companyId, Pageable pageable);
	Boolean deleteOperator(Long operatorId, Long companyId, Long sessionUserId);

	Optional<User> findEnabledCashierById(Long cashierId, Long companyId);
	Page<User> findAllEnabledCashiersByCriteria(String criteria, Long sessionUserId, Long companyId, Pageable pageable);
	Boolean deleteCashier(Long cashierId, Long companyId, Long sessionUserId);

	Optional<User> findEnabledAccountantById(Long accountantId, Long companyId);
	Page<User> findAllEnabledAccountantsByCriteria(String criteria, Long sessionUserId, Long companyId, Pageable pageable);
	Boolean deleteAccountant(Long accountantId, Long companyId, Long sessionUserId);
}
