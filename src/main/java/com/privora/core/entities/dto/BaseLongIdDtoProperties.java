package com.privora.core.entities.dto;

import com.privora.core.entities.status.StatusDefinedValue;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.Instant;

/**
 * Id, status and audit dates shared by the dtos of entities keyed by a long id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class BaseLongIdDtoProperties implements Serializable {

    /**
     * The generated all-args constructor takes id, status, createdDate and updatedDate in field
     * order. Reordering these fields changes which arguments subclass super calls fill.
     */
    protected Long id;

    protected StatusDefinedValue status;

    protected Instant createdDate;

    protected Instant updatedDate;

}
