/*
 * Holds RSVP-level validation messages in a list that starts empty rather than null; the result is
 * valid exactly when that list is empty.
 */
package com.telbelio.corq.dao.model.validation;

import java.util.ArrayList;
import java.util.List;

public class RsvpValidationResult {

    private List<ValidationMessage> errors = new ArrayList<>();

    public List<ValidationMessage> getErrors() {
        return errors;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public void setErrors(List<ValidationMessage> errors) {
        this.errors = errors;
    }

}
