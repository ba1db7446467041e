/*
 * Mapped superclass that adds required many-to-one links to the User who created the row and the
 * User who last updated it, on top of the inherited id, status and audit dates. Lombok generates
 * the accessors, and its equality includes the inherited fields.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Instant;


/**
 * Base properties plus the users who created and last updated the row.
 */
@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public abstract class ActionByBaseLongIdEntityProperties extends BaseLongIdEntityProperties {

    @ManyToOne
    @NotNull
    protected User createdBy;

    @ManyToOne
    @NotNull
    protected User updatedBy;

    /**
     * Hands id, status and both dates to the superclass all-args constructor before setting the
     * two users. The no-args constructor stays available for JPA.
     */
    public ActionByBaseLongIdEntityProperties(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate,
            User createdBy, User updatedBy) {
        super(id, status, createdDate, updatedDate);
        this.createdBy = createdBy;
        this.updatedBy = updatedBy;
    }

}
