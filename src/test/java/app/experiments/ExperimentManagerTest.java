/*
 * Checks how ExperimentManager stores experiments as conditional user properties through an
 * AnalyticsConnector. Replacing a set keeps experiments that stay and adds new ones, the oldest
 * gives way when the connector's limit is reached, clearing removes all, and one bad entry leaves
 * the stored set untouched. Connector records every property in a list so each test can read names
 * and values in order, and experiment builds the string map describing one experiment.
 */
package app.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.google.firebase.abt.AbtException;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.analytics.connector.AnalyticsConnector.ConditionalUserProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class ExperimentManagerTest {

    /** Keeps conditional user properties in a list, in the order they were set. */
    static class Connector implements AnalyticsConnector {
        /**
         * Kept in insertion order, which the limit test relies on to tell which property is
         * oldest.
         */
        final List<ConditionalUserProperty> stored = new ArrayList<>();
        /**
         * Reported as the most properties allowed per origin; a test lowers it to force one out.
         */
        int max = 25;

        @Override public int getMaxUserProperties(String origin) { return max; }
        @Override public AnalyticsConnectorHandle registerAnalyticsConnectorListener(String origin, AnalyticsConnectorListener l) { return null; }
        @Override public Map<String, Object> getUserProperties(boolean internal) { return Collections.emptyMap(); }
        @Override public void logEvent(String origin, String name, Bundle params) { }
        @Override public void setUserProperty(String origin, String name, Object value) { }
        @Override public List<ConditionalUserProperty> getConditionalUserProperties(String origin, String prefix) {
            // Filters by origin only and ignores the prefix, so every property of that origin is
            // returned.
            return stored.stream().filter(p -> p.origin.equals(origin)).collect(Collectors.toList());
        }
        @Override public void clearConditionalUserProperty(String name, String event, Bundle params) {
            // Removes by name alone, whatever the event and params.
            stored.removeIf(p -> p.name.equals(name));
        }
        /**
         * Appends even when a property of that name exists, so duplicates would show up in
         * names().
         */
        @Override public void setConditionalUserProperty(ConditionalUserProperty property) { stored.add(property); }

        List<String> names() {
            // Gives name=value per property; the tests show the name is the experiment id and the
            // value its variant, e.g. a=1.
            return stored.stream().map(p -> p.name + "=" + p.value).collect(Collectors.toList());
        }
    }

    static Map<String, String> experiment(String id, String variant) {
        Map<String, String> map = new HashMap<>();
        map.put("experimentId", id);
        map.put("variantId", variant);
        // Every experiment gets the same start time and timeouts, so only id and variant differ
        // between cases; all values are strings, and a non-numeric one is rejected, as the last
        // test shows.
        map.put("experimentStartTime", "2024-03-01T10:00:00");
        map.put("triggerTimeoutMillis", "1000");
        map.put("timeToLiveMillis", "2000");
        return map;
    }

    @Test
    public void replacesAndClearsExperiments() throws Exception {
        Connector analytics = new Connector();
        ExperimentManager manager = new ExperimentManager(null, analytics, "frc");
        manager.replaceExperiments(Arrays.asList(experiment("a", "1"), experiment("b", "1")));
        assertEquals(Arrays.asList("a=1", "b=1"), analytics.names());
        ConditionalUserProperty a = analytics.stored.get(0);
        // Properties are written under the origin given to the constructor.
        assertEquals("frc", a.origin);
        assertNull(a.triggerEventName);

        manager.replaceExperiments(Arrays.asList(experiment("b", "2"), experiment("c", "1")));
        // a is cleared and c added, while b keeps its old variant 1 instead of taking 2: an
        // experiment already stored is kept as is, not updated.
        assertEquals(Arrays.asList("b=1", "c=1"), analytics.names());

        manager.clearAllExperiments();
        assertTrue(analytics.stored.isEmpty());
    }

    @Test
    public void oldestExperimentGivesWayAtTheLimit() throws Exception {
        Connector analytics = new Connector();
        analytics.max = 2;
        ExperimentManager manager = new ExperimentManager(null, analytics, "frc");
        manager.replaceExperiments(Arrays.asList(experiment("a", "1"), experiment("b", "1"), experiment("c", "1")));
        // With room for two, setting a, b and c drops a, the first one set.
        assertEquals(Arrays.asList("b=1", "c=1"), analytics.names());
    }

    @Test
    public void badExperimentChangesNothing() throws Exception {
        Connector analytics = new Connector();
        ExperimentManager manager = new ExperimentManager(null, analytics, "frc");
        manager.replaceExperiments(Collections.singletonList(experiment("a", "1")));
        Map<String, String> bad = experiment("b", "1");
        // A non-numeric time-to-live makes this entry invalid.
        bad.put("timeToLiveMillis", "soon");
        try {
            manager.replaceExperiments(Arrays.asList(experiment("c", "1"), bad));
            fail();
        } catch (AbtException expected) {
            // c came before the bad entry yet was not added, and a was not cleared: the whole list
            // is checked before anything is changed.
            assertEquals(Arrays.asList("a=1"), analytics.names());
        }
    }
}
