/*
 * Maps one row of order_details_adjustments, recording an adjustment to an order detail. Paired
 * fields hold the amount, paid amount and status to adjust beside their adjusted values, with
 * reason, type and transaction time. Many-to-one links tie it to the order detail, user, point of
 * sale, device and company, while id, status, audit dates and creators are inherited.
 */
package com.privora.core.entities;

import com.privora.core.entities.adjustment.type.AdjustmentTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "order_details_adjustments")
@Data
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@EqualsAndHashCode(callSuper = true)
public class OrderDetailAdjustment extends ActionByBaseLongIdEntityProperties {
        
        @NotNull
	private Instant transactionDate;
        
        @NotNull
        private Double amountToAdjust;
        
        @NotNull
        private Double adjustedAmount;
        
        /**
         * Stored as the constant's name, so renaming a constant breaks mapping of existing rows
         * while reordering constants does not.
         */
        @NotNull
        @Enumerated(EnumType.STRING)
        private StatusDefinedValue statusToAdjust;
        
        @NotNull
        @Enumerated(EnumType.STRING)
        private StatusDefinedValue adjustedStatus;
        
        @NotNull
	private String reason;
        
        @NotNull
        @Enumerated(EnumType.STRING)
        private AdjustmentTypeDefinedValue adjustmentType;
        
        @ManyToOne
        @NotNull
	private OrderDetail orderDetail;
	
	@ManyToOne
        @NotNull
	private User adjustedBy;
        
        @ManyToOne
        @NotNull
        private Pos pos;
        
        @ManyToOne
        @NotNull
        private Device device;
        
        @ManyToOne
        @NotNull
        private Company company;
        
        @NotNull
        private Double paidAmountToAdjust;
        
        @NotNull
        private Double adjustedPaidAmount;
        
        /**
         * Fills only the inherited fields; every field declared here stays null until set, which
         * its NotNull check rejects when validated.
         */
        public OrderDetailAdjustment(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate,
                User createdBy, User updatedBy) {
                super(id, status, createdDate, updatedDate, createdBy, updatedBy);
        }
        
}
