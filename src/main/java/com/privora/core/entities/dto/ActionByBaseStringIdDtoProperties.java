package com.privora.core.entities.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Base dto properties plus the users who created and last updated the entity.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public abstract class ActionByBaseStringIdDtoProperties extends BaseStringIdDtoProperties {

    /**
     * No constructor sets these fields. They are filled only through setters.
     */
    protected UserDto createdBy;

    protected UserDto updatedBy;

}
