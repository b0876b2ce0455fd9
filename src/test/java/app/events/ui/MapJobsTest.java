package app.events.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.mobile.navigation.MainNavigationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.TestBackend;
import app.service.EventService;
import app.service.InstitutionService;
import app.service.UserSession;
import app.ui.SessionManager;
import stubs.maps.ShadowGoogleMap;
import stubs.maps.ShadowMapView;

/** The map jobs from the app's main screen, against the stand-in backend and the map stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /** Firebase Sessions fails on a background thread under Robolectric; Crashlytics would end the JVM. */
    @BeforeClass
    public static void logBackgroundErrors() {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> System.err.println(thread.getName() + ": " + error));
    }

    private MainNavigationActivity host;
    private Institution institution;

    /** Lakeshore picked, signed in with the token (or signed out), main screen up. */
    private void start(String token) {
        TestBackend.start();
        institution = new InstitutionService().getInstitution(1001, 101, ApiRegion.USA).toBlocking().first();
        SessionManager.getInstance().setInstitution(institution);
        UserSession.getInstance().logout();
        if (token != null) {
            UserSession.getInstance().authenticate(institution, token).toBlocking().first();
        }
        host = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
    }

    private GoogleMap map() {
        ShadowMapView view = Shadow.extract(host.findViewById(R.id.mapView));
        return view.getMap();
    }

    private static ShadowGoogleMap shadow(GoogleMap map) {
        return Shadow.extract(map);
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met");
    }

    @Test
    public void eventMapShowsItsMarkerAndOpensDirections() {
        start(null);
        host.navigateTo("ShowEventDetailMap", new EventService().getEvent(101, 1, ApiRegion.USA).toBlocking().first());
        waitFor(() -> host.findViewById(R.id.mapView) != null && !shadow(map()).getMarkers().isEmpty());

        Marker marker = shadow(map()).getMarkers().get(0);
        assertEquals(new LatLng(42.887, -78.879), marker.getPosition());
        assertEquals("Blitz Chess Night", marker.getTitle());
        assertEquals("12 Lake Rd, Buffalo NY", marker.getSnippet());
        assertTrue(marker.isInfoWindowShown());
        assertEquals(new LatLng(42.887, -78.879), map().getCameraPosition().target);
        assertEquals(12f, map().getCameraPosition().zoom, 0);

        shadowOf(host).clickMenuItem(R.id.menu_item_map_open);
        Intent directions = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("geo:0,0?q=12 Lake Rd, Buffalo NY", directions.getDataString());
    }
}
