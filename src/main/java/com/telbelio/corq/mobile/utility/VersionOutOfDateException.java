/*
 * An unchecked exception whose getMessage and toString both return the same fixed text, whatever
 * the constructor received.
 */
package com.telbelio.corq.mobile.utility;

public class VersionOutOfDateException extends RuntimeException {

  public VersionOutOfDateException() {

  }

  @Override
  public String getMessage() {
    return "API says the application is out of date from the minimum target version.";
  }

  @Override
  public String toString() {
    return "API says the application is out of date from the minimum target version.";
  }
}
