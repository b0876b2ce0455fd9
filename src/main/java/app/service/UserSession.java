package app.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telbelio.corq.dao.model.EventListResult;
import com.telbelio.corq.dao.model.EventSearchRequest;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.User;
import com.telbelio.corq.mobile.AppController;
import com.telbelio.corq.service.AnalyticsEvent;
import com.telbelio.corq.service.AnalyticsProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import analytics.AnalyticsService;
import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import app.ui.ErrorHandler;

/**
 * Provides static access to the logged in user.
 * fetchUser reads the auth token from shared preferences. If the token is not null,
 * the user is fetched with it and, if not null, set as the logged in user.
 */
public class UserSession {

    /**
     * Created on the first getInstance call; every caller then shares this one session.
     */
    private static UserSession instance;

    /**
     * Filled from preferences on the first getToken call or by saveToken, and cleared by logout.
     */
    private String cachedToken;

    /**
     * True only while updateUser has set a non-null user. isLoggedIn, by contrast, checks only the
     * stored token.
     */
    private boolean loggedIn = false;

    private User user;

    /**
     * Emits every value passed to updateUser, including null when no token is stored or
     * authentication fails. logout does not emit. A PublishSubject replays nothing, so late
     * subscribers should read getUser.
     */
    public Subject userSubject = PublishSubject.create();

    /**
     * Set by authenticate from the user's event search, and cleared by logout.
     */
    private boolean hasEvents = false;

    private EventPassService passService = new EventPassService();

    private EventService eventService = new EventService();

    protected UserSession() {
    }

    private String loadToken() {
        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(AppController.getAppContext());

        // The same key is written by saveToken. The result is null when nothing is stored.
        return sharedPref.getString("telbelio_corq_user_token", null);
    }

    public static UserSession getInstance() {

        if (instance == null) {
            instance = new UserSession();
        }

        return instance;
    }

    private void saveToken(String token) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(AppController.getAppContext());

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("telbelio_corq_user_token", token);
        this.cachedToken = token;
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next loadToken sees the new value.
        editor.apply();
    }

    private void updateUser(User user) {
        this.user = user;
        this.loggedIn = user != null;
        this.userSubject.onNext(user);
    }

    private void trackAuthentication(Institution institution, User user) {
        Map<String, String> properties = new HashMap<>();

        if (institution != null) {
            properties.put(AnalyticsProperty.InstitutionName.toString(), institution.getName());
            properties.put(AnalyticsProperty.InstitutionId.toString(), institution.getId().toString());
        }

        // user and its member id must be non-null. authenticate calls this only with a non-null
        // user.
        properties.put(AnalyticsProperty.MemberId.toString(), user.getMemberId().toString());

        AnalyticsService.getInstance().trackEventWithProperties(AnalyticsEvent.UserAuthenticated, properties);
    }

    /**
     * Gets the current logged in user, if present, by reading their token
     * from preferences and validating it via API.
     */
    public void fetchUser(final Institution institution) {

        // Reads preferences directly, bypassing cachedToken.
        String token = this.loadToken();

        if (token != null) {

            // A stored empty token is still passed in. authenticate answers it with a null user,
            // which clears the session through onNext.
            this.authenticate(institution, token)
                    .subscribeOn(Schedulers.io())
                    .timeout(15L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<User>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed request ends the session, so userSubject subscribers
                            // receive null.
                            ErrorHandler.reportError(AppController.getAppContext(), e);
                            updateUser(null);
                        }

                        @Override
                        public void onNext(User user) {

                            // authenticate has already set a user it got; a null user clears the
                            // session the same way an error does.
                            if (user == null) {
                                updateUser(null);
                            }

                        }
                    });

        } else {
            // No stored token: clear the session and emit null without any network call.
            this.updateUser(null);
        }

    }

    /**
     * Obtain the user corresponding to the passed-in token, and store the token in preferences
     * so it can be used globally. Track the authentication in analytics.
     *
     * @param institution the institution
     * @param token       the token to use in the event pass request
     * @return user        the corresponding user object
     */
    public Observable<User> authenticate(final Institution institution, final String token) {

        // Missing institution or token yields a single null user rather than an error. No request
        // is made and nothing is saved.
        if (institution == null || token == null || token.isEmpty()) {
            return Observable.just(null);
        }

        return this.passService
                .getPassUser(institution, token)
                .map(new Func1<User, User>() {  // Persist the token so it can be used globally.

                    // The token is persisted and tracked only when the server returns a user, so a
                    // rejected token never overwrites the stored one.
                    public User call(User user) {
                        if (user != null) {
                            updateUser(user);
                            saveToken(token);
                            trackAuthentication(institution, user);
                        } else {
                            updateUser(null);
                        }

                        return user;
                    }
                })
                .flatMap(new Func1<User, Observable<User>>() {  // If there is a user, make an event service call to determine whether they have any events

                    public Observable<User> call(final User user) {
                        if (user != null) {

                            // The member id is narrowed to int for the search request.
                            return eventService.searchEventsByDate(new EventSearchRequest(token, user.getMemberId().intValue(), institution, null, 1)).switchMap(new Func1<EventListResult, Observable<? extends User>>() {
                                public Observable<? extends User> call(EventListResult eventListResult) {

                                    // A null, empty or result-less search means no events.
                                    hasEvents = eventListResult != null && eventListResult.getResults() != null && eventListResult.getResults().size() > 0;

                                    // The user passes through unchanged whatever the search
                                    // returned.
                                    return Observable.just(user);
                                }
                            });

                        } else {
                            return Observable.just(user);
                        }

                    }
                });
    }

    /**
     * Gets the current auth token. If the auth token is not cached, reads it.
     *
     * @return the user's auth token, which could be null if not authenticated
     */
    public String getToken() {

        // A null read is not cached, so every call retries preferences until a token appears.
        if (this.cachedToken == null) {
            this.cachedToken = this.loadToken();
        }

        return this.cachedToken;
    }

    /**
     * Gets the current user through the UserSession shared instance.
     *
     * @return the logged in user or null if no one is authenticated
     */
    public User getUser() {
        return user;
    }

    /**
     * A way to tell if there is a user logged in. If the token is not-null, that signals a user or pass token is present.
     *
     * @return is logged in
     */
    public boolean isLoggedIn() {
        // Presence of a stored token only, with no server check. This can be true while
        // isAuthenticated is false.
        return this.loadToken() != null;
    }

    /**
     * Tells whether a user has truly been authenticated
     *
     * @return is authenticated
     */
    public boolean isAuthenticated() {
        return loggedIn;
    }

    public void logout() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppController.getAppContext());
        final SharedPreferences.Editor editor = settings.edit();
        // Only the token: the institution and location kept in the same file stay.
        editor.remove("telbelio_corq_user_token")
                .apply();

        this.user = null;
        this.loggedIn = false;
        this.cachedToken = null;
        this.hasEvents = false;
    }

    public boolean hasEvents() {
        return hasEvents;
    }
}
