/*
 * Reads one experiment from a string map into typed values and turns it into a Firebase
 * ConditionalUserProperty. fromMap checks that the five required keys are present, then parses the
 * start time and the two millisecond values. Any parse failure is rethrown as an AbtException, so
 * callers handle a single error type. toProperty copies the parsed values onto a new property
 * along with the caller's origin: the experiment id becomes the property name and the variant id
 * its value.
 */
package app.experiments;

import com.google.firebase.abt.AbtException;
import com.google.firebase.analytics.connector.AnalyticsConnector.ConditionalUserProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * One experiment as handed to ExperimentManager: a map of experimentId, variantId,
 * experimentStartTime ("yyyy-MM-dd'T'HH:mm:ss"), triggerTimeoutMillis, timeToLiveMillis and an
 * optional triggerEvent.
 */
class Experiment {

    /**
     * Holds experimentId, and becomes the property name in toProperty.
     */
    private final String name;
    private final String variant;
    private final String triggerEvent;
    /**
     * Milliseconds since the epoch, parsed in the device's default time zone because the format
     * sets none.
     */
    private final long startTime;
    private final long triggerTimeout;
    private final long timeToLive;

    private Experiment(String name, String variant, String triggerEvent, long startTime,
            long triggerTimeout, long timeToLive) {
        this.name = name;
        this.variant = variant;
        this.triggerEvent = triggerEvent;
        this.startTime = startTime;
        this.triggerTimeout = triggerTimeout;
        this.timeToLive = timeToLive;
    }

    static Experiment fromMap(Map<String, String> map) throws AbtException {
        // triggerEvent is not checked here: it may be absent, and then it stays null.
        for (String key : new String[] {"experimentId", "variantId", "experimentStartTime",
                "triggerTimeoutMillis", "timeToLiveMillis"}) {
            if (!map.containsKey(key)) {
                throw new AbtException("The experiment is missing " + key + ".");
            }
        }
        // A start time that does not match the pattern, or a millisecond value that is not a whole
        // number, ends up in the catch below.
        try {
            return new Experiment(map.get("experimentId"), map.get("variantId"),
                    map.get("triggerEvent"),
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                            .parse(map.get("experimentStartTime")).getTime(),
                    Long.parseLong(map.get("triggerTimeoutMillis")),
                    Long.parseLong(map.get("timeToLiveMillis")));
        } catch (ParseException | NumberFormatException e) {
            throw new AbtException("The experiment could not be read: " + e.getMessage());
        }
    }

    String getName() {
        return name;
    }

    ConditionalUserProperty toProperty(String origin) {
        ConditionalUserProperty property = new ConditionalUserProperty();
        property.origin = origin;
        property.creationTimestamp = startTime;
        property.name = name;
        property.value = variant;
        // An empty trigger event is sent as null, the same as an absent one.
        property.triggerEventName = triggerEvent == null || triggerEvent.isEmpty() ? null : triggerEvent;
        property.triggerTimeout = triggerTimeout;
        property.timeToLive = timeToLive;
        return property;
    }
}
