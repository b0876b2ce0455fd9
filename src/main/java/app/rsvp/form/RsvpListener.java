package app.rsvp.form;

/**
 * Callbacks from the RSVP form holders to their host.
 */
public interface RsvpListener {
    /** Something differs from the saved RSVP: submit may be enabled. */
    void onAllowSubmit();
    void onWaitlistRequired();
    void onUnchanged();
    void onWithinGuestLimit();
    void onErrorSummary(String summary);
    void onMessageShown(String message);
}
