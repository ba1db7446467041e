/*
 * Maps order_detail_devices_synced, adding to the inherited synced properties one required id of a
 * device to-sync row, stored as a plain Long rather than a mapped association.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "order_detail_devices_synced")
@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@EqualsAndHashCode(callSuper = true)
public class OrderDetailDeviceSynced extends CommonSyncedProperties {
        
        @NotNull
        private Long orderDetailDeviceToSyncId;
        
}
