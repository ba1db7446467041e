package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * JPA entity for the offline_syncers table: one run of the offline syncer, keyed by a UUID.
 */
@Entity
@Table(name = "offline_syncers")
@Data
@EqualsAndHashCode(callSuper = true)
public class OfflineSyncer extends BaseStringIdEntityProperties {

}
