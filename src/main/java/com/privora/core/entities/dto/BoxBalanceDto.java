/*
 * Carries a box balance's opening, closing and reopening times, its amounts, and its user, pos,
 * shift schedule and company, on top of the id, status and audit fields of the base class. The
 * Instant timestamps are excluded from JSON by @JsonIgnore. The hand-written *AsDate getters turn
 * them into Date values, so serialized output carries only the Date form, and a Date set directly
 * is still returned when its Instant is null. Null fields are dropped from JSON, while the *Str
 * getters turn a null amount into "0".
 */
package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.status.StatusDefinedValue;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BoxBalanceDto extends ActionByBaseLongIdDtoProperties {


    protected Boolean reopen;

    /**
     * Not serialized itself; it reaches JSON only through getReOpenedDateAsDate.
     */
    @JsonIgnore
    protected Instant reOpenedDate;


    protected Date reOpenedDateAsDate;

    @JsonIgnore
    protected Instant reClosedDate;


    protected Date reClosedDateAsDate;

    private Boolean isOpened;

    private Boolean isClosed;

    @JsonIgnore
    private Instant openingTime;

    @JsonIgnore
    private Instant closingTime;


    private Date openingTimeAsDate;


    private Date closingTimeAsDate;

    private Double openingAmount;

    private Double currentAmount;

    private Double totalPaidAmount;

    private Double totalReturnedAmount;

    private Double totalSoldAmount;

    private Double closingAmount;

    private UserDto user;

    private PosDto pos;

    private ShiftScheduleDto shiftSchedule;

    private CompanyDto company;


    /**
     * Fills only the base-class fields; every field declared in this class stays null until set.
     */
    public BoxBalanceDto(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate, UserDto createdBy, UserDto updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }

    // The *AsDate getters prefer the Instant value and fall back to the stored Date
    public Date getOpeningTimeAsDate() {
        // When both are set, the Instant wins, so a Date set alone stops being returned once
        // openingTime is assigned.
        return Optional.ofNullable(openingTime).map(Date::from).orElse(openingTimeAsDate);
    }

    public Date getClosingTimeAsDate() {
        return Optional.ofNullable(closingTime).map(Date::from).orElse(closingTimeAsDate);
    }

    public String getOpeningAmountStr() {
        // A null amount yields "0" rather than an absent value; otherwise Double.toString applies,
        // so 150 gives "150.0".
        return Optional.ofNullable(openingAmount).map(Object::toString).orElse("0");
    }


    public String getCurrentAmountStr() {
        return Optional.ofNullable(currentAmount).map(Object::toString).orElse("0");
    }

    public Date getReOpenedDateAsDate() {
        return Optional.ofNullable(reOpenedDate).map(Date::from).orElse(reOpenedDateAsDate);
    }


    public Date getReClosedDateAsDate() {
        return Optional.ofNullable(reClosedDate).map(Date::from).orElse(reClosedDateAsDate);
    }
}
