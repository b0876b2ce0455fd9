package app.events.ui;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.EventRSVP;
import com.telbelio.corq.dao.model.EventRSVPResponse;
import com.telbelio.corq.dao.model.RSVPSettings;
import com.telbelio.corq.mobile.AppController;

/**
 * Build the RSVP status messages.
 */
public class RsvpMessages {

    /**
     * Build RSVP status message based on RSVP settings and the registrant's response.
     * @param settings RSVP settings
     * @return Status text
     */
    public static String buildStatusText(RSVPSettings settings) {
        // settings must be non-null. The result is the status, then a space and guest text when
        // present, and always a final period.
        StringBuilder statusText = new StringBuilder();
        String statusString = AppController.getInstance().getString(R.string.rsvp_current_status_attending);
        // A missing guests flag counts as false, so no guest text is shown.
        boolean shouldAllowGuests =
                settings.getShouldAllowGuests() != null ? settings.getShouldAllowGuests() : false;
        String guestsString = "";

        EventRSVP rsvp = settings.getRsvp();
        if (rsvp != null) {
            // Display the relevant status and guests message
            if (rsvp.getWaitlisted()) {
                statusString = AppController.getInstance().getString(R.string.rsvp_status_waitlist);
            }

            if (shouldAllowGuests) {
                guestsString = buildGuestsText(rsvp);
            }
        }

        // Add default RSVP status text
        statusText.append(statusString);

        if (! guestsString.isEmpty()) {
            statusText.append(" ").append(guestsString);
        }

        statusText.append(".");

        return statusText.toString();
    }

    /**
     * The suffix is "s" for every count except exactly 1, including 0. The format string takes
     * that suffix as its one argument.
     */
    public static String buildDefaultMessage(int fieldCount) {
        String pluralSuffix = (fieldCount == 1) ? "" : "s";
        String defaultMessage = AppController.getInstance().getString(R.string.rsvp_form_default_message);

        return String.format(defaultMessage, pluralSuffix);
    }

    /**
     * Build an RSVP Full status message for the form.
     * @param settings RSVP settings
     * @return Status text
     */
    public static String buildFullMessage(RSVPSettings settings, EventRSVP rsvp) {
        // Text order is the full notice, the current status (only if going), the waitlist notice
        // (only if not going), then the update-guests notice. rsvp is read only when settings hold
        // a YES response, so it must be non-null in that case.
        StringBuilder message = new StringBuilder();

        message.append(AppController.getInstance().getString(R.string.rsvp_full));

        boolean isUserNotGoing = isNotGoing(settings);

        // Add attending status message for existing RSVPs
        if (!isUserNotGoing) {
            message.append(" ").append(buildStatusText(settings));
        }

        // Read guest settings
        boolean shouldAllowGuests = settings.getShouldAllowGuests() != null ?
                settings.getShouldAllowGuests() : false;
        boolean shouldIncludeGuestsTowardsCap = settings.getIncludeGuestsTowardsRsvpCap() != null ?
                settings.getIncludeGuestsTowardsRsvpCap() : false;

        if (isUserNotGoing) {
            // Add a special waitlist message for users not going
            message.append(" ").append(AppController.getInstance().getString(R.string.rsvp_full_waitlist));
        }

        // Guest text only appears if guests are included in the total RSVP count.
        if (shouldAllowGuests && shouldIncludeGuestsTowardsCap) {
            int maxGuests = (settings.getTotalGuestsAllowedPerRsvp() != null) ?
                    settings.getTotalGuestsAllowedPerRsvp() : 0;
            // A missing or non-positive guest limit becomes 25. Here a positive limit is not
            // capped at 25, unlike buildNearlyFullMessage.
            maxGuests = maxGuests > 0 ? maxGuests : 25;

            // When the user is signed up for the event and the previous guest selection does not
            // match the maximum number of guests, then show the update-guests waitlist message.
            boolean isWaitlisted = false;
            int guests = 0;
            EventRSVPResponse response = null;

            if (! isUserNotGoing) {
                guests = rsvp.getGuests() != null ? rsvp.getGuests() : 0;
                isWaitlisted = rsvp.getWaitlisted();
                if (rsvp.getResponse() != null) {
                    response = rsvp.getResponse();
                }
            }

            // Shown only to a non-waitlisted YES registrant whose guest count differs from the
            // limit. For example, with a limit of 25 and 3 guests, it is shown.
            if (! isUserNotGoing
                    && response == EventRSVPResponse.YES
                    && guests != maxGuests
                    && ! isWaitlisted) {
                message.append(" ").append(AppController.getInstance().getString(R.string.rsvp_full_update_guests_waitlist));
            }
        }

        return message.toString();
    }

