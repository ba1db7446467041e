/*
 * Exercises the collector service against data built with the ServiceTestSupport helpers:
 * company-scoped lookups of enabled collectors, listings of the slot machines linked to a
 * collector, the page of machines with sales to collect, soft delete, and update of the device
 * links. setUp builds one company with two poses and links collector "zed" to four devices:
 * machine, otherMachine, one device created with false as its last argument, and one device whose
 * link is then marked DELETED. The tests count only the first two as listed. Each test changes
 * data through sales, pending collections or status updates, then reads it back through the
 * service, the entity finder or plain SQL.
 */
package com.privora.core.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.Collection;
import com.privora.core.entities.Collector;
import com.privora.core.entities.CollectorDevice;
import com.privora.core.entities.Company;
import com.privora.core.entities.Device;
import com.privora.core.entities.Pos;
import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;
import com.privora.core.entities.counter.type.CounterTypeDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.exception.CollectorNotFoundException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

class CollectorServiceTest extends ServiceTestSupport {

    /**
     * A one-row page lets the tests check getTotalElements against the full match count while the
     * content holds at most one row.
     */
    private static final PageRequest PAGE = PageRequest.of(0, 1);

    @Autowired
    ICollectorService collectorService;

    @Autowired
    ICollectionService collectionService;

    Company company;
    User admin;
    ShiftSchedule shift;
    Pos pos;
    Pos otherPos;
    Device machine;
    Device otherMachine;
    Collector collector;
    CollectorDevice machineLink;

