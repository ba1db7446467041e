/*
 * Exercises the box balance service against committed rows. Each test builds boxes for a cashier
 * and pos with chosen opening and closing times and status. It then checks which ids the finders,
 * the paged date-range search and the grouping queries return. A user id or pos id of 0 is passed
 * where the tests expect that filter to be dropped.
 */
package com.privora.core.service;

import static com.privora.core.entities.status.StatusDefinedValue.DELETED;
import static com.privora.core.entities.status.StatusDefinedValue.ENABLED;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.Company;
import com.privora.core.entities.Pos;
import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

class BoxBalanceServiceTest extends ServiceTestSupport {

    @Autowired
    IBoxBalanceService boxBalanceService;

    Company company;
    User cashier;
    Pos pos;
    ShiftSchedule shift;

    @BeforeEach
    void setUp() {
        company = company();
        cashier = user(company, RoleDefinedValue.ROLE_CASHIER);
        pos = pos(company, cashier);
        shift = shiftSchedule(company, cashier);
    }

    /**
     * Starts from an open box and overrides its times and status. The box is marked closed exactly
     * when a closing time is given, and merge commits the change.
     */
    private Long box(User user, Pos pos, Instant opening, Instant closing, StatusDefinedValue status) {
        BoxBalance box = openBoxBalance(user, pos, shift);
        box.setOpeningTime(opening);
        box.setClosingTime(closing);
        box.setIsClosed(closing != null);
        box.setStatus(status);
        return merge(box).getId();
    }

    private static Long id(Optional<BoxBalance> box) {
        return box.map(BoxBalance::getId).orElse(null);
    }

    private List<Long> page(Long userId, Long posId, Instant from, Instant to) {
        // A page of 10 holds every match these tests create, so only ids are compared.
        return boxBalanceService.findAllByUserIdAndPosIdAndDateRange(userId, posId, company.getId(), from, to,
                PageRequest.of(0, 10)).map(BoxBalance::getId).getContent();
    }

    @Test
    void createAndUpdateStoreTheBox() {
        BoxBalance box = openBoxBalance(cashier, pos, shift);
        // Clearing the id of the already persisted fixture hands the service an unsaved entity
        // built from the fixture's values.
        box.setId(null);
        box.setOpeningAmount(250.0);
        BoxBalance created = boxBalanceService.create(box);
        created.setIsClosed(true);
        created.setClosingAmount(310.0);
        boxBalanceService.update(created);

        // Reads back in a new transaction to confirm that create stored the 250.0 opening amount
        // and update stored the closed flag and the 310.0 closing amount.
        assertThat(find(BoxBalance.class, created.getId())).extracting(BoxBalance::getOpeningAmount,
                BoxBalance::getIsClosed, BoxBalance::getClosingAmount).containsExactly(250.0, true, 310.0);
    }

    @Test
    void findsTheOpenEnabledBoxByIdUserPosAndCompany() {
        Instant now = Instant.now();
        Long open = box(cashier, pos, now, null, ENABLED);
        Long closed = box(cashier, pos, now, now, ENABLED);
        Pos otherPos = pos(company, cashier);
        Long deleted = box(cashier, otherPos, now, null, DELETED);

        // Only the box with no closing time and ENABLED status is found by id; the closed box and
        // the deleted box both give empty results.
        assertThat(id(boxBalanceService.findEnabledOpenedById(open))).isEqualTo(open);
        assertThat(id(boxBalanceService.findEnabledOpenedById(closed))).isNull();
        assertThat(id(boxBalanceService.findEnabledOpenedById(deleted))).isNull();
        assertThat(id(boxBalanceService.findOpenedEnabledByUserIdAndPosIdAndCompanyId(cashier.getId(), pos.getId(),
                company.getId()))).isEqualTo(open);
        // A fresh company with no boxes scopes the lookup out, so the same user and pos return
        // nothing.
        assertThat(id(boxBalanceService.findOpenedEnabledByUserIdAndPosIdAndCompanyId(cashier.getId(), pos.getId(),
                company().getId()))).isNull();
        assertThat(id(boxBalanceService.findOpenedEnabledByPosIdAndCompanyId(pos.getId(), company.getId()))).isEqualTo(open);
        // otherPos holds only a DELETED open box, so the pos lookup finds nothing there.
        assertThat(id(boxBalanceService.findOpenedEnabledByPosIdAndCompanyId(otherPos.getId(), company.getId()))).isNull();
    }

