/*
 * Exercises IPosService against the database from ServiceTestSupport. Each test gets a fresh
 * company and admin, creates or updates points of sale through the service, then checks the
 * returned entities and the users table's pos_id column, which is read directly with JDBC. newPos
 * builds an enabled, unsaved Pos owned by the shared company and admin, so tests vary only the
 * name and the linked users. The tests cover creation with a failing user link, replacement of the
 * user set, company-scoped lookups, paged listing with a name filter, soft deletion, and the
 * cashier pickers that depend on which pos a cashier is attached to.
 */
package com.privora.core.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.Company;
import com.privora.core.entities.Pos;
import com.privora.core.entities.User;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.exception.PosNotFoundException;
import com.privora.core.exception.UserNotFoundException;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

class PosServiceTest extends ServiceTestSupport {

    @Autowired
    IPosService posService;

    /**
     * setUp replaces this company before every test. Assertions that expect exact result sets
     * depend on it holding only the rows the current test made.
     */
    Company company;
    User admin;

    @BeforeEach
    void setUp() {
        company = company();
        admin = user(company, RoleDefinedValue.ROLE_ADMIN);
    }

    /**
     * Returns a Pos with no id. Callers that want an update set the id afterwards, as
     * updateReplacesTheUserSet does. The given users pass through idOnly before being set.
     */
    private Pos newPos(String name, User... users) {
        Pos pos = new Pos();
        Instant now = Instant.now();
        pos.setStatus(StatusDefinedValue.ENABLED);
        pos.setCreatedDate(now);
        pos.setUpdatedDate(now);
        pos.setName(name);
        pos.setAddress("Elm St 2");
        pos.setExternal(false);
        pos.setOfflineMode(false);
        pos.setCompany(company);
        pos.setCreatedBy(admin);
        pos.setUpdatedBy(admin);
        pos.setUsers(idOnly(users));
        return pos;
    }

    /**
     * Reads the link from the user side with plain SQL, so the check sees the stored column rather
     * than any entity in memory. queryForObject yields null when the user has no pos.
     */
    private Long posIdOf(User user) {
        return jdbcTemplate.queryForObject("SELECT pos_id FROM users WHERE id = ?", Long.class, user.getId());
    }

    @Test
    void createSavesPosAndLinksUsersAndRollsBackOnUnknownUser() {
        User cashier = user(company, RoleDefinedValue.ROLE_CASHIER);
        Pos saved = posService.create(newPos(unique("pos"), cashier));

        assertThat(saved.getId()).isNotNull();
        assertThat(posIdOf(cashier)).isEqualTo(saved.getId());

        String name = unique("pos");
        User unknown = new User();
        unknown.setId(-1L);
        // This Pos is meant to fail: no user with id -1 is expected to exist, so create must throw
        // UserNotFoundException. The lookup by name afterwards proves no enabled Pos with that
        // name was left behind.
        Pos failing = newPos(name);
        failing.setUsers(List.of(unknown));
        assertThatThrownBy(() -> posService.create(failing)).isInstanceOf(UserNotFoundException.class);
        assertThat(posService.findEnabledByNameAndCompanyId(name, company.getId())).isEmpty();
    }

    @Test
    void updateReplacesTheUserSet() {
        User kept = user(company, RoleDefinedValue.ROLE_CASHIER);
        User dropped = user(company, RoleDefinedValue.ROLE_CASHIER);
        User added = user(company, RoleDefinedValue.ROLE_CASHIER);
        Pos saved = posService.create(newPos(unique("pos"), kept, dropped));

        // The replacement lists kept and added but not dropped. Afterwards dropped's pos_id must
        // be null, so update both adds new links and clears links missing from the new list.
        Pos change = newPos("renamed-" + saved.getId(), kept, added);
        change.setId(saved.getId());
        Pos updated = posService.update(change);

        assertThat(updated.getName()).isEqualTo("renamed-" + saved.getId());
        assertThat(updated.getUsers()).extracting(User::getId).containsExactlyInAnyOrder(kept.getId(), added.getId());
        assertThat(find(Pos.class, saved.getId()).getName()).isEqualTo("renamed-" + saved.getId());
        assertThat(posIdOf(kept)).isEqualTo(saved.getId());
        assertThat(posIdOf(added)).isEqualTo(saved.getId());
        assertThat(posIdOf(dropped)).isNull();
    }

    @Test
    void findsEnabledByIdAndNameOnlyInItsCompany() {
        Pos pos = pos(company, admin);
        Company other = company();

        assertThat(posService.findEnabledByIdAndCompanyId(pos.getId(), company.getId())).get()
            .extracting(Pos::getName).isEqualTo(pos.getName());
        assertThat(posService.findEnabledByNameAndCompanyId(pos.getName(), company.getId())).get()
            .extracting(Pos::getId).isEqualTo(pos.getId());
        // The same id and name under a different company must come back empty, so both finders
        // filter on company as well.
        assertThat(posService.findEnabledByIdAndCompanyId(pos.getId(), other.getId())).isEmpty();
        assertThat(posService.findEnabledByNameAndCompanyId(pos.getName(), other.getId())).isEmpty();
    }

