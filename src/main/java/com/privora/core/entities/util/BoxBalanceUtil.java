/*
 * Converts cash-box balance records between the BoxBalance entity and BoxBalanceDto, in both
 * directions and at two depths. Each method first passes the new object and its source to
 * BasePropertiesUtil. It then copies the thirteen box fields one by one without recomputing any of
 * them, and finally fills the four references to user, shift schedule, point of sale and company.
 * The light variants give each reference a fresh object that carries only its id. The full
 * variants pass each reference to that type's own light converter, so no variant goes deeper than
 * one level of association.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.Company;
import com.privora.core.entities.Pos;
import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;
import com.privora.core.entities.dto.BoxBalanceDto;
import com.privora.core.entities.dto.CompanyDto;
import com.privora.core.entities.dto.PosDto;
import com.privora.core.entities.dto.ShiftScheduleDto;
import com.privora.core.entities.dto.UserDto;

import java.util.Optional;

public class BoxBalanceUtil {

    /**
     * Private so that the class, which holds only static methods, cannot be instantiated.
     */
    private BoxBalanceUtil() {
    }

    /**
     * Builds the shallow DTO. Box fields are copied as stored, and each non-null reference becomes
     * a new DTO holding only the id, so nothing beyond the referenced object's id is read. The
     * argument must be non-null, because its getters are called directly.
     */
    public static BoxBalanceDto buildLightDtoFrom(BoxBalance boxBalance) {
        BoxBalanceDto boxBalanceDto = new BoxBalanceDto();

        // The DTO is created first and then filled in place, so the base helper and the setters
        // below all write into the same instance that is returned.
        BasePropertiesUtil.buildActionBaseDtoFrom(boxBalanceDto, boxBalance);

        // Flags and amounts are copied unchanged, and none is derived here. For example, a DTO
        // with openingAmount 100 and totalSoldAmount 40 carries whatever currentAmount the entity
        // holds, not 140.
        boxBalanceDto.setIsOpened(boxBalance.getIsOpened());
        boxBalanceDto.setIsClosed(boxBalance.getIsClosed());
        boxBalanceDto.setOpeningTime(boxBalance.getOpeningTime());
        boxBalanceDto.setClosingTime(boxBalance.getClosingTime());
        boxBalanceDto.setOpeningAmount(boxBalance.getOpeningAmount());
        boxBalanceDto.setCurrentAmount(boxBalance.getCurrentAmount());
        boxBalanceDto.setTotalPaidAmount(boxBalance.getTotalPaidAmount());
        boxBalanceDto.setTotalReturnedAmount(boxBalance.getTotalReturnedAmount());
        boxBalanceDto.setTotalSoldAmount(boxBalance.getTotalSoldAmount());
        boxBalanceDto.setClosingAmount(boxBalance.getClosingAmount());
        boxBalanceDto.setReopen(boxBalance.getReopen());
        boxBalanceDto.setReOpenedDate(boxBalance.getReOpenedDate());
        boxBalanceDto.setReClosedDate(boxBalance.getReClosedDate());

        //Secondary Entities
        if (boxBalance.getUser() != null) {
            // When the user is null, the DTO's user stays as a new BoxBalanceDto left it. Only
            // when a user is present is a stub created, and its id is then set through the getter
            // on the object just stored.
            boxBalanceDto.setUser(new UserDto());
            boxBalanceDto.getUser().setId(boxBalance.getUser().getId());
        }

        if (boxBalance.getShiftSchedule() != null) {
            boxBalanceDto.setShiftSchedule(new ShiftScheduleDto());
            boxBalanceDto.getShiftSchedule().setId(boxBalance.getShiftSchedule().getId());
        }

        if (boxBalance.getPos() != null) {
            boxBalanceDto.setPos(new PosDto());
            boxBalanceDto.getPos().setId(boxBalance.getPos().getId());
        }

        if (boxBalance.getCompany() != null) {
            boxBalanceDto.setCompany(new CompanyDto());
            boxBalanceDto.getCompany().setId(boxBalance.getCompany().getId());
        }

        return boxBalanceDto;
    }

    /**
     * Builds the full DTO. Scalar fields are handled exactly as in buildLightDtoFrom, but each
     * reference is converted by its own util's buildLightDtoFrom, which adds one level of detail
     * per referenced object. A missing reference is stored as an explicit null via Optional.
     */
    public static BoxBalanceDto buildDtoFrom(BoxBalance boxBalance) {
        BoxBalanceDto boxBalanceDto = new BoxBalanceDto();

        BasePropertiesUtil.buildActionBaseDtoFrom(boxBalanceDto, boxBalance);

        boxBalanceDto.setIsOpened(boxBalance.getIsOpened());
        boxBalanceDto.setIsClosed(boxBalance.getIsClosed());
        boxBalanceDto.setOpeningTime(boxBalance.getOpeningTime());
        boxBalanceDto.setClosingTime(boxBalance.getClosingTime());
        boxBalanceDto.setOpeningAmount(boxBalance.getOpeningAmount());
        boxBalanceDto.setCurrentAmount(boxBalance.getCurrentAmount());
        boxBalanceDto.setTotalPaidAmount(boxBalance.getTotalPaidAmount());
        boxBalanceDto.setTotalReturnedAmount(boxBalance.getTotalReturnedAmount());
        boxBalanceDto.setTotalSoldAmount(boxBalance.getTotalSoldAmount());
        boxBalanceDto.setClosingAmount(boxBalance.getClosingAmount());
        boxBalanceDto.setReopen(boxBalance.getReopen());
        boxBalanceDto.setReOpenedDate(boxBalance.getReOpenedDate());
        boxBalanceDto.setReClosedDate(boxBalance.getReClosedDate());

        //Secondary Entities
        boxBalanceDto.setUser(Optional.ofNullable(boxBalance.getUser())
                .map(UserUtil::buildLightDtoFrom).orElse(null));

        // The four reference conversions do not depend on one another. A null shift schedule
        // yields null without ShiftScheduleUtil being called.
        boxBalanceDto.setShiftSchedule(Optional.ofNullable(boxBalance.getShiftSchedule())
                .map(ShiftScheduleUtil::buildLightDtoFrom).orElse(null));

        boxBalanceDto.setPos(Optional.ofNullable(boxBalance.getPos())
                .map(PosUtil::buildLightDtoFrom).orElse(null));

        boxBalanceDto.setCompany(Optional.ofNullable(boxBalance.getCompany())
                .map(CompanyUtil::buildLightDtoFrom).orElse(null));

        return boxBalanceDto;
    }

    /**
     * Reverse of buildDtoFrom: turns an incoming DTO into a new BoxBalance, building the
     * references with each type's buildLightEntityFrom.
     */
    public static BoxBalance buildEntityFrom(BoxBalanceDto boxBalanceDto) {
        BoxBalance boxBalance = new BoxBalance();

        BasePropertiesUtil.buildActionBaseEntityFrom(boxBalance, boxBalanceDto);

        boxBalance.setIsOpened(boxBalanceDto.getIsOpened());
        boxBalance.setIsClosed(boxBalanceDto.getIsClosed());
        boxBalance.setOpeningTime(boxBalanceDto.getOpeningTime());
        boxBalance.setClosingTime(boxBalanceDto.getClosingTime());
        boxBalance.setOpeningAmount(boxBalanceDto.getOpeningAmount());
        boxBalance.setCurrentAmount(boxBalanceDto.getCurrentAmount());
        boxBalance.setTotalPaidAmount(boxBalanceDto.getTotalPaidAmount());
        boxBalance.setTotalReturnedAmount(boxBalanceDto.getTotalReturnedAmount());
        boxBalance.setTotalSoldAmount(boxBalanceDto.getTotalSoldAmount());
        boxBalance.setClosingAmount(boxBalanceDto.getClosingAmount());
        boxBalance.setReopen(boxBalanceDto.getReopen());
        boxBalance.setReOpenedDate(boxBalanceDto.getReOpenedDate());
        boxBalance.setReClosedDate(boxBalanceDto.getReClosedDate());

        //Secondary Entities
        boxBalance.setUser(Optional.ofNullable(boxBalanceDto.getUser())
                .map(UserUtil::buildLightEntityFrom).orElse(null));

        // Each nested DTO goes through its util's light entity converter, so the nested entity
        // gets only what that converter copies, not the whole nested DTO graph.
        boxBalance.setShiftSchedule(Optional.ofNullable(boxBalanceDto.getShiftSchedule())
                .map(ShiftScheduleUtil::buildLightEntityFrom).orElse(null));

        boxBalance.setPos(Optional.ofNullable(boxBalanceDto.getPos())
                .map(PosUtil::buildLightEntityFrom).orElse(null));

        boxBalance.setCompany(Optional.ofNullable(boxBalanceDto.getCompany())
                .map(CompanyUtil::buildLightEntityFrom).orElse(null));

        return boxBalance;
    }

    /**
     * Shallow reverse conversion. References become new User, ShiftSchedule, Pos and Company
     * objects with only the id set, which matches DTOs whose nested objects carry only ids, such
     * as those from buildLightDtoFrom.
     */
    public static BoxBalance buildLightEntityFrom(BoxBalanceDto boxBalanceDto) {
        BoxBalance boxBalance = new BoxBalance();

        BasePropertiesUtil.buildActionBaseEntityFrom(boxBalance, boxBalanceDto);

        boxBalance.setIsOpened(boxBalanceDto.getIsOpened());
        boxBalance.setIsClosed(boxBalanceDto.getIsClosed());
        boxBalance.setOpeningTime(boxBalanceDto.getOpeningTime());
        boxBalance.setClosingTime(boxBalanceDto.getClosingTime());
        boxBalance.setOpeningAmount(boxBalanceDto.getOpeningAmount());
        boxBalance.setCurrentAmount(boxBalanceDto.getCurrentAmount());
        boxBalance.setTotalPaidAmount(boxBalanceDto.getTotalPaidAmount());
        boxBalance.setTotalReturnedAmount(boxBalanceDto.getTotalReturnedAmount());
        boxBalance.setTotalSoldAmount(boxBalanceDto.getTotalSoldAmount());
        boxBalance.setClosingAmount(boxBalanceDto.getClosingAmount());
        boxBalance.setReopen(boxBalanceDto.getReopen());
        boxBalance.setReOpenedDate(boxBalanceDto.getReOpenedDate());
        boxBalance.setReClosedDate(boxBalanceDto.getReClosedDate());

        //Secondary Entities
        if (boxBalanceDto.getUser() != null) {
            // Absent references are skipped rather than set to null, so each such field keeps
            // whatever a new BoxBalance holds.
            boxBalance.setUser(new User());
            boxBalance.getUser().setId(boxBalanceDto.getUser().getId());
        }

        if (boxBalanceDto.getShiftSchedule() != null) {
            boxBalance.setShiftSchedule(new ShiftSchedule());
            boxBalance.getShiftSchedule().setId(boxBalanceDto.getShiftSchedule().getId());
        }

        if (boxBalanceDto.getPos() != null) {
            boxBalance.setPos(new Pos());
            boxBalance.getPos().setId(boxBalanceDto.getPos().getId());
        }

        if (boxBalanceDto.getCompany() != null) {
            boxBalance.setCompany(new Company());
            boxBalance.getCompany().setId(boxBalanceDto.getCompany().getId());
        }

        return boxBalance;
    }


}
