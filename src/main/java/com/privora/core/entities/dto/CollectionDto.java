/*
 * Carries one collection record (amounts, credit counters, related order, device, collector,
 * users, point of sale, shift and company, plus lifecycle timestamps) for JSON output that leaves
 * out null fields. Lombok generates the accessors, and equality also runs through the superclass's
 * equals. Helper getters turn nullable numbers into strings that default to "0", turn Instant
 * timestamps into Date, and derive benefit and amount difference from the stored totals. Jackson's
 * default getter detection also serializes these public getX helpers.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.status.StatusDefinedValue;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * NON_NULL drops null fields, but the Str helpers never return null, so their properties are
 * always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@EqualsAndHashCode(callSuper = true)
public class CollectionDto extends ActionByBaseLongIdDtoProperties {
    private OrderDetailDto orderDetail;
    private OrderDetailDto lastDeviceOrderDetail;
    private CollectorDto collector;
    private DeviceDto device;
    private Double collectorCommissionPercentage;
    private Double collectorCommissionAmount;
    private Double initialHopperAmount;
    private Double gaveAwayAmount;
    private Double collectedAmount;
    private Integer totalCreditsIn;
    private Integer totalCreditsOut;
    private Integer totalCollectedCreditsIn;
    private Integer totalCollectedCreditsOut;
    private Double totalAmountIn;
    private Double totalAmountOut;
    private Double totalToDeliver;
    /**
     * The raw Instant timestamps are hidden from JSON; their Date forms reach output through the
     * AsDate getters below.
     */
    @JsonIgnore
    private Instant transactionDate;
    @JsonIgnore
    private Instant pendingTransactionDate;
    @JsonIgnore
    private Instant approvedTransactionDate;
    @JsonIgnore
    private Instant deniedTransactionDate;
    private UserDto approvedBy;
    private UserDto deniedBy;
    private PosDto pos;
    private ShiftScheduleDto shiftSchedule;
    private CompanyDto company;
    private Boolean testing;
    /**
     * The all-args constructor stores the caller's list reference without copying, so later
     * changes to that list show up here.
     */
    private List<OrderDetailDto> orderDetails;

    /**
     * Only the superclass fields are set. Every field of this class stays null, so each Str getter
     * returns "0" and getBenefit returns 0.0.
     */
    public CollectionDto(Long id, StatusDefinedValue status, Instant createdDate,
                         Instant updatedDate, UserDto createdBy, UserDto updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }

    /**
     * A null value becomes the literal "0"; otherwise toString is used, so 100.0 gives "100.0" and
     * an Integer 7 gives "7". Zero therefore prints as "0" when missing but as "0.0" when stored
     * as a Double.
     */
    public String getTotalToDeliverStr() {
        return Optional.ofNullable(totalToDeliver).map(Object::toString).orElse("0");
    }
    public String getCollectorCommissionPercentageStr() { return Optional.ofNullable(collectorCommissionPercentage).map(Object::toString).orElse("0"); }
    public String getCollectorCommissionAmountStr() { return Optional.ofNullable(collectorCommissionAmount).map(Object::toString).orElse("0"); }
    public String getInitialHopperAmountStr() { return Optional.ofNullable(initialHopperAmount).map(Object::toString).orElse("0"); }
    public String getTotalCollectedCreditsInStr() {
        return Optional.ofNullable(totalCollectedCreditsIn).map(Object::toString).orElse("0");
    }
    public String getTotalCollectedCreditsOutStr() {
        return Optional.ofNullable(totalCollectedCreditsOut).map(Object::toString).orElse("0");
    }
    public String getGaveAwayAmountStr() {
        return Optional.ofNullable(gaveAwayAmount).map(Object::toString).orElse("0");
    }
    public String getCollectedAmountStr() {
        return Optional.ofNullable(collectedAmount).map(Object::toString).orElse("0");
    }
    public String getTotalCreditsInStr() {
        return Optional.ofNullable(totalCreditsIn).map(Object::toString).orElse("0");
    }
    public String getTotalCreditsOutStr() {
        return Optional.ofNullable(totalCreditsOut).map(Object::toString).orElse("0");
    }
    public String getTotalAmountInStr() {
        return Optional.ofNullable(totalAmountIn).map(Object::toString).orElse("0");
    }
    public String getTotalAmountOutStr() {
        return Optional.ofNullable(totalAmountOut).map(Object::toString).orElse("0");
    }
    /**
     * A null timestamp stays null. Date.from throws IllegalArgumentException for an Instant
     * outside Date's range.
     */
    public Date getTransactionInstantAsDate() {
        return Optional.ofNullable(transactionDate).map(Date::from).orElse(null);
    }
    public Date getPendingTransactionInstantAsDate() {
        return Optional.ofNullable(pendingTransactionDate).map(Date::from).orElse(null);
    }
    public Date getApprovedTransactionInstantAsDate() {
        return Optional.ofNullable(approvedTransactionDate).map(Date::from).orElse(null);
    }
    public Date getDeniedTransactionInstantAsDate() {
        return Optional.ofNullable(deniedTransactionDate).map(Date::from).orElse(null);
    }
    /**
     * Missing totals count as 0. For example, in 150.0 and out 40.0 give 110.0, and out null gives
     * 150.0. The result is negative when more went out than came in.
     */
    public Double getBenefit() {
        return Optional.ofNullable(totalAmountIn).orElse(0D) - Optional.ofNullable(totalAmountOut).orElse(0D);
    }
    /**
     * Only the size of the benefit is used. For example, collected 100.0 with in 40.0 and out
     * 150.0 gives benefit -110.0, abs 110.0, diff -10.0. A profit and a loss of the same size give
     * the same difference.
     */
    public Double getAmountDiff() {
        return Optional.ofNullable(collectedAmount).orElse(0D) - Math.abs(getBenefit());
    }

    /**
     * This constructor makes an implicit super() call, so the id, status and audit fields
     * inherited from the superclass keep their defaults.
     */
    public CollectionDto(OrderDetailDto orderDetail, OrderDetailDto lastDeviceOrderDetail, CollectorDto collector, DeviceDto device, Double collectorCommissionPercentage, Double collectorCommissionAmount, Double initialHopperAmount, Double gaveAwayAmount, Double collectedAmount, Integer totalCreditsIn, Integer totalCreditsOut, Integer totalCollectedCreditsIn, Integer totalCollectedCreditsOut, Double totalAmountIn, Double totalAmountOut, Double totalToDeliver, Instant transactionDate, Instant pendingTransactionDate, Instant approvedTransactionDate, Instant deniedTransactionDate, UserDto approvedBy, UserDto deniedBy, PosDto pos, ShiftScheduleDto shiftSchedule, CompanyDto company, Boolean testing, List<OrderDetailDto> orderDetails) {
        this.orderDetail = orderDetail;
        this.lastDeviceOrderDetail = lastDeviceOrderDetail;
        this.collector = collector;
        this.device = device;
        this.collectorCommissionPercentage = collectorCommissionPercentage;
        this.collectorCommissionAmount = collectorCommissionAmount;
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
     * The no-arg constructor lets Jackson create an instance before filling it through setters.
     */
    public CollectionDto() {
    }
}
