/*
 * Generic base for the service contracts. Its defaults do nothing: findById returns empty, create
 * and update return null, and delete is a no-op. Implementations must override each of them.
 */
package com.privora.core.service;

import java.util.Optional;

public interface IEntityService<E, K> {

    default Optional<E> findById(K id) {
        return Optional.empty();
    }

    default E create(E toSave) {
        return null;
    }

    default E update(E toUpdate) {
        return null;
    }

    default void delete(K id) {
    }

}
