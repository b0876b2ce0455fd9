/*
 * Holds at most one error message. It starts valid, and any call to setError, even with null,
 * marks it invalid for good.
 */
package com.telbelio.corq.dao.model.validation;

public class SimpleValidationResult {

    private String error;
    private boolean isValid = true;

    public String getError() {
        return error;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setError(String error) {
        this.error = error;
        isValid = false;
    }
}
