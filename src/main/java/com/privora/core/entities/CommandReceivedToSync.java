/*
 * Standalone JPA entity for the "commands_received_to_sync" table, with its own database-generated
 * id instead of an inherited base class. It holds the command text, serial, flags, command type
 * and the id of the received command, plus sync data (sync creation time, offline syncer id and
 * sync status) and its own status and creation time. Every column is @NotNull, so validation
 * rejects an instance until all fields are set. The all-arguments constructor fills every field,
 * while the no-argument one leaves them all null. Equality and hashing depend on the id alone.
 */
package com.privora.core.entities;

import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.Instant;

@Entity
@Table(name = "commands_received_to_sync")
public class CommandReceivedToSync implements Serializable {

    /**
     * With IDENTITY the database assigns the id when the row is inserted, so a new instance has a
     * null id until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @NotNull
    private String command;

    @NotNull
    private String serial;

    @NotNull
    private Boolean testing;

    /**
     * EnumType.STRING stores the constant's name, so renaming a constant breaks rows already
     * stored with it, while reordering constants does not.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private DeviceCommandTypeDefinedValue commandType;

    @NotNull
    private Boolean confirmation;

    /**
     * Kept as a plain Long column, not as a relation, so the received command is never loaded
     * through this entity.
     */
    @NotNull
    private Long commandReceivedId;

    @NotNull
    private Instant syncCreatedDate;

    @NotNull
    private Long offlineSyncerId;

    /**
     * syncStatus and status are separate columns of the same enum type and are set independently.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private StatusDefinedValue syncStatus;

    @NotNull
    @Enumerated(EnumType.STRING)
    private StatusDefinedValue status;

    @NotNull
    private Instant createdDate;

    public CommandReceivedToSync(Long id, String command, String serial, Boolean testing, DeviceCommandTypeDefinedValue commandType,
                                 Boolean confirmation, Long commandReceivedId, Instant syncCreatedDate, Long offlineSyncerId,
                                 StatusDefinedValue syncStatus, StatusDefinedValue status, Instant createdDate) {
        this.id = id;
        this.command = command;
        this.serial = serial;
        this.testing = testing;
        this.commandType = commandType;
        this.confirmation = confirmation;
        this.commandReceivedId = commandReceivedId;
        this.syncCreatedDate = syncCreatedDate;
        this.offlineSyncerId = offlineSyncerId;
        this.syncStatus = syncStatus;
        this.status = status;
        this.createdDate = createdDate;
    }

    public CommandReceivedToSync() {
    }

    public Long getId() {
        return this.id;
    }

    public String getCommand() {
        return this.command;
    }

    public String getSerial() {
        return this.serial;
    }

    public Boolean getTesting() {
        return this.testing;
    }

    public DeviceCommandTypeDefinedValue getCommandType() {
        return this.commandType;
    }

    public Boolean getConfirmation() {
        return this.confirmation;
    }

    public Long getCommandReceivedId() {
        return this.commandReceivedId;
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

    public StatusDefinedValue getStatus() {
        return this.status;
    }

    public Instant getCreatedDate() {
        return this.createdDate;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setTesting(Boolean testing) {
        this.testing = testing;
    }

    public void setCommandType(DeviceCommandTypeDefinedValue commandType) {
        this.commandType = commandType;
    }

    public void setConfirmation(Boolean confirmation) {
        this.confirmation = confirmation;
    }

    public void setCommandReceivedId(Long commandReceivedId) {
        this.commandReceivedId = commandReceivedId;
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

    public void setStatus(StatusDefinedValue status) {
        this.status = status;
    }

    public void setCreatedDate(Instant createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CommandReceivedToSync)) return false;
        final CommandReceivedToSync other = (CommandReceivedToSync) o;
        if (!other.canEqual((Object) this)) return false;
        // Only the id is compared, so two unsaved instances, both with null ids, are equal even
        // when every other field differs.
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CommandReceivedToSync;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        // With result starting at 1, a null id gives 1 * 59 + 43 = 102, and id 7 gives 59 + 7 =
        // 66; the hash changes once persistence assigns the id.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every column, including the full command text and serial.
        return "CommandReceivedToSync(id=" + this.getId() + ", command=" + this.getCommand() + ", serial=" + this.getSerial() + ", testing=" + this.getTesting() + ", commandType=" + this.getCommandType() + ", confirmation=" + this.getConfirmation() + ", commandReceivedId=" + this.getCommandReceivedId() + ", syncCreatedDate=" + this.getSyncCreatedDate() + ", offlineSyncerId=" + this.getOfflineSyncerId() + ", syncStatus=" + this.getSyncStatus() + ", status=" + this.getStatus() + ", createdDate=" + this.getCreatedDate() + ")";
    }
}
