/*
 * JPA entity for the "collectors" table that ties one User to two required amount limits and to
 * the CollectorDevice rows that point back at it. The device list is the inverse side of the
 * relation, so the stored link comes from each CollectorDevice.collector field, not from this
 * list. Identity, status and audit fields are inherited and are filled only by the six-argument
 * constructor, while the four-argument constructor sets only this class's own fields. equals,
 * hashCode and toString add this class's fields to the inherited result, but they use only the
 * size of the device list.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

@Entity
@Table(name = "collectors")
public class Collector extends ActionByBaseLongIdEntityProperties {

    @ManyToOne
    @NotNull
    private User user;

    @NotNull
    private Double maxAmountToGiveAway;

    @NotNull
    private Double maxAmountToCollect;

    /**
     * Starts as an empty list, so a collector built with the no-argument constructor reports zero
     * devices rather than null; the setter or the four-argument constructor can still put null
     * here.
     */
    @OneToMany(mappedBy = "collector")
    private List<CollectorDevice> collectorDevices = new ArrayList<>();

    public Collector() {
    }

    /**
     * Stores the caller's list reference as given and does not set the collector field of each
     * device, so those devices must point back here themselves for the link to be persisted.
     */
    public Collector(User user, Double maxAmountToGiveAway, Double maxAmountToCollect, List<CollectorDevice> collectorDevices) {
        this.user = user;
        this.maxAmountToGiveAway = maxAmountToGiveAway;
        this.maxAmountToCollect = maxAmountToCollect;
        this.collectorDevices = collectorDevices;
    }

    /**
     * Fills only the inherited fields; user and both limits stay null and the device list stays
     * empty until the setters are called.
     */
    public Collector(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate, User createdBy, User updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }

    public User getUser() {
        return this.user;
    }

    public Double getMaxAmountToGiveAway() {
        return this.maxAmountToGiveAway;
    }

    public Double getMaxAmountToCollect() {
        return this.maxAmountToCollect;
    }

    /**
     * Returns the live list, so adding or removing elements through it changes the results of
     * equals and hashCode.
     */
    public List<CollectorDevice> getCollectorDevices() {
        return this.collectorDevices;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setMaxAmountToGiveAway(Double maxAmountToGiveAway) {
        this.maxAmountToGiveAway = maxAmountToGiveAway;
    }

    public void setMaxAmountToCollect(Double maxAmountToCollect) {
        this.maxAmountToCollect = maxAmountToCollect;
    }

    public void setCollectorDevices(List<CollectorDevice> collectorDevices) {
        this.collectorDevices = collectorDevices;
    }

    /**
     * Equality needs super.equals and then the same limits, user and number of devices. Because the
     * device count is compared too, two loaded instances with the same row can differ if one list
     * has been changed or initialized differently.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Collector)) return false;
        final Collector other = (Collector) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass overrides
        // canEqual to reject plain Collector instances.
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$maxAmountToGiveAway = this.getMaxAmountToGiveAway();
        final Object other$maxAmountToGiveAway = other.getMaxAmountToGiveAway();
        // Double.equals compares bit patterns, so 0.0 and -0.0 are unequal here while two NaN
        // limits are equal.
        if (this$maxAmountToGiveAway == null ? other$maxAmountToGiveAway != null : !this$maxAmountToGiveAway.equals(other$maxAmountToGiveAway))
            return false;
        final Object this$maxAmountToCollect = this.getMaxAmountToCollect();
        final Object other$maxAmountToCollect = other.getMaxAmountToCollect();
        if (this$maxAmountToCollect == null ? other$maxAmountToCollect != null : !this$maxAmountToCollect.equals(other$maxAmountToCollect))
            return false;
        final Object this$user = this.getUser();
        final Object other$user = other.getUser();
        if (this$user == null ? other$user != null : !this$user.equals(other$user)) return false;
        // Only the number of devices is compared, because each CollectorDevice compares its
        // collector back here and comparing the devices themselves would recurse.
        final Object this$collectorDevices = this.getCollectorDevices() == null ? null : this.getCollectorDevices().size();
        final Object other$collectorDevices = other.getCollectorDevices() == null ? null : other.getCollectorDevices().size();
        // A null list maps to null but an empty list maps to size 0, so a collector with a null
        // list never equals one with an empty list.
        if (this$collectorDevices == null ? other$collectorDevices != null : !this$collectorDevices.equals(other$collectorDevices))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Collector;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result * 59 + fieldHash, and a null field counts as 43; for
        // example, with an inherited hash r and every own field and the list null, the result is r
        // * 12117361 + 8983560.
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $maxAmountToGiveAway = this.getMaxAmountToGiveAway();
        result = result * PRIME + ($maxAmountToGiveAway == null ? 43 : $maxAmountToGiveAway.hashCode());
        final Object $maxAmountToCollect = this.getMaxAmountToCollect();
        result = result * PRIME + ($maxAmountToCollect == null ? 43 : $maxAmountToCollect.hashCode());
        final Object $user = this.getUser();
        result = result * PRIME + ($user == null ? 43 : $user.hashCode());
        // Only the number of devices is hashed, because each CollectorDevice hashes its collector
        // again, as in equals.
        final Object $collectorDevices = this.getCollectorDevices() == null ? null : this.getCollectorDevices().size();
        // The hash changes whenever a device is added or removed, so a Collector kept in a HashSet
        // or used as a HashMap key can no longer be found after its list changes.
        result = result * PRIME + ($collectorDevices == null ? 43 : $collectorDevices.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints only the number of devices, because each device prints its collector.
        return "Collector(user=" + this.getUser() + ", maxAmountToGiveAway=" + this.getMaxAmountToGiveAway() + ", maxAmountToCollect=" + this.getMaxAmountToCollect() + ", collectorDevices=" + (this.getCollectorDevices() == null ? null : this.getCollectorDevices().size()) + ")";
    }
}
