/*
 * Defines the shared columns of box balance history records as a JPA mapped superclass. Each row
 * ties a change type, the box balance and the managing user to the amounts before and after the
 * change. Lombok generates accessors, constructors and id-only equality.
 */
package com.privora.core.entities;

import com.privora.core.entities.boxbalance.BoxBalanceHistoryType;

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
 * The common properties for BoxBalance history
 */
@MappedSuperclass
@Data
@EqualsAndHashCode(of = "id")
@AllArgsConstructor
@NoArgsConstructor
public abstract class CommonBoxBalanceHistoryProperties implements Serializable {


    /**
     * The id is identity-generated and stays null until the row is inserted; equals and hashCode
     * read only this field.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Long id;
    /**
     * The type is stored as the enum constant's name rather than its ordinal.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    protected BoxBalanceHistoryType type;
    @ManyToOne @NotNull
    protected BoxBalance boxBalance;
    @ManyToOne @NotNull
    protected User managerUser;
    @NotNull
    protected Double previousAmount;
    @NotNull
    protected Double currentAmount;
    /**
     * The difference is kept as its own required column; nothing in this class derives it from the
     * previous and current amounts.
     */
    @NotNull
    protected Double diffAmount;
    @NotNull
    protected Instant createdDate;


}
