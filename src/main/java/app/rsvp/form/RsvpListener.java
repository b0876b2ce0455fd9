package app.rsvp.form;

/**
 * Callbacks from the RSVP form holders to their host.
 */
public interface RsvpListener {
    void onStart();
    void onDone();
    void onCancel();
    void onRetry();
    void onErrorSummary(String summary);
    void onMessageShown(String message);
}
