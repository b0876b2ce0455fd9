/*
 * Enumerates three RSVP validation kinds, each carrying the fixed string code that getValue
 * returns.
 */
package com.telbelio.corq.dao.model.validation;

public enum RsvpValidationType {

    NOSPOTS("no_spots"),
    GUESTS("num_guests"),
    ORG("rep_org");

    private String val;

    RsvpValidationType(String val) {
        this.val = val;
    }

    public String getValue() {
        return val;
    }
}
