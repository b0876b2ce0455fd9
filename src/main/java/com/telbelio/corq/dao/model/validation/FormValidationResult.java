/*
 * Collects validation failures for one form. General messages are kept in a list, and per-question
 * messages are kept in a map keyed by question id. formatErrorSummary turns both into bulleted
 * text: first the general errors, then each question's errors in the UI schema's order, each
 * labelled with the question title from the form schema. isValid holds only while both collections
 * are empty. The getters return the live collections, so callers add errors through them, and the
 * setters replace them wholesale.
 */
package com.telbelio.corq.dao.model.validation;

import com.telbelio.corq.dao.model.rsvp.Form;
import com.telbelio.corq.dao.model.rsvp.FormProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormValidationResult {

    private List<String> errors;
    private Form form;
    private Map<String, List<String>> questionErrors;

    public FormValidationResult(Form form) {
        this.form = form;
        this.errors = new ArrayList<>();
        this.questionErrors = new HashMap<>();
    }

    /**
     * Only ids listed in the UI order are visited, so errors under an id missing from that order
     * never reach the summary. Example: errors ["Missing org"], order [q1], q1 titled "Email" with
     * ["is required"] gives "• Missing org\n• Email is required\n".
     */
    public String formatErrorSummary() {
        StringBuilder summary = new StringBuilder();

        for (String err : errors) {
            summary.append("• ").append(err).append("\n");
        }

        if (!questionErrors.isEmpty()) {
            List<String> order = form.getUiSchema().getOrder();

            if (!order.isEmpty()) {
                String questionErr;
                for (String id : order) {
                    questionErr = this.formatQuestionErrors(id);

                    if (!questionErr.isEmpty()) {
                        // The bullet is added once per question, so a question with two errors
                        // gives one bulleted line followed by an unbulleted one.
                        summary.append("• ").append(questionErr);
                    }
                }
            }
        }

        return summary.toString();
    }

    /**
     * Returns an empty string when the id has no errors or has no property in the form schema.
     * Otherwise it returns one "title error" line per error, each ending in a newline.
     */
    public String formatQuestionErrors(String id) {
        StringBuilder ans = new StringBuilder();

        if (!questionErrors.isEmpty()) {
            Map<String, FormProperty> properties = form.getFormSchema().getProperties();

            if (!properties.isEmpty() && questionErrors.containsKey(id)) {
                FormProperty property = properties.get(id);
                List<String> questionErrs = questionErrors.get(id);

                if (property != null && questionErrs != null && !questionErrs.isEmpty()) {
                    for (String err : questionErrs) {
                        ans.append(property.getTitle()).append(" ").append(err).append("\n");
                    }
                }

            }
        }

        return ans.toString();
    }

    public List<String> getErrors() {
        return errors;
    }

    public Form getForm() {
        return form;
    }

    public Map<String, List<String>> getQuestionErrors() {
        return questionErrors;
    }

    public boolean isValid() {
        return this.errors.isEmpty() && this.questionErrors.isEmpty();
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public void setQuestionErrors(Map<String, List<String>> questionErrors) {
        this.questionErrors = questionErrors;
    }

}
