/*
 * Stores one collection record as a JPA entity in the collections table, tying a collector,
 * device, point of sale, shift schedule and company to the credit and money totals of that
 * collection. Lombok's @Data generates the accessors, and equals and hashCode also take in the
 * fields of the inherited base class. Fields marked @NotNull are checked by Bean Validation, while
 * the pending, approved and denied dates and users may stay null. Related order details are
 * reached through an inverse one-to-many list whose link is owned by the order detail side.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *         This class is used to store collection information
 */
@Entity
@Table(name = "collections")
@Data
@EqualsAndHashCode(callSuper = true)
public class Collection extends ActionByBaseLongIdEntityProperties {

	@OneToOne
	private OrderDetail orderDetail;

	/**
	 * Required, unlike orderDetail above, which may be null.
	 */
	@OneToOne
	@NotNull
	private OrderDetail lastDeviceOrderDetail;

	@ManyToOne
	@NotNull
	private Collector collector;

	@ManyToOne
	@NotNull
	private Device device;

	@NotNull
	private Double collectorCommissionPercentage;

	@NotNull
	private Double initialHopperAmount;

	@NotNull
	private Double gaveAwayAmount;

	@NotNull
	private Double collectedAmount;

	@NotNull
	private Integer totalCreditsIn;

	@NotNull
	private Integer totalCreditsOut;

	@NotNull
	private Integer totalCollectedCreditsIn;

	@NotNull
	private Integer totalCollectedCreditsOut;

	@NotNull
	private Double totalAmountIn;

	@NotNull
	private Double totalAmountOut;

	@NotNull
	private Double totalToDeliver;

	@NotNull
	private Instant transactionDate;
	
	private Instant pendingTransactionDate;

	private Instant approvedTransactionDate;

	private Instant deniedTransactionDate;

	/**
	 * approvedBy and deniedBy may likewise be null.
	 */
	@ManyToOne
	private User approvedBy;

	@ManyToOne
	private User deniedBy;

	@ManyToOne
	@NotNull
	private Pos pos;

	@ManyToOne
	@NotNull
	private ShiftSchedule shiftSchedule;

	@ManyToOne
	@NotNull
	private Company company;

	@NotNull
	private Boolean testing;

	/**
	 * Inverse side of the relation: JPA writes the link from OrderDetail.processedCollection, so
	 * adding to this list alone stores nothing. The list starts empty so callers can add to it
	 * without a null check.
	 */
	@OneToMany(mappedBy = "processedCollection")
	private List<OrderDetail> orderDetails = new ArrayList<OrderDetail>();

	/**
	 * Sets only the inherited id, status and audit fields; every field of this class keeps its
	 * default, so orderDetails is an empty list and the rest are null.
	 */
	public Collection(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate, User createdBy,
			User updatedBy) {
		super(id, status, createdDate, updatedDate, createdBy, updatedBy);
	}

	/**
	 * Fills every field of this class but runs the base class's no-argument constructor, so id,
	 * status and audit fields stay unset; the given orderDetails list replaces the default one as
	 * passed, so null here leaves the field null.
	 */
	public Collection(OrderDetail orderDetail, OrderDetail lastDeviceOrderDetail, Collector collector,
			Device device, Double collectorCommissionPercentage, Double initialHopperAmount,
			Double gaveAwayAmount, Double collectedAmount, Integer totalCreditsIn,
			Integer totalCreditsOut, Integer totalCollectedCreditsIn,
			Integer totalCollectedCreditsOut, Double totalAmountIn, Double totalAmountOut,
			Double totalToDeliver, Instant transactionDate, Instant pendingTransactionDate,
			Instant approvedTransactionDate, Instant deniedTransactionDate, User approvedBy, User deniedBy,
			Pos pos, ShiftSchedule shiftSchedule, Company company,
			Boolean testing, List<OrderDetail> orderDetails) {
		this.orderDetail = orderDetail;
		this.lastDeviceOrderDetail = lastDeviceOrderDetail;
		this.collector = collector;
		this.device = device;
		this.collectorCommissionPercentage = collectorCommissionPercentage;
		this.initialHopperAmount = initialHopperAmount;
		this.gaveAwayAmount = gaveAwayAmount;
		this.collectedAmount = collectedAmount;
		this.totalCreditsIn = totalCreditsIn;
		this.totalCreditsOut = totalCreditsOut;
		this.totalCollectedCreditsIn = totalCollectedCreditsIn;
		this.totalCollectedCreditsOut = totalCollectedCreditsOut;
		this.totalAmountIn = totalAmountIn;
		this.totalAmountOut = totalAmountOut;
		this.totalToDeliver = totalToDeliver;
		this.transactionDate = transactionDate;
		this.pendingTransactionDate = pendingTransactionDate;
		this.approvedTransactionDate = approvedTransactionDate;
		this.deniedTransactionDate = deniedTransactionDate;
		this.approvedBy = approvedBy;
		this.deniedBy = deniedBy;
		this.pos = pos;
		this.shiftSchedule = shiftSchedule;
		this.company = company;
		this.testing = testing;
		this.orderDetails = orderDetails;
	}

	/**
	 * No-argument constructor that JPA needs to create instances when loading rows.
	 */
	public Collection() {
		
	}

}
