/*
 * Counterpart of the long-keyed base for UUID-keyed entities, where the persistence provider
 * generates the key. It has only a no-args constructor, so subclasses fill fields through setters.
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

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;

/**
 * Id, status and audit dates shared by the entities keyed by a generated UUID.
 */
@MappedSuperclass
@Data
@NoArgsConstructor
public abstract class BaseStringIdEntityProperties implements Serializable {

    /**
     * Stays null until the entity is persisted. The string-id dtos carry this value as text.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    protected UUID id;

    /**
     * Stored by enum name, as in the long-keyed base.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    protected StatusDefinedValue status;

    @NotNull
    protected Instant createdDate;

    @NotNull
    protected Instant updatedDate;

}
