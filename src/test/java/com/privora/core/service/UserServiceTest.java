/*
 * Covers IUserService lookups, paged searches and soft deletes. Each test gets its own company and
 * admin from setUp. Next to the expected users, each test creates users of other companies, other
 * roles or DELETED status, so that every assertion shows one filter at work. Status changes made
 * directly through merge must be visible to the service queries that follow. The delete methods
 * must store the session user and a fresh update time.
 */
package com.privora.core.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.Company;
import com.privora.core.entities.User;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.exception.UserNotFoundException;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

class UserServiceTest extends ServiceTestSupport {

    @Autowired
    private IUserService userService;

    private Company company;
    private User admin;

    @BeforeEach
    void setUp() {
        company = company();
        admin = user(company, RoleDefinedValue.ROLE_ADMIN);
    }

    @Test
    void findEnabledUsersByUsernameAndByIdWithinTheirCompany() {
        // other is an admin in a second company. Company-scoped lookups must miss it, while
        // findEnabledByUsername takes no company at all.
        User other = user(company(), RoleDefinedValue.ROLE_ADMIN);

        assertThat(userService.findEnabledByUsername(admin.getUsername())).get().extracting(User::getId).isEqualTo(admin.getId());
        assertThat(userService.findEnabledByUsernameAndCompanyId(admin.getUsername(), company.getId()))
                .get().extracting(User::getId).isEqualTo(admin.getId());
        assertThat(userService.findEnabledByIdAndCompanyId(admin.getId(), company.getId()))
                .get().extracting(User::getUsername).isEqualTo(admin.getUsername());
        assertThat(userService.findEnabledByUsernameAndCompanyId(other.getUsername(), company.getId())).isEmpty();
        assertThat(userService.findEnabledByIdAndCompanyId(other.getId(), company.getId())).isEmpty();

        // After DELETED is merged, all three lookups must come back empty, including the one
        // without a company.
        admin.setStatus(StatusDefinedValue.DELETED);
        merge(admin);
        assertThat(userService.findEnabledByUsername(admin.getUsername())).isEmpty();
        assertThat(userService.findEnabledByUsernameAndCompanyId(admin.getUsername(), company.getId())).isEmpty();
        assertThat(userService.findEnabledByIdAndCompanyId(admin.getId(), company.getId())).isEmpty();
    }

    @Test
    void findEnabledOperatorCashierAndAccountantByIdOnlyUnderTheirRole() {
        User operator = user(company, RoleDefinedValue.ROLE_OPERATOR);
        User cashier = user(company, RoleDefinedValue.ROLE_CASHIER);
        User accountant = user(company, RoleDefinedValue.ROLE_ACCOUNTING);

        assertThat(userService.findEnabledOperatorById(operator.getId(), company.getId())).isPresent();
        assertThat(userService.findEnabledCashierById(cashier.getId(), company.getId())).isPresent();
        assertThat(userService.findEnabledAccountantById(accountant.getId(), company.getId())).isPresent();

        // Each finder checks the user's role, so a user found by its own finder is missed by
        // another role's finder. The last line adds the company check.
        assertThat(userService.findEnabledOperatorById(cashier.getId(), company.getId())).isEmpty();
        assertThat(userService.findEnabledCashierById(accountant.getId(), company.getId())).isEmpty();
        assertThat(userService.findEnabledAccountantById(operator.getId(), company.getId())).isEmpty();
        assertThat(userService.findEnabledOperatorById(operator.getId(), company().getId())).isEmpty();
    }

