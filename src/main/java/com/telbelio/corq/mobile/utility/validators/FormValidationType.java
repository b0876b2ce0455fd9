/*
 * Validation rule kinds, each carrying a string key; REQUIRED gives "required".
 */
package com.telbelio.corq.mobile.utility.validators;

public enum FormValidationType {
  REQUIRED("required");

  private final String value;

  private FormValidationType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