    @BeforeEach
    void setUp() {
        company = company();
        admin = user(company, RoleDefinedValue.ROLE_ADMIN);
        shift = shiftSchedule(company, admin);
        pos = pos(company, admin);
        otherPos = pos(company, admin);
        machine = device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true);
        otherMachine = device(otherPos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true);
        collector = collector(company, "zed");
        // Only this link is kept as a field, because updateKeepsOnlyTheGivenDeviceLinks passes it
        // back as the single link to keep.
        machineLink = link(collector, machine, 10.0, admin);
        link(collector, otherMachine, 10.0, admin);
        link(collector, device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, false), 10.0, admin);
        // The device is created with true like the listed machines, so it drops out of the
        // listings only because its link status is DELETED.
        CollectorDevice deleted = link(collector, device(pos, admin, DeviceTypeDefinedValue.SLOT_MACHINE, true), 10.0, admin);
        deleted.setStatus(StatusDefinedValue.DELETED);
        merge(deleted);
    }

    private Collector collector(Company in, String name) {
        // The user is renamed and merged so that criteria searches, which match on the name, see
        // the new value.
        Collector c = collector(in, shift, admin, 1000.0);
        c.getUser().setName(name);
        merge(c.getUser());
        return c;
    }

    /** A bill-acceptor sale of the machine at its pos. */
    private void sale(Device d) {
        sale(admin, d.getPos(), null, StatusDefinedValue.ENABLED, 10.0,
                detail(d, OrderDetailTypeDefinedValue.CREDITS_FROM_DEVICE, CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR, 10, 1.0, StatusDefinedValue.ENABLED));
    }

    @Test
    void findsEnabledCollectorsByIdUserAndCriteria() {
        Long co = company.getId();
        Collector other = collector(company, "Amy");
        user(company, RoleDefinedValue.ROLE_CASHIER);
        // Same name "zed" as the main collector but in a new company, so any result for it would
        // show a missing company filter.
        Collector foreign = collector(company(), "zed");

        // Each lookup returns an Optional, so map and contains check the id of the collector
        // found, and isEmpty checks a miss.
        assertThat(collectorService.findEnabledByIdAndCompanyId(collector.getId(), co)).map(Collector::getId).contains(collector.getId());
        assertThat(collectorService.findEnabledByIdAndCompanyId(foreign.getId(), co)).isEmpty();
        assertThat(collectorService.findEnabledByUserIdAndCompanyId(other.getUser().getId(), co)).map(Collector::getId).contains(other.getId());
        assertThat(collectorService.findEnabledByUserIdAndCompanyId(foreign.getUser().getId(), co)).isEmpty();

        // An empty criteria string matches every enabled collector of the company. The cashier
        // user has no collector and the foreign collector is in another company, so exactly two
        // ids come back.
        Page<Collector> all = collectorService.findAllEnabledByCriteria("", co, PageRequest.of(0, 10));
        assertThat(all.getContent()).extracting(Collector::getId).containsExactlyInAnyOrder(collector.getId(), other.getId());
        // Lower-case "amy" finds the collector named "Amy", so the name match ignores case.
        assertThat(collectorService.findAllEnabledByCriteria("amy", co, PAGE).getContent()).extracting(Collector::getId).containsExactly(other.getId());

        // A soft delete is a status change only; both the id lookup and the criteria page must
        // then skip the row.
        other.setStatus(StatusDefinedValue.DELETED);
        merge(other);
        assertThat(collectorService.findEnabledByIdAndCompanyId(other.getId(), co)).isEmpty();
        assertThat(collectorService.findAllEnabledByCriteria("", co, PAGE).getContent()).extracting(Collector::getId).containsExactly(collector.getId());
    }

    @Test
    void listsTheEnabledHopperSlotMachinesAddedToTheCollector() {
        Long c = collector.getId();
        Long co = company.getId();
        // Four links exist, but the total is 2: the device built with false and the DELETED link
        // are left out.
        Page<Device> all = collectorService.findEnabledAddedSlotMachinesWithHopperByCriteria("", c, co, PAGE);
        assertThat(all.getTotalElements()).isEqualTo(2);
        // The serial is lower-cased before the search, so a match shows the serial filter ignores
        // case.
        assertThat(collectorService.findEnabledAddedSlotMachinesWithHopperByCriteria(otherMachine.getSerial().toLowerCase(), c, co, PAGE).getContent())
                .extracting(Device::getId).containsExactly(otherMachine.getId());
        // The right collector id paired with a fresh company's id must yield nothing.
        assertThat(collectorService.findEnabledAddedSlotMachinesWithHopperByCriteria("", c, company().getId(), PAGE).getContent()).isEmpty();

        // A pos id of 0L applies no pos filter, so both machines come back; the real otherPos id
        // narrows the result to its one machine.
        assertThat(ids(collectorService.findAllEnabledAddedSlotMachinesWithHopper(0L, c, co), 0)).containsExactlyInAnyOrder(machine.getId(), otherMachine.getId());
        assertThat(ids(collectorService.findAllEnabledAddedSlotMachinesWithHopper(otherPos.getId(), c, co), 0)).containsExactly(otherMachine.getId());
        // Each distinct pos with a listed machine appears once.
        assertThat(ids(collectorService.findAllEnabledAddedSlotMachineWithHopperPoses(c, co), 0)).containsExactlyInAnyOrder(pos.getId(), otherPos.getId());
    }

    @Test
    void pagesMachinesWithSalesToCollectAndNoPendingCollection() {
        Long c = collector.getId();
        Long co = company.getId();
        // With no sales yet, no machine has anything to collect, so even the unfiltered call (0L
        // pos, 0L device) is empty.
        assertThat(collectorService.findEnabledAddedSlotMachinesWithHopperByPosAndDevice(0L, 0L, c, co, PAGE).getTotalElements()).isZero();
        sale(machine);
        sale(otherMachine);

        Page<Object> page = collectorService.findEnabledAddedSlotMachinesWithHopperByPosAndDevice(0L, 0L, c, co, PAGE);
        assertThat(page.getTotalElements()).isEqualTo(2);
        // Filtering by pos keeps only machine, even though both machines have sales.
        assertThat(ids(collectorService.findEnabledAddedSlotMachinesWithHopperByPosAndDevice(pos.getId(), 0L, c, co, PAGE).getContent(), 0))
                .containsExactly(machine.getId());
        // Rows are untyped arrays. Filtering by device alone returns otherMachine's row: index 3
        // holds its pos id, and index 7 reads 10.0 after its one sale.
        Object[] row = (Object[]) collectorService.findEnabledAddedSlotMachinesWithHopperByPosAndDevice(0L, otherMachine.getId(), c, co, PAGE)
                .getContent().get(0);
        assertThat(row[3].toString()).isEqualTo(otherPos.getId().toString());
        assertThat(Double.valueOf(row[7].toString())).isEqualTo(10.0);

        // A collection in PENDING_DEVICE_COLLECTION for machine takes machine out of the page. The
        // sale added afterwards does not bring it back, so the total drops from 2 to 1.
        Collection pending = audit(new Collection(), admin);
        pending.setCollector(collector);
        pending.setCompany(company);
        pending.setDevice(machine);
        pending.setStatus(StatusDefinedValue.PENDING_DEVICE_COLLECTION);
        pending.setTransactionDate(Instant.now());
        pending.setCollectedAmount(0.0);
        pending.setGaveAwayAmount(0.0);
        pending.setTotalCollectedCreditsIn(0);
        pending.setTotalCollectedCreditsOut(0);
        collectionService.create(pending);
        sale(machine);
        Page<Object> afterPending = collectorService.findEnabledAddedSlotMachinesWithHopperByPosAndDevice(0L, 0L, c, co, PAGE);
        assertThat(afterPending.getTotalElements()).isEqualTo(1);
        assertThat(ids(afterPending.getContent(), 0)).containsExactly(otherMachine.getId());
    }

    @Test
    void deleteSoftDeletesTheCollectorItsUserAndItsDeviceLinks() {
        // A second admin performs the delete, so updated_by_id can show who soft-deleted the
        // links.
        User remover = user(company, RoleDefinedValue.ROLE_ADMIN);
        assertThat(collectorService.delete(collector.getId(), company.getId(), remover.getId())).isTrue();

        assertThat(find(Collector.class, collector.getId()).getStatus()).isEqualTo(StatusDefinedValue.DELETED);
        assertThat(find(User.class, collector.getUser().getId()).getStatus()).isEqualTo(StatusDefinedValue.DELETED);
        // DISTINCT folds all four link rows, including the one setUp had already marked DELETED,
        // into one status/updater pair. Exactly one pair means every row is now DELETED by the
        // remover.
        assertThat(jdbcTemplate.queryForList("SELECT DISTINCT CONCAT(status, '/', updated_by_id) FROM collector_devices WHERE collector_id = ?",
                String.class, collector.getId())).containsExactly("DELETED/" + remover.getId());
        assertThat(collectorService.findAllEnabledAddedSlotMachinesWithHopper(0L, collector.getId(), company.getId())).isEmpty();
        // The collector is no longer enabled, so a second delete finds nothing and throws
        // CollectorNotFoundException.
        assertThatThrownBy(() -> collectorService.delete(collector.getId(), company.getId(), remover.getId()))
                .isInstanceOf(CollectorNotFoundException.class);
    }

    @Test
    void updateKeepsOnlyTheGivenDeviceLinks() {
        Collector toUpdate = find(Collector.class, collector.getId());
        // The new list holds only machineLink. After the update, one ENABLED link row remains, and
        // the listing returns only machine.
        toUpdate.setCollectorDevices(new ArrayList<>(List.of(machineLink)));
        toUpdate.setMaxAmountToCollect(500.0);
        toUpdate.setUpdatedDate(Instant.now());
        collectorService.update(toUpdate);

        assertThat(find(Collector.class, collector.getId()).getMaxAmountToCollect()).isEqualTo(500.0);
        assertThat(find(CollectorDevice.class, machineLink.getId()).getStatus()).isEqualTo(StatusDefinedValue.ENABLED);
        assertThat(ids(collectorService.findAllEnabledAddedSlotMachinesWithHopper(0L, collector.getId(), company.getId()), 0))
                .containsExactly(machine.getId());
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM collector_devices WHERE collector_id = ? AND status = 'ENABLED'",
                Integer.class, collector.getId())).isEqualTo(1);
    }
}
