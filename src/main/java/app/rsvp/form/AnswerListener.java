/*
 * Callback that question holders use to report an answer set or cleared under a question key, plus
 * response, organization and guest selections.
 */
package app.rsvp.form;

import com.telbelio.corq.dao.model.EventRSVPResponse;

public interface AnswerListener {
    void onAnswerChanged(String key, Object value);
    void onAnswerCleared(String key);
    void onResponseReceived(EventRSVPResponse response);
    void onOrganizationSelected(Integer organizationId);
    void onGuestsSelected(Integer guests);
}
