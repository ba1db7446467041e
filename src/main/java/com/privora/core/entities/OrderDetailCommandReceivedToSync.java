/*
 * Maps one row of order_detail_commands_received_to_sync without a shared base entity. The related
 * order detail, command and syncer are kept as raw Long ids, not associations, and syncStatus is
 * stored by enum constant name.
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

import java.io.Serializable;
import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "order_detail_commands_received_to_sync")
@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class OrderDetailCommandReceivedToSync implements Serializable {
        
        /**
         * The database assigns the value on insert, so it stays null until the entity is
         * persisted.
         */
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        @EqualsAndHashCode.Include
        private Long id;
	        
	@NotNull
	private Long orderDetailId;
        
        @NotNull
        private Long commandReceivedId;
	
	@NotNull
	private Long orderDetailCommandReceivedId;
        
        @NotNull
	private Instant syncCreatedDate;
        
        @NotNull
	private Long offlineSyncerId;
        
        @NotNull
        @Enumerated(EnumType.STRING)
	private StatusDefinedValue syncStatus;
}
