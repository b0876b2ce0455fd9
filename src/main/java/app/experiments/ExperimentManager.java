/*
 * Keeps the analytics store's conditional user properties for one origin in step with a list of
 * incoming experiments. replaceExperiments turns each map into an Experiment, then syncExperiments
 * clears stored properties whose names are not incoming and records incoming ones whose names are
 * not yet stored; an empty list clears everything. Recording goes through setExperiments, which
 * removes entries from the front of the stored list whenever the count reaches the store's
 * maximum. Both public methods first check that the connector is present, and the maximum is
 * fetched lazily and cached.
 */
package app.experiments;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.firebase.abt.AbtException;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.analytics.connector.AnalyticsConnector.ConditionalUserProperty;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentManager {

    private final String origin;
    private final AnalyticsConnector analytics;
    /**
     * Stays null until the first getMaxEntries call, then holds the store's limit for this
     * manager's lifetime.
     */
    @Nullable
    private Integer maxEntries;

    /**
     * The constructor makes no analytics calls, so a null connector is accepted here and reported
     * only when a public method runs.
     */
    public ExperimentManager(Context c,
            AnalyticsConnector analyticsConnector,
            String originService) {
        analytics = analyticsConnector;
        origin = originService;
        maxEntries = null;
    }

    @WorkerThread
    public void clearAllExperiments() throws AbtException {
        checkAnalyticsAvailable();
        clearUserProperties(getStoredProperties());
    }

    @WorkerThread
    public void replaceExperiments(List<Map<String, String>> replacementExperiments)
            throws AbtException {
        checkAnalyticsAvailable();
        // Checked after the connector check, so a missing connector is reported before a null
        // list.
        if (replacementExperiments == null) {
            throw new IllegalArgumentException("The replacementExperiments list is null.");
        }
        syncExperiments(toExperiments(replacementExperiments));
    }

    private void checkAnalyticsAvailable() throws AbtException {
        if (analytics == null) {
            throw new AbtException(
                    "The Analytics SDK is not available. Please check that the Analytics SDK is included in your app dependencies.");
        }
    }

    /**
     * Removes old experiments and records new ones.
     *
     * @param experiments List of incoming experiments.
     */
    private void syncExperiments(List<Experiment> experiments) throws AbtException {
        // An empty incoming list removes every stored property, not only stale ones;
        // clearAllExperiments repeats the connector check.
        if (experiments.isEmpty()) {
            clearAllExperiments();
            return;
        }

        Set<String> incomingExperimentNames = new HashSet<>();
        for (Experiment incomingExperiment : experiments) {
            incomingExperimentNames.add(incomingExperiment.getName());
        }

        // Matching is by name only, so a stored experiment with an incoming name is left untouched
        // even if its other fields differ. Example: stored {A, B}, incoming {B, C}: A is cleared,
        // C is recorded, B stays as it was.
        List<ConditionalUserProperty> currentAbtExperiments = getStoredProperties();
        Set<String> currentAbtExperimentNames = new HashSet<>();
        for (ConditionalUserProperty currentAbtExperiment : currentAbtExperiments) {
            currentAbtExperimentNames.add(currentAbtExperiment.name);
        }

        // Clear stale experiments and record the incoming experiments that are not already recorded.
        clearUserProperties(filterStaleProperties(currentAbtExperiments, incomingExperimentNames));
        setExperiments(filterNewExperiments(experiments, currentAbtExperimentNames));
    }

    /**
     * Records each experiment as a ConditionalUserProperty. When no slots are left,
     * the oldest stored properties are cleared first.
     *
     * @param incomingExperiments List of experiments to record.
     */
    private void setExperiments(List<Experiment> incomingExperiments) {
        // The store is read again here, after stale properties were cleared, so those no longer
        // count toward the limit. Example: limit 3, stored {X, Y, Z}, incoming {W}: X is polled
        // and cleared, W is recorded, leaving {Y, Z, W}.
        Deque<ConditionalUserProperty> currentProperties = new ArrayDeque<>(getStoredProperties());
        int maxExperiments = getMaxEntries();

        for (Experiment incomingExperiment : incomingExperiments) {
            while (currentProperties.size() >= maxExperiments) {
                ConditionalUserProperty oldestActiveExperimentProto = currentProperties.pollFirst();
                clearUserProperty(oldestActiveExperimentProto.name);
            }

            // Each new property goes to the back of the deque, so it is removed only after
            // everything stored before it.
            ConditionalUserProperty newExperimentProto = incomingExperiment.toProperty(origin);
            recordProperty(newExperimentProto);
            currentProperties.offer(newExperimentProto);
        }
    }

    private static List<Experiment> toExperiments(
            List<Map<String, String>> replacementExperimentBundles) throws AbtException {
        List<Experiment> experiments = new ArrayList<>();
        // If fromMap throws for any map, conversion stops there and syncExperiments never runs, so
        // the store is left unchanged.
        for (Map<String, String> replacementExperimentBundle : replacementExperimentBundles) {
            experiments.add(Experiment.fromMap(replacementExperimentBundle));
        }
        return experiments;
    }

    /**
     * Returns only incoming experiments that are not already set.
     */
    private ArrayList<Experiment> filterNewExperiments(List<Experiment> experiments,
            Set<String> abtExperimentNames) {
        ArrayList<Experiment> experimentsToSet = new ArrayList<>();
        for (Experiment experiment : experiments) {
            if (!abtExperimentNames.contains(experiment.getName())) {
                experimentsToSet.add(experiment);
            }
        }
        return experimentsToSet;
    }

    /**
     * Returns only stored experiments whose names are not among the incoming ones.
     */
    private ArrayList<ConditionalUserProperty> filterStaleProperties(
            List<ConditionalUserProperty> abtExperiments, Set<String> experimentNames) {
        ArrayList<ConditionalUserProperty> experimentsToClear = new ArrayList<>();
        for (ConditionalUserProperty abtExperiment : abtExperiments) {
            if (!experimentNames.contains(abtExperiment.name)) {
                experimentsToClear.add(abtExperiment);
            }
        }
        return experimentsToClear;
    }

    @WorkerThread
    private List<ConditionalUserProperty> getStoredProperties() {
        // Read fresh from the connector on every call; nothing here caches the stored list.
        return analytics.getConditionalUserProperties(origin, "");
    }

    @WorkerThread
    private int getMaxEntries() {
        if (maxEntries == null) {
            // Fetched once per manager; a later change in the store's limit is not seen by this
            // instance.
            maxEntries = analytics.getMaxUserProperties(origin);
        }
        return maxEntries;
    }

    private void clearUserProperties(Collection<ConditionalUserProperty> allExperiments) {
        for (ConditionalUserProperty experiment : allExperiments) {
            clearUserProperty(experiment.name);
        }
    }

    private void clearUserProperty(String name) {
        // Clears by name alone, passing null for the other two arguments.
        analytics.clearConditionalUserProperty(name, null, null);
    }

    private void recordProperty(ConditionalUserProperty experimentProto) {
        analytics.setConditionalUserProperty(experimentProto);
    }
}
