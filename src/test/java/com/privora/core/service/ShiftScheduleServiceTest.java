/*
 * Tests IShiftScheduleService in the same way as the pos service. Each test gets a fresh company
 * and admin. newShiftSchedule builds an enabled Tuesday schedule with fixed start and end
 * instants, the service creates or updates it, and shiftScheduleIdOf reads users.shift_schedule_id
 * by SQL to confirm the links. Unlike the pos tests, the linked users mix cashiers and collectors.
 * The user pickers accept both of those roles but leave out accountants.
 */
package com.privora.core.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.Company;
import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.exception.ShiftScheduleNotFoundException;
import com.privora.core.exception.UserNotFoundException;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

class ShiftScheduleServiceTest extends ServiceTestSupport {

    @Autowired
    IShiftScheduleService shiftScheduleService;

    Company company;
    User admin;

    @BeforeEach
    void setUp() {
        company = company();
        admin = user(company, RoleDefinedValue.ROLE_ADMIN);
    }

    /**
     * Taking the id as a parameter lets one builder make both a new schedule (null id, for create)
     * and a full replacement passed to update.
     */
    private ShiftSchedule newShiftSchedule(Long id, String name, User... users) {
        ShiftSchedule shiftSchedule = new ShiftSchedule();
        Instant now = Instant.now();
        shiftSchedule.setId(id);
        shiftSchedule.setStatus(StatusDefinedValue.ENABLED);
        shiftSchedule.setCreatedDate(now);
        shiftSchedule.setUpdatedDate(now);
        shiftSchedule.setName(name);
        shiftSchedule.setDays("TUESDAY");
        // Fixed instants keep the time window identical on every run. Of these fields, only days
        // and name are asserted.
        shiftSchedule.setFromTime(Instant.parse("2026-01-01T10:00:00Z"));
        shiftSchedule.setToTime(Instant.parse("2026-01-01T18:00:00Z"));
        shiftSchedule.setCompany(company);
        shiftSchedule.setCreatedBy(admin);
        shiftSchedule.setUpdatedBy(admin);
        shiftSchedule.setUsers(idOnly(users));
        return shiftSchedule;
    }

    /**
     * Returns null when the user is on no schedule.
     */
    private Long shiftScheduleIdOf(User user) {
        return jdbcTemplate.queryForObject("SELECT shift_schedule_id FROM users WHERE id = ?", Long.class, user.getId());
    }

    @Test
    void createSavesScheduleAndLinksUsersAndRollsBackOnUnknownUser() {
        User cashier = user(company, RoleDefinedValue.ROLE_CASHIER);
        ShiftSchedule saved = shiftScheduleService.create(newShiftSchedule(null, unique("shift"), cashier));

        assertThat(saved.getId()).isNotNull();
        assertThat(shiftScheduleIdOf(cashier)).isEqualTo(saved.getId());

        String name = unique("shift");
        // This schedule is meant to fail: the user id -1 must make create throw
        // UserNotFoundException. Afterwards no enabled schedule may exist under the name.
        ShiftSchedule failing = newShiftSchedule(null, name);
        User unknown = new User();
        unknown.setId(-1L);
        failing.setUsers(List.of(unknown));
        assertThatThrownBy(() -> shiftScheduleService.create(failing)).isInstanceOf(UserNotFoundException.class);
        assertThat(shiftScheduleService.findEnabledByNameAndCompanyId(name, company.getId())).isEmpty();
    }

    @Test
    void updateReplacesTheUserSet() {
        User kept = user(company, RoleDefinedValue.ROLE_CASHIER);
        // Dropped and added are collectors, so the user-set replacement is checked for a
        // non-cashier role too.
        User dropped = user(company, RoleDefinedValue.ROLE_COLLECTOR);
        User added = user(company, RoleDefinedValue.ROLE_COLLECTOR);
        ShiftSchedule saved = shiftScheduleService.create(newShiftSchedule(null, unique("shift"), kept, dropped));

        // update gets a whole new object carrying only the saved id. It must keep days TUESDAY,
        // link kept and added, and clear dropped's column.
        ShiftSchedule updated = shiftScheduleService.update(newShiftSchedule(saved.getId(), "renamed-" + saved.getId(), kept, added));

        assertThat(updated.getDays()).isEqualTo("TUESDAY");
        assertThat(updated.getUsers()).extracting(User::getId).containsExactlyInAnyOrder(kept.getId(), added.getId());
        assertThat(find(ShiftSchedule.class, saved.getId()).getName()).isEqualTo("renamed-" + saved.getId());
        assertThat(shiftScheduleIdOf(kept)).isEqualTo(saved.getId());
        assertThat(shiftScheduleIdOf(added)).isEqualTo(saved.getId());
        assertThat(shiftScheduleIdOf(dropped)).isNull();
    }

