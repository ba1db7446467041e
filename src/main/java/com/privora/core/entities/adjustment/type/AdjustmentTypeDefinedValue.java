package com.privora.core.entities.adjustment.type;

/**
 * Ajustes es cualquier valor que se transaccione en la base que modifique el dinero en el balance del dispositivo.
 */
public enum AdjustmentTypeDefinedValue {

    /**
     * Es el balance de cuantos dinero se agrego por cada boton presionado en el boton acceptor
     * (Cuantas monedas se alcanzaron a meter por el lector).
     */
    CREDITS_IN_FOR_DEVICE,

    /**
     * Es el balance de cuantos creditos se dieron a traves del dispositivo
     * (Cuantas monedas mas dinero se salio de la maquina).
     */
    PAID_CREDITS_OUT_FROM_DEVICE,
}