    public static String buildGuestsText(EventRSVP rsvp) {
        // A null guest count counts as 0. Example arguments: 0 gives "no" and "s", 1 gives "1" and
        // "", 4 gives "4" and "s".
        int guestCount = rsvp.getGuests() != null ? rsvp.getGuests() : 0;
        String guestCountText = String.valueOf(guestCount);
        if (guestCount == 0) {
            guestCountText = "no";
        }
        String pluralSuffix = (guestCount == 1) ? "" : "s";
        String guestsFormat = AppController.getInstance().getString(R.string.rsvp_status_guests);

        return String.format(guestsFormat, guestCountText, pluralSuffix);
    }

    /**
     * Build RSVP Nearly Full status message.
     * @param settings RSVP settings
     * @return Status text
     */
    public static String buildNearlyFullMessage(RSVPSettings settings, EventRSVP rsvp) {
        // The status text is always appended here, even for users not going.
        StringBuilder nearlyFullMessage = new StringBuilder();

        nearlyFullMessage.append(AppController.getInstance().getString(R.string.rsvp_nearly_full));
        nearlyFullMessage.append(" ").append(buildStatusText(settings));

        boolean shouldAllowGuests =settings.getShouldAllowGuests() != null ?
                settings.getShouldAllowGuests() : false;
        boolean shouldIncludeGuestsTowardsCap =
                settings.getIncludeGuestsTowardsRsvpCap() != null ?
                        settings.getIncludeGuestsTowardsRsvpCap() : false;

        if (shouldAllowGuests && shouldIncludeGuestsTowardsCap) {
            // Display what will happen if the user invites more guests
            int spotsAvailable = settings.getSpotsAvailable() != null ?
                    settings.getSpotsAvailable() : 0;
            // A missing limit gives 25, and any other limit is capped at 25. A limit of 0 stays 0.
            int maxGuests = (settings.getTotalGuestsAllowedPerRsvp() != null) ?
                    Math.min(25,
                            settings.getTotalGuestsAllowedPerRsvp() != null ?
                                    settings.getTotalGuestsAllowedPerRsvp() : 0) :
                    25;

            if (isNotGoing(settings)) {
                // Display guest plural and waitlist positions for new users coming to the event
                // Since the user will be going, subtract one spot from the availability
                spotsAvailable = spotsAvailable - 1;
                int maxAllowableGuests = Math.min(spotsAvailable, maxGuests);

                int waitlistPosition = maxAllowableGuests + 1;  // person waitlisted after cap reached
                String guestsSuffix = (maxAllowableGuests == 1) ? "" : "s";

                StringBuilder guestMessage = new StringBuilder();
                // Zero here means the user's own spot was the last one, so no guest count is
                // offered.
                if (spotsAvailable == 0) {
                    // When no spots are available, show an alternative message
                    guestMessage.append(AppController.getInstance().getString(R.string.rsvp_nearly_full_no_guests));
                } else {
                    String newGuestsMessage = AppController.getInstance().getString(R.string.rsvp_nearly_full_new_guests);
                    guestMessage.append(String.format(newGuestsMessage,
                            maxAllowableGuests,
                            guestsSuffix));
                }
                String newGuestsWaitlistMsg = AppController.getInstance().getString(R.string.rsvp_nearly_full_new_guests_waitlist);
                guestMessage.append(String.format(newGuestsWaitlistMsg, waitlistPosition));

                nearlyFullMessage.append(" ").append(guestMessage.toString());
            } else {
                // Evaluate previous guest count and display helper text
                boolean isWaitlisted = false;
                int guests = 0;
                EventRSVPResponse response = null;

                // This branch runs only when settings hold a YES response, so rsvp must be
                // non-null.
                guests = rsvp.getGuests() != null ? rsvp.getGuests() : 0;
                isWaitlisted = rsvp.getWaitlisted();
                if (rsvp.getResponse() != null) {
                    response = rsvp.getResponse();
                }

                // No spot is subtracted because the registrant already holds one. Example: 2 spots
                // and a limit of 5 give position 3.
                int waitlistPosition = Math.min(spotsAvailable, maxGuests) + 1;

                if (response == EventRSVPResponse.YES
                        && guests != maxGuests
                        && !isWaitlisted) {
                    String updateGuestsMessage = AppController.getInstance().getString(R.string.rsvp_nearly_full_update_guests_waitlist);
                    nearlyFullMessage.append(" ").append(
                            String.format(updateGuestsMessage, waitlistPosition));
                }
            }
        }

        return nearlyFullMessage.toString();
    }

