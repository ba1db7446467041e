package com.privora.core;

import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.Company;
import com.privora.core.entities.Device;
import com.privora.core.entities.Pos;
import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;
import com.privora.core.entities.device.communication.type.DeviceCommunicationTypeDefinedValue;
import com.privora.core.entities.device.firmware.DeviceFirmwareVersionDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Base of the tests: the program's own context on MariaDB, and rows committed through JPA. Each
 * test makes its own company, so the company-scoped queries see only that test's rows.
 */
@SpringBootTest
public abstract class ServiceTestSupport {

    @Autowired
    protected EntityManager entityManager;

    @Autowired
    protected TransactionTemplate transactionTemplate;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    protected static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    protected static List<Long> ids(Page<User> page) {
        return page.getContent().stream().map(User::getId).toList();
    }

    /**
     * Users that carry only their ids, as a caller passes the users to link.
     */
    protected static List<User> idOnly(User... users) {
        List<User> list = new ArrayList<>();
        for (User u : users) {
            User ref = new User();
            ref.setId(u.getId());
            list.add(ref);
        }
        return list;
    }

    protected <T> T persist(T entity) {
        return transactionTemplate.execute(status -> {
            entityManager.persist(entity);
            return entity;
        });
    }

    protected <T> T merge(T entity) {
        return transactionTemplate.execute(status -> entityManager.merge(entity));
    }

    protected <T> T find(Class<T> type, Object id) {
        return transactionTemplate.execute(status -> entityManager.find(type, id));
    }

    private static <T extends com.privora.core.entities.BaseLongIdEntityProperties> T base(T entity) {
        Instant now = Instant.now();
        entity.setStatus(StatusDefinedValue.ENABLED);
        entity.setCreatedDate(now);
        entity.setUpdatedDate(now);
        return entity;
    }

    protected Company company() {
        return persist(base(new Company()));
    }

    protected User user(Company company, RoleDefinedValue role) {
        User user = base(new User());
        user.setUsername(unique("user"));
        user.setPassword("secret");
        user.setName("Name");
        user.setLastName("Last");
        user.setRole(role);
        user.setCompany(company);
        return persist(user);
    }

    protected Pos pos(Company company, User by) {
        Pos pos = base(new Pos());
        pos.setName(unique("pos"));
        pos.setAddress("Main St 1");
        pos.setExternal(false);
        pos.setOfflineMode(false);
        pos.setCompany(company);
        pos.setCreatedBy(by);
        pos.setUpdatedBy(by);
        return persist(pos);
    }

    protected ShiftSchedule shiftSchedule(Company company, User by) {
        ShiftSchedule shiftSchedule = base(new ShiftSchedule());
        shiftSchedule.setName(unique("shift"));
        shiftSchedule.setDays("MONDAY,FRIDAY");
        shiftSchedule.setFromTime(Instant.parse("2026-01-01T08:00:00Z"));
        shiftSchedule.setToTime(Instant.parse("2026-01-01T16:00:00Z"));
        shiftSchedule.setCompany(company);
        shiftSchedule.setCreatedBy(by);
        shiftSchedule.setUpdatedBy(by);
        return persist(shiftSchedule);
    }

    protected Device device(Pos pos, User by, DeviceTypeDefinedValue type, boolean hasHopper) {
        Device device = base(new Device());
        device.setName(unique("device"));
        device.setSerial(unique("serial"));
        device.setMoneyInConversionRate(1.0);
        device.setMoneyOutConversionRate(1.0);
        device.setMaxCreditsToSend(100);
        device.setHasHopper(hasHopper);
        device.setInitialHopperAmount(hasHopper ? 50.0 : 0.0);
        device.setDeviceType(type);
        device.setPos(pos);
        device.setSecret("device-secret");
        device.setTesting(false);
        device.setCommunicationType(DeviceCommunicationTypeDefinedValue.WIFI);
        device.setFirmwareVersion(DeviceFirmwareVersionDefinedValue.V1_1);
        device.setCreatedBy(by);
        device.setUpdatedBy(by);
        return persist(device);
    }

    protected BoxBalance openBoxBalance(User user, Pos pos, ShiftSchedule shiftSchedule) {
        BoxBalance boxBalance = base(new BoxBalance());
        boxBalance.setIsOpened(true);
        boxBalance.setIsClosed(false);
        boxBalance.setOpeningTime(Instant.now());
        boxBalance.setOpeningAmount(100.0);
        boxBalance.setCurrentAmount(100.0);
        boxBalance.setTotalPaidAmount(0.0);
        boxBalance.setTotalReturnedAmount(0.0);
        boxBalance.setTotalSoldAmount(0.0);
        boxBalance.setClosingAmount(0.0);
        boxBalance.setUser(user);
        boxBalance.setPos(pos);
        boxBalance.setShiftSchedule(shiftSchedule);
        boxBalance.setCompany(pos.getCompany());
        boxBalance.setReopen(false);
        boxBalance.setCreatedBy(user);
        boxBalance.setUpdatedBy(user);
        return persist(boxBalance);
    }
}
