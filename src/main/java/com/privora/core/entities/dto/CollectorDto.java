package com.privora.core.entities.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.privora.core.entities.status.StatusDefinedValue;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Equality includes the inherited id, status, dates and actors as well as the fields below but the
 * device links, which point back here. Null fields are left out of the JSON, as is each device
 * link's collector, but every Str getter still reports "0" for a null amount.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CollectorDto extends ActionByBaseLongIdDtoProperties {
    private UserDto user;
    private Double maxAmountToGiveAway;
    private Double maxAmountToCollect;
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JsonIgnoreProperties(value = "collector", allowSetters = true)
    private List<CollectorDeviceDto> collectorDevices = new ArrayList<>();

    public CollectorDto(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate, UserDto createdBy, UserDto updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }
    /**
     * A null limit reads as "0", so an unset limit and an explicit zero print the same; a set
     * value uses Double formatting, e.g. 50.0 gives "50.0".
     */
    public String getMaxAmountToGiveAwayStr() {
        return Optional.ofNullable(maxAmountToGiveAway).map(Object::toString).orElse("0");
    }
    public String getMaxAmountToCollectStr() {
        return Optional.ofNullable(maxAmountToCollect).map(Object::toString).orElse("0");
    }

    /**
     * Stores the given list itself, so passing null replaces the empty default list and leaves
     * collectorDevices null.
     */
    public CollectorDto(UserDto user, Double maxAmountToGiveAway, Double maxAmountToCollect, List<CollectorDeviceDto> collectorDevices) {
        this.user = user;
        this.maxAmountToGiveAway = maxAmountToGiveAway;
        this.maxAmountToCollect = maxAmountToCollect;
        this.collectorDevices = collectorDevices;
    }
}
