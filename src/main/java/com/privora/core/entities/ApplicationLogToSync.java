/*
 * JPA entity for table application_logs_to_sync that holds a copy of an application log entry plus
 * sync bookkeeping: the source log's id, when the sync row was created, an optional syncer id and
 * a status. Equality and hash code use only the generated id, and Lombok's @Data supplies getters
 * and setters for every field.
 */
package com.privora.core.entities;

import com.privora.core.entities.log.ApplicationActionType;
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

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.time.Instant;

@Entity
@Table(name = "application_logs_to_sync")
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ApplicationLogToSync
        implements Serializable {

    /**
     * The database fills this identity column on insert, so a new instance has a null id and its
     * hash code changes once it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    @NotNull
    private String filePath;
    @NotNull
    private String functionFullPath;
    @NotNull
    private String realm;
    private String webPage;

    /**
     * Stored as the enum constant's name, so renaming a constant makes existing rows fail to load,
     * while reordering constants is harmless.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private ApplicationActionType actionType;
    @NotNull
    @Enumerated(EnumType.STRING)
    private Severity severity;

    private Long userId;
    private Long deviceId;
    private Long companyId;

    private String parameters;
    private String response;
    @NotNull
    private String title;
    private String message;
    @NotNull
    private Instant createdDate;

    /**
     * References the source application log by id, separate from this row's own generated id.
     */
    @NotNull
    private Long applicationLogId;

    @NotNull
    private Instant syncCreatedDate;

    private Long offlineSyncerId; //optional
    @NotNull
    @Enumerated(EnumType.STRING)
    private StatusDefinedValue syncStatus;

    public ApplicationLogToSync(Long id, String filePath,
            String functionFullPath,
            String realm,
            String webPage,
            ApplicationActionType actionType,
            Severity severity,
            Long userId,
            Long deviceId,
            Long companyId,
            String parameters,
            String response,
            String title,
            String message,
            Instant createdDate,
            Long applicationLogId,
            Instant syncCreatedDate,
            Long offlineSyncerId,
            StatusDefinedValue syncStatus) {
        this.id = id;

        this.filePath = filePath;
        this.functionFullPath = functionFullPath;
        this.realm = realm;
        this.webPage = webPage;
        this.actionType = actionType;
        this.severity = severity;
        this.userId = userId;
        this.deviceId = deviceId;
        this.companyId = companyId;
        this.parameters = parameters;
        this.response = response;
        this.title = title;
        this.message = message;
        this.createdDate = createdDate;

        this.applicationLogId = applicationLogId;
        this.syncCreatedDate = syncCreatedDate;
        this.offlineSyncerId = offlineSyncerId;
        this.syncStatus = syncStatus;
    }

    public ApplicationLogToSync() {

    }

}
