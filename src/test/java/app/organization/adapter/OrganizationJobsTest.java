package app.organization.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.mobile.navigation.MainNavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.TestBackend;
import app.service.InstitutionService;
import app.service.UserSession;
import app.ui.SessionManager;

/** The organization jobs, each from the app's start, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationJobsTest {

    private MainNavigationActivity activity;

    @Before
    public void setUp() {
        // Firebase Sessions fails on a background thread under Robolectric; with no default
        // handler, Crashlytics' handler would end the test JVM.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        TestBackend.start();
        Institution lakeshore = new InstitutionService().getInstitution(1001, 101, ApiRegion.USA).toBlocking().first();
        SessionManager.getInstance().setInstitution(lakeshore);
        UserSession.getInstance().logout();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            texts.add(view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString());
        }
        return texts;
    }

    private RecyclerView openOrganizations() {
        activity = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.navigation_organizations, 0);
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.organization_list_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void browseOrganizations() {
        RecyclerView list = openOrganizations();
        assertTrue(screen() instanceof OrganizationListFragment);
        assertEquals(List.of("Chess Club", "Habitat Volunteers", "International Students Association"),
                rowTexts(list, R.id.list_item_org_name));
        assertEquals(List.of("(Chess)", "(Habitat)", "(ISA)"), rowTexts(list, R.id.list_item_org_short_name));
    }
}
