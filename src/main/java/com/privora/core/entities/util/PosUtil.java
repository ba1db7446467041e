/*
 * Converts point-of-sale records between the Pos entity and PosDto at several depths, and builds a
 * new object on every call. The full conversions carry the company through CompanyUtil and the
 * enabled users through UserUtil's light builders. Those light builders reduce each user's pos to
 * an id, so the mapping stops after one level. The light conversions keep only the company id. The
 * logged-in form keeps base properties and the name, and the drop-down form reads an id and a name
 * from a raw row array.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.Company;
import com.privora.core.entities.Pos;
import com.privora.core.entities.dto.CompanyDto;
import com.privora.core.entities.dto.PosDto;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.Collectors;

public class PosUtil {

  private PosUtil() {
    // Do nothing
  }

  /**
   * A null or empty user list becomes an empty list, so the DTO's users are never null. Each
   * user's status must be non-null, because equals is called on it.
   */
  public static PosDto buildDtoFrom(Pos pos) {
    PosDto posDto = new PosDto();
    BasePropertiesUtil.buildActionBaseDtoFrom(posDto, pos);
    posDto.setName(pos.getName());
    posDto.setDescription(pos.getDescription());
    posDto.setAddress(pos.getAddress());
    posDto.setExternal(pos.getExternal());
    posDto.setOfflineMode(pos.getOfflineMode());
    // Example: three users, two of them ENABLED, give two light user DTOs, and the disabled one is
    // dropped.
    posDto.setUsers(Optional.ofNullable(pos.getUsers())
        .filter(pus -> !pus.isEmpty()).orElse(new ArrayList<>())
        .stream().filter(pu -> pu.getStatus().equals(StatusDefinedValue.ENABLED))
        .map(UserUtil::buildLightDtoFrom).collect(Collectors.toList()));
    posDto.setCompany(Optional.ofNullable(pos.getCompany())
        .map(CompanyUtil::buildLightDtoFrom).orElse(null));
    return posDto;
  }

  /**
   * Uses buildBaseDtoFrom rather than buildActionBaseDtoFrom and copies only the name, so nested
   * logged-in user data stays small.
   */
  public static PosDto buildLoggedInDtoFrom(Pos pos) {
    PosDto posDto = new PosDto();
    BasePropertiesUtil.buildBaseDtoFrom(posDto, pos);
    posDto.setName(pos.getName());
    return posDto;
  }

  /**
   * Sets no users, and the company is a fresh CompanyDto that holds only the id.
   */
  public static PosDto buildLightDtoFrom(Pos pos) {
    PosDto posDto = new PosDto();
    BasePropertiesUtil.buildActionBaseDtoFrom(posDto, pos);
    posDto.setAddress(pos.getAddress());
    posDto.setName(pos.getName());
    posDto.setDescription(pos.getDescription());
    posDto.setExternal(pos.getExternal());
    posDto.setOfflineMode(pos.getOfflineMode());
    if (pos.getCompany() != null) {
      posDto.setCompany(new CompanyDto());
      posDto.getCompany().setId(pos.getCompany().getId());
    }
    return posDto;
  }

  /**
   * The argument must be an Object[] with the id at index 0 and the name at index 1. For example,
   * {7L, "Front"} gives id 7 and name "Front". A null element, or an id whose toString is not a
   * long, throws.
   */
  public static PosDto buildDropDownDtoFrom(Object o) {
    PosDto posDto = new PosDto();
    Object[] data = (Object[]) o;
    posDto.setId(Long.parseLong(data[0].toString()));
    posDto.setName(data[1].toString());
    return posDto;
  }

  //  ================================================================================================================
  //  Pos Entity
  //  ================================================================================================================

  public static Pos buildEntityFrom(PosDto posDto) {
    // Mirrors buildDtoFrom in the entity direction: only ENABLED users are kept, each mapped by
    // UserUtil.buildLightEntityFrom, and the company goes through CompanyUtil.
    Pos pos = new Pos();
    BasePropertiesUtil.buildActionBaseEntityFrom(pos, posDto);
    pos.setName(posDto.getName());
    pos.setDescription(posDto.getDescription());
    pos.setAddress(posDto.getAddress());
    pos.setExternal(posDto.getExternal());
    pos.setOfflineMode(posDto.getOfflineMode());
    pos.setUsers(Optional.ofNullable(posDto.getUsers())
        .filter(pus -> !pus.isEmpty()).orElse(new ArrayList<>())
        .stream().filter(pu -> pu.getStatus().equals(StatusDefinedValue.ENABLED))
        .map(UserUtil::buildLightEntityFrom).collect(Collectors.toList()));
    pos.setCompany(Optional.ofNullable(posDto.getCompany())
        .map(CompanyUtil::buildLightEntityFrom).orElse(null));
    return pos;
  }

  public static Pos buildLightEntityFrom(PosDto posDto) {
    // Light entity: there are no users, and the company is a new Company carrying only the DTO's
    // company id.
    Pos pos = new Pos();
    BasePropertiesUtil.buildActionBaseEntityFrom(pos, posDto);
    pos.setAddress(posDto.getAddress());
    pos.setName(posDto.getName());
    pos.setDescription(posDto.getDescription());
    pos.setExternal(posDto.getExternal());
    pos.setOfflineMode(posDto.getOfflineMode());
    if (posDto.getCompany() != null) {
      pos.setCompany(new Company());
      pos.getCompany().setId(posDto.getCompany().getId());
    }
    return pos;
  }

}
