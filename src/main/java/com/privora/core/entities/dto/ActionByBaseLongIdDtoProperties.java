/*
 * Dto counterpart of the entity audit base, holding the creating and updating users as UserDto. It
 * has no validation annotations, so any field may be null.
 */
package com.privora.core.entities.dto;

import com.privora.core.entities.status.StatusDefinedValue;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Instant;

/**
 * Base dto properties plus the users who created and last updated the entity.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public abstract class ActionByBaseLongIdDtoProperties extends BaseLongIdDtoProperties {

    protected UserDto createdBy;

    protected UserDto updatedBy;

    /**
     * Chains to the base all-args constructor for id, status and dates, then sets both users.
     */
    public ActionByBaseLongIdDtoProperties(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate,
            UserDto createdBy, UserDto updatedBy) {
        super(id, status, createdDate, updatedDate);
        this.createdBy = createdBy;
        this.updatedBy = updatedBy;
    }

}
