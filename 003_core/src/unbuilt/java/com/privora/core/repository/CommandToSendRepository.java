/*
 * Serves the outbound command queue: commands waiting to be encoded, encoded commands waiting to
 * be sent to a device serial, and a lookup of a command whose order awaits or failed confirmation.
 * Each queue query matches a fixed status literal.
 */
package com.privora.core.repository;

import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.device.command.DeviceCommandType;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CommandToSendRepository extends JpaRepository<CommandToSend, Long> {

    /**
     * The correlated subquery keeps only each device's lowest-id waiting command, so at most one
     * command per device is returned: with device A waiting on ids 5 and 9 and device B on 7, the
     * result is 5 and 7, and 9 appears only once 5 leaves this status.
     */
    @Query("""
                SELECT cts
                  FROM CommandToSend cts
                 WHERE cts.status = 'COMMAND_WAITING_TO_BE_ENCODED'
                   AND cts.id = (
                                  SELECT MIN(ctsx.id)
                                    FROM CommandToSend ctsx
                                   WHERE ctsx.device.id = cts.device.id
                                     AND ctsx.status = 'COMMAND_WAITING_TO_BE_ENCODED'
                                )
                """)
    Page<CommandToSend> findAllWaitingToBeEncoded(Pageable pageable);

    /**
     * Returns the lowest-id waiting command for that serial and type, or an empty Optional;
     * cmdType is bound as the text stored in command_type.
     */
    @Query(value = """
            SELECT cts.*
              FROM commands_to_send cts
             WHERE cts.status = 'COMMAND_WAITING_TO_BE_SENT'
               AND cts.device_serial = :serial
               AND cts.command_type = :cmdType
             ORDER BY cts.id ASC
             LIMIT 1
            """, nativeQuery = true)
    Optional<CommandToSend> findNextCommandToSendByDeviceSerialAndType(@Param("serial") String serial,
                                                                       @Param("cmdType") String cmdType);

    /**
     * The inner joins drop commands that have no order detail or order, so only commands tied to
     * an order in one of the two listed statuses can match.
     */
    @Query("""
            SELECT cts
              FROM CommandToSend cts
        INNER JOIN cts.orderDetail od
        INNER JOIN od.order o
             WHERE cts.status = :status
               AND cts.id = :id
               AND cts.deviceSerial = :serial
               AND cts.commandType = :commandType
               AND o.status IN ('PENDING_FOR_CONFIRMATION', 'CONFIRMATION_FAILED')
            """)
    Optional<CommandToSend> findPendingForOrFailedConfirmationByIdAndCommandTypeAndSerialAndStatus(@Param("id") Long id,
                                                                                                   @Param("serial") String serial,
                                                                                                   @Param("commandType") DeviceCommandType commandType,
                                                                                                   @Param("status") StatusDefinedValue status);
}
