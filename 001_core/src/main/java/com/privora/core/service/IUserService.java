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
	 * Returns a Boolean result instead of throwing, and takes the session user's id and role
	 * alongside the target id.
	 */
	Boolean delete(Long companyId, Long sessionUserId, RoleDefinedValue sessionUserRole, Long userId);
	Optional<User> findEnabledByUsernameAndCompanyId(String username, Long companyId);
	Optional<User> findEnabledByIdAndCompanyId(Long userId, Long id);

	/**
	 * The operator, cashier and accountant groups share one shape: lookup by id within a company,
	 * paged search by username and POS, and delete on behalf of a session user.
	 */
	Optional<User> findEnabledOperatorById(Long operatorId, Long companyId);
	Page<User> findAllEnabledOperatorsByCriteria(String username, Long companyId, Long posId, Pageable pageable);
	Boolean deleteOperator(Long companyId, Long sessionUserId, Long operatorId);

	Optional<User> findEnabledCashierById(Long cashierId, Long companyId);
	Page<User> findAllEnabledCashiersByCriteria(String username, Long companyId, Long posId, Pageable pageable);
	Boolean deleteCashier(Long companyId, Long sessionUserId, Long cashierId);

	Optional<User> findEnabledAccountantById(Long accountantId, Long companyId);
	Page<User> findAllEnabledAccountantsByCriteria(String username, Long companyId, Long posId, Pageable pageable);
	Boolean deleteAccountant(Long companyId, Long sessionUserId, Long accountantId);
}
