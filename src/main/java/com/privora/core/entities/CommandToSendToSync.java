/*
 * JPA entity stored in the commands_to_send_to_sync table, one row per command queued for an
 * offline syncer, linking a command id to the target device's id and serial, plus a sync status
 * and a command type; its id and other shared fields come from the superclass.
 */
package com.privora.core.entities;

import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Instant;

@Entity
@Table(name = "commands_to_send_to_sync")
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class CommandToSendToSync extends  ActionByBaseLongIdEntityToSyncProperties{


    @NotNull
    private Long commandToSendId;

    @NotNull
    private Instant syncCreatedDate;

    @NotNull
    private Long offlineSyncerId;


    /**
     * Stored by constant name, so renaming a constant breaks rows that already exist.
     */
    @Enumerated(EnumType.STRING)
    @NotNull
    private StatusDefinedValue syncStatus;

    private String command;

    @NotNull
    private Long deviceId;

    @NotNull
    private String deviceSerial;


    private Long orderDetailId;

    @NotNull
    private Boolean testing;

    @Enumerated(EnumType.STRING)
    @NotNull
    private DeviceCommandTypeDefinedValue commandType;


}
