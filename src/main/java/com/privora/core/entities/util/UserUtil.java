/*
 * Builds users in several forms: new-user DTOs that inherit the acting user's company and display
 * preferences, DTO and entity conversions at several depths, and a minimal user with just base
 * properties and names. The role builders call buildWithDefaults and then overwrite the role. Deep
 * conversions pass the company, shift schedule and pos to their util classes' light or logged-in
 * builders. Those builders hold no users or reduce them to ids, so the nesting never loops. One
 * shared SecureRandom produces initial passwords.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Company;
import com.privora.core.entities.Pos;
import com.privora.core.entities.ShiftSchedule;
import com.privora.core.entities.User;
import com.privora.core.entities.dto.CompanyDto;
import com.privora.core.entities.dto.PosDto;
import com.privora.core.entities.dto.ShiftScheduleDto;
import com.privora.core.entities.dto.UserDto;
import com.privora.core.entities.role.RoleDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Optional;

public class UserUtil {

  /**
   * A single generator instance is reused for every generated password instead of being created
   * per call.
   */
  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  private UserUtil() {
    // Do nothing
  }

  /**
   * Each role builder differs from buildWithDefaults only in the role it sets afterwards;
   * buildWithDefaults itself leaves the role unset.
   */
  public static UserDto buildCollectorWithDefaults(UserDto currentUserDto, UserDto userDto) {
    UserDto collectorDtoWithDefaults = buildWithDefaults(currentUserDto, userDto);
    collectorDtoWithDefaults.setRole(RoleDefinedValue.ROLE_COLLECTOR);
    return collectorDtoWithDefaults;
  }

  public static UserDto buildOperatorWithDefaults(UserDto currentUserDto, UserDto userDto) {
    UserDto operatorDtoWithDefaults = buildWithDefaults(currentUserDto, userDto);
    operatorDtoWithDefaults.setRole(RoleDefinedValue.ROLE_OPERATOR);
    return operatorDtoWithDefaults;
  }

  public static UserDto buildCashierWithDefaults(UserDto currentUserDto, UserDto userDto) {
    UserDto cashierDtoWithDefaults = buildWithDefaults(currentUserDto, userDto);
    cashierDtoWithDefaults.setRole(RoleDefinedValue.ROLE_CASHIER);
    return cashierDtoWithDefaults;
  }

  public static UserDto buildAccountantWithDefaults(UserDto currentUserDto, UserDto userDto) {
    UserDto accountantDtoWithDefaults = buildWithDefaults(currentUserDto, userDto);
    accountantDtoWithDefaults.setRole(RoleDefinedValue.ROLE_ACCOUNTING);
    return accountantDtoWithDefaults;
  }

  /**
   * Both arguments must be non-null. Identity fields come from userDto, while the company,
   * language, timezone, formats and socket id come from currentUserDto. The status is always
   * ENABLED, and createdBy and updatedBy both reference currentUserDto itself.
   */
  public static UserDto buildWithDefaults(UserDto currentUserDto, UserDto userDto) {
    UserDto userDtoWithDefaults = new UserDto();
    userDtoWithDefaults.setId(userDto.getId());
    userDtoWithDefaults.setUsername(userDto.getUsername());
    userDtoWithDefaults.setName(userDto.getName());
    userDtoWithDefaults.setLastName(userDto.getLastName());
    userDtoWithDefaults.setEmail(userDto.getEmail());
    userDtoWithDefaults.setAddress(userDto.getAddress());
    userDtoWithDefaults.setCompany(currentUserDto.getCompany());
    userDtoWithDefaults.setLanguage(currentUserDto.getLanguage());
    userDtoWithDefaults.setTimezone(currentUserDto.getTimezone());
    userDtoWithDefaults.setDateFormat(currentUserDto.getDateFormat());
    userDtoWithDefaults.setTimeFormat(currentUserDto.getTimeFormat());
    userDtoWithDefaults.setMoneyFormat(currentUserDto.getMoneyFormat());
    userDtoWithDefaults.setSocketId(currentUserDto.getSocketId());
    userDtoWithDefaults.setStatus(StatusDefinedValue.ENABLED);
    // Reading the clock once makes the created and updated timestamps identical.
    Instant currentTime = Instant.now();
    userDtoWithDefaults.setCreatedDate(currentTime);
    userDtoWithDefaults.setUpdatedDate(currentTime);
    userDtoWithDefaults.setCreatedBy(currentUserDto);
    userDtoWithDefaults.setUpdatedBy(currentUserDto);
    // Unpredictable numeric initial password
    userDtoWithDefaults.setPassword(Long.toString(SECURE_RANDOM.nextLong() & Long.MAX_VALUE));
    return userDtoWithDefaults;
  }

  public static UserDto buildLightDtoFrom(User user) {
    // No password is copied. The company, shift schedule and pos become new DTOs carrying only
    // their ids. PosUtil and ShiftScheduleUtil use this for their user lists, so the mapping stops
    // here.
    UserDto userDto = new UserDto();
    BasePropertiesUtil.buildActionBaseDtoFrom(userDto, user);
    userDto.setAddress(user.getAddress());
    userDto.setDateFormat(user.getDateFormat());
    userDto.setEmail(user.getEmail());
    userDto.setLanguage(user.getLanguage());
    userDto.setLastName(user.getLastName());
    userDto.setMoneyFormat(user.getMoneyFormat());
    userDto.setUsername(user.getUsername());
    userDto.setName(user.getName());
    userDto.setTimeFormat(user.getTimeFormat());
    userDto.setTimezone(user.getTimezone());
    userDto.setSocketId(user.getSocketId());
    userDto.setRole(user.getRole());
    if (user.getCompany() != null) {
      userDto.setCompany(new CompanyDto());
      userDto.getCompany().setId(user.getCompany().getId());
    }
    if (user.getShiftSchedule() != null) {
      userDto.setShiftSchedule(new ShiftScheduleDto());
      userDto.getShiftSchedule().setId(user.getShiftSchedule().getId());
    }
    if (user.getPos() != null) {
      userDto.setPos(new PosDto());
      userDto.getPos().setId(user.getPos().getId());
    }
    return userDto;
  }

  /**
   * The argument must be an Object[] holding the id at index 0, the name at index 1 and the last
   * name at index 2. A null element, or a non-numeric id, throws.
   */
  public static UserDto buildDropDownDtoFrom(Object o) {
    UserDto userDto = new UserDto();
    Object[] data = (Object[]) o;
    userDto.setId(Long.parseLong(data[0].toString()));
    userDto.setName(data[1].toString());
    userDto.setLastName(data[2].toString());
    return userDto;
  }

  /**
   * Uses base rather than action-base properties and omits the address. The related company, shift
   * schedule and pos use their logged-in builders, and the shown pos and shift schedule ones hold
   * only base properties and a name.
   */
  public static UserDto buildLoggedInDtoFrom(User user) {
    UserDto userDto = new UserDto();
    BasePropertiesUtil.buildBaseDtoFrom(userDto, user);
    userDto.setDateFormat(user.getDateFormat());
    userDto.setEmail(user.getEmail());
    userDto.setLanguage(user.getLanguage());
    userDto.setLastName(user.getLastName());
    userDto.setMoneyFormat(user.getMoneyFormat());
    userDto.setUsername(user.getUsername());
    userDto.setName(user.getName());
    userDto.setRole(user.getRole());
    userDto.setTimeFormat(user.getTimeFormat());
    userDto.setTimezone(user.getTimezone());
    userDto.setSocketId(user.getSocketId());
    userDto.setCompany(Optional.ofNullable(user.getCompany())
        .map(CompanyUtil::buildLoggedInDtoFrom).orElse(null));
    userDto.setShiftSchedule(Optional.ofNullable(user.getShiftSchedule())
        .map(ShiftScheduleUtil::buildLoggedInDtoFrom).orElse(null));
    userDto.setPos(Optional.ofNullable(user.getPos())
        .map(PosUtil::buildLoggedInDtoFrom).orElse(null));
    return userDto;
  }

  /**
   * The password is not copied. The related objects are built with their light DTO builders, so
   * the pos and schedule carry their own fields and a company id but no users.
   */
  public static UserDto buildDtoFrom(User user) {
    UserDto userDto = new UserDto();
    BasePropertiesUtil.buildActionBaseDtoFrom(userDto, user);
    userDto.setAddress(user.getAddress());
    userDto.setDateFormat(user.getDateFormat());
    userDto.setEmail(user.getEmail());
    userDto.setLanguage(user.getLanguage());
    userDto.setLastName(user.getLastName());
    userDto.setMoneyFormat(user.getMoneyFormat());
    userDto.setUsername(user.getUsername());
    userDto.setName(user.getName());
    userDto.setRole(user.getRole());
    userDto.setTimeFormat(user.getTimeFormat());
    userDto.setTimezone(user.getTimezone());
    userDto.setSocketId(user.getSocketId());
    userDto.setCompany(Optional.ofNullable(user.getCompany())
        .map(CompanyUtil::buildLightDtoFrom).orElse(null));
    userDto.setShiftSchedule(Optional.ofNullable(user.getShiftSchedule())
        .map(ShiftScheduleUtil::buildLightDtoFrom).orElse(null));
    userDto.setPos(Optional.ofNullable(user.getPos())
        .map(PosUtil::buildLightDtoFrom).orElse(null));
    return userDto;
  }

  //  ================================================================================================================
  //  User Simple Entity
  //  ================================================================================================================

  static UserDto buildActionByDtoFrom(User user) {
    // Keeps only base properties and the name fields, which makes it the smallest user form here.
    // It is package-private.
    UserDto userDto = new UserDto();
    BasePropertiesUtil.buildBaseDtoFrom(userDto, user);
    userDto.setLastName(user.getLastName());
    userDto.setName(user.getName());
    return userDto;
  }

  static User buildActionByEntityFrom(UserDto userDto) {
    // The reverse of buildActionByDtoFrom: a User with base properties and names only.
    User user = new User();
    BasePropertiesUtil.buildBaseEntityFrom(user, userDto);
    user.setLastName(userDto.getLastName());
    user.setName(userDto.getName());
    return user;
  }

  //  ================================================================================================================
  //  User Entity
  //  ================================================================================================================

  public static User buildEntityFrom(UserDto userDto) {
    // Copies the password too. The related objects go through the light entity builders, so the
    // pos and schedule carry a company with only its id and no users.
    User user = new User();
    BasePropertiesUtil.buildActionBaseEntityFrom(user, userDto);
    user.setPassword(userDto.getPassword());
    user.setAddress(userDto.getAddress());
    user.setDateFormat(userDto.getDateFormat());
    user.setEmail(userDto.getEmail());
    user.setLanguage(userDto.getLanguage());
    user.setLastName(userDto.getLastName());
    user.setMoneyFormat(userDto.getMoneyFormat());
    user.setUsername(userDto.getUsername());
    user.setName(userDto.getName());
    user.setRole(userDto.getRole());
    user.setTimeFormat(userDto.getTimeFormat());
    user.setTimezone(userDto.getTimezone());
    user.setSocketId(userDto.getSocketId());
    user.setCompany(Optional.ofNullable(userDto.getCompany())
        .map(CompanyUtil::buildLightEntityFrom).orElse(null));
    user.setShiftSchedule(Optional.ofNullable(userDto.getShiftSchedule())
        .map(ShiftScheduleUtil::buildLightEntityFrom).orElse(null));
    user.setPos(Optional.ofNullable(userDto.getPos())
        .map(PosUtil::buildLightEntityFrom).orElse(null));
    return user;
  }

  public static User buildLightEntityFrom(UserDto userDto) {
    // Same scalar fields as buildEntityFrom, including the password, but the company, shift
    // schedule and pos are new entities holding only the DTO's ids. The PosUtil and
    // ShiftScheduleUtil entity builders use this for their user lists.
    User user = new User();
    BasePropertiesUtil.buildActionBaseEntityFrom(user, userDto);
    user.setPassword(userDto.getPassword());
    user.setAddress(userDto.getAddress());
    user.setDateFormat(userDto.getDateFormat());
    user.setEmail(userDto.getEmail());
    user.setLanguage(userDto.getLanguage());
    user.setLastName(userDto.getLastName());
    user.setMoneyFormat(userDto.getMoneyFormat());
    user.setUsername(userDto.getUsername());
    user.setName(userDto.getName());
    user.setRole(userDto.getRole());
    user.setTimeFormat(userDto.getTimeFormat());
    user.setTimezone(userDto.getTimezone());
    user.setSocketId(userDto.getSocketId());
    if (userDto.getCompany() != null) {
      user.setCompany(new Company());
      user.getCompany().setId(userDto.getCompany().getId());
    }
    if (userDto.getShiftSchedule() != null) {
      user.setShiftSchedule(new ShiftSchedule());
      user.getShiftSchedule().setId(userDto.getShiftSchedule().getId());
    }
    if (userDto.getPos() != null) {
      user.setPos(new Pos());
      user.getPos().setId(userDto.getPos().getId());
    }
    return user;
  }

}
