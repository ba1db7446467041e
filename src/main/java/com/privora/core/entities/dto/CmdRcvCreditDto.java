package com.privora.core.entities.dto;

import com.privora.core.entities.counter.type.CounterTypeDefinedValue;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * One counter's credits read from a received command, with the command's timestamp, firmware
 * version, user and last command sent.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class CmdRcvCreditDto extends BaseCommandReceivedDto {

    private CounterTypeDefinedValue counterType;
    /**
     * An Integer, so the value may be null when a command carries no reading.
     */
    private Integer value;

    /**
     * Sets only the counter and its value. The inherited command fields stay null until set.
     */
    public CmdRcvCreditDto(CounterTypeDefinedValue counterType, Integer value) {
        this.counterType = counterType;
        this.value = value;
    }

}
