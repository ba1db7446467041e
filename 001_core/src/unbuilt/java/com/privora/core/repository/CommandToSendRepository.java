/*
 * Selects queued CommandToSend rows at two stages: a page of commands waiting to be encoded with
 * one per device, and the next command waiting to be sent for a device serial.
 */
package com.privora.core.repository;

import com.privora.core.entities.CommandToSend;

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
   * The correlated subquery keeps only each device's lowest-id waiting command, so a page holds at
   * most one per device. For example, waiting ids 40 and 42 for device 3 yield only 40 until that
   * command leaves the waiting status.
   */
  @Query("SELECT cts " +
          "FROM CommandToSend cts " +
          "WHERE cts.status = 'COMMAND_WAITING_TO_BE_ENCODED' " +
          "AND cts.id = (" +
          "   SELECT MIN(ctsx.id) " +
          "   FROM CommandToSend ctsx " +
          "   WHERE ctsx.device.id = cts.device.id " +
          "   AND ctsx.status = 'COMMAND_WAITING_TO_BE_ENCODED' " +
          ")")
  Page<CommandToSend> findAllWaitingToBeEncoded(Pageable pageable);

  /**
   * Returns the lowest-id command in status COMMAND_WAITING_TO_BE_SENT whose device_serial equals
   * the given string, or empty when none are waiting.
   */
  @Query(value = "SELECT cts.* " +
          "FROM command_to_send cts " +
          "WHERE cts.status = 'COMMAND_WAITING_TO_BE_SENT' " +
          "AND cts.device_serial = :serial " +
          "ORDER BY cts.id ASC " +
          "LIMIT 1 ", nativeQuery = true)
  Optional<CommandToSend> findNextCommandToSendByDeviceSerial(@Param("serial") String serial);

}
