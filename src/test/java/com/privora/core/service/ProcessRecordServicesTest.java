/*
 * Checks four record-keeping services: async process requests, engine processes, offline syncers,
 * and box balance history entries to sync. There is no per-test company setup here. The
 * async-request test therefore filters results down to the ids it saved itself, since other ready
 * rows may already exist in the same table. Each test saves through the service and verifies
 * either with a service query or with a direct find.
 */
package com.privora.core.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.privora.core.ServiceTestSupport;
import com.privora.core.entities.AsyncProcessRequest;
import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.BoxBalanceHistoryToSync;
import com.privora.core.entities.Company;
import com.privora.core.entities.EngineProcess;
import com.privora.core.entities.OfflineSyncer;
import com.privora.core.entities.User;
import com.privora.core.entities.boxbalance.BoxBalanceHistoryType;
import com.privora.core.entities.engine.process.EngineProcessDefinedName;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

class ProcessRecordServicesTest extends ServiceTestSupport {

    @Autowired
    private IAsyncProcessRequestService asyncProcessRequestService;

    @Autowired
    private IEngineProcessService engineProcessService;

    @Autowired
    private IOfflineSyncerService offlineSyncerService;

    @Autowired
    private IBoxBalanceHistoryToSyncService boxBalanceHistoryToSyncService;

    @Test
    void savesAsyncRequestsAndPagesThoseReadyToBeProcessedOldestFirst() {
        // The order of this list matters. The first and third requests are READY_TO_BE_PROCESSED
        // and the second is PROCESSED, and the assertion below expects the ready ids in saved
        // order.
        List<AsyncProcessRequest> saved = asyncProcessRequestService.saveAll(List.of(
                base(new AsyncProcessRequest(), StatusDefinedValue.READY_TO_BE_PROCESSED, Instant.now()),
                base(new AsyncProcessRequest(), StatusDefinedValue.PROCESSED, Instant.now()),
                base(new AsyncProcessRequest(), StatusDefinedValue.READY_TO_BE_PROCESSED, Instant.now())));
        List<Long> savedIds = saved.stream().map(AsyncProcessRequest::getId).toList();
        assertThat(savedIds).doesNotContainNull();

        // A single page of size Integer.MAX_VALUE fetches every ready request. Keeping only this
        // test's ids hides rows from other tests, so containsExactly can check the oldest-first
        // order.
        List<Long> ready = asyncProcessRequestService.findAllReadyToBeProcessed(PageRequest.of(0, Integer.MAX_VALUE))
                .getContent().stream().map(AsyncProcessRequest::getId).filter(savedIds::contains).toList();

        assertThat(ready).containsExactly(savedIds.get(0), savedIds.get(2));
        // With page size 1 the page still reports the full count, which must include at least the
        // two ready requests saved above.
        assertThat(asyncProcessRequestService.findAllReadyToBeProcessed(PageRequest.of(0, 1)).getTotalElements())
                .isGreaterThanOrEqualTo(2);
    }

    @Test
    void findsAnEngineProcessByNameOnlyWhileEnabled() {
        // The unique suffix keeps this name apart from engine processes created elsewhere, so
        // findEnabledByName cannot match someone else's row.
        String name = EngineProcessDefinedName.DEVICE_CREDIT_DECODER.name() + "-" + unique("test");
        EngineProcess engineProcess = base(new EngineProcess(), StatusDefinedValue.ENABLED, Instant.now());
        engineProcess.setName(name);
        EngineProcess created = engineProcessService.create(engineProcess);

        assertThat(engineProcessService.findEnabledByName(name))
                .hasValueSatisfying(found -> assertThat(found.getId()).isEqualTo(created.getId()));

        // Setting DELETED and calling update is enough for the by-name lookup to stop returning
        // the process.
        created.setStatus(StatusDefinedValue.DELETED);
        engineProcessService.update(created);

        assertThat(engineProcessService.findEnabledByName(name)).isEmpty();
    }

    @Test
    void createsOfflineSyncerAndBoxBalanceHistoryToSyncRecords() {
        Instant now = Instant.now();
        OfflineSyncer offlineSyncer = new OfflineSyncer();
        offlineSyncer.setStatus(StatusDefinedValue.PENDING_OFFLINE_SYNC);
        offlineSyncer.setCreatedDate(now);
        offlineSyncer.setUpdatedDate(now);
        OfflineSyncer createdSyncer = offlineSyncerService.create(offlineSyncer);

        assertThat(find(OfflineSyncer.class, createdSyncer.getId())).isNotNull();

        Company company = company();
        User manager = user(company, RoleDefinedValue.ROLE_ADMIN);
        var pos = pos(company, manager);
        // openBoxBalance receives the manager, the pos and a shift schedule that all belong to the
        // same company.
        BoxBalance boxBalance = openBoxBalance(manager, pos, shiftSchedule(company, manager));
        // Only the existence of the saved row is checked afterwards; none of the constructor's
        // other values are asserted.
        BoxBalanceHistoryToSync created = boxBalanceHistoryToSyncService.create(new BoxBalanceHistoryToSync(null,
                BoxBalanceHistoryType.IN, boxBalance.getId(), manager.getId(), 100.0, 120.0, 20.0, now, 7L, now, 3L,
                StatusDefinedValue.PENDING_OFFLINE_SYNC));

        assertThat(find(BoxBalanceHistoryToSync.class, created.getId())).isNotNull();
    }
}
