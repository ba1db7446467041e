/*
 * Defines the shared columns of application log records as a JPA mapped superclass, so each entity
 * extending it maps these fields into its own table. Lombok supplies accessors, both constructors
 * and equality built only on id.
 */
package com.privora.core.entities;

import com.privora.core.entities.log.ApplicationActionType;
import com.privora.core.entities.log.Severity;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.Instant;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * CommonApplication log Definitions
 */
@MappedSuperclass
@Data
@EqualsAndHashCode(of = "id")
@AllArgsConstructor
@NoArgsConstructor
public abstract class CommonApplicationLogProperties implements Serializable {

    /**
     * The database assigns the id on insert, so it stays null until the entity is persisted.
     * Because equality uses only id, unsaved entries with null ids compare equal.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Long id;



    @NotNull
    protected String filePath;

    @NotNull
    protected String functionFullPath;
    @NotNull
    protected String realm;
    protected String webPage;
    /**
     * Both enums are stored by constant name, so renaming a constant changes the text that gets
     * written.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    protected ApplicationActionType actionType;
    @NotNull
    @Enumerated(EnumType.STRING)
    protected Severity severity;
    /**
     * These links carry no NotNull, so an entry may lack a user, device or company.
     */
    @ManyToOne
    protected User user;
    @ManyToOne
    protected Device device;
    @ManyToOne
    protected Company company;
    protected String parameters;
    protected String response;
    @NotNull
    protected String title;
    protected String message;
    @NotNull
    protected Instant createdDate;

}
