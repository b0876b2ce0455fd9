/*
 * Drives LaunchActivity under Robolectric from different starting intents and checks where the
 * startup chain ends: the main navigation screen, the update dialog or the campus-not-found
 * dialog. Each test first goes through resetSession, which the other navigation tests reuse: it
 * starts TestBackend, drops the LocalBroadcastManager singleton, clears the SessionManager and
 * UserSession singletons and can save a campus in the default preferences. The chain finishes
 * asynchronously, so start builds the activity and then waits with TestBackend.await until a next
 * activity or a dialog appears. The location tests reset LocationService's static instance and
 * turn the shadow LocationManager on, which sends the launch through the permission and fix paths.
 */
package com.telbelio.corq.mobile.navigation;

import static app.TestBackend.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telbelio.collegiatelink.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.TestBackend;
import app.service.UserSession;
import app.ui.LocationService;
import app.ui.SessionManager;

/** The startup chain against the stand-in backend (location off, so no location is asked for). */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private Application app;
    /**
     * Set by start or by the location tests, and read by the assertions that follow the launch.
     */
    private LaunchActivity activity;

    /** A campus remembered from an earlier run, and no user. */
    static void resetSession(int institutionId) {
        TestBackend.start();
        // Hosts left by other test classes must not hear this class's broadcasts.
        try {
            // Setting the static singleton field to null by reflection makes the next getInstance
            // build a new manager with no receivers; if the library renames the field, every setup
            // fails with IllegalStateException.
            java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The campus and the user are cleared before the preferences are written below, so nothing
        // clearInstitution does to stored state can undo the id written next.
        SessionManager.getInstance().clearInstitution();
        UserSession.getInstance().logout();
        // An id of 0 writes nothing, so the launch has no saved campus and only a link can supply
        // one; commit, unlike apply, writes synchronously, so the activity built next already
        // reads the values.
        if (institutionId > 0) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("telbelio_corq_institution_id", institutionId)
                    .putString("telbelio_corq_institution_region", "USA").commit();
        }
    }

    static String title(AlertDialog dialog) {
        // Reads the text from the title view of the AppCompat alert layout, so assertions compare
        // what is shown rather than a resource id; a dialog without that view ends in a
        // NullPointerException.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with campus 101 saved and location off, so the chain goes straight
        // from its checks to a screen; the tests that need location switch it on through
        // locationOn.
        resetSession(101);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
    }

    private Intent start(Intent intent) {
        // setup drives the activity through create, start and resume, and the rest of the launch
        // chain then runs asynchronously, hence the wait.
        activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        // peek leaves the started intent in place, so getNextStartedActivity below can still
        // return it; a null return means a dialog stopped the chain before any screen started.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent link(String host) {
        // Builds an https VIEW intent for the host's /engage/ path, the form of campus link that
        // the deep-link tests hand to the launch.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + "/engage/"));
    }

    @Test
    public void savedCampusIsRestoredAndTheMainScreenStarts() {
        // ACTION_MAIN carries no data, so the campus can only come from the preferences written by
        // resetSession(101).
        Intent next = start(new Intent(Intent.ACTION_MAIN));

        assertEquals(MainNavigationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Lakeshore University", SessionManager.getInstance().getInstitution().getName());
        // Shows that the launch screen finished itself after handing over to the main screen.
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void outdatedAppShowsTheUpdateDialogAndGoesNoFurther() {
        // Writes straight into the shadow's own PackageInfo, so the app's later package lookup
        // sees the lowered versionName and its version check fails.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";

        assertNull(start(new Intent(Intent.ACTION_MAIN)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.err_version_out_of_date_title), title(dialog));
        // No campus was restored, which shows the version check runs before the saved campus is
        // loaded.
        assertNull(SessionManager.getInstance().getInstitution());
    }

    @Test
    public void deepLinkToAKnownCampusSelectsIt() {
        // With no saved campus, the link's host is the only source of a campus.
        resetSession(0);
        List<String> sent = new ArrayList<>();
        // Registered after resetSession dropped the old manager, so only broadcasts from this
        // test's launch can reach the receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, new IntentFilter("corq-launch-selected-campus"));

        Intent next = start(link("niagarastate.events-hub.example"));

        assertEquals(MainNavigationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("niagarastate.events-hub.example", SessionManager.getInstance().getInstitution().getHostName());
        // Exactly one broadcast for the one selection, not one per step of the chain.
        assertEquals(1, sent.size());
    }

    @Test
    public void deepLinkToAnUnknownCampusSaysSoThenStartsAnyway() {
        // Campus 101 is still saved from setUp, yet an unknown host stops the chain at a dialog
        // before any screen starts.
        assertNull(start(link("nowhere.events-hub.example")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.err_campus_host_not_found_title), title(dialog));

        // Confirming the dialog resumes the chain, which starts the main screen asynchronously,
        // hence the second wait.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainNavigationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Location on and no fix yet; the location service of this test's device. */
    private LocationManager locationOn() throws ReflectiveOperationException {
        // Dropping the static instance makes LocationService build itself again against the
        // manager enabled below instead of reusing one left by an earlier test.
        java.lang.reflect.Field service = LocationService.class.getDeclaredField("instance");
        service.setAccessible(true);
        service.set(null, null);
        // With no last location in the session, the launch has no fix to reuse and must wait for a
        // new one.
        SessionManager.getInstance().updateLocation(null);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        return locations;
    }

    @Test
    public void theFirstFixStartsTheMainScreenAndNothingListensAfter() throws Exception {
        LocationManager locations = locationOn();
        // Because the fine-location permission is already granted, the launch asks for updates
        // directly instead of requesting the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Waits until the launch has registered its listener; a fix simulated earlier would reach
        // no one.
        await(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // A screen asks for a fresh fix meanwhile, as the event filter does.
        LocationService.getInstance().refreshLocation();

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.8864);
        here.setLongitude(-78.8784);
        // Without setTime the fix would carry time 0; the current time makes it a recent fix.
        here.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to every registered listener, both the launch's and the
        // one added by the refresh.
        shadowOf(locations).simulateLocation(here);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainNavigationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No listeners remain, so both the launch's request and the extra refresh unregistered
        // once they were served.
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void aCancelledPermissionRequestStartsTheMainScreenWithoutLocation() throws Exception {
        locationOn();
        activity = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Location is on but the permission was never granted, so the launch requests it; the wait
        // ends once the request is recorded.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);

        // Android delivers empty permission and result arrays when the request is cancelled;
        // request code 1 must match the code the launch used.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        // No wait is needed here, because the main screen is started synchronously inside the
        // permission callback.
        assertEquals(MainNavigationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
