/*
 * Enumerates the three communication providers other code can choose from.
 */
package com.privora.core.entities.communication;

public enum Provider {
    CLARO,
    ALTICE,
    VIVA,
}
