package com.privora.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * JPA entity for the async_process_requests table: a request queued for a background process,
 * taken in id order while its status is READY_TO_BE_PROCESSED.
 */
@Entity
@Table(name = "async_process_requests")
@Data
@EqualsAndHashCode(callSuper = true)
public class AsyncProcessRequest extends BaseLongIdEntityProperties {

}
