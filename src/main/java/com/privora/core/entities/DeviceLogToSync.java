/*
 * JPA entity for table device_logs_to_sync that holds one device log entry (action type, severity,
 * title, message, optional parameters and response) plus the same sync bookkeeping fields as the
 * location copy: source log id, offline syncer id, sync creation time and status.
 */
package com.privora.core.entities;

import com.privora.core.entities.log.DeviceActionType;
import com.privora.core.entities.log.Severity;
import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.time.Instant;

/**
 * Equality rests on id alone, so unsaved rows with a null id are all equal and collide in
 * hash-based sets.
 */
@Getter
@Setter
@Entity
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode( of = "id" )
@ToString
@Table(name = "device_logs_to_sync")
public class DeviceLogToSync  implements Serializable {

    @Id
    @GeneratedValue( strategy = GenerationType.IDENTITY )
    private Long id;

    @NotNull
    private String deviceSerial;
    @NotNull
    private Long deviceId;
    private Long companyId;
    @NotNull
    private String functionFullPath;
    @NotNull
    private String realm;
    /**
     * Stored by constant name rather than ordinal, so reordering the enum is harmless but renaming
     * a constant is not.
     */
    @NotNull
    @Enumerated( EnumType.STRING )
    private DeviceActionType actionType;

    @NotNull
    @Enumerated( EnumType.STRING )
    private Severity severity;

    private String parameters;
    private String response;
    @NotNull
    private String title;
    private String message;

    @NotNull
    private Long deviceTimestamp;

    @NotNull
    private Instant createdDate;

    @NotNull
    private Long deviceLogId;

    @NotNull
    private Instant syncCreatedDate;

    @NotNull
    private Long offlineSyncerId;

    @NotNull
    @Enumerated( EnumType.STRING )
    private StatusDefinedValue syncStatus;

}
