/*
 * Checks RsvpMessages' decisions and texts for an event's RSVP limits. Each case builds
 * RSVPSettings from single-quoted JSON, which Gson's default lenient parsing accepts. A case sets
 * only the fields it needs and leaves the rest at their defaults, and the RSVP object is passed
 * separately where a message describes the user's own answer.
 */
package app.events.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.telbelio.corq.dao.model.RSVPSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RsvpMessagesTest {

    private static RSVPSettings settings(String json) {
        return new Gson().fromJson(json, RSVPSettings.class);
    }

    @Test
    public void nearlyFullOffersTheGuestsThatFit() {
        // Two spots, guests counted: the newcomer takes one, so one guest fits and a second waits.
        RSVPSettings nearlyFull = settings("{'totalRsvpsAllowed':10,'spotsAvailable':2,'waitlistCount':0,"
                + "'shouldAllowGuests':true,'includeGuestsTowardsRsvpCap':true,'totalGuestsAllowedPerRsvp':2}");
        assertTrue(RsvpMessages.exceedsSpotsWithGuests(nearlyFull));
        String message = RsvpMessages.buildNearlyFullMessage(nearlyFull, null);
        assertTrue(message, message.contains("You can bring up to 1 guest. Bringing 2 or more guests puts you on the waitlist."));

        RSVPSettings roomy = settings("{'totalRsvpsAllowed':10,'spotsAvailable':4,'waitlistCount':0,"
                + "'shouldAllowGuests':true,'includeGuestsTowardsRsvpCap':true,'totalGuestsAllowedPerRsvp':2}");
        // With four spots, the RSVP plus both allowed guests fit (1 + 2 = 3), so nothing exceeds.
        assertFalse(RsvpMessages.exceedsSpotsWithGuests(roomy));
    }

    @Test
    public void fullEventsOfferTheWaitlist() {
        // Zero spots alone is not full; isFull becomes true once totalRsvpsAllowed is set as well.
        assertFalse(RsvpMessages.isFull(settings("{'spotsAvailable':0}")));
        RSVPSettings full = settings("{'totalRsvpsAllowed':10,'spotsAvailable':0,'waitlistCount':0}");
        assertTrue(RsvpMessages.isFull(full));
        assertEquals("This event is full. RSVP yes to join the waitlist.", RsvpMessages.buildFullMessage(full, null));

        RSVPSettings going = settings("{'totalRsvpsAllowed':10,'spotsAvailable':3,'waitlistCount':1,'shouldAllowGuests':true,"
                + "'includeGuestsTowardsRsvpCap':true,'totalGuestsAllowedPerRsvp':3,'rsvp':{'response':'yes','guests':1,'isWaitListed':false}}");
        // The full message is built here with three spots still open and a waitlist of one; given
        // a yes RSVP, it describes the user's guests instead of offering the waitlist.
        assertEquals("This event is full. You are going with 1 guest. Changing your guests puts your RSVP on the waitlist.",
                RsvpMessages.buildFullMessage(going, going.getRsvp()));
    }

    @Test
    public void waitlistStatusTellsTheGuests() {
        RSVPSettings waiting = settings("{'totalRsvpsAllowed':10,'spotsAvailable':0,'waitlistCount':2,'shouldAllowGuests':true,"
                + "'rsvp':{'response':'yes','isWaitListed':true}}");
        assertEquals("This event is full. You are on the waitlist with no guests. You will be told if a spot opens.",
                RsvpMessages.buildWaitlistStatusText(waiting, waiting.getRsvp()));
        // Empty settings and a null RSVP fall back to the plain going text.
        assertEquals("You are going.", RsvpMessages.buildWaitlistStatusText(settings("{}"), null));
    }
}
