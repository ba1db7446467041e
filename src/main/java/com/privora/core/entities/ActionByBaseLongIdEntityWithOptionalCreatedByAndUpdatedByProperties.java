/*
 * Same mapping as the required-user base, but createdBy and updatedBy carry no @NotNull, so
 * validation accepts a row with either link null. Entities that can exist before any user, such as
 * Company and User, extend it.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Instant;

/**
 * Base properties plus the users who created and last updated the row, either of which may be
 * absent.
 */
@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public abstract class ActionByBaseLongIdEntityWithOptionalCreatedByAndUpdatedByProperties extends BaseLongIdEntityProperties {

    @ManyToOne
    protected User createdBy;

    @ManyToOne
    protected User updatedBy;

    public ActionByBaseLongIdEntityWithOptionalCreatedByAndUpdatedByProperties(Long id, StatusDefinedValue status,
            Instant createdDate, Instant updatedDate, User createdBy, User updatedBy) {
        super(id, status, createdDate, updatedDate);
        this.createdBy = createdBy;
        this.updatedBy = updatedBy;
    }

}
