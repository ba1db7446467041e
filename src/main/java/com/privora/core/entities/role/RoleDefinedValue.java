/*
 * Six role constants, each paired with a String constant whose text equals its name(). Being
 * compile-time constants, the strings can appear where an enum's name() cannot, such as annotation
 * attributes, so renaming a constant means updating its string twin.
 */
package com.privora.core.entities.role;

public enum RoleDefinedValue {

  ROLE_ADMIN, ROLE_OPERATOR, ROLE_CASHIER, ROLE_ACCOUNTING, ROLE_COLLECTOR, ROLE_SUPER_ADMIN;

  public static final String ROLE_ADMIN_AS_STRING = "ROLE_ADMIN";
  public static final String ROLE_OPERATOR_AS_STRING = "ROLE_OPERATOR";
  public static final String ROLE_CASHIER_AS_STRING = "ROLE_CASHIER";
  public static final String ROLE_ACCOUNTING_AS_STRING = "ROLE_ACCOUNTING";
  public static final String ROLE_COLLECTOR_AS_STRING = "ROLE_COLLECTOR";
  public static final String ROLE_SUPER_ADMIN_AS_STRING = "ROLE_SUPER_ADMIN";

}
