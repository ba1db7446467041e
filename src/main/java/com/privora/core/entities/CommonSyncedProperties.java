package com.privora.core.entities;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import lombok.Data;

import java.io.Serializable;

/**
 * Id of a row that records one queued row as synced.
 */
@MappedSuperclass
@Data
public abstract class CommonSyncedProperties implements Serializable {

    /**
     * With IDENTITY the database assigns the id on insert, so it stays null on a new instance
     * until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Long id;

}
