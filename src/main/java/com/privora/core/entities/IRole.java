/*
 * Contract for any type that exposes its role as a string.
 */
package com.privora.core.entities;

public interface IRole {

    String getRoleStr();

}
