/*
 * JPA entity for the "commands_to_send_synced" table that records the id of a to-send command row
 * as a plain Long column, alongside the fields inherited from CommonSyncedProperties. equals and
 * hashCode add this id to the inherited result, and toString shows only the id.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

@Entity
@Table(name = "commands_to_send_synced")
public class CommandToSendSynced extends CommonSyncedProperties {

    /**
     * The referenced row is not mapped as a relation, so nothing about it is loaded and the
     * mapping enforces no link to it.
     */
    @NotNull
    private Long commandToSendToSyncId;

    /**
     * Fills only the referenced id; inherited fields stay at their defaults.
     */
    public CommandToSendSynced(Long commandToSendToSyncId) {
        this.commandToSendToSyncId = commandToSendToSyncId;
    }

    public CommandToSendSynced() {
    }

    public Long getCommandToSendToSyncId() {
        return this.commandToSendToSyncId;
    }

    public void setCommandToSendToSyncId(Long commandToSendToSyncId) {
        this.commandToSendToSyncId = commandToSendToSyncId;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CommandToSendSynced)) return false;
        final CommandToSendSynced other = (CommandToSendSynced) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$commandToSendToSyncId = this.getCommandToSendToSyncId();
        final Object other$commandToSendToSyncId = other.getCommandToSendToSyncId();
        // A null id equals only another null id; any other difference after the inherited check
        // makes the objects unequal.
        if (this$commandToSendToSyncId == null ? other$commandToSendToSyncId != null : !this$commandToSendToSyncId.equals(other$commandToSendToSyncId))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CommandToSendSynced;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $commandToSendToSyncId = this.getCommandToSendToSyncId();
        // Adds id.hashCode() after multiplying the inherited hash by 59, or 43 when the id is
        // null.
        result = result * PRIME + ($commandToSendToSyncId == null ? 43 : $commandToSendToSyncId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "CommandToSendSynced(commandToSendToSyncId=" + this.getCommandToSendToSyncId() + ")";
    }
}
