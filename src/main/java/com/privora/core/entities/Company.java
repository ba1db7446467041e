package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * JPA entity for the companies table, the owner of users, points of sale, shift schedules and
 * devices. A company exists before its users, so createdBy and updatedBy are optional.
 */
@Entity
@Table(name = "companies")
@Data
@EqualsAndHashCode(callSuper = true)
public class Company extends ActionByBaseLongIdEntityWithOptionalCreatedByAndUpdatedByProperties {

}
