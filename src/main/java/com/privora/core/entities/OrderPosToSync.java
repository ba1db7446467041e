/*
 * Maps a row of order_poses_to_sync as a Lombok-generated JPA entity. Each row holds an order's
 * pos entry with its pos id, name and optional address, plus sync metadata.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.time.Instant;

/**
 * Equality uses only id, so instances whose ids are still null before persisting compare equal.
 */
@Getter
@Setter
@ToString
@Entity
@Table(name = "order_poses_to_sync")
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(of = {"id"})
public class OrderPosToSync implements Serializable {

    // The database's identity column assigns this value on insert, so it stays null until the
    // entity is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @NotNull
    private Long orderId;
    @NotNull
    private Long posId;
    @NotNull
    private String name;
    // Unlike the other data fields, this may be left null.
    private String address;
    @NotNull
    private Long orderPosId;

    /**
     * Common Properties
     */

    @NotNull
    private Instant syncCreatedDate;
    @NotNull
    private Long offlineSyncerId;
    @NotNull
    @Enumerated(EnumType.STRING)
    private StatusDefinedValue syncStatus;


}