    @Test
    void findsTheLastEnabledBoxOfAPos() {
        Instant now = Instant.now();
        box(cashier, pos, now, now, ENABLED);
        Long last = box(cashier, pos, now, now, ENABLED);
        // The deleted box is created last, yet the expected result is the second enabled box, so
        // deleted rows are skipped when picking the latest.
        box(cashier, pos, now, null, DELETED);

        assertThat(id(boxBalanceService.findLastEnabledByPosId(pos.getId()))).isEqualTo(last);
        assertThat(id(boxBalanceService.findLastEnabledByPosId(pos(company, cashier).getId()))).isNull();
    }

    @Test
    void pagesAUsersBoxesByPosAndDateRange() {
        // The range runs from March 1 to March 31. "inside" opens March 2 with no close, and
        // "spanning" runs from February 24 to April 5; both are expected. The box from February 20
        // to 21 ends before the range and is not.
        Instant from = Instant.parse("2026-03-01T00:00:00Z");
        Instant to = Instant.parse("2026-03-31T00:00:00Z");
        Pos otherPos = pos(company, cashier);
        Long inside = box(cashier, pos, from.plus(1, ChronoUnit.DAYS), null, ENABLED);
        Long spanning = box(cashier, pos, from.minus(5, ChronoUnit.DAYS), to.plus(5, ChronoUnit.DAYS), ENABLED);
        box(cashier, pos, from.minus(9, ChronoUnit.DAYS), from.minus(8, ChronoUnit.DAYS), ENABLED);
        Long otherUser = box(user(company, RoleDefinedValue.ROLE_CASHIER), pos, from.plus(2, ChronoUnit.DAYS), null, ENABLED);
        Long atOtherPos = box(cashier, otherPos, from.plus(3, ChronoUnit.DAYS), null, ENABLED);

        assertThat(page(cashier.getId(), pos.getId(), from, to)).containsExactlyInAnyOrder(inside, spanning);
        // 0L for the user widens the search to every user at the pos, which adds otherUser.
        assertThat(page(0L, pos.getId(), from, to)).containsExactlyInAnyOrder(inside, spanning, otherUser);
        assertThat(page(cashier.getId(), otherPos.getId(), from, to)).containsExactly(atOtherPos);
        // With both filters at 0 the company has four boxes in range. totalElements counts all
        // four, while the page of 3 returns only three of them.
        Page<BoxBalance> all = boxBalanceService.findAllByUserIdAndPosIdAndDateRange(0L, 0L, company.getId(), from,
                to, PageRequest.of(0, 3));
        assertThat(all.getTotalElements()).isEqualTo(4);
        assertThat(all.getContent()).hasSize(3);
    }

    @Test
    void groupsTheBoxesByPosAndByUser() {
        User other = user(company, RoleDefinedValue.ROLE_CASHIER);
        Pos otherPos = pos(company, cashier);
        Instant now = Instant.now();
        box(cashier, pos, now, null, ENABLED);
        box(cashier, pos, now, now, ENABLED);
        box(other, otherPos, now, null, ENABLED);

        // Rows are [pos id, pos name]. pos has two boxes yet appears once, so the rows are grouped
        // per pos.
        assertThat(boxBalanceService.findAllPosesGroupedByPoses(company.getId())).map(row -> (Object[]) row)
                .extracting(row -> ((Number) row[0]).longValue(), row -> row[1])
                .containsExactlyInAnyOrder(tuple(pos.getId(), pos.getName()), tuple(otherPos.getId(), otherPos.getName()));
        // With pos id 0, users of every pos are listed. With otherPos only the other cashier
        // remains, carrying the fixed "Name" and "Last" from the user fixture.
        assertThat(boxBalanceService.findAllUsersGroupedByPosesAndUsers(company.getId(), 0L))
                .map(row -> ((Number) ((Object[]) row)[0]).longValue()).containsExactlyInAnyOrder(cashier.getId(), other.getId());
        assertThat(boxBalanceService.findAllUsersGroupedByPosesAndUsers(company.getId(), otherPos.getId()))
                .map(row -> (Object[]) row).extracting(row -> ((Number) row[0]).longValue(), row -> row[1], row -> row[2])
                .containsExactly(tuple(other.getId(), "Name", "Last"));
    }
}
