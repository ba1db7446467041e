/*
 * JPA entity for the "collector_devices" table that links one Collector to one Device with an
 * optional commission percentage. It is the owning side of the relation that
 * Collector.collectorDevices maps by, so setting the collector field is what stores the link.
 * Inherited identity, status and audit fields come only through the six-argument constructor.
 * equals and hashCode go through the collector, whose own comparison uses only its device count,
 * so the mutual link does not recurse.
 */
package com.privora.core.entities;

import com.privora.core.entities.status.StatusDefinedValue;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

@Entity
@Table(name = "collector_devices")
public class CollectorDevice extends ActionByBaseLongIdEntityProperties {

    /**
     * JPA needs a no-argument constructor to create instances when it loads rows.
     */
    public CollectorDevice() {
    }

    /**
     * Setting this field does not add this object to the collector's device list; that list has to
     * be updated separately for both sides to agree in memory.
     */
    @ManyToOne
    @NotNull
    private Collector collector;

    @ManyToOne
    @NotNull
    private Device device;

    private Double commissionPercentage;

    /**
     * Sets only this side of the link; the collector's device list is left untouched.
     */
    public CollectorDevice(Collector collector, Device device, Double commissionPercentage) {
        this.collector = collector;
        this.device = device;
        this.commissionPercentage = commissionPercentage;
    }

    public CollectorDevice(Long id, StatusDefinedValue status, Instant createdDate, Instant updatedDate, User createdBy,
                           User updatedBy) {
        super(id, status, createdDate, updatedDate, createdBy, updatedBy);
    }


    public Collector getCollector() {
        return this.collector;
    }

    public Device getDevice() {
        return this.device;
    }

    public Double getCommissionPercentage() {
        return this.commissionPercentage;
    }

    public void setCollector(Collector collector) {
        this.collector = collector;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setCommissionPercentage(Double commissionPercentage) {
        this.commissionPercentage = commissionPercentage;
    }

    /**
     * Compares super state, the percentage, the collector and the device. The collector compares
     * only the number of its devices, so the comparison does not come back here.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CollectorDevice)) return false;
        final CollectorDevice other = (CollectorDevice) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$commissionPercentage = this.getCommissionPercentage();
        final Object other$commissionPercentage = other.getCommissionPercentage();
        if (this$commissionPercentage == null ? other$commissionPercentage != null : !this$commissionPercentage.equals(other$commissionPercentage))
            return false;
        final Object this$collector = this.getCollector();
        final Object other$collector = other.getCollector();
        // Collector.equals includes the collector's device count, so two devices tied to the same
        // collector row can compare unequal if their collector instances hold lists of different
        // sizes.
        if (this$collector == null ? other$collector != null : !this$collector.equals(other$collector)) return false;
        final Object this$device = this.getDevice();
        final Object other$device = other.getDevice();
        if (this$device == null ? other$device != null : !this$device.equals(other$device)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CollectorDevice;
    }

    /**
     * Same field order as equals. The collector hashes only the number of its devices, so mutual
     * links do not recurse.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $commissionPercentage = this.getCommissionPercentage();
        result = result * PRIME + ($commissionPercentage == null ? 43 : $commissionPercentage.hashCode());
        final Object $collector = this.getCollector();
        // The collector's hash includes its device count, so adding a device to a collector's list
        // changes the hash of every device already linked to it.
        result = result * PRIME + ($collector == null ? 43 : $collector.hashCode());
        final Object $device = this.getDevice();
        result = result * PRIME + ($device == null ? 43 : $device.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The collector prints only the number of its devices, not this object again.
        return "CollectorDevice(collector=" + this.getCollector() + ", device=" + this.getDevice() + ", commissionPercentage=" + this.getCommissionPercentage() + ")";
    }
}
