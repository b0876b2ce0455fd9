/*
 * Builds a FormValidationResult by walking the schema's list of required question ids and
 * recording a required-error for each one whose response counts as empty. Questions not in that
 * list are never checked, so optional answers never produce errors.
 */
package validation;

import com.telbelio.corq.dao.model.rsvp.Form;
import com.telbelio.corq.dao.model.rsvp.FormResponses;
import com.telbelio.corq.dao.model.validation.FormValidationResult;
import com.telbelio.corq.mobile.utility.validators.FormValidationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Checks form answers against the form schema: every required question needs an answer.
 */
public class FormValidator {

    /**
     * A required question whose answer is missing, blank or an empty selection gets the error
     * "is required" under its id. A form without a schema is always valid.
     */
    public FormValidationResult validate(Form form, FormResponses responses) {
        // The result is created before the null checks, so an absent form or schema still yields
        // an empty result, never null.
        FormValidationResult result = new FormValidationResult(form);

        if (form == null || form.getFormSchema() == null || form.getFormSchema().getRequired() == null) {
            return result;
        }

        for (String id : form.getFormSchema().getRequired()) {
            // Null responses mean every answer is missing, so each required id gets an error.
            Object answer = responses != null ? responses.getResponseForQuestion(id) : null;

            if (isEmpty(answer)) {
                List<String> errors = new ArrayList<>();
                errors.add("is " + FormValidationType.REQUIRED.getValue());
                // Each failing id gets its own one-element list; a duplicate id in the required
                // list overwrites its entry with an equal list.
                result.getQuestionErrors().put(id, errors);
            }
        }

        return result;
    }

    /**
     * Whitespace-only text and empty collections count as unanswered; any other non-null value
     * counts as an answer, so "  " is empty while 0 or false is not.
     */
    private static boolean isEmpty(Object answer) {
        if (answer instanceof String) {
            return ((String) answer).trim().isEmpty();
        }
        if (answer instanceof Collection) {
            return ((Collection<?>) answer).isEmpty();
        }
        return answer == null;
    }
}
