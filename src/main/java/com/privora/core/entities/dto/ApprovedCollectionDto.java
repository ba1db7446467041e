/*
 * Holds one approved collection as a flat record: the point of sale, the collector, the accountant
 * and the device involved, together with the money and credit totals, the collector's commission
 * and the benefits. An instance is built in one of two ways. The six-argument constructor forwards
 * base record metadata to the superclass, while the long constructor fills only this class's own
 * fields. The String getters turn nullable numbers into text that falls back to "0", and the Date
 * getter exposes the approval instant as java.util.Date while the raw instant is kept out of JSON.
 * Equality, hashing and toString cover every own field, and equality and hashing are chained to
 * the superclass.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

/**
 * Informacion de las colectas aprobadas.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApprovedCollectionDto extends ActionByBaseLongIdDtoProperties {

    /**
     * Identifier of the approved collection this row describes; it is kept apart from the
     * inherited id, and equals compares both.
     */
    private Long collectionId;

    /**
     * The point of sale's id and name are stored side by side, and nothing here checks that they
     * match each other.
     */
    private Long posId;
    private String posName;

    /**
     * The collector's name, last name and full name are each set on their own, and no code in this
     * class builds the full name from the other two.
     */
    private Long collectorId;
    private String collectorName;
    private String collectorLastName;
    private String collectorFullName;

    /**
     * The accountant's fields follow the same rule as the collector's: the full name is stored as
     * given and is never derived.
     */
    private Long accountantId;
    private String accountantName;
    private String accountantLastName;
    private String accountantFullName;

    /**
     * The device is identified by both a numeric id and a serial string, and both take part in
     * equals and hashCode.
     */
    private Long deviceId;
    private String deviceName;
    private String deviceSerial;

    /**
     * Jackson leaves this instant out of JSON in both directions because it is ignored here and on
     * its setter; clients see it only through getApprovedTransactionInstantAsDate.
     */
    @JsonIgnore
    private Instant approvedTransactionDate;

    /**
     * Money amounts are boxed Doubles and may be null; the matching Str getters show null as "0".
     */
    private Double collectedAmount;
    private Double initialHopperAmount;

    /**
     * Credit totals are whole-number Integers, so their Str forms never contain a decimal point,
     * for example 150 becomes "150".
     */
    private Integer totalCollectedCreditsIn;
    private Integer totalCollectedCreditsOut;

    private Double gaveAwayAmount;

    /**
     * The commission percentage and the commission amount are stored on their own, and this class
     * never computes one from the other.
     */
    private Double collectorCommissionPercentage;
    private Double collectorCommissionAmount;

    /**
     * Benefits is a stored value, not computed here from the collected, given-away or commission
     * amounts.
     */
    private Double benefits;

    /**
     * Fills only the inherited metadata (id, status, timestamps, creating and updating users);
     * every field of this class stays null until its setter is called.
     */
    public ApprovedCollectionDto(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate, UserDto createdBy, UserDto updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }

    /**
     * Turns the percentage into text with Double.toString, so 12.5 gives "12.5", 10 gives "10.0"
     * and null gives "0" with no decimal. Under Jackson's default getter detection this also shows
     * up in JSON as collectorCommissionPercentageStr, and because it is never null, NON_NULL never
     * drops it.
     */
    public String getCollectorCommissionPercentageStr() {
        return Optional.ofNullable(collectorCommissionPercentage).map(Object::toString).orElse("0");
    }

    /**
     * Follows the same rule as the other Str getters: a null amount becomes "0", and any other
     * value goes through Double.toString.
     */
    public String getCollectorCommissionAmountStr() {
        return Optional.ofNullable(collectorCommissionAmount).map(Object::toString).orElse("0");
    }

    /**
     * A hopper amount of 200.0 gives "200.0", while a null one gives "0".
     */
    public String getInitialHopperAmountStr() {
        return Optional.ofNullable(initialHopperAmount).map(Object::toString).orElse("0");
    }

    /**
     * Integer.toString gives plain digits; for example 37 becomes "37", and a null total becomes
     * "0".
     */
    public String getTotalCollectedCreditsInStr() {
        return Optional.ofNullable(totalCollectedCreditsIn).map(Object::toString).orElse("0");
    }

    public String getTotalCollectedCreditsOutStr() {
        return Optional.ofNullable(totalCollectedCreditsOut).map(Object::toString).orElse("0");
    }

    /**
     * Double.toString switches to scientific notation from 10^7 upward, so 12345678.0 is rendered
     * as "1.2345678E7", and callers that show this text should expect that form.
     */
    public String getGaveAwayAmountStr() {
        return Optional.ofNullable(gaveAwayAmount).map(Object::toString).orElse("0");
    }

    /**
     * The collected amount as text, or "0" when it has not been set.
     */
    public String getCollectedAmountStr() {
        return Optional.ofNullable(collectedAmount).map(Object::toString).orElse("0");
    }

    /**
     * Converts the ignored instant to java.util.Date, for example for JSON or for templates that
     * expect Date. It returns null when no approval instant is set, and then NON_NULL leaves the
     * property out of JSON.
     */
    public Date getApprovedTransactionInstantAsDate() {
        return Optional.ofNullable(approvedTransactionDate).map(Date::from).orElse(null);
    }

    /**
     * Benefits as text, built by the same null-to-"0" rule as the other Str getters.
     */
    public String getBenefitsStr() {
        return Optional.ofNullable(benefits).map(Object::toString).orElse("0");
    }

    /**
     * Sets all twenty-three own fields in declaration order, so the argument order has to match
     * exactly. The superclass is built by its no-argument constructor, so none of the inherited
     * metadata is set here.
     */
    public ApprovedCollectionDto(Long collectionId, Long posId, String posName, Long collectorId, String collectorName, String collectorLastName, String collectorFullName, Long accountantId, String accountantName, String accountantLastName, String accountantFullName, Long deviceId, String deviceName, String deviceSerial, Instant approvedTransactionDate, Double collectedAmount, Double initialHopperAmount, Integer totalCollectedCreditsIn, Integer totalCollectedCreditsOut, Double gaveAwayAmount, Double collectorCommissionPercentage, Double collectorCommissionAmount, Double benefits) {
        this.collectionId = collectionId;
        this.posId = posId;
        this.posName = posName;
        this.collectorId = collectorId;
        this.collectorName = collectorName;
        this.collectorLastName = collectorLastName;
        this.collectorFullName = collectorFullName;
        this.accountantId = accountantId;
        this.accountantName = accountantName;
        this.accountantLastName = accountantLastName;
        this.accountantFullName = accountantFullName;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceSerial = deviceSerial;
        this.approvedTransactionDate = approvedTransactionDate;
        this.collectedAmount = collectedAmount;
        this.initialHopperAmount = initialHopperAmount;
        this.totalCollectedCreditsIn = totalCollectedCreditsIn;
        this.totalCollectedCreditsOut = totalCollectedCreditsOut;
        this.gaveAwayAmount = gaveAwayAmount;
        this.collectorCommissionPercentage = collectorCommissionPercentage;
        this.collectorCommissionAmount = collectorCommissionAmount;
        this.benefits = benefits;
    }

    /**
     * A no-argument constructor that Jackson can use when it reads this DTO from JSON without a
     * creator annotation.
     */
    public ApprovedCollectionDto() {
    }

    public Long getCollectionId() {
        return this.collectionId;
    }

    public Long getPosId() {
        return this.posId;
    }

    public String getPosName() {
        return this.posName;
    }

    public Long getCollectorId() {
        return this.collectorId;
    }

    public String getCollectorName() {
        return this.collectorName;
    }

    public String getCollectorLastName() {
        return this.collectorLastName;
    }

    public String getCollectorFullName() {
        return this.collectorFullName;
    }

    public Long getAccountantId() {
        return this.accountantId;
    }

    public String getAccountantName() {
        return this.accountantName;
    }

    public String getAccountantLastName() {
        return this.accountantLastName;
    }

    public String getAccountantFullName() {
        return this.accountantFullName;
    }

    public Long getDeviceId() {
        return this.deviceId;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDeviceSerial() {
        return this.deviceSerial;
    }

    /**
     * Still returns the raw instant for Java callers, even though JSON never includes it.
     */
    public Instant getApprovedTransactionDate() {
        return this.approvedTransactionDate;
    }

    public Double getCollectedAmount() {
        return this.collectedAmount;
    }

    public Double getInitialHopperAmount() {
        return this.initialHopperAmount;
    }

    public Integer getTotalCollectedCreditsIn() {
        return this.totalCollectedCreditsIn;
    }

    public Integer getTotalCollectedCreditsOut() {
        return this.totalCollectedCreditsOut;
    }

    public Double getGaveAwayAmount() {
        return this.gaveAwayAmount;
    }

    public Double getCollectorCommissionPercentage() {
        return this.collectorCommissionPercentage;
    }

    public Double getCollectorCommissionAmount() {
        return this.collectorCommissionAmount;
    }

    public Double getBenefits() {
        return this.benefits;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public void setPosId(Long posId) {
        this.posId = posId;
    }

    public void setPosName(String posName) {
        this.posName = posName;
    }

    public void setCollectorId(Long collectorId) {
        this.collectorId = collectorId;
    }

    public void setCollectorName(String collectorName) {
        this.collectorName = collectorName;
    }

    public void setCollectorLastName(String collectorLastName) {
        this.collectorLastName = collectorLastName;
    }

    public void setCollectorFullName(String collectorFullName) {
        this.collectorFullName = collectorFullName;
    }

    public void setAccountantId(Long accountantId) {
        this.accountantId = accountantId;
    }

    public void setAccountantName(String accountantName) {
        this.accountantName = accountantName;
    }

    public void setAccountantLastName(String accountantLastName) {
        this.accountantLastName = accountantLastName;
    }

    public void setAccountantFullName(String accountantFullName) {
        this.accountantFullName = accountantFullName;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    /**
     * This ignore matches the field's, so incoming JSON cannot set the approval instant.
     */
    @JsonIgnore
    public void setApprovedTransactionDate(Instant approvedTransactionDate) {
        this.approvedTransactionDate = approvedTransactionDate;
    }

    public void setCollectedAmount(Double collectedAmount) {
        this.collectedAmount = collectedAmount;
    }

    public void setInitialHopperAmount(Double initialHopperAmount) {
        this.initialHopperAmount = initialHopperAmount;
    }

    public void setTotalCollectedCreditsIn(Integer totalCollectedCreditsIn) {
        this.totalCollectedCreditsIn = totalCollectedCreditsIn;
    }

    public void setTotalCollectedCreditsOut(Integer totalCollectedCreditsOut) {
        this.totalCollectedCreditsOut = totalCollectedCreditsOut;
    }

    public void setGaveAwayAmount(Double gaveAwayAmount) {
        this.gaveAwayAmount = gaveAwayAmount;
    }

    public void setCollectorCommissionPercentage(Double collectorCommissionPercentage) {
        this.collectorCommissionPercentage = collectorCommissionPercentage;
    }

    public void setCollectorCommissionAmount(Double collectorCommissionAmount) {
        this.collectorCommissionAmount = collectorCommissionAmount;
    }

    public void setBenefits(Double benefits) {
        this.benefits = benefits;
    }

    /**
     * Value equality over every own field, after the symmetric canEqual check and superclass
     * equality have passed, so two rows with the same data but different inherited metadata are
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ApprovedCollectionDto)) return false;
        final ApprovedCollectionDto other = (ApprovedCollectionDto) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass narrows it:
        // the subclass can reject a plain ApprovedCollectionDto even though instanceof passed
        // here.
        if (!other.canEqual((Object) this)) return false;
        // Superclass equality is checked before any own field, so a difference there settles the
        // result at once.
        if (!super.equals(o)) return false;
        // Identifiers are compared first, then amounts, then names, and last the instant; this
        // order only affects how soon a mismatch returns.
        final Object this$collectionId = this.getCollectionId();
        final Object other$collectionId = other.getCollectionId();
        if (this$collectionId == null ? other$collectionId != null : !this$collectionId.equals(other$collectionId))
            return false;
        final Object this$posId = this.getPosId();
        final Object other$posId = other.getPosId();
        if (this$posId == null ? other$posId != null : !this$posId.equals(other$posId)) return false;
        final Object this$collectorId = this.getCollectorId();
        final Object other$collectorId = other.getCollectorId();
        if (this$collectorId == null ? other$collectorId != null : !this$collectorId.equals(other$collectorId))
            return false;
        final Object this$accountantId = this.getAccountantId();
        final Object other$accountantId = other.getAccountantId();
        if (this$accountantId == null ? other$accountantId != null : !this$accountantId.equals(other$accountantId))
            return false;
        final Object this$deviceId = this.getDeviceId();
        final Object other$deviceId = other.getDeviceId();
        if (this$deviceId == null ? other$deviceId != null : !this$deviceId.equals(other$deviceId)) return false;
        // Double.equals compares bit patterns, so NaN equals NaN but 0.0 and -0.0 are not equal.
        final Object this$collectedAmount = this.getCollectedAmount();
        final Object other$collectedAmount = other.getCollectedAmount();
        if (this$collectedAmount == null ? other$collectedAmount != null : !this$collectedAmount.equals(other$collectedAmount))
            return false;
        final Object this$initialHopperAmount = this.getInitialHopperAmount();
        final Object other$initialHopperAmount = other.getInitialHopperAmount();
        if (this$initialHopperAmount == null ? other$initialHopperAmount != null : !this$initialHopperAmount.equals(other$initialHopperAmount))
            return false;
        final Object this$totalCollectedCreditsIn = this.getTotalCollectedCreditsIn();
        final Object other$totalCollectedCreditsIn = other.getTotalCollectedCreditsIn();
        if (this$totalCollectedCreditsIn == null ? other$totalCollectedCreditsIn != null : !this$totalCollectedCreditsIn.equals(other$totalCollectedCreditsIn))
            return false;
        final Object this$totalCollectedCreditsOut = this.getTotalCollectedCreditsOut();
        final Object other$totalCollectedCreditsOut = other.getTotalCollectedCreditsOut();
        if (this$totalCollectedCreditsOut == null ? other$totalCollectedCreditsOut != null : !this$totalCollectedCreditsOut.equals(other$totalCollectedCreditsOut))
            return false;
        final Object this$gaveAwayAmount = this.getGaveAwayAmount();
        final Object other$gaveAwayAmount = other.getGaveAwayAmount();
        if (this$gaveAwayAmount == null ? other$gaveAwayAmount != null : !this$gaveAwayAmount.equals(other$gaveAwayAmount))
            return false;
        final Object this$collectorCommissionPercentage = this.getCollectorCommissionPercentage();
        final Object other$collectorCommissionPercentage = other.getCollectorCommissionPercentage();
        if (this$collectorCommissionPercentage == null ? other$collectorCommissionPercentage != null : !this$collectorCommissionPercentage.equals(other$collectorCommissionPercentage))
            return false;
        final Object this$collectorCommissionAmount = this.getCollectorCommissionAmount();
        final Object other$collectorCommissionAmount = other.getCollectorCommissionAmount();
        if (this$collectorCommissionAmount == null ? other$collectorCommissionAmount != null : !this$collectorCommissionAmount.equals(other$collectorCommissionAmount))
            return false;
        final Object this$benefits = this.getBenefits();
        final Object other$benefits = other.getBenefits();
        if (this$benefits == null ? other$benefits != null : !this$benefits.equals(other$benefits)) return false;
        // Strings are compared exactly, so names that differ only in letter case or in surrounding
        // spaces make the rows unequal.
        final Object this$posName = this.getPosName();
        final Object other$posName = other.getPosName();
        if (this$posName == null ? other$posName != null : !this$posName.equals(other$posName)) return false;
        final Object this$collectorName = this.getCollectorName();
        final Object other$collectorName = other.getCollectorName();
        if (this$collectorName == null ? other$collectorName != null : !this$collectorName.equals(other$collectorName))
            return false;
        final Object this$collectorLastName = this.getCollectorLastName();
        final Object other$collectorLastName = other.getCollectorLastName();
        if (this$collectorLastName == null ? other$collectorLastName != null : !this$collectorLastName.equals(other$collectorLastName))
            return false;
        final Object this$collectorFullName = this.getCollectorFullName();
        final Object other$collectorFullName = other.getCollectorFullName();
        if (this$collectorFullName == null ? other$collectorFullName != null : !this$collectorFullName.equals(other$collectorFullName))
            return false;
        final Object this$accountantName = this.getAccountantName();
        final Object other$accountantName = other.getAccountantName();
        if (this$accountantName == null ? other$accountantName != null : !this$accountantName.equals(other$accountantName))
            return false;
        final Object this$accountantLastName = this.getAccountantLastName();
        final Object other$accountantLastName = other.getAccountantLastName();
        if (this$accountantLastName == null ? other$accountantLastName != null : !this$accountantLastName.equals(other$accountantLastName))
            return false;
        final Object this$accountantFullName = this.getAccountantFullName();
        final Object other$accountantFullName = other.getAccountantFullName();
        if (this$accountantFullName == null ? other$accountantFullName != null : !this$accountantFullName.equals(other$accountantFullName))
            return false;
        final Object this$deviceName = this.getDeviceName();
        final Object other$deviceName = other.getDeviceName();
        if (this$deviceName == null ? other$deviceName != null : !this$deviceName.equals(other$deviceName))
            return false;
        final Object this$deviceSerial = this.getDeviceSerial();
        final Object other$deviceSerial = other.getDeviceSerial();
        if (this$deviceSerial == null ? other$deviceSerial != null : !this$deviceSerial.equals(other$deviceSerial))
            return false;
        // Instant equality compares both seconds and nanoseconds, so two instants that differ by
        // one nanosecond are not equal.
        final Object this$approvedTransactionDate = this.getApprovedTransactionDate();
        final Object other$approvedTransactionDate = other.getApprovedTransactionDate();
        if (this$approvedTransactionDate == null ? other$approvedTransactionDate != null : !this$approvedTransactionDate.equals(other$approvedTransactionDate))
            return false;
        return true;
    }

    /**
     * Returns true only for this type and its subclasses; equals calls it on the other object to
     * enforce symmetry.
     */
    @Override
    protected boolean canEqual(Object other) {
        return other instanceof ApprovedCollectionDto;
    }

    /**
     * Mixes in exactly the fields that equals compares, starting from the superclass hash, so
     * equal objects always hash the same.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running result by 59 and adds the field's hash, and int
        // overflow wraps around silently, which the hash contract allows.
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $collectionId = this.getCollectionId();
        // A null field adds 43 rather than 0, so a null collectionId and one whose hash is 0 give
        // different contributions.
        result = result * PRIME + ($collectionId == null ? 43 : $collectionId.hashCode());
        final Object $posId = this.getPosId();
        result = result * PRIME + ($posId == null ? 43 : $posId.hashCode());
        final Object $collectorId = this.getCollectorId();
        result = result * PRIME + ($collectorId == null ? 43 : $collectorId.hashCode());
        final Object $accountantId = this.getAccountantId();
        result = result * PRIME + ($accountantId == null ? 43 : $accountantId.hashCode());
        final Object $deviceId = this.getDeviceId();
        result = result * PRIME + ($deviceId == null ? 43 : $deviceId.hashCode());
        final Object $collectedAmount = this.getCollectedAmount();
        result = result * PRIME + ($collectedAmount == null ? 43 : $collectedAmount.hashCode());
        final Object $initialHopperAmount = this.getInitialHopperAmount();
        result = result * PRIME + ($initialHopperAmount == null ? 43 : $initialHopperAmount.hashCode());
        final Object $totalCollectedCreditsIn = this.getTotalCollectedCreditsIn();
        result = result * PRIME + ($totalCollectedCreditsIn == null ? 43 : $totalCollectedCreditsIn.hashCode());
        final Object $totalCollectedCreditsOut = this.getTotalCollectedCreditsOut();
        result = result * PRIME + ($totalCollectedCreditsOut == null ? 43 : $totalCollectedCreditsOut.hashCode());
        final Object $gaveAwayAmount = this.getGaveAwayAmount();
        result = result * PRIME + ($gaveAwayAmount == null ? 43 : $gaveAwayAmount.hashCode());
        final Object $collectorCommissionPercentage = this.getCollectorCommissionPercentage();
        result = result * PRIME + ($collectorCommissionPercentage == null ? 43 : $collectorCommissionPercentage.hashCode());
        final Object $collectorCommissionAmount = this.getCollectorCommissionAmount();
        result = result * PRIME + ($collectorCommissionAmount == null ? 43 : $collectorCommissionAmount.hashCode());
        final Object $benefits = this.getBenefits();
        result = result * PRIME + ($benefits == null ? 43 : $benefits.hashCode());
        final Object $posName = this.getPosName();
        result = result * PRIME + ($posName == null ? 43 : $posName.hashCode());
        final Object $collectorName = this.getCollectorName();
        result = result * PRIME + ($collectorName == null ? 43 : $collectorName.hashCode());
        final Object $collectorLastName = this.getCollectorLastName();
        result = result * PRIME + ($collectorLastName == null ? 43 : $collectorLastName.hashCode());
        final Object $collectorFullName = this.getCollectorFullName();
        result = result * PRIME + ($collectorFullName == null ? 43 : $collectorFullName.hashCode());
        final Object $accountantName = this.getAccountantName();
        result = result * PRIME + ($accountantName == null ? 43 : $accountantName.hashCode());
        final Object $accountantLastName = this.getAccountantLastName();
        result = result * PRIME + ($accountantLastName == null ? 43 : $accountantLastName.hashCode());
        final Object $accountantFullName = this.getAccountantFullName();
        result = result * PRIME + ($accountantFullName == null ? 43 : $accountantFullName.hashCode());
        final Object $deviceName = this.getDeviceName();
        result = result * PRIME + ($deviceName == null ? 43 : $deviceName.hashCode());
        final Object $deviceSerial = this.getDeviceSerial();
        result = result * PRIME + ($deviceSerial == null ? 43 : $deviceSerial.hashCode());
        final Object $approvedTransactionDate = this.getApprovedTransactionDate();
        result = result * PRIME + ($approvedTransactionDate == null ? 43 : $approvedTransactionDate.hashCode());
        return result;
    }

    /**
     * Lists every own field in declaration order, with null shown as "null". It includes the raw
     * approval instant and the people's names, and leaves out the inherited fields.
     */
    @Override
    public String toString() {
        return "ApprovedCollectionDto(collectionId=" + this.getCollectionId() + ", posId=" + this.getPosId() + ", posName=" + this.getPosName() + ", collectorId=" + this.getCollectorId() + ", collectorName=" + this.getCollectorName() + ", collectorLastName=" + this.getCollectorLastName() + ", collectorFullName=" + this.getCollectorFullName() + ", accountantId=" + this.getAccountantId() + ", accountantName=" + this.getAccountantName() + ", accountantLastName=" + this.getAccountantLastName() + ", accountantFullName=" + this.getAccountantFullName() + ", deviceId=" + this.getDeviceId() + ", deviceName=" + this.getDeviceName() + ", deviceSerial=" + this.getDeviceSerial() + ", approvedTransactionDate=" + this.getApprovedTransactionDate() + ", collectedAmount=" + this.getCollectedAmount() + ", initialHopperAmount=" + this.getInitialHopperAmount() + ", totalCollectedCreditsIn=" + this.getTotalCollectedCreditsIn() + ", totalCollectedCreditsOut=" + this.getTotalCollectedCreditsOut() + ", gaveAwayAmount=" + this.getGaveAwayAmount() + ", collectorCommissionPercentage=" + this.getCollectorCommissionPercentage() + ", collectorCommissionAmount=" + this.getCollectorCommissionAmount() + ", benefits=" + this.getBenefits() + ")";
    }
}