    @Test
    void listsAndPagesEnabledPosesByCriteria() {
        Pos first = pos(company, admin);
        Pos second = pos(company, admin);
        // The deleted pos and the pos in another company are the two rows the listings must leave
        // out, which leaves exactly first and second.
        Pos deleted = pos(company, admin);
        deleted.setStatus(StatusDefinedValue.DELETED);
        merge(deleted);
        pos(company(), admin);

        assertThat(posService.findAllEnabled(company.getId())).extracting(Pos::getId)
            .containsExactlyInAnyOrder(first.getId(), second.getId());

        // Empty criteria matches both enabled rows. Page size 1 sorted by id gives totalElements 2
        // and content holding only first; the test expects the earlier-created pos to have the
        // lower id.
        Page<Pos> all = posService.findAllEnabledByCriteria("", company.getId(), PageRequest.of(0, 1, Sort.by("id")));
        assertThat(all.getTotalElements()).isEqualTo(2);
        assertThat(all.getContent()).extracting(Pos::getId).containsExactly(first.getId());

        // Dropping the first four characters leaves an inner part of second's name. Finding second
        // with it shows the filter matches inside the name, not only whole names.
        String fragment = second.getName().substring(4);
        assertThat(posService.findAllEnabledByCriteria(fragment, company.getId(), PageRequest.of(0, 10)).getContent())
            .extracting(Pos::getId).containsExactly(second.getId());
    }

    @Test
    void deleteMarksPosDeletedDetachesUsersAndRefusesOtherCompanies() {
        User cashier = user(company, RoleDefinedValue.ROLE_CASHIER);
        Pos saved = posService.create(newPos(unique("pos"), cashier));

        // Deleting with another company's id must throw PosNotFoundException and change nothing,
        // since the next delete on the same pos still succeeds.
        assertThatThrownBy(() -> posService.delete(saved.getId(), company().getId(), admin.getId()))
            .isInstanceOf(PosNotFoundException.class);

        // Delete is a soft delete: the row stays with status DELETED, and the cashier's pos_id is
        // cleared.
        assertThat(posService.delete(saved.getId(), company.getId(), admin.getId())).isTrue();
        assertThat(find(Pos.class, saved.getId()).getStatus()).isEqualTo(StatusDefinedValue.DELETED);
        assertThat(posIdOf(cashier)).isNull();
    }

    @Test
    void availableAndAddedCashiersFollowPosAndRole() {
        // pos is created with no users and linked later through update. The result is onPos on
        // pos, onOther on otherPos, and free on neither.
        Pos pos = posService.create(newPos(unique("pos")));
        Pos otherPos = pos(company, admin);
        User onPos = user(company, RoleDefinedValue.ROLE_CASHIER);
        User free = user(company, RoleDefinedValue.ROLE_CASHIER);
        User onOther = user(company, RoleDefinedValue.ROLE_CASHIER);
        // A collector in this company and a cashier in another company must never show up in
        // either cashier list.
        user(company, RoleDefinedValue.ROLE_COLLECTOR);
        user(company(), RoleDefinedValue.ROLE_CASHIER);
        Pos change = newPos(pos.getName(), onPos);
        change.setId(pos.getId());
        posService.update(change);
        Pos changeOther = newPos(otherPos.getName(), onOther);
        changeOther.setId(otherPos.getId());
        posService.update(changeOther);
        PageRequest page = PageRequest.of(0, 10);

        // Available for pos means cashiers of this company that are free or already on this pos:
        // onPos and free, but not onOther.
        assertThat(ids(posService.findAllAvailableEnabledCashiersByCriteria("", company.getId(), pos.getId(), page)))
            .containsExactlyInAnyOrder(onPos.getId(), free.getId());
        // Pos id 0 matches no pos, so only unattached cashiers come back: free alone.
        assertThat(ids(posService.findAllAvailableEnabledCashiersByCriteria("", company.getId(), 0L, page)))
            .containsExactly(free.getId());
        assertThat(ids(posService.findAllAvailableEnabledCashiersByCriteria(free.getUsername(), company.getId(), pos.getId(), page)))
            .containsExactly(free.getId());
        // The added list holds only cashiers linked to this pos, so neither free nor onOther
        // appears.
        assertThat(ids(posService.findAllAddedEnabledCashiersByCriteria("", company.getId(), pos.getId(), page)))
            .containsExactly(onPos.getId());
    }
}
