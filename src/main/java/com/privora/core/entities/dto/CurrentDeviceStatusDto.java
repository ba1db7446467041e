/*
 * Carries one device's current state for output: its status, the device, point of sale and company
 * it links to, report and audit times, and money totals. Jackson leaves out null fields and the
 * three Instant fields, while the Str getters turn each total into text with "0" for null and the
 * AsDate getters expose the times as java.util.Date. Identity rests on id alone.
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.status.StatusDefinedValue;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

/**
 * Equality and hash code compare only id, so two instances with the same id but different totals
 * are equal, and two with null ids are equal too.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CurrentDeviceStatusDto {

    @JsonIgnore
    private Instant createdDate;

    @JsonIgnore
    private Instant updatedDate;

    private StatusDefinedValue status;

    private String deviceStatus;

    private Long elapsedTimeInStatus;

    private Long id;

    private DeviceDto device;

    private PosDto pos;

    private CompanyDto company;

    @JsonIgnore
    private Instant latestReportDate;

    private Double totalAmountIn;
    private Double totalAmountOut;
    private Double benefits;
    private Double benefitsPercentage;

    /**
     * Double.toString builds the text, so 12.5 becomes "12.5", ten million comes out in exponent
     * form as "1.0E7", and a null total becomes "0" rather than "null".
     */
    public String getTotalAmountInStr() {
        return Optional.ofNullable(totalAmountIn).map(Object::toString).orElse("0");
    }
    public String getTotalAmountOutStr() {
        return Optional.ofNullable(totalAmountOut).map(Object::toString).orElse("0");
    }
    public String getBenefitsInStr() {
        return Optional.ofNullable(benefits).map(Object::toString).orElse("0");
    }
    public String getBenefitsPercentageStr() {
        return Optional.ofNullable(benefitsPercentage).map(Object::toString).orElse("0");
    }

    public Date getLatestReportInstantAsDate() {
        return Optional.ofNullable(latestReportDate).map(Date::from).orElse(null);
    }

    public Date getCreatedInstantAsDate() {
        return Optional.ofNullable(createdDate).map(Date::from).orElse(null);
    }
    public Date getUpdatedInstantAsDate() {
        return Optional.ofNullable(updatedDate).map(Date::from).orElse(null);
    }

    /**
     * Parameters follow the field declaration order, so positional callers must keep it; swapping
     * two of the Double totals would still compile.
     */
    public CurrentDeviceStatusDto(Instant createdDate, Instant updatedDate, StatusDefinedValue status, String deviceStatus, Long elapsedTimeInStatus, Long id, DeviceDto device, PosDto pos, CompanyDto company, Instant latestReportDate, Double totalAmountIn, Double totalAmountOut, Double benefits, Double benefitsPercentage) {
        this.createdDate = createdDate;
        this.updatedDate = updatedDate;
        this.status = status;
        this.deviceStatus = deviceStatus;
        this.elapsedTimeInStatus = elapsedTimeInStatus;
        this.id = id;
        this.device = device;
        this.pos = pos;
        this.company = company;
        this.latestReportDate = latestReportDate;
        this.totalAmountIn = totalAmountIn;
        this.totalAmountOut = totalAmountOut;
        this.benefits = benefits;
        this.benefitsPercentage = benefitsPercentage;
    }

}
