/*
 * Looks up the assignment row that links one collector to one device.
 */
package com.privora.core.repository;

import com.privora.core.entities.CollectorDevice;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CollectorDeviceRepository extends JpaRepository<CollectorDevice, Long> {

    /**
     * All three conditions must hold, so the result depends only on the passed status and ids, and
     * no device type is checked here. More than one matching row makes the call throw.
     */
    @Query("""
                SELECT cd
                  FROM CollectorDevice cd
                 WHERE cd.status = :status
                   AND cd.collector.id = :collectorId
                   AND cd.device.id = :deviceId
                """)
    Optional<CollectorDevice> findEnabledSlotMachineForCollector(@Param("collectorId") Long collectorId,
                                                                 @Param("deviceId") Long deviceId,
                                                                 @Param("status") StatusDefinedValue status);

}
