/*
 * Service contract for shift schedules, scoped by company. It offers lookup by id or name and a
 * criteria search. It also pages the enabled users who can be added to a schedule and the users
 * already on one.
 */
package com.privora.core.service;

import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IShiftScheduleService extends IEntityService<ShiftSchedule, Long> {

    /**
     * Returns a Boolean and takes the company id plus a third id, unlike the generic delete(K).
     */
    Boolean delete(Long id, Long companyId, Long shiftScheduleId);

    Optional<ShiftSchedule> findEnabledByIdAndCompanyId(Long id, Long companyId);

    Page<ShiftSchedule> findAllEnabledByCriteria(String criteria, Long companyId, Pageable pageable);

    Optional<ShiftSchedule> findEnabledByNameAndCompanyId(String name, Long companyId);

    /**
     * Takes the schedule id after the company id, and returns a page of users for a criteria
     * string.
     */
    Page<User> findAllAvailableEnabledUsersByCriteria(String criteria, Long companyId, Long shiftScheduleId, Pageable pageable);

    /**
     * The counterpart listing users already added, with the same argument order as the
     * available-users search.
     */
    Page<User> findAllAddedEnabledUsersByCriteria(String criteria, Long companyId, Long shiftScheduleId, Pageable pageable);
}
