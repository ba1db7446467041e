/*
 * Copies the shared base fields (id, status, created date, updated date) between entity and DTO
 * property interfaces in both directions. For the action-by variants it also copies the created-by
 * and updated-by users. Each action-by builder first calls the matching base builder, then
 * converts each user through UserUtil, leaving a null user as null instead of calling the
 * converter. Every method writes into the target it is given and returns that same instance.
 * String-id variants convert between UUID and its text form, while long-id variants copy the id
 * unchanged. Every field is overwritten, including with nulls from the source.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.ActionByBaseLongIdEntityProperties;
import com.privora.core.entities.ActionByBaseLongIdEntityWithOptionalCreatedByAndUpdatedByProperties;
import com.privora.core.entities.ActionByBaseStringIdEntityProperties;
import com.privora.core.entities.BaseLongIdEntityProperties;
import com.privora.core.entities.BaseStringIdEntityProperties;
import com.privora.core.entities.dto.ActionByBaseLongIdDtoProperties;
import com.privora.core.entities.dto.ActionByBaseStringIdDtoProperties;
import com.privora.core.entities.dto.BaseLongIdDtoProperties;
import com.privora.core.entities.dto.BaseStringIdDtoProperties;

import java.util.Optional;
import java.util.UUID;

public class BasePropertiesUtil {

  private BasePropertiesUtil() {
  }

  /**
   * Overload for entities of the optional created-by/updated-by type. Java picks it from the
   * entity's declared type at compile time, and the base fields come from the buildBaseDtoFrom
   * overload for that same type.
   */
  public static ActionByBaseLongIdDtoProperties
  buildActionBaseDtoFrom(ActionByBaseLongIdDtoProperties dtoTarget,
                         ActionByBaseLongIdEntityWithOptionalCreatedByAndUpdatedByProperties fromEntity) {
    // Base fields are written before the user fields, so the returned target holds both.
    buildBaseDtoFrom(dtoTarget, fromEntity);
    // Optional.ofNullable skips UserUtil when the user is null, so an entity with no creator
    // yields a null createdBy rather than an exception.
    dtoTarget.setCreatedBy(Optional.ofNullable(fromEntity.getCreatedBy())
        .map(UserUtil::buildActionByDtoFrom).orElse(null));
    dtoTarget.setUpdatedBy(Optional.ofNullable(fromEntity.getUpdatedBy())
        .map(UserUtil::buildActionByDtoFrom).orElse(null));
    return dtoTarget;
  }

  /**
   * Same copy for entities declared as the plain long-id action-by type; only the static parameter
   * type differs from the overload above.
   */
  public static ActionByBaseLongIdDtoProperties
  buildActionBaseDtoFrom(ActionByBaseLongIdDtoProperties dtoTarget,
                         ActionByBaseLongIdEntityProperties fromEntity) {
    buildBaseDtoFrom(dtoTarget, fromEntity);
    dtoTarget.setCreatedBy(Optional.ofNullable(fromEntity.getCreatedBy())
        .map(UserUtil::buildActionByDtoFrom).orElse(null));
    dtoTarget.setUpdatedBy(Optional.ofNullable(fromEntity.getUpdatedBy())
        .map(UserUtil::buildActionByDtoFrom).orElse(null));
    return dtoTarget;
  }

  /**
   * String-id variant: its base step turns the entity's UUID id into text before the two users are
   * mapped.
   */
  public static ActionByBaseStringIdDtoProperties
  buildActionBaseDtoFrom(ActionByBaseStringIdDtoProperties dtoTarget,
                         ActionByBaseStringIdEntityProperties fromEntity) {
    buildBaseDtoFrom(dtoTarget, fromEntity);
    dtoTarget.setCreatedBy(Optional.ofNullable(fromEntity.getCreatedBy())
        .map(UserUtil::buildActionByDtoFrom).orElse(null));
    dtoTarget.setUpdatedBy(Optional.ofNullable(fromEntity.getUpdatedBy())
        .map(UserUtil::buildActionByDtoFrom).orElse(null));
    return dtoTarget;
  }

  //@formatter:off
  public static BaseLongIdDtoProperties
  buildBaseDtoFrom(BaseLongIdDtoProperties dtoTarget,
                   ActionByBaseLongIdEntityWithOptionalCreatedByAndUpdatedByProperties
            fromEntity) {
    //@formatter:on
    dtoTarget.setId(fromEntity.getId());
    // Base copy for the optional-audit entity type: the id, the status and both dates go across as
    // they are, and no user fields are touched.
    dtoTarget.setStatus(fromEntity.getStatus());
    dtoTarget.setCreatedDate(fromEntity.getCreatedDate());
    dtoTarget.setUpdatedDate(fromEntity.getUpdatedDate());
    return dtoTarget;
  }

  /**
   * Same base copy for plain long-id entities; a separate overload is needed because the two
   * entity interfaces are distinct parameter types.
   */
  public static BaseLongIdDtoProperties
  buildBaseDtoFrom(BaseLongIdDtoProperties dtoTarget, BaseLongIdEntityProperties fromEntity) {
    dtoTarget.setId(fromEntity.getId());
    dtoTarget.setStatus(fromEntity.getStatus());
    dtoTarget.setCreatedDate(fromEntity.getCreatedDate());
    dtoTarget.setUpdatedDate(fromEntity.getUpdatedDate());
    return dtoTarget;
  }

  public static BaseStringIdDtoProperties
  buildBaseDtoFrom(BaseStringIdDtoProperties dtoTarget, BaseStringIdEntityProperties fromEntity) {
    // A null UUID gives a null DTO id; otherwise UUID.toString gives the 36-character hyphenated
    // form.
    dtoTarget.setId(Optional.ofNullable(fromEntity.getId())
        .map(UUID::toString).orElse(null));
    dtoTarget.setStatus(fromEntity.getStatus());
    dtoTarget.setCreatedDate(fromEntity.getCreatedDate());
    dtoTarget.setUpdatedDate(fromEntity.getUpdatedDate());
    return dtoTarget;
  }


  //@formatter:off
  public static ActionByBaseLongIdEntityWithOptionalCreatedByAndUpdatedByProperties
  buildActionBaseEntityFrom(ActionByBaseLongIdEntityWithOptionalCreatedByAndUpdatedByProperties entityTarget,
                            ActionByBaseLongIdDtoProperties fromDto) {
    //@formatter:on
    buildBaseEntityFrom(entityTarget, fromDto);
    // Reverse direction: DTO users become entities through UserUtil.buildActionByEntityFrom, and a
    // null DTO user stays null on the entity.
    entityTarget.setCreatedBy(Optional.ofNullable(fromDto.getCreatedBy())
        .map(UserUtil::buildActionByEntityFrom).orElse(null));
    entityTarget.setUpdatedBy(Optional.ofNullable(fromDto.getUpdatedBy())
        .map(UserUtil::buildActionByEntityFrom).orElse(null));
    return entityTarget;
  }

  /**
   * Entity-from-DTO overload for plain long-id action-by entities; the base fields come from
   * buildBaseEntityFrom for long ids.
   */
  public static ActionByBaseLongIdEntityProperties
  buildActionBaseEntityFrom(ActionByBaseLongIdEntityProperties entityTarget,
                            ActionByBaseLongIdDtoProperties fromDto) {
    buildBaseEntityFrom(entityTarget, fromDto);
    entityTarget.setCreatedBy(Optional.ofNullable(fromDto.getCreatedBy())
        .map(UserUtil::buildActionByEntityFrom).orElse(null));
    entityTarget.setUpdatedBy(Optional.ofNullable(fromDto.getUpdatedBy())
        .map(UserUtil::buildActionByEntityFrom).orElse(null));
    return entityTarget;
  }

  /**
   * String-id reverse copy: its base step parses the DTO's text id back into a UUID before mapping
   * the users.
   */
  public static ActionByBaseStringIdEntityProperties
  buildActionBaseEntityFrom(ActionByBaseStringIdEntityProperties entityTarget,
                            ActionByBaseStringIdDtoProperties fromDto) {
    buildBaseEntityFrom(entityTarget, fromDto);
    entityTarget.setCreatedBy(Optional.ofNullable(fromDto.getCreatedBy())
        .map(UserUtil::buildActionByEntityFrom).orElse(null));
    entityTarget.setUpdatedBy(Optional.ofNullable(fromDto.getUpdatedBy())
        .map(UserUtil::buildActionByEntityFrom).orElse(null));
    return entityTarget;
  }

  /**
   * Copies id, status and dates from the DTO unchanged, replacing whatever the target entity held
   * before.
   */
  public static BaseLongIdEntityProperties
  buildBaseEntityFrom(BaseLongIdEntityProperties entityTarget, BaseLongIdDtoProperties fromDto) {
    entityTarget.setId(fromDto.getId());
    entityTarget.setStatus(fromDto.getStatus());
    entityTarget.setCreatedDate(fromDto.getCreatedDate());
    entityTarget.setUpdatedDate(fromDto.getUpdatedDate());
    return entityTarget;
  }

  public static BaseStringIdEntityProperties
  buildBaseEntityFrom(BaseStringIdEntityProperties entityTarget, BaseStringIdDtoProperties fromDto) {
    // UUID.fromString throws IllegalArgumentException on text that is not in UUID form, such as
    // "abc", while a null id passes through as null.
    entityTarget.setId(Optional.ofNullable(fromDto.getId()).map(UUID::fromString).orElse(null));
    entityTarget.setStatus(fromDto.getStatus());
    entityTarget.setCreatedDate(fromDto.getCreatedDate());
    entityTarget.setUpdatedDate(fromDto.getUpdatedDate());
    return entityTarget;
  }

}
