/*
 * Maps a row of order_details_to_sync: an order detail's order, type, quantity, amount,
 * late-confirm flag and optional processed collection, plus its sync metadata, on top of the
 * inherited id and audit properties.
 */
package com.privora.core.entities;

import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.time.Instant;

/**
 * Equality compares all ten fields declared here, including the nullable processedCollectionId,
 * and also calls the superclass's equals and hashCode. Changing any of these fields after putting
 * the entity in a hash set hides it there.
 */
@Getter
@Setter
@ToString
@Entity
@Table(name = "order_details_to_sync")
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(of = {"orderId", "orderDetailType", "quantity", "amount", "lateConfirm", "processedCollectionId",
        "orderDetailId", "offlineSyncerId", "syncCreatedDate", "syncStatus"}, callSuper = true)
public class OrderDetailToSync extends ActionByBaseLongIdEntityToSyncWithOptionalCreatedByAndUpdatedByProperties {

    @NotNull
    private Long orderId;
    @NotNull
    @Enumerated(EnumType.STRING)
    private OrderDetailTypeDefinedValue orderDetailType;
    @NotNull
    private Integer quantity;
    @NotNull
    private Double amount;
    @NotNull
    private Boolean lateConfirm;
    // The only field declared here without @NotNull, so it may be null.
    private Long processedCollectionId;
    @NotNull
    private Long orderDetailId;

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
