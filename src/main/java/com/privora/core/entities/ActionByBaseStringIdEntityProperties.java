package com.privora.core.entities;

import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Base properties plus the users who created and last updated the row.
 */
@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public abstract class ActionByBaseStringIdEntityProperties extends BaseStringIdEntityProperties {

    /**
     * Both users are required, but no constructor here sets them, so they must be set before
     * validation passes.
     */
    @ManyToOne
    @NotNull
    protected User createdBy;

    @ManyToOne
    @NotNull
    protected User updatedBy;

}
