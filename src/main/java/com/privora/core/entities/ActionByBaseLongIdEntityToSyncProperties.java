package com.privora.core.entities;

import jakarta.persistence.MappedSuperclass;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Base properties of a row queued for sync; the creating and updating users are kept by id.
 */
@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class ActionByBaseLongIdEntityToSyncProperties extends BaseLongIdEntityProperties {

    /**
     * Users are held as plain ids, not User links, so no user entity is loaded with the row.
     */
    @NotNull
    protected Long createdById;

    @NotNull
    protected Long updatedById;

}
