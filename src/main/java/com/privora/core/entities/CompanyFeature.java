package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * JPA entity for the company_features table: one feature turned on for one company.
 */
@Entity
@Table(name = "company_features")
@Data
@EqualsAndHashCode(callSuper = true)
public class CompanyFeature extends ActionByBaseLongIdEntityProperties {

    /**
     * This is free text with no enum behind it, so any non-null string, even an empty one, passes
     * validation.
     */
    @NotNull
    private String feature;

    /**
     * A feature row cannot exist without its company.
     */
    @ManyToOne
    @NotNull
    private Company company;

}
