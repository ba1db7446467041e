/*
 * JPA entity for one sale transaction: paid, returned and total amounts and a date, tied to a box
 * balance, with line items and one-to-one links to a user record and a point-of-sale record.
 * Lombok generates accessors, and equals and hashCode that also include the inherited base fields.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Data
@EqualsAndHashCode(callSuper=true)
public class OrderMaster extends ActionByNullableBaseEntityProperties {
	@ManyToOne
	private BoxBalance boxBalance;

	@NotNull
	private Instant transactionDate;

	@NotNull
	private Double paidAmount;

	@NotNull
	private Double returnedAmount;

	@NotNull
	private Double totalAmount;

	/**
	 * The orderMaster field on OrderDetail owns this link, so adding to this list alone does not
	 * persist it.
	 */
	@OneToMany(mappedBy="orderMaster")
	private List<OrderDetail> orderDetails = new ArrayList<>();

	@OneToOne(mappedBy = "orderMaster")
	private OrderMasterUser orderMasterUser;

	@OneToOne(mappedBy = "orderMaster")
	private OrderMasterPos orderMasterPos;


	/**
	 * Sets only the inherited base fields, so the amounts and date stay null and fail the NotNull
	 * checks until set.
	 */
	public OrderMaster(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate, User createdBy, User updatedBy) {
		super(id, status, createdDate, updatedDate, createdBy, updatedBy);
	}

	/**
	 * Stores the given list as is, replacing the default empty list, so passing null leaves
	 * orderDetails null.
	 */
	public OrderMaster(BoxBalance boxBalance, Instant transactionDate, Double paidAmount, Double returnedAmount, Double totalAmount, List<OrderDetail> orderDetails, OrderMasterUser orderMasterUser, OrderMasterPos orderMasterPos) {
		this.boxBalance = boxBalance;
		this.transactionDate = transactionDate;
		this.paidAmount = paidAmount;
		this.returnedAmount = returnedAmount;
		this.totalAmount = totalAmount;
		this.orderDetails = orderDetails;
		this.orderMasterUser = orderMasterUser;
		this.orderMasterPos = orderMasterPos;
	}

	/**
	 * JPA needs this no-arg constructor to build the entity when loading it.
	 */
	public OrderMaster() {
	}
}