    @Test
    void findAllEnabledOperatorsByCriteriaPagesTheCompanyOperatorsLeavingOutTheSessionUser() {
        // sessionOperator is passed as the session user and must be left out of the results. The
        // cashier, the foreign operator and the deleted operator are excluded for role, company
        // and status, which leaves only the three in operators.
        User sessionOperator = user(company, RoleDefinedValue.ROLE_OPERATOR);
        List<User> operators = List.of(user(company, RoleDefinedValue.ROLE_OPERATOR),
                user(company, RoleDefinedValue.ROLE_OPERATOR), user(company, RoleDefinedValue.ROLE_OPERATOR));
        user(company, RoleDefinedValue.ROLE_CASHIER);
        user(company(), RoleDefinedValue.ROLE_OPERATOR);
        User deleted = user(company, RoleDefinedValue.ROLE_OPERATOR);
        deleted.setStatus(StatusDefinedValue.DELETED);
        merge(deleted);

        // Page size 2 over three matches gives totalElements 3 and totalPages 2. Sorted by id,
        // page 0 holds operators 0 and 1, and next() gives page 1 with operator 2.
        PageRequest firstPage = PageRequest.of(0, 2, Sort.by("id"));
        Page<User> first = userService.findAllEnabledOperatorsByCriteria("", sessionOperator.getId(), company.getId(), firstPage);
        Page<User> second = userService.findAllEnabledOperatorsByCriteria("", sessionOperator.getId(), company.getId(), firstPage.next());
        assertThat(first.getTotalElements()).isEqualTo(3);
        assertThat(first.getTotalPages()).isEqualTo(2);
        assertThat(first.getContent()).extracting(User::getId)
                .containsExactly(operators.get(0).getId(), operators.get(1).getId());
        assertThat(second.getContent()).extracting(User::getId).containsExactly(operators.get(2).getId());

        User named = operators.get(1);
        // After the name and email change, "zeld" finds "Zelda" and "mail@ex" finds the email. So
        // the search matches parts of both fields, and the lower-case fragment matching shows case
        // is ignored for the name.
        named.setName("Zelda");
        named.setEmail("zelda.mail@example.com");
        merge(named);
        assertThat(ids(userService.findAllEnabledOperatorsByCriteria("zeld", sessionOperator.getId(), company.getId(), firstPage)))
                .containsExactly(named.getId());
        assertThat(ids(userService.findAllEnabledOperatorsByCriteria("mail@ex", sessionOperator.getId(), company.getId(), firstPage)))
                .containsExactly(named.getId());
        String username = operators.get(2).getUsername();
        // The last eight characters of the username find operator 2, so usernames are searched by
        // fragment as well.
        assertThat(ids(userService.findAllEnabledOperatorsByCriteria(username.substring(username.length() - 8),
                sessionOperator.getId(), company.getId(), firstPage))).containsExactly(operators.get(2).getId());
        // A search with no match yields an empty page rather than an exception.
        assertThat(userService.findAllEnabledOperatorsByCriteria("nobody-here", sessionOperator.getId(), company.getId(), firstPage))
                .isEmpty();
    }

    @Test
    void findAllEnabledCashiersAndAccountantsByCriteriaKeepToTheirRole() {
        User cashier = user(company, RoleDefinedValue.ROLE_CASHIER);
        User accountant = user(company, RoleDefinedValue.ROLE_ACCOUNTING);
        user(company, RoleDefinedValue.ROLE_OPERATOR);
        PageRequest page = PageRequest.of(0, 10);

        // admin is the session user here. Each role search returns only the single user of its own
        // role, not the operator or each other.
        assertThat(ids(userService.findAllEnabledCashiersByCriteria("", admin.getId(), company.getId(), page)))
                .containsExactly(cashier.getId());
        assertThat(ids(userService.findAllEnabledAccountantsByCriteria("", admin.getId(), company.getId(), page)))
                .containsExactly(accountant.getId());
    }

    @Test
    void deleteMarksTheUserDeletedByTheSessionUser() {
        User operator = user(company, RoleDefinedValue.ROLE_OPERATOR);
        // before is one second in the past, so isAfter only requires the stored update time to be
        // later than one second before the call.
        Instant before = Instant.now().minusSeconds(1);

        assertThat(userService.deleteOperator(operator.getId(), company.getId(), admin.getId())).isTrue();

        User stored = find(User.class, operator.getId());
        assertThat(stored.getStatus()).isEqualTo(StatusDefinedValue.DELETED);
        // The delete stores the session user passed as its last argument as updatedBy.
        assertThat(stored.getUpdatedBy().getId()).isEqualTo(admin.getId());
        assertThat(stored.getUpdatedDate()).isAfter(before);
        assertThat(userService.findEnabledOperatorById(operator.getId(), company.getId())).isEmpty();
        // Deleting an operator that is already deleted throws UserNotFoundException.
        assertThatThrownBy(() -> userService.deleteOperator(operator.getId(), company.getId(), admin.getId()))
                .isInstanceOf(UserNotFoundException.class);

        User cashier = user(company, RoleDefinedValue.ROLE_CASHIER);
        User accountant = user(company, RoleDefinedValue.ROLE_ACCOUNTING);
        User collector = user(company, RoleDefinedValue.ROLE_COLLECTOR);
        assertThat(userService.deleteCashier(cashier.getId(), company.getId(), admin.getId())).isTrue();
        assertThat(userService.deleteAccountant(accountant.getId(), company.getId(), admin.getId())).isTrue();
        // The generic delete takes the role as an argument; here the collector's role is passed,
        // which has no dedicated method in these calls.
        assertThat(userService.delete(collector.getId(), company.getId(), RoleDefinedValue.ROLE_COLLECTOR, admin.getId())).isTrue();
        assertThat(List.of(cashier, accountant, collector))
                .allSatisfy(u -> assertThat(find(User.class, u.getId()).getStatus()).isEqualTo(StatusDefinedValue.DELETED));
    }
}
