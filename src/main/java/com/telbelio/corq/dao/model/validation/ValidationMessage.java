/*
 * Bundles one failure of type RsvpValidationType with the text shown for it. The values are fixed
 * at construction and only read through getters.
 */
package com.telbelio.corq.dao.model.validation;

/**
 * One validation failure: its type, a dialog title and the message shown to the user.
 */
public class ValidationMessage {

    private RsvpValidationType type;
    private String title;
    private String message;

    public ValidationMessage(RsvpValidationType type, String title, String message) {
        this.type = type;
        this.title = title;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public RsvpValidationType getType() {
        return type;
    }
}
