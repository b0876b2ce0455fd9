/*
 * Reads the server's reply to an RSVP. Callers test getErrors for null to tell success from
 * failure, and an empty error list counts as success.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

/**
 * Server answer to an RSVP: the RSVP was taken when there are no errors.
 */
public class AcceptRSVPResponse {
    @SerializedName("errors")
    private String[] errors;

    /**
     * Null when the RSVP was taken, an empty list included; otherwise the server's messages.
     */
    public String[] getErrors() {
        return errors != null && errors.length > 0 ? errors : null;
    }
}
