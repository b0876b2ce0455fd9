/*
 * Exercises RsvpValidator and FormValidator on models parsed with a Gson built the way the form
 * screens build theirs. rsvpRules builds RSVPSettings from short JSON snippets. Each broken rule
 * must yield exactly one error of the expected type with a non-empty message, and each allowed
 * combination must be valid. requiredQuestionsNeedAnswers parses a form that has required
 * questions and checks that blank text and empty lists count as unanswered, that the error summary
 * names each missing question, and that a null form passes.
 */
package validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telbelio.corq.dao.model.EventRSVP;
import com.telbelio.corq.dao.model.EventRSVPResponse;
import com.telbelio.corq.dao.model.RSVPSettings;
import com.telbelio.corq.dao.model.rsvp.Form;
import com.telbelio.corq.dao.model.rsvp.FormResponses;
import com.telbelio.corq.dao.model.rsvp.FormUISchema;
import com.telbelio.corq.dao.model.validation.FormValidationResult;
import com.telbelio.corq.dao.model.validation.RsvpValidationResult;
import com.telbelio.corq.dao.model.validation.RsvpValidationType;
import com.telbelio.corq.mobile.serializer.FormUISchemaSerializer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class ValidatorsTest {

    /** Configured like the form activities' Gson. */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(FormUISchema.class, new FormUISchemaSerializer()).create();

    private static RSVPSettings settings(String json) {
        return GSON.fromJson(json, RSVPSettings.class);
    }

    private static EventRSVP rsvp(EventRSVPResponse response, Integer guests, Integer... orgIds) {
        EventRSVP rsvp = new EventRSVP();
        rsvp.setResponse(response);
        rsvp.setGuests(guests);
        // Copied into an ArrayList because Arrays.asList is fixed-size; passing no ids gives an
        // empty list.
        rsvp.setOrganizationIds(new ArrayList<>(Arrays.asList(orgIds)));
        return rsvp;
    }

    private static RsvpValidationType onlyError(RsvpValidationResult result) {
        // Fails the test unless there is exactly one error and it has a message, then returns that
        // error's type for comparison.
        assertEquals(1, result.getErrors().size());
        assertFalse(result.getErrors().get(0).getMessage().isEmpty());
        return result.getErrors().get(0).getType();
    }

    @Test
    public void rsvpRules() {
        // A full event, with 0 spots left of 10 and 2 people waiting, that allows at most 2 guests
        // per RSVP.
        RSVPSettings guests = settings("{'totalRsvpsAllowed':10,'spotsAvailable':0,'waitlistCount':2,"
                + "'shouldAllowGuests':true,'totalGuestsAllowedPerRsvp':2}");
        // A full event still takes a YES onto its waitlist.
        assertTrue(RsvpValidator.validate(guests, rsvp(EventRSVPResponse.YES, 2)).isValid());
        // 3 guests exceed the cap of 2, and this is the only error even though the event is full.
        assertEquals(RsvpValidationType.GUESTS, onlyError(RsvpValidator.validate(guests, rsvp(EventRSVPResponse.YES, 3))));
        // Guests do not matter for a NO.
        assertTrue(RsvpValidator.validate(guests, rsvp(EventRSVPResponse.NO, 3)).isValid());

        RSVPSettings noGuests = settings("{'shouldAllowGuests':false}");
        // Guests are checked even for a null response when the settings forbid them.
        assertEquals(RsvpValidationType.GUESTS, onlyError(RsvpValidator.validate(noGuests, rsvp(null, 1))));

        RSVPSettings org = settings("{'organizationRepresentationEnabled':true,'organizationRepresentationRequired':true}");
        // Required organization representation with no organization gives ORG; the next line shows
        // that a single id, 12, is enough.
        assertEquals(RsvpValidationType.ORG, onlyError(RsvpValidator.validate(org, rsvp(EventRSVPResponse.YES, null))));
        assertTrue(RsvpValidator.validate(org, rsvp(EventRSVPResponse.YES, null, 12)).isValid());

        RSVPSettings noCount = settings("{'totalRsvpsAllowed':10}");
        // With spotsAvailable absent from the JSON, a YES fails with NOSPOTS while a NO passes.
        assertEquals(RsvpValidationType.NOSPOTS, onlyError(RsvpValidator.validateResponse(noCount, EventRSVPResponse.YES)));
        assertTrue(RsvpValidator.validateResponse(noCount, EventRSVPResponse.NO).isValid());
    }

    @Test
    public void requiredQuestionsNeedAnswers() {
        Form form = GSON.fromJson("{'formSchema':{'type':'object','required':['Email','Topics','Name'],"
                + "'properties':{'Email':{'type':'string','title':'Email'},'Topics':{'type':'array','title':'Topics'},"
                + "'Name':{'type':'string','title':'Name'},'Note':{'type':'string','title':'Note'}}},"
                + "'uiSchema':{'ui:order':['Name','Email','Topics','Note'],'Email':{'ui:widget':'text'},"
                + "'Topics':{'ui:widget':'checkboxes'},'Name':{'ui:widget':'text'},'Note':{'ui:widget':'textarea'}}}",
                Form.class);
        FormResponses responses = new FormResponses();
        // Whitespace alone counts as unanswered, just like the empty list on the next line.
        responses.updateResponseForQuestion("Email", "  ");
        responses.updateResponseForQuestion("Topics", new ArrayList<String>());
        responses.updateResponseForQuestion("Name", "Ann");

        FormValidator validator = new FormValidator();
        FormValidationResult result = validator.validate(form, responses);
        assertFalse(result.isValid());
        // One bullet line per unanswered required question, named by its title; Name is answered
        // and Note is not required, so neither appears.
        assertEquals("• Email is required\n• Topics is required\n", result.formatErrorSummary());

        responses.updateResponseForQuestion("Email", "ann@example.com");
        responses.updateResponseForQuestion("Topics", Arrays.asList("Chess"));
        assertTrue(validator.validate(form, responses).isValid());
        // With a null form there is nothing to check, so any responses are valid.
        assertTrue(validator.validate(null, responses).isValid());
    }
}
