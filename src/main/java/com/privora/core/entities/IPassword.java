/*
 * Contract for any type that exposes a password string through getPassword.
 */
package com.privora.core.entities;

public interface IPassword {

    String getPassword();

}