    /**
     * rsvp may be null, which yields the attending status with no guest text. A waitlisted RSVP
     * adds ". " and the availability text before the closing period.
     */
    public static String buildWaitlistStatusText(RSVPSettings settings, EventRSVP rsvp) {
        StringBuilder statusMessage = new StringBuilder();

        String statusString = AppController.getInstance().getString(R.string.rsvp_status_attending);
        String guestsString = "";
        boolean isWaitlisted = false;
        boolean allowsGuests = settings.getShouldAllowGuests() != null ?
                settings.getShouldAllowGuests() : false;

        if (isFull(settings)) {
            statusMessage.append(
                    AppController.getInstance().getString(R.string.rsvp_full)
                    + " ");
        }

        if (rsvp != null) {
            // Display the relevant status and guests message
            if (rsvp.getWaitlisted()) {
                statusString = AppController.getInstance().getString(R.string.rsvp_status_waitlist);
                isWaitlisted = true;
            }

            if (allowsGuests) {
                guestsString = buildGuestsText(rsvp);
            }
        }

        // Add default RSVP status text
        statusMessage.append(statusString);

        if (! guestsString.isEmpty()) {
            statusMessage.append(" ").append(guestsString);
        }

        if (isWaitlisted) {
            statusMessage.append(". ").append(
                    AppController.getInstance().getString(R.string.event_rsvp_waitlist_available));
        }

        statusMessage.append(".");

        return statusMessage.toString();
    }

    /**
     * Events with no total RSVP limit are never full. With a limit, any waitlisted person marks
     * the event full; otherwise a null spot count counts as 0 and so as full.
     */
    public static boolean isFull(RSVPSettings settings) {
        boolean isFull = false;

        if (settings.getTotalRsvpsAllowed() != null) {
            // Checks the waitlist and the remaining capacity
            if (settings.getWaitlistCount() > 0) {
                isFull = true;  // someone is waitlisted, so there are no more spots available
            } else {
                int spotsAvailable = settings.getSpotsAvailable() != null ?
                        settings.getSpotsAvailable() : 0;
                isFull = spotsAvailable == 0;
            }
        }
        return isFull;
    }

    /**
     * True only when the event has a limit, spots remain, nobody is waitlisted, and guests are
     * allowed and counted toward the cap.
     */
    public static boolean exceedsSpotsWithGuests(RSVPSettings settings) {
        if (settings.getTotalRsvpsAllowed() != null) {
            boolean isUserNotGoing = isNotGoing(settings);
            boolean shouldAllowGuests =settings.getShouldAllowGuests() != null ?
                    settings.getShouldAllowGuests() : false;
            boolean shouldIncludeGuestsTowardsCap =
                    settings.getIncludeGuestsTowardsRsvpCap() != null ?
                            settings.getIncludeGuestsTowardsRsvpCap() : false;

            int spotsAvailable = settings.getSpotsAvailable() != null ?
                    settings.getSpotsAvailable() : 0;

            if (spotsAvailable > 0
                    && settings.getWaitlistCount() == 0
                    && shouldAllowGuests
                    && shouldIncludeGuestsTowardsCap) {

                // Determine valid guests nearly full message
                int maxAllowableGuests =
                        settings.getTotalGuestsAllowedPerRsvp() != null ?
                                Math.min(25,
                                        settings.getTotalGuestsAllowedPerRsvp() != null ?
                                                settings.getTotalGuestsAllowedPerRsvp() : 0) :
                                25;
                // Example: 5 spots and a limit of 4 give 4 + 1 = 5 for a new registrant, which is
                // not over. A limit of 5 gives 6, which is over.
                int newGuestCount = isUserNotGoing ? 1 : 0;
                newGuestCount += maxAllowableGuests;

                if (newGuestCount > spotsAvailable) {
                    // Adding user and guests exceeds the number of remaining spots available
                    return true;
                }
            }
        }

        // In all other cases, return false
        return false;
    }

    /**
     * True when there is no RSVP or its response is anything but YES, including null.
     */
    public static boolean isNotGoing(RSVPSettings settings) {
        EventRSVP rsvp = settings.getRsvp();
        if (rsvp != null) {
            return rsvp.getResponse() == null || rsvp.getResponse() != EventRSVPResponse.YES;
        }
        else {
            return true;
        }
    }
}
