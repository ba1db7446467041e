/*
 * Root mapped superclass for long-keyed entities: the database assigns the id on insert, and
 * validation requires status, createdDate and updatedDate to be non-null. Lombok supplies
 * accessors, the no-args and all-args constructors, and equality over all four fields.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.Instant;

/**
 * Id, status and audit dates shared by the entities keyed by a generated long id.
 */
@MappedSuperclass
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class BaseLongIdEntityProperties implements Serializable {

    /**
     * With IDENTITY the id stays null until the insert runs, so two unsaved instances are compared
     * only by their other fields.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Long id;

    /**
     * Stored as the constant's name rather than its ordinal, so renaming a StatusDefinedValue
     * constant leaves rows already stored unmappable.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    protected StatusDefinedValue status;

    @NotNull
    protected Instant createdDate;

    @NotNull
    protected Instant updatedDate;

}
