package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * JPA entity for the engine_processes table: a background process found by its name (an
 * EngineProcessDefinedName).
 */
@Entity
@Table(name = "engine_processes")
@Data
@EqualsAndHashCode(callSuper = true)
public class EngineProcess extends BaseLongIdEntityProperties {

    /**
     * A plain string column, so finding a process needs the stored name to match exactly, case
     * included.
     */
    @NotNull
    private String name;

}
