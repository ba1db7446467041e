/*
 * Maps a row of the orders_synced table that stores an order-to-sync id on top of the inherited
 * synced properties. Equality and hashing first use the superclass result and then the id, so two
 * instances match only when both agree.
 */
package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

@Entity
@Table(name = "orders_synced")
public class OrderSynced extends CommonSyncedProperties {

    /**
     * This check runs only when a Bean Validation validator checks the entity; the constructor and
     * setter accept null.
     */
    @NotNull
    private Long orderToSyncId;

    public OrderSynced(Long orderToSyncId) {
        this.orderToSyncId = orderToSyncId;
    }

    public OrderSynced() {
    }

    public Long getOrderToSyncId() {
        return this.orderToSyncId;
    }

    public void setOrderToSyncId(Long orderToSyncId) {
        this.orderToSyncId = orderToSyncId;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OrderSynced)) return false;
        final OrderSynced other = (OrderSynced) o;
        // canEqual lets a subclass that overrides it refuse equality, which keeps equals
        // symmetric.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        final Object this$orderToSyncId = this.getOrderToSyncId();
        final Object other$orderToSyncId = other.getOrderToSyncId();
        if (this$orderToSyncId == null ? other$orderToSyncId != null : !this$orderToSyncId.equals(other$orderToSyncId))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OrderSynced;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $orderToSyncId = this.getOrderToSyncId();
        // A null id adds 43 and a Long id adds its own hash: a super hash of 1 and id 7 give
        // 1*59+7 = 66.
        result = result * PRIME + ($orderToSyncId == null ? 43 : $orderToSyncId.hashCode());
        return result;
    }

    public String toString() {
        return "OrderSynced(orderToSyncId=" + this.getOrderToSyncId() + ")";
    }
}
