/*
 * Service contract for devices. It adds company-scoped delete, create and update variants, lookups
 * by serial, id and name, and paged searches by criteria, either company-wide, limited to slot
 * machines with hopper, or limited to one point of sale.
 */
package com.privora.core.service;

import com.privora.core.entities.Device;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IDeviceService extends IEntityService<Device, Long> {

    /**
     * Returns a Boolean and is scoped by company and point of sale, unlike the generic delete(K).
     */
    Boolean delete(Long id, Long companyId, Long posId);

    /**
     * This overload takes an emulator flag alongside the entity to save.
     */
    Device create(Device deviceToSave, Boolean isEmulator);

    /**
     * This overload takes a flag that gates whether credits can change during the update.
     */
    Device update(Device deviceToSave, Boolean canChangeCredits);

    Optional<Device> findEnabledBySerial(String serial);

    Optional<Device> findEnabledByIdAndCompanyId(Long id, Long companyId);

    Page<Device> findAllEnabledByCriteria(String criteria, Long companyId, Pageable pageable);

    Page<Device> findEnabledSlotMachinesWithHopperByCriteria(String criteria, Long companyId, Pageable pageable);

    Page<Device> findAllEnabledByCriteriaAndPos(String criteria, Long posId, Pageable pageable);

    /**
     * Returns an untyped row for one device together with a box balance id.
     */
    Optional<Object> findEnabledWithCurrentTotalToPayByIdAndBoxBalance(Long id, Long boxBalanceId);

    Optional<Device> findEnabledByNameAndCompanyId(String name, Long companyId);
}
