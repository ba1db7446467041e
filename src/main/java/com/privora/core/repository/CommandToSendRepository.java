/*
 * Finds outgoing device commands at three stages: waiting to be encoded, waiting to be sent to a
 * device serial, and awaiting or failing confirmation on their order. Both queue lookups pick the
 * lowest id, so each device's commands are taken in creation order.
 */
package com.privora.core.repository;

import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.device.command.DeviceCommandTypeDefinedValue;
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
     * Returns, for each device, only its lowest-id command waiting to be encoded, so a later
     * command becomes eligible only once the earlier one leaves that status. For example, waiting
     * ids 12 and 15 on one device yield only 12. There is no ORDER BY, so page order comes from
     * the Pageable's sort.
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
    public Page<CommandToSend> findAllWaitingToBeEncoded(Pageable pageable);

    /**
     * Native query that takes the command type as the string stored in command_type. With
     * ascending id and LIMIT 1 it returns the oldest waiting command for that serial and type, or
     * empty if there is none.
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
    public Optional<CommandToSend> findNextCommandToSendByDeviceSerialAndType(@Param("serial") String serial,
                                                                              @Param("cmdType") String commandType);

    /**
     * Matches one command by id, serial, type and status, and only when its order is pending or
     * failed confirmation. The inner joins exclude any command that has no order detail or order.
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
    public Optional<CommandToSend> findPendingForOrFailedConfirmationByIdAndCommandTypeAndSerialAndStatus(@Param("id") Long id,
                                                                                                          @Param("serial") String serial,
                                                                                                          @Param("commandType") DeviceCommandTypeDefinedValue commandType,
                                                                                                          @Param("status") StatusDefinedValue status);

}
