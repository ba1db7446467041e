/*
 * Eleven application action constants, including a catch-all UNKNOWN, with no attached data.
 */
package com.privora.core.entities.log;

public enum ApplicationActionType {

  PAGE_CLICK, PAGE_CLICK_CREATE, PAGE_CLICK_UPDATE, PAGE_CLICK_DELETE, PAGE_CLICK_SEARCH, PAGE_REQUEST, SERVICE_REQUEST,
  UNKNOWN, INPUT_TEXT_TYPE, PAGE_LOAD, INFO

}
