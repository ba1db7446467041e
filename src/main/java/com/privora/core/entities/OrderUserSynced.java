/*
 * Maps a row of the order_users_synced table that stores an order-user-to-sync id on top of the
 * inherited synced properties. equals and hashCode combine the superclass result with that id, so
 * both must agree for a match.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

@Entity
@Table(name = "order_users_synced")
public class OrderUserSynced extends CommonSyncedProperties {

    /**
     * The non-null rule applies only when a Bean Validation validator runs; the constructor and
     * setter accept null.
     */
    @NotNull
    private Long orderUserToSyncId;

    public OrderUserSynced(Long orderUserToSyncId) {
        this.orderUserToSyncId = orderUserToSyncId;
    }

    public OrderUserSynced() {
    }

    public Long getOrderUserToSyncId() {
        return this.orderUserToSyncId;
    }

    public void setOrderUserToSyncId(Long orderUserToSyncId) {
        this.orderUserToSyncId = orderUserToSyncId;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OrderUserSynced)) return false;
        final OrderUserSynced other = (OrderUserSynced) o;
        // Checking canEqual on the other object stops a subclass instance from counting as equal
        // unless that subclass agrees, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        final Object this$orderUserToSyncId = this.getOrderUserToSyncId();
        final Object other$orderUserToSyncId = other.getOrderUserToSyncId();
        if (this$orderUserToSyncId == null ? other$orderUserToSyncId != null : !this$orderUserToSyncId.equals(other$orderUserToSyncId))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OrderUserSynced;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $orderUserToSyncId = this.getOrderUserToSyncId();
        // A null id adds 43 and a Long id adds its own hash: a super hash of 2 and id 5 give
        // 2*59+5 = 123.
        result = result * PRIME + ($orderUserToSyncId == null ? 43 : $orderUserToSyncId.hashCode());
        return result;
    }

    /**
     * Only the id is printed; inherited fields do not appear, so matching output does not mean the
     * objects are equal.
     */
    public String toString() {
        return "OrderUserSynced(orderUserToSyncId=" + this.getOrderUserToSyncId() + ")";
    }
}
