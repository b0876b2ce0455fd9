package app.organization.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.AbridgedOrganization;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.mobile.navigation.MainNavigationActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.TestBackend;
import app.service.InstitutionService;
import app.service.OrganizationService;
import app.service.UserSession;
import app.ui.SessionManager;

/** The app from its start for the organization tests: campus, session, host screen, waits. */
final class OrganizationScreens {

    ActivityController<MainNavigationActivity> controller;
    MainNavigationActivity activity;
    Institution institution;

    /**
     * Firebase Sessions fails on a background thread under Robolectric; with no default handler,
     * Crashlytics' handler would end the test JVM. Called before the app starts.
     */
    static void keepTheJvmOnBackgroundErrors() {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
    }

    /** Campus picked, signed in with the token (or signed out), main screen up. */
    void start(int locationId, int institutionId, ApiRegion region, String token) {
        TestBackend.start();
        institution = new InstitutionService().getInstitution(locationId, institutionId, region).toBlocking().first();
        SessionManager.getInstance().setInstitution(institution);
        UserSession.getInstance().logout();
        if (token != null) {
            UserSession.getInstance().authenticate(institution, token).toBlocking().first();
        }
        controller = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        activity = controller.get();
    }

    /** One host at a time, as on a device: the receivers it registered go with it. */
    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The texts of the rows' views with the id, in row order; null for a hidden one. */
    static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString().trim() : null);
            }
        }
        return texts;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(activity, id);
    }

    boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    String overlayMessage() {
        DialogFragment overlay = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OVERLAY_DIALOG");
        return overlay == null || overlay.getDialog() == null ? null
                : ((TextView) overlay.getDialog().findViewById(R.id.overlay_message)).getText().toString();
    }

    static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The drawer's organizations entry; waits for the list. */
    RecyclerView openOrganizations() {
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.navigation_organizations, 0);
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.organization_list_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /** Taps the list row of the organization and waits for its detail. */
    void openDetail(RecyclerView list, String name) {
        list.getChildAt(rowTexts(list, R.id.list_item_org_name).indexOf(name)).performClick();
        waitForDetail(name);
    }

    /** The "OrganizationDetail" route as an event's host link takes it. */
    void openDetailByRoute(int organizationId, int institutionId) {
        AbridgedOrganization org = organization(organizationId, institutionId);
        activity.navigateTo("OrganizationDetail", org, institutionId, ApiRegion.USA);
        waitForDetail(org.getName());
    }

    static AbridgedOrganization organization(int organizationId, int institutionId) {
        return new OrganizationService().getOrganization(organizationId, institutionId, ApiRegion.USA).toBlocking().first();
    }

    void waitForDetail(String name) {
        waitFor(() -> activity.findViewById(R.id.org_detail_name) != null && name.equals(text(R.id.org_detail_name))
                && ((RecyclerView) activity.findViewById(R.id.organization_detail_recycler_view)).getChildCount() > 2);
    }
}
