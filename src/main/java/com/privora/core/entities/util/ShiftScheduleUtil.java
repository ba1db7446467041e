/*
 * Converts shift schedules between the ShiftSchedule entity and ShiftScheduleDto. The entity
 * stores working days as one comma-separated string of DayOfWeek names, such as "MONDAY,FRIDAY".
 * On the way out, DTOs get that string copied plus one Boolean flag per day, filled by
 * fetchBooleanDays. On the way in, fetchDays rebuilds the string from the flags, replacing the
 * copied string only when at least one flag is true. Full conversions also carry enabled users and
 * the company, while light ones keep only the company id.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Company;
import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.dto.CompanyDto;
import com.privora.core.entities.dto.ShiftScheduleDto;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

public class ShiftScheduleUtil {

  private ShiftScheduleUtil() {
    // Do nothing
  }

  /**
   * The entity's days string must be non-null and hold valid day names, since fetchBooleanDays
   * parses it. Users are filtered to ENABLED and mapped light, so each user's schedule is only an
   * id.
   */
  public static ShiftScheduleDto buildDtoFrom(ShiftSchedule shiftSchedule) {
    ShiftScheduleDto shiftScheduleDto = new ShiftScheduleDto();
    BasePropertiesUtil.buildActionBaseDtoFrom(shiftScheduleDto, shiftSchedule);
    shiftScheduleDto.setName(shiftSchedule.getName());
    shiftScheduleDto.setDescription(shiftSchedule.getDescription());
    shiftScheduleDto.setDays(shiftSchedule.getDays());
    shiftScheduleDto.setFromTime(shiftSchedule.getFromTime());
    shiftScheduleDto.setToTime(shiftSchedule.getToTime());
    fetchBooleanDays(shiftScheduleDto, shiftSchedule);
    shiftScheduleDto.setUsers(Optional.ofNullable(shiftSchedule.getUsers())
        .filter(sus -> !sus.isEmpty()).orElse(new ArrayList<>())
        .stream().filter(su -> su.getStatus().equals(StatusDefinedValue.ENABLED))
        .map(UserUtil::buildLightDtoFrom).collect(Collectors.toList()));
    shiftScheduleDto.setCompany(Optional.ofNullable(shiftSchedule.getCompany())
        .map(CompanyUtil::buildLightDtoFrom).orElse(null));
    return shiftScheduleDto;
  }

  /**
   * Uses base properties plus the name only, and sets no times or day flags.
   */
  public static ShiftScheduleDto buildLoggedInDtoFrom(ShiftSchedule shiftSchedule) {
    ShiftScheduleDto shiftScheduleDto = new ShiftScheduleDto();
    BasePropertiesUtil.buildBaseDtoFrom(shiftScheduleDto, shiftSchedule);
    shiftScheduleDto.setName(shiftSchedule.getName());
    return shiftScheduleDto;
  }

  /**
   * Sets the same fields and day flags as buildDtoFrom but no users. The company is an id-only
   * CompanyDto, which keeps UserUtil.buildDtoFrom from expanding the schedule's company or users.
   */
  public static ShiftScheduleDto buildLightDtoFrom(ShiftSchedule shiftSchedule) {
    ShiftScheduleDto shiftScheduleDto = new ShiftScheduleDto();
    BasePropertiesUtil.buildActionBaseDtoFrom(shiftScheduleDto, shiftSchedule);
    shiftScheduleDto.setName(shiftSchedule.getName());
    shiftScheduleDto.setDescription(shiftSchedule.getDescription());
    shiftScheduleDto.setDays(shiftSchedule.getDays());
    shiftScheduleDto.setFromTime(shiftSchedule.getFromTime());
    shiftScheduleDto.setToTime(shiftSchedule.getToTime());
    fetchBooleanDays(shiftScheduleDto, shiftSchedule);
    if (shiftSchedule.getCompany() != null) {
      shiftScheduleDto.setCompany(new CompanyDto());
      shiftScheduleDto.getCompany().setId(shiftSchedule.getCompany().getId());
    }
    return shiftScheduleDto;
  }

  //  ================================================================================================================
  //  ShiftSchedule Entity
  //  ================================================================================================================

  public static ShiftSchedule buildLightEntityFrom(ShiftScheduleDto shiftScheduleDto) {
    // Both time getters must return non-null Dates, because toInstant is called on them directly.
    ShiftSchedule shiftSchedule = new ShiftSchedule();
    BasePropertiesUtil.buildActionBaseEntityFrom(shiftSchedule, shiftScheduleDto);
    shiftSchedule.setName(shiftScheduleDto.getName());
    shiftSchedule.setDescription(shiftScheduleDto.getDescription());
    shiftSchedule.setDays(shiftScheduleDto.getDays());
    shiftSchedule.setFromTime(shiftScheduleDto.getFromTimeAsDate().toInstant());
    shiftSchedule.setToTime(shiftScheduleDto.getToTimeAsDate().toInstant());
    // fetchDays runs after setDays, so the flags win whenever any is true; with no true flag, the
    // DTO's days string stays.
    fetchDays(shiftSchedule, shiftScheduleDto);
    if (shiftScheduleDto.getCompany() != null) {
      shiftSchedule.setCompany(new Company());
      shiftSchedule.getCompany().setId(shiftScheduleDto.getCompany().getId());
    }
    return shiftSchedule;
  }

  public static ShiftSchedule buildEntityFrom(ShiftScheduleDto shiftScheduleDto) {
    ShiftSchedule shiftSchedule = new ShiftSchedule();
    BasePropertiesUtil.buildActionBaseEntityFrom(shiftSchedule, shiftScheduleDto);
    shiftSchedule.setName(shiftScheduleDto.getName());
    shiftSchedule.setDescription(shiftScheduleDto.getDescription());
    shiftSchedule.setDays(shiftScheduleDto.getDays());
    // Times arrive as Date and are stored as Instant.
    shiftSchedule.setFromTime(shiftScheduleDto.getFromTimeAsDate().toInstant());
    shiftSchedule.setToTime(shiftScheduleDto.getToTimeAsDate().toInstant());
    fetchDays(shiftSchedule, shiftScheduleDto);
    // Only ENABLED users are kept, each mapped with UserUtil.buildLightEntityFrom. A null or empty
    // list becomes an empty list.
    shiftSchedule.setUsers(Optional.ofNullable(shiftScheduleDto.getUsers())
        .filter(sus -> !sus.isEmpty()).orElse(new ArrayList<>())
        .stream().filter(su -> su.getStatus().equals(StatusDefinedValue.ENABLED))
        .map(UserUtil::buildLightEntityFrom).collect(Collectors.toList()));
    shiftSchedule.setCompany(Optional.ofNullable(shiftScheduleDto.getCompany())
        .map(CompanyUtil::buildLightEntityFrom).orElse(null));
    return shiftSchedule;
  }

  public static ShiftScheduleDto fetchBooleanDays(ShiftScheduleDto shiftScheduleDto,
                                                  ShiftSchedule shiftSchedule) {
    // Splits on commas without trimming, so each piece must exactly match a DayOfWeek constant
    // name, or valueOf throws IllegalArgumentException. For example, "MONDAY,WEDNESDAY" sets
    // monday and wednesday to TRUE and leaves the other flags as they were. An empty string yields
    // one empty piece, which valueOf rejects, and a null string throws. The same DTO is returned.
    Arrays.stream(shiftSchedule.getDays().split(","))
        .map(DayOfWeek::valueOf).collect(Collectors.toList())
        .forEach(d -> setShiftScheduleDay(d, shiftScheduleDto));
    return shiftScheduleDto;
  }

  public static ShiftSchedule fetchDays(ShiftSchedule shiftSchedule,
                                               ShiftScheduleDto shiftScheduleDto) {
    // Appends each true flag's day name followed by a comma, in Monday-to-Sunday order whatever
    // the order of the input. A null flag counts as false.
    String days = "";
    if (shiftScheduleDto.getMonday() != null
        && shiftScheduleDto.getMonday()) {
      days += DayOfWeek.MONDAY.name() + ",";
    }
    if (shiftScheduleDto.getTuesday() != null
        && shiftScheduleDto.getTuesday()) {
      days += DayOfWeek.TUESDAY.name() + ",";
    }
    if (shiftScheduleDto.getWednesday() != null
        && shiftScheduleDto.getWednesday()) {
      days += DayOfWeek.WEDNESDAY.name() + ",";
    }
    if (shiftScheduleDto.getThursday() != null
        && shiftScheduleDto.getThursday()) {
      days += DayOfWeek.THURSDAY.name() + ",";
    }
    if (shiftScheduleDto.getFriday() != null
        && shiftScheduleDto.getFriday()) {
      days += DayOfWeek.FRIDAY.name() + ",";
    }
    if (shiftScheduleDto.getSaturday() != null
        && shiftScheduleDto.getSaturday()) {
      days += DayOfWeek.SATURDAY.name() + ",";
    }
    if (shiftScheduleDto.getSunday() != null
        && shiftScheduleDto.getSunday()) {
      days += DayOfWeek.SUNDAY.name() + ",";
    }
    // Drops the trailing comma. For example, monday and friday TRUE build "MONDAY,FRIDAY," and
    // store "MONDAY,FRIDAY". When no flag is true, setDays is not called and the entity's existing
    // days value stays.
    if (!days.isEmpty()) {
      shiftSchedule.setDays(days.substring(0, days.length() - 1));
    }
    return shiftSchedule;
  }

  /**
   * Only ever sets a flag to TRUE and never clears one. The seven cases cover every DayOfWeek
   * constant.
   */
  private static ShiftScheduleDto setShiftScheduleDay(DayOfWeek dayOfWeek,
                                                      ShiftScheduleDto shiftScheduleDto) {
    switch (dayOfWeek) {
      case MONDAY:
        shiftScheduleDto.setMonday(Boolean.TRUE);
        break;
      case TUESDAY:
        shiftScheduleDto.setTuesday(Boolean.TRUE);
        break;
      case WEDNESDAY:
        shiftScheduleDto.setWednesday(Boolean.TRUE);
        break;
      case THURSDAY:
        shiftScheduleDto.setThursday(Boolean.TRUE);
        break;
      case FRIDAY:
        shiftScheduleDto.setFriday(Boolean.TRUE);
        break;
      case SATURDAY:
        shiftScheduleDto.setSaturday(Boolean.TRUE);
        break;
      case SUNDAY:
        shiftScheduleDto.setSunday(Boolean.TRUE);
        break;
      default:
        break;
    }
    return shiftScheduleDto;
  }

}
