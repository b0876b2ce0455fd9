package app.service;

import com.telbelio.corq.dao.model.EventPassAndroidSettings;
import com.telbelio.corq.dao.model.EventPassDetails;
import com.telbelio.corq.dao.model.EventPassSettings;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.LoyaltyCard;
import com.telbelio.corq.dao.model.User;

import rx.Observable;

/**
 * Wrapper for api calls to event pass service
 */
public class EventPassService extends RegionalService {

    /**
     * Each call uses the institution only to choose the regional client. Only the token is sent,
     * so institution must be non-null.
     */
    public Observable<EventPassAndroidSettings> getAndroidSettings(Institution institution, String token) {
        return this.getApi(institution.getRegion()).getAndroidSettings(token);
    }

    public Observable<EventPassDetails> getEventPassDetails(Institution institution, String token) {
        return this.getApi(institution.getRegion()).getEventPassDetails(token);
    }

    public Observable<EventPassSettings> getEventPassSettings(Institution institution, String token) {
        return this.getApi(institution.getRegion()).getEventPassSettings(token);
    }

    public Observable<LoyaltyCard> getLoyaltyCard(Institution institution, String token) {
        return this.getApi(institution.getRegion()).getLoyaltyCard(token);
    }

    /**
     * Use an event pass token to retrieve the user information associated with that token
     *
     * @param institution the institution
     * @param token       the pass token to use
     * @return the user associated with the pass token
     */
    public Observable<User> getPassUser(Institution institution, String token) {
        // Called by UserSession.authenticate, which filters out a null institution and an empty
        // token before reaching this.
        return this.getApi(institution.getRegion()).getPassUser(token);
    }
}
