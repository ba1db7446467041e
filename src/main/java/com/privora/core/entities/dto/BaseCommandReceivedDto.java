/*
 * Carries the metadata common to a received command (time, firmware version, user and last
 * command-to-send id), with Lombok generating accessors, equals, hashCode and toString.
 */
package com.privora.core.entities.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BaseCommandReceivedDto {
    /**
     * Fields are protected so subclasses can read and set them directly.
     */
    protected Long timestamp;
    protected String firmwareVersion;
    protected Long userId;
    protected Long lastCommandToSendId;

    public BaseCommandReceivedDto(Long timestamp, String firmwareVersion, Long userId, Long lastCommandToSendId) {
        this.timestamp = timestamp;
        this.firmwareVersion = firmwareVersion;
        this.userId = userId;
        this.lastCommandToSendId = lastCommandToSendId;
    }
}
