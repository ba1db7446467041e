/*
 * Maps a row of the orders_to_sync table: one order's amounts, flags, order and syncer ids, two
 * timestamps and a sync status, on top of an inherited base entity. Instances are mutable beans
 * that are filled by the full constructor or by setters. equals, hashCode and toString read every
 * field through the getters. Equality first calls the superclass and then compares all eleven
 * fields declared here, so two instances match only if every value and the inherited state agree.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

@Entity
@Table(name = "orders_to_sync")
public class OrderToSync extends ActionByBaseLongIdEntityToSyncWithOptionalCreatedByAndUpdatedByProperties {

    private Long boxBalanceId;

    @NotNull
    private Instant transactionDate;

    /**
     * The amounts are Double, so arithmetic is binary floating point (0.1 + 0.2 is not exactly
     * 0.3). Double.equals compares bit patterns, so 0.0 and -0.0 differ while NaN equals NaN.
     */
    @NotNull
    private Double paidAmount;

    @NotNull
    private Double returnedAmount;

    @NotNull
    private Double totalAmount;

    @NotNull
    private Boolean testing;

    @NotNull
    private Boolean lateConfirm;

    @NotNull
    private Long orderId;

    @NotNull
    private Instant syncCreatedDate;

    @NotNull
    private Long offlineSyncerId;

    /**
     * The status is stored as the enum constant's name, not its ordinal. Reordering the
     * StatusDefinedValue constants keeps stored rows valid, but renaming a constant breaks the
     * match with existing rows.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private StatusDefinedValue syncStatus;

    /**
     * Arguments come in field-declaration order, which is not the order equals uses. Swapping two
     * values of the same type, such as paidAmount and returnedAmount or orderId and
     * offlineSyncerId, still compiles and is not detected.
     */
    public OrderToSync(Long boxBalanceId, Instant transactionDate, Double paidAmount, Double returnedAmount, Double totalAmount, Boolean testing, Boolean lateConfirm, Long orderId, Instant syncCreatedDate, Long offlineSyncerId, StatusDefinedValue syncStatus) {
        this.boxBalanceId = boxBalanceId;
        this.transactionDate = transactionDate;
        this.paidAmount = paidAmount;
        this.returnedAmount = returnedAmount;
        this.totalAmount = totalAmount;
        this.testing = testing;
        this.lateConfirm = lateConfirm;
        this.orderId = orderId;
        this.syncCreatedDate = syncCreatedDate;
        this.offlineSyncerId = offlineSyncerId;
        this.syncStatus = syncStatus;
    }

    /**
     * JPA needs this no-argument constructor to create instances when it loads rows; every field
     * starts out null.
     */
    public OrderToSync() {
    }

    public Long getBoxBalanceId() {
        return this.boxBalanceId;
    }

    public Instant getTransactionDate() {
        return this.transactionDate;
    }

    public Double getPaidAmount() {
        return this.paidAmount;
    }

    public Double getReturnedAmount() {
        return this.returnedAmount;
    }

    public Double getTotalAmount() {
        return this.totalAmount;
    }

    public Boolean getTesting() {
        return this.testing;
    }

    public Boolean getLateConfirm() {
        return this.lateConfirm;
    }

    public Long getOrderId() {
        return this.orderId;
    }

    public Instant getSyncCreatedDate() {
        return this.syncCreatedDate;
    }

    public Long getOfflineSyncerId() {
        return this.offlineSyncerId;
    }

    public StatusDefinedValue getSyncStatus() {
        return this.syncStatus;
    }

    public void setBoxBalanceId(Long boxBalanceId) {
        this.boxBalanceId = boxBalanceId;
    }

    public void setTransactionDate(Instant transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setPaidAmount(Double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void setReturnedAmount(Double returnedAmount) {
        this.returnedAmount = returnedAmount;
    }

    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTesting(Boolean testing) {
        this.testing = testing;
    }

    public void setLateConfirm(Boolean lateConfirm) {
        this.lateConfirm = lateConfirm;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public void setSyncCreatedDate(Instant syncCreatedDate) {
        this.syncCreatedDate = syncCreatedDate;
    }

    public void setOfflineSyncerId(Long offlineSyncerId) {
        this.offlineSyncerId = offlineSyncerId;
    }

    public void setSyncStatus(StatusDefinedValue syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * The checks run in this order: identity, type, canEqual so a subclass can refuse, superclass
     * equality, then each field declared here. The first mismatch returns false.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OrderToSync)) return false;
        final OrderToSync other = (OrderToSync) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        final Object this$boxBalanceId = this.getBoxBalanceId();
        final Object other$boxBalanceId = other.getBoxBalanceId();
        if (this$boxBalanceId == null ? other$boxBalanceId != null : !this$boxBalanceId.equals(other$boxBalanceId))
            return false;
        final Object this$paidAmount = this.getPaidAmount();
        final Object other$paidAmount = other.getPaidAmount();
        if (this$paidAmount == null ? other$paidAmount != null : !this$paidAmount.equals(other$paidAmount))
            return false;
        final Object this$returnedAmount = this.getReturnedAmount();
        final Object other$returnedAmount = other.getReturnedAmount();
        if (this$returnedAmount == null ? other$returnedAmount != null : !this$returnedAmount.equals(other$returnedAmount))
            return false;
        final Object this$totalAmount = this.getTotalAmount();
        final Object other$totalAmount = other.getTotalAmount();
        if (this$totalAmount == null ? other$totalAmount != null : !this$totalAmount.equals(other$totalAmount))
            return false;
        final Object this$testing = this.getTesting();
        final Object other$testing = other.getTesting();
        if (this$testing == null ? other$testing != null : !this$testing.equals(other$testing)) return false;
        final Object this$lateConfirm = this.getLateConfirm();
        final Object other$lateConfirm = other.getLateConfirm();
        if (this$lateConfirm == null ? other$lateConfirm != null : !this$lateConfirm.equals(other$lateConfirm))
            return false;
        final Object this$orderId = this.getOrderId();
        final Object other$orderId = other.getOrderId();
        if (this$orderId == null ? other$orderId != null : !this$orderId.equals(other$orderId)) return false;
        final Object this$offlineSyncerId = this.getOfflineSyncerId();
        final Object other$offlineSyncerId = other.getOfflineSyncerId();
        if (this$offlineSyncerId == null ? other$offlineSyncerId != null : !this$offlineSyncerId.equals(other$offlineSyncerId))
            return false;
        // The two Instant fields are compared after the ids. Instant equality needs the same
        // seconds and nanoseconds, so one moment stored at a different precision does not match.
        final Object this$transactionDate = this.getTransactionDate();
        final Object other$transactionDate = other.getTransactionDate();
        if (this$transactionDate == null ? other$transactionDate != null : !this$transactionDate.equals(other$transactionDate))
            return false;
        final Object this$syncCreatedDate = this.getSyncCreatedDate();
        final Object other$syncCreatedDate = other.getSyncCreatedDate();
        if (this$syncCreatedDate == null ? other$syncCreatedDate != null : !this$syncCreatedDate.equals(other$syncCreatedDate))
            return false;
        final Object this$syncStatus = this.getSyncStatus();
        final Object other$syncStatus = other.getSyncStatus();
        if (this$syncStatus == null ? other$syncStatus != null : !this$syncStatus.equals(other$syncStatus))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OrderToSync;
    }

    /**
     * The hash starts from the superclass hash and folds in each field as result*59 + fieldHash,
     * using 43 for null. For example, a super hash of 1 and boxBalanceId 2 give 1*59+2 = 61 after
     * the first field. The hash reads mutable fields, so changing one while the object is in a
     * HashSet or is a HashMap key leaves it in the wrong bucket.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $boxBalanceId = this.getBoxBalanceId();
        result = result * PRIME + ($boxBalanceId == null ? 43 : $boxBalanceId.hashCode());
        final Object $paidAmount = this.getPaidAmount();
        result = result * PRIME + ($paidAmount == null ? 43 : $paidAmount.hashCode());
        final Object $returnedAmount = this.getReturnedAmount();
        result = result * PRIME + ($returnedAmount == null ? 43 : $returnedAmount.hashCode());
        final Object $totalAmount = this.getTotalAmount();
        result = result * PRIME + ($totalAmount == null ? 43 : $totalAmount.hashCode());
        final Object $testing = this.getTesting();
        result = result * PRIME + ($testing == null ? 43 : $testing.hashCode());
        final Object $lateConfirm = this.getLateConfirm();
        result = result * PRIME + ($lateConfirm == null ? 43 : $lateConfirm.hashCode());
        final Object $orderId = this.getOrderId();
        result = result * PRIME + ($orderId == null ? 43 : $orderId.hashCode());
        final Object $offlineSyncerId = this.getOfflineSyncerId();
        result = result * PRIME + ($offlineSyncerId == null ? 43 : $offlineSyncerId.hashCode());
        final Object $transactionDate = this.getTransactionDate();
        result = result * PRIME + ($transactionDate == null ? 43 : $transactionDate.hashCode());
        final Object $syncCreatedDate = this.getSyncCreatedDate();
        result = result * PRIME + ($syncCreatedDate == null ? 43 : $syncCreatedDate.hashCode());
        // Enum hashCode is identity-based, so this term, and therefore the whole result, can
        // differ between JVM runs. The hash should not be stored or compared across processes.
        final Object $syncStatus = this.getSyncStatus();
        result = result * PRIME + ($syncStatus == null ? 43 : $syncStatus.hashCode());
        return result;
    }

    /**
     * Only the fields declared here are printed, not the inherited ones, so two instances that
     * print the same text can still be unequal.
     */
    public String toString() {
        return "OrderToSync(boxBalanceId=" + this.getBoxBalanceId() + ", transactionDate=" + this.getTransactionDate() + ", paidAmount=" + this.getPaidAmount() + ", returnedAmount=" + this.getReturnedAmount() + ", totalAmount=" + this.getTotalAmount() + ", testing=" + this.getTesting() + ", lateConfirm=" + this.getLateConfirm() + ", orderId=" + this.getOrderId() + ", syncCreatedDate=" + this.getSyncCreatedDate() + ", offlineSyncerId=" + this.getOfflineSyncerId() + ", syncStatus=" + this.getSyncStatus() + ")";
    }
}
