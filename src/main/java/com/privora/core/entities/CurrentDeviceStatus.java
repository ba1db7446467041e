/*
 * JPA entity for the current_devices_status table, holding one device's latest status, its last
 * report time and its running in and out totals, linked many-to-one to its Device, Pos and
 * Company.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Instant;

@Entity
@Table(name = "current_devices_status")
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@AllArgsConstructor
@NoArgsConstructor
public class CurrentDeviceStatus {


    @NotNull
    private Instant createdDate;

    @NotNull
    private Instant updatedDate;

    @Enumerated(EnumType.STRING)
    @NotNull
    private StatusDefinedValue status;


    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    @ManyToOne
    @NotNull
    private Device device;

    @ManyToOne
    @NotNull
    private Pos pos;

    @ManyToOne
    @NotNull
    private Company company;

    @NotNull
    private Instant latestReportDate;

    @NotNull
    private Double totalAmountIn;

    @NotNull
    private Double totalAmountOut;

}
