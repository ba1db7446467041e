package com.privora.core.service;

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

    private BoxBalance box(User user, Pos pos, Instant opening, Instant closing, StatusDefinedValue status) {
        BoxBalance box = openBoxBalance(user, pos, shift);
        box.setOpeningTime(opening);
        box.setClosingTime(closing);
        box.setIsClosed(closing != null);
        box.setStatus(status);
        return merge(box);
    }

    private static List<Long> ids(Page<BoxBalance> page) {
        return page.getContent().stream().map(BoxBalance::getId).toList();
    }

    @Test
    void createAndUpdateStoreTheBox() {
        BoxBalance box = openBoxBalance(cashier, pos, shift);
        box.setId(null);
        box.setOpeningAmount(250.0);
        BoxBalance created = boxBalanceService.create(box);
        assertThat(created.getId()).isNotNull();

        created.setIsClosed(true);
        created.setClosingAmount(310.0);
        boxBalanceService.update(created);

        BoxBalance stored = find(BoxBalance.class, created.getId());
        assertThat(stored.getOpeningAmount()).isEqualTo(250.0);
        assertThat(stored.getIsClosed()).isTrue();
        assertThat(stored.getClosingAmount()).isEqualTo(310.0);
    }

    @Test
    void findsTheOpenEnabledBoxByIdUserPosAndCompany() {
        Instant now = Instant.now();
        BoxBalance open = box(cashier, pos, now, null, StatusDefinedValue.ENABLED);
        BoxBalance closed = box(cashier, pos, now, now, StatusDefinedValue.ENABLED);
        BoxBalance disabled = box(cashier, pos(company, cashier), now, null, StatusDefinedValue.DELETED);

        assertThat(boxBalanceService.findEnabledOpenedById(open.getId())).get().extracting(BoxBalance::getId)
                .isEqualTo(open.getId());
        assertThat(boxBalanceService.findEnabledOpenedById(closed.getId())).isEmpty();
        assertThat(boxBalanceService.findEnabledOpenedById(disabled.getId())).isEmpty();

        assertThat(boxBalanceService.findOpenedEnabledByUserIdAndPosIdAndCompanyId(cashier.getId(), pos.getId(),
                company.getId())).get().extracting(BoxBalance::getId).isEqualTo(open.getId());
        assertThat(boxBalanceService.findOpenedEnabledByUserIdAndPosIdAndCompanyId(cashier.getId(), pos.getId(),
                company().getId())).isEmpty();
        assertThat(boxBalanceService.findOpenedEnabledByPosIdAndCompanyId(pos.getId(), company.getId())).get()
                .extracting(BoxBalance::getId).isEqualTo(open.getId());
        assertThat(boxBalanceService.findOpenedEnabledByPosIdAndCompanyId(disabled.getPos().getId(),
                company.getId())).isEmpty();
    }

    @Test
    void findsTheLastEnabledBoxOfAPos() {
        Instant now = Instant.now();
        box(cashier, pos, now, now, StatusDefinedValue.ENABLED);
        BoxBalance last = box(cashier, pos, now, now, StatusDefinedValue.ENABLED);
        box(cashier, pos, now, null, StatusDefinedValue.DELETED);

        assertThat(boxBalanceService.findLastEnabledByPosId(pos.getId())).get().extracting(BoxBalance::getId)
                .isEqualTo(last.getId());
        assertThat(boxBalanceService.findLastEnabledByPosId(pos(company, cashier).getId())).isEmpty();
    }

    @Test
    void pagesAUsersBoxesByPosAndDateRange() {
        Instant from = Instant.parse("2026-03-01T00:00:00Z");
        Instant to = Instant.parse("2026-03-31T00:00:00Z");
        User other = user(company, RoleDefinedValue.ROLE_CASHIER);
        Pos otherPos = pos(company, cashier);
        BoxBalance inside = box(cashier, pos, from.plus(1, ChronoUnit.DAYS), null, StatusDefinedValue.ENABLED);
        BoxBalance spanning = box(cashier, pos, from.minus(5, ChronoUnit.DAYS), to.plus(5, ChronoUnit.DAYS),
                StatusDefinedValue.ENABLED);
        box(cashier, pos, from.minus(9, ChronoUnit.DAYS), from.minus(8, ChronoUnit.DAYS), StatusDefinedValue.ENABLED);
        BoxBalance otherUser = box(other, pos, from.plus(2, ChronoUnit.DAYS), null, StatusDefinedValue.ENABLED);
        BoxBalance atOtherPos = box(cashier, otherPos, from.plus(3, ChronoUnit.DAYS), null, StatusDefinedValue.ENABLED);

        Page<BoxBalance> page = boxBalanceService.findAllByUserIdAndPosIdAndDateRange(cashier.getId(), pos.getId(),
                company.getId(), from, to, PageRequest.of(0, 10));
        assertThat(ids(page)).containsExactlyInAnyOrder(inside.getId(), spanning.getId());
        assertThat(page.getTotalElements()).isEqualTo(2);

        assertThat(ids(boxBalanceService.findAllByUserIdAndPosIdAndDateRange(0L, pos.getId(), company.getId(), from,
                to, PageRequest.of(0, 10)))).containsExactlyInAnyOrder(inside.getId(), spanning.getId(),
                otherUser.getId());
        Page<BoxBalance> all = boxBalanceService.findAllByUserIdAndPosIdAndDateRange(0L, 0L, company.getId(), from,
                to, PageRequest.of(0, 3));
        assertThat(all.getTotalElements()).isEqualTo(4);
        assertThat(all.getContent()).hasSize(3);
        assertThat(ids(boxBalanceService.findAllByUserIdAndPosIdAndDateRange(cashier.getId(), otherPos.getId(),
                company.getId(), from, to, PageRequest.of(0, 10)))).containsExactly(atOtherPos.getId());
    }

    @Test
    void groupsTheBoxesByPosAndByUser() {
        User other = user(company, RoleDefinedValue.ROLE_CASHIER);
        Pos otherPos = pos(company, cashier);
        Instant now = Instant.now();
        box(cashier, pos, now, null, StatusDefinedValue.ENABLED);
        box(cashier, pos, now, now, StatusDefinedValue.ENABLED);
        box(other, otherPos, now, null, StatusDefinedValue.ENABLED);

        assertThat(boxBalanceService.findAllPosesGroupedByPoses(company.getId())).map(row -> (Object[]) row)
                .extracting(row -> ((Number) row[0]).longValue(), row -> row[1])
                .containsExactlyInAnyOrder(tuple(pos.getId(), pos.getName()),
                        tuple(otherPos.getId(), otherPos.getName()));
        assertThat(boxBalanceService.findAllUsersGroupedByPosesAndUsers(company.getId(), 0L))
                .map(row -> ((Number) ((Object[]) row)[0]).longValue())
                .containsExactlyInAnyOrder(cashier.getId(), other.getId());
        assertThat(boxBalanceService.findAllUsersGroupedByPosesAndUsers(company.getId(), otherPos.getId()))
                .map(row -> ((Object[]) row)).extracting(row -> ((Number) row[0]).longValue(), row -> row[1], row -> row[2])
                .containsExactly(tuple(other.getId(), "Name", "Last"));
    }
}