    @Test
    void findsAndPagesEnabledSchedulesOnlyInItsCompany() {
        ShiftSchedule first = shiftSchedule(company, admin);
        ShiftSchedule second = shiftSchedule(company, admin);
        // The deleted schedule and the one in the other company are the rows every lookup and page
        // below must leave out.
        ShiftSchedule deleted = shiftSchedule(company, admin);
        deleted.setStatus(StatusDefinedValue.DELETED);
        merge(deleted);
        Company other = company();
        shiftSchedule(other, admin);

        assertThat(shiftScheduleService.findEnabledByIdAndCompanyId(first.getId(), company.getId())).get()
            .extracting(ShiftSchedule::getName).isEqualTo(first.getName());
        assertThat(shiftScheduleService.findEnabledByNameAndCompanyId(second.getName(), company.getId())).get()
            .extracting(ShiftSchedule::getId).isEqualTo(second.getId());
        assertThat(shiftScheduleService.findEnabledByIdAndCompanyId(first.getId(), other.getId())).isEmpty();
        // A soft-deleted schedule is not found even with the right company.
        assertThat(shiftScheduleService.findEnabledByIdAndCompanyId(deleted.getId(), company.getId())).isEmpty();

        // Page index 1 with size 1, sorted by id, holds the second enabled row. totalElements 2
        // confirms that the deleted and foreign rows are excluded, and the test expects second to
        // have the higher id.
        Page<ShiftSchedule> page = shiftScheduleService.findAllEnabledByCriteria("", company.getId(), PageRequest.of(1, 1, Sort.by("id")));
        assertThat(page.getTotalElements()).isEqualTo(2);
        assertThat(page.getContent()).extracting(ShiftSchedule::getId).containsExactly(second.getId());
        // Dropping the first six characters leaves an inner part of first's name, which must match
        // first and nothing else.
        assertThat(shiftScheduleService.findAllEnabledByCriteria(first.getName().substring(6), company.getId(), PageRequest.of(0, 10))
            .getContent()).extracting(ShiftSchedule::getId).containsExactly(first.getId());
    }

    @Test
    void deleteMarksScheduleDeletedDetachesUsersAndRefusesOtherCompanies() {
        User cashier = user(company, RoleDefinedValue.ROLE_CASHIER);
        ShiftSchedule saved = shiftScheduleService.create(newShiftSchedule(null, unique("shift"), cashier));

        // A schedule looked up under another company's id is reported as not found.
        assertThatThrownBy(() -> shiftScheduleService.delete(saved.getId(), company().getId(), admin.getId()))
            .isInstanceOf(ShiftScheduleNotFoundException.class);

        // The row survives with status DELETED, and the linked cashier's shift_schedule_id is
        // cleared.
        assertThat(shiftScheduleService.delete(saved.getId(), company.getId(), admin.getId())).isTrue();
        assertThat(find(ShiftSchedule.class, saved.getId()).getStatus()).isEqualTo(StatusDefinedValue.DELETED);
        assertThat(shiftScheduleIdOf(cashier)).isNull();
    }

    @Test
    void availableAndAddedUsersFollowScheduleAndRoles() {
        // The setup links onSchedule (a collector) to schedule and onOther to a second schedule,
        // and leaves free on none. An accountant and a foreign cashier are added so that they must
        // never appear.
        User onSchedule = user(company, RoleDefinedValue.ROLE_COLLECTOR);
        User free = user(company, RoleDefinedValue.ROLE_CASHIER);
        User onOther = user(company, RoleDefinedValue.ROLE_CASHIER);
        user(company, RoleDefinedValue.ROLE_ACCOUNTING);
        user(company(), RoleDefinedValue.ROLE_CASHIER);
        ShiftSchedule schedule = shiftScheduleService.create(newShiftSchedule(null, unique("shift"), onSchedule));
        shiftScheduleService.create(newShiftSchedule(null, unique("shift"), onOther));
        PageRequest page = PageRequest.of(0, 10);

        // Available for schedule means users of the accepted roles that are free or already on
        // this schedule: onSchedule and free. onOther is on another schedule and the accountant's
        // role is not accepted.
        assertThat(ids(shiftScheduleService.findAllAvailableEnabledUsersByCriteria("", company.getId(), schedule.getId(), page)))
            .containsExactlyInAnyOrder(onSchedule.getId(), free.getId());
        // Schedule id 0 matches no schedule, so only users on no schedule qualify: free alone.
        assertThat(ids(shiftScheduleService.findAllAvailableEnabledUsersByCriteria("", company.getId(), 0L, page)))
            .containsExactly(free.getId());
        // Searching onSchedule's own username still finds it, so a user already on the schedule
        // counts as available for that schedule.
        assertThat(ids(shiftScheduleService.findAllAvailableEnabledUsersByCriteria(onSchedule.getUsername(), company.getId(), schedule.getId(), page)))
            .containsExactly(onSchedule.getId());
        // The added list is exactly the users linked to schedule.
        assertThat(ids(shiftScheduleService.findAllAddedEnabledUsersByCriteria("", company.getId(), schedule.getId(), page)))
            .containsExactly(onSchedule.getId());
    }
}
