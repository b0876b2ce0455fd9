/*
 * Robolectric harness that boots the launcher and feeds it locations until it starts another
 * activity. It then builds that activity from the started intent and waits for the first screen's
 * lists to fill. Finally it prints the host, the screen, the title and the rows. TestBackend
 * supplies the backend and the looper-pumping wait, while rows and texts turn the view tree into
 * lines of text.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.mobile.navigation.LaunchActivity;
import com.telbelio.corq.mobile.navigation.MainNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.telbelio.corq.mobile.navigation.LaunchActivityTest;

/**
 * Starts the app as a device would (README "Start"): the Application and the launcher activity
 * from the manifest, on a device with a location, and prints the screen that comes up. The backend is
 * -Dcorq.api.url, else the stand-in started here; -Dstart.link opens a campus link instead.
 * Not part of the test suite: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        if (System.getProperty("corq.api.url") == null) {
            TestBackend.start();
        }
        // The device: location allowed, and a fix in Buffalo, NY once the app listens for one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.8864);
        here.setLongitude(-78.8784);
        String link = System.getProperty("start.link");
        // Without a link the launcher gets a plain MAIN intent, as from a home-screen tap; with
        // one it gets a VIEW intent carrying the parsed link.
        Intent launch = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        // Each round re-stamps the fix with the current time and simulates it again, so a listener
        // registered late still gets a fresh location. The wait ends once the launcher has asked
        // to start another activity, and fails after 15 s.
        TestBackend.await(() -> {
            here.setTime(System.currentTimeMillis());
            shadowOf(launcher.getSystemService(LocationManager.class)).simulateLocation(here);
            return shadowOf(launcher).peekNextStartedActivity() != null;
        });

        // getNextStartedActivity consumes the intent peeked above, and the host is built from it,
        // so its extras reach the main activity as they would on a device.
        MainNavigationActivity host = Robolectric.buildActivity(MainNavigationActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().visible().get();
        // The screen is the fragment in the main container, or null when none was added.
        Fragment screen = host.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Up to 10 s for the screen's list to fill from the backend.
        for (int i = 0; i < 500 && screen != null && rows(screen.getView()).isEmpty(); i++) {
            // An always-true condition makes await run exactly one looper pass.
            TestBackend.await(() -> true);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        System.out.println("Screen: " + host.getClass().getSimpleName() + " / " + (screen == null ? "(none)" : screen.getClass().getSimpleName()));
        System.out.println("Title: " + host.getTitle());
        // Rows are printed only when a screen exists, and an empty list prints nothing.
        System.out.print(screen == null ? "" : rows(screen.getView()));
    }

    /** The visible rows of the screen's lists, one line each: the texts of a row joined by " | ". */
    private static String rows(View view) {
        StringBuilder out = new StringBuilder();
        // A RecyclerView yields one line per attached child, and other groups are searched
        // recursively. Views that are not groups add nothing, and a list nested inside a row is
        // read as text rather than as rows.
        if (view instanceof RecyclerView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                out.append("  ").append(texts(list.getChildAt(i), new StringBuilder())).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(rows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Icon glyphs (private-use characters) are left out.
        if (view instanceof TextView && view.isShown()
                && !((TextView) view).getText().toString().matches("[\\uE000-\\uF8FF\\s]*")) {
            // The separator goes before every text of a row but the first, giving lines like "Name
            // | City".
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
