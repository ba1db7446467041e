package com.privora.core.entities.action;

/**
 * Acciones que se harán sobre una base.
 */
public enum ActionDefinedValue {
    /**
     * Only one action is defined; code switching on this enum handles just this case.
     */
    UPDATE,
}
