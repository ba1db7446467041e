/*
 * Smoke test of the whole application context. It fetches a bean for each listed service
 * interface, counts the Spring Data repositories, and reads the table names of the current
 * database schema to confirm that the mapped tables exist. If a service has no bean, getBean
 * throws, so the test fails before it reaches the assertions.
 */
package com.privora.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.privora.core.service.IAsyncProcessRequestService;
import com.privora.core.service.IBoxBalanceHistoryToSyncService;
import com.privora.core.service.IBoxBalanceService;
import com.privora.core.service.ICollectionService;
import com.privora.core.service.ICollectorService;
import com.privora.core.service.ICommandReceivedService;
import com.privora.core.service.ICommandToSendService;
import com.privora.core.service.ICurrentDeviceStatusService;
import com.privora.core.service.IDeviceService;
import com.privora.core.service.IEngineProcessService;
import com.privora.core.service.IOauth2Service;
import com.privora.core.service.IOfflineSyncerService;
import com.privora.core.service.IOrderDetailAdjustmentService;
import com.privora.core.service.IOrderDetailService;
import com.privora.core.service.IOrderService;
import com.privora.core.service.IPosService;
import com.privora.core.service.IReverseProxyService;
import com.privora.core.service.IShiftScheduleService;
import com.privora.core.service.IUserService;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.repository.Repository;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class CoreApplicationTest {

    @Autowired
    ApplicationContext context;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void startsWithEveryServiceAndRepositoryAndCreatesTheSchema() {
        // Each getBean call throws unless exactly one bean implements the interface, so this loop
        // checks presence without keeping the results.
        Stream.of(IOauth2Service.class, IUserService.class, IPosService.class, IShiftScheduleService.class,
                        IDeviceService.class, ICurrentDeviceStatusService.class, IBoxBalanceService.class,
                        IOrderService.class, IOrderDetailService.class, IOrderDetailAdjustmentService.class,
                        ICommandReceivedService.class, ICommandToSendService.class, ICollectionService.class,
                        ICollectorService.class, IAsyncProcessRequestService.class, IEngineProcessService.class,
                        IOfflineSyncerService.class, IBoxBalanceHistoryToSyncService.class, IReverseProxyService.class)
                .forEach(context::getBean);
        // Counts every bean assignable to Spring Data's Repository marker interface, so adding or
        // removing a repository interface changes the expected 22.
        assertThat(context.getBeanNamesForType(Repository.class)).hasSize(22);

        // DATABASE() returns the schema of the current connection on MariaDB and MySQL, so only
        // this program's tables are listed, not those of other schemas on the server.
        List<String> tables = jdbcTemplate.queryForList(
                "SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()", String.class);
        // contains tolerates extra tables, so this only checks that each named table was created,
        // including the three OAuth2 token and client tables.
        assertThat(tables).contains("users", "companies", "poses", "shift_schedules", "devices", "box_balances",
                "orders", "order_details", "order_detail_devices", "order_detail_commands_received", "order_poses",
                "order_users", "order_details_adjustments", "commands_received", "commands_to_send", "collections",
                "collectors", "collector_devices", "current_devices_status", "async_process_requests",
                "engine_processes", "offline_syncers", "oauth_access_token", "oauth_refresh_token",
                "oauth_client_details");
    }
}
