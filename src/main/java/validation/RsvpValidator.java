/*
 * Validates an RSVP against RSVPSettings in two layers: validateResponse judges the answer against
 * capacity, and validate builds on that result with the guest and organization rules. Every
 * failure is collected in the result's error list rather than stopping at the first, and each is
 * tagged with its validation type and the shared title. Settings must be non-null, since every
 * rule reads from them.
 */
package validation;

import com.telbelio.corq.dao.model.EventRSVP;
import com.telbelio.corq.dao.model.EventRSVPResponse;
import com.telbelio.corq.dao.model.RSVPSettings;
import com.telbelio.corq.dao.model.validation.RsvpValidationResult;
import com.telbelio.corq.dao.model.validation.RsvpValidationType;
import com.telbelio.corq.dao.model.validation.ValidationMessage;

import java.util.List;

/**
 * Checks an RSVP against the event's RSVP settings before it is sent.
 */
public class RsvpValidator {

    /**
     * Title carried by every validation message this class produces.
     */
    static final String TITLE = "RSVP";
    /**
     * Guests per RSVP when the settings give no limit, as in the guest picker.
     */
    static final int DEFAULT_MAX_GUESTS = 25;

    /**
     * A YES on a capped event that reports no spot count (a full event with a count still takes
     * RSVPs onto its waitlist) is refused.
     */
    public static RsvpValidationResult validateResponse(RSVPSettings settings, EventRSVPResponse response) {
        RsvpValidationResult result = new RsvpValidationResult();

        // Only an event with a total cap is checked, and a null or negative spot count counts as
        // no spots. With a cap of 100, a count of 0 passes, while -1 or null fails.
        if (response == EventRSVPResponse.YES && settings.getTotalRsvpsAllowed() != null
                && (settings.getSpotsAvailable() == null || settings.getSpotsAvailable() < 0)) {
            result.getErrors().add(new ValidationMessage(RsvpValidationType.NOSPOTS, TITLE,
                    "There are no RSVP spots available for this event."));
        }

        return result;
    }

    /**
     * The response check, then, unless the answer is NO: the guest count must be allowed and
     * within the per-RSVP limit, and an organization must be chosen where representation is
     * required.
     */
    public static RsvpValidationResult validate(RSVPSettings settings, EventRSVP rsvp) {
        // Any answer other than YES passes this first check, and its errors become the start of
        // the combined result.
        RsvpValidationResult result = validateResponse(settings, rsvp.getResponse());

        if (rsvp.getResponse() != EventRSVPResponse.NO) {
            // A missing guest count is read as zero guests, which passes both guest checks.
            int guests = rsvp.getGuests() != null ? rsvp.getGuests() : 0;
            int maxGuests = settings.getTotalGuestsAllowedPerRsvp() != null ?
                    settings.getTotalGuestsAllowedPerRsvp() : DEFAULT_MAX_GUESTS;

            // Guests are refused unless shouldAllowGuests is exactly TRUE, so a null setting means
            // no guests. The range check runs only when this one does not fire, so at most one
            // guest error is added. With guests allowed and a limit of 3, a count of 4 fails with
            // "between 0 and 3"; with no limit set, 26 fails against 25.
            if (guests > 0 && !Boolean.TRUE.equals(settings.getShouldAllowGuests())) {
                result.getErrors().add(new ValidationMessage(RsvpValidationType.GUESTS, TITLE,
                        "Guests are not allowed for this event."));
            } else if (guests < 0 || guests > maxGuests) {
                result.getErrors().add(new ValidationMessage(RsvpValidationType.GUESTS, TITLE,
                        String.format("You can bring between 0 and %d guests.", maxGuests)));
            }

            List<Integer> organizationIds = rsvp.getOrganizationIds();
            // Both flags must be exactly TRUE for the organization to be demanded, and an empty id
            // list is treated like none.
            if (Boolean.TRUE.equals(settings.getOrganizationRepresentationEnabled())
                    && Boolean.TRUE.equals(settings.getOrganizationRepresentationRequired())
                    && (organizationIds == null || organizationIds.isEmpty())) {
                result.getErrors().add(new ValidationMessage(RsvpValidationType.ORG, TITLE,
                        "Choose the organization you represent."));
            }
        }

        return result;
    }
}
