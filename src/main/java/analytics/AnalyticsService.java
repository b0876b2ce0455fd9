package analytics;

import android.app.Activity;
import android.util.Log;

import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.User;
import com.telbelio.corq.service.AnalyticsEvent;
import com.telbelio.corq.service.AnalyticsProperty;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.CustomProperties;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.HashMap;
import java.util.Map;

/**
 * Single shared instance created when the class loads, so every caller shares loggingEnabled and
 * tag.
 */
public class AnalyticsService {

    // Global Variables

    /**
     * AnalyticsService singleton
     */
    private static AnalyticsService instance = new AnalyticsService();

    /**
     * Whether debug logging is enabled
     */
    private boolean loggingEnabled = false;

    /**
     * Logging TAG
     */
    private String tag = "ANALYTICS_SERVICE";



    // Public API

    /**
     * Retrieve the instance of the analytics service to use
     *
     * @return AnalyticsService instance
     */
    public static AnalyticsService getInstance() {
        return instance;
    }

    /**
     * Log access to a specific institution
     *
     * Custom Properties: UserInstitution, UserInstitutionId
     * Event: AccessedInstitution
     *
     * @param institution Institution to log access
     */
    public void logInstitutionAccess(Institution institution) {
        // Set the institution as custom properties
        CustomProperties eventProperties = new CustomProperties();
        // Custom properties are set on App Center itself rather than on one event, so they apply
        // beyond this access event.
        eventProperties.set("UserInstitution", institution.getName());
        eventProperties.set("UserInstitutionId", institution.getId());
        AppCenter.setCustomProperties(eventProperties);

        // Event properties must be strings. A null id or region throws NullPointerException here,
        // after the custom properties above are already set.
        Map<String, String> eventProps = new HashMap<>();
        eventProps.put(AnalyticsProperty.InstitutionName.toString(), institution.getName());
        eventProps.put(AnalyticsProperty.InstitutionId.toString(), institution.getId().toString());
        eventProps.put(AnalyticsProperty.RegionName.toString(), institution.getRegion().toString());

        trackEventWithProperties(AnalyticsEvent.AccessedInstitution, eventProps );
    }

    /**
     * Log a custom event that is associated with a specific institution
     *
     * @param institution Institution that event is associated with
     * @param event Event to be logged
     */
    public void trackInstitutionEvent(Institution institution, AnalyticsEvent event) {
        // Uses the same three keys as logInstitutionAccess but sets no custom properties.
        Map<String, String> eventProps = new HashMap<>();
        eventProps.put(AnalyticsProperty.InstitutionName.toString(), institution.getName());
        eventProps.put(AnalyticsProperty.InstitutionId.toString(), institution.getId().toString());
        eventProps.put(AnalyticsProperty.RegionName.toString(), institution.getRegion().toString());

        trackEventWithProperties(event, eventProps );
    }

    /**
     * Store User information for future log analytics
     *
     * @param user User to be stored
     */
    public void setUser(User user) {
        // A null member id throws inside addProperty, so the App Center user id is never set.
        addProperty(AnalyticsProperty.MemberId.toString(), user.getMemberId());

        AppCenter.setUserId(user.getMemberId().toString());
    }



    // Private API

    /**
     * Hidden Constructor
     */
    private AnalyticsService() { }

    /**
     * Build a single-entry property map; the map is not used further
     *
     * @param name Name of the property
     * @param value Value to be recorded
     */
    private void addProperty(String name, Object value) {
        Map<String, String> properties = new HashMap<>();
        properties.put(name, value.toString());
    }



    // Public API

    /**
     * Initialize the analytics tracking
     *
     * @param activity Activity whose application starts the analytics service
     */
    public void startAnalytics(Activity activity) {
        // Starts only the Analytics and Crashes modules. This must run before tracked events can
        // be sent.
        AppCenter.start(activity.getApplication(), "<APP_CENTER_APP_SECRET>",
                Analytics.class, Crashes.class);
    }

    /**
     * Log Event
     *
     * @param event Event to be logged
     */
    public void trackEvent(AnalyticsEvent event) {
        Analytics.trackEvent( event.toString() );

        // loggingEnabled starts false, so no debug output appears unless that value is changed.
        if (loggingEnabled) {
            Log.d(tag, String.format("AnalyticsService: Track Event: %s", event.toString()));
        }
    }

    /**
     * Log Event with Properties
     *
     * @param event Event to be logged
     * @param properties Properties of the event to be logged
     */
    public void trackEventWithProperties(AnalyticsEvent event, Map<String, String> properties) {
        Analytics.trackEvent( event.toString(), properties);

        if (loggingEnabled) {
            Log.d(tag, String.format("AnalyticsService: Track Event: %s Properties: %s", event.toString(), properties));
        }
    }
}
