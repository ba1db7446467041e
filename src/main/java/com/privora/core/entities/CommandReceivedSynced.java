/*
 * JPA entity for the "commands_received_synced" table that records the id of a
 * CommandReceivedToSync row as a plain Long column rather than as a mapped relation. Its other
 * fields come from CommonSyncedProperties. equals and hashCode add this id to the inherited
 * result.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

@Entity
@Table(name = "commands_received_synced")
public class CommandReceivedSynced extends CommonSyncedProperties {

    /**
     * A plain column, so loading this entity does not fetch the referenced command, and the
     * mapping itself sets up no relation to it.
     */
    @NotNull
    private Long commandReceivedToSyncId;

    /**
     * Sets only the referenced id; the inherited fields keep their defaults.
     */
    public CommandReceivedSynced(Long commandReceivedToSyncId) {
        this.commandReceivedToSyncId = commandReceivedToSyncId;
    }

    public CommandReceivedSynced() {
    }

    public Long getCommandReceivedToSyncId() {
        return this.commandReceivedToSyncId;
    }

    public void setCommandReceivedToSyncId(Long commandReceivedToSyncId) {
        this.commandReceivedToSyncId = commandReceivedToSyncId;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CommandReceivedSynced)) return false;
        final CommandReceivedSynced other = (CommandReceivedSynced) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$commandReceivedToSyncId = this.getCommandReceivedToSyncId();
        final Object other$commandReceivedToSyncId = other.getCommandReceivedToSyncId();
        if (this$commandReceivedToSyncId == null ? other$commandReceivedToSyncId != null : !this$commandReceivedToSyncId.equals(other$commandReceivedToSyncId))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CommandReceivedSynced;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $commandReceivedToSyncId = this.getCommandReceivedToSyncId();
        // For an inherited hash h and id 5, the result is h * 59 + 5, because Long.hashCode of a
        // small positive value is that value; a null id adds 43 instead.
        result = result * PRIME + ($commandReceivedToSyncId == null ? 43 : $commandReceivedToSyncId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints only the referenced id and leaves out the inherited fields.
        return "CommandReceivedSynced(commandReceivedToSyncId=" + this.getCommandReceivedToSyncId() + ")";
    }
}
