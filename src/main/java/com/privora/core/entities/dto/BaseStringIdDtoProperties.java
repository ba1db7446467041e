package com.privora.core.entities.dto;

import com.privora.core.entities.status.StatusDefinedValue;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.Instant;

/**
 * Id, status and audit dates shared by the dtos of entities keyed by a UUID id, carried as text.
 */
@Data
@NoArgsConstructor
public abstract class BaseStringIdDtoProperties {

    /**
     * The id is carried as text, so a UUID is compared and serialized in its string form.
     */
    protected String id;

    protected StatusDefinedValue status;

    protected Instant createdDate;

    protected Instant updatedDate;

}
