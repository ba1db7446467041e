package com.privora.core.entities;

import jakarta.persistence.MappedSuperclass;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Base properties of a row queued for sync; the creating and updating users, kept by id, may be
 * absent.
 */
@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class ActionByBaseLongIdEntityToSyncWithOptionalCreatedByAndUpdatedByProperties extends BaseLongIdEntityProperties {

    /**
     * Both ids may be null, so validation accepts a row with no recorded users.
     */
    protected Long createdById;

    protected Long updatedById;

}
