/*
 * Drives the organization screens of MainNavigationActivity end to end under Robolectric against
 * TestBackend, then exercises OrganizationListAdapter, OrganizationFilterAdapter and
 * OrganizationDetailAdapter directly. Screen tests call start first, which fixes the institution
 * in SessionManager, resets UserSession, optionally signs in and builds the activity. Helpers such
 * as openOrganizations, openDetail and waitForDetail then move through the UI, polling with await
 * until views settle. Tests that depend on ordering swap RxJava's io scheduler for a
 * TestScheduler, so that each run step releases one wave of requests and drains the main looper.
 * close resets the Rx hooks and the thread's handler and destroys the activity after every test.
 */
package app.organization.adapter;

import static app.TestBackend.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.AbridgedOrganization;
import com.telbelio.corq.dao.model.Branch;
import com.telbelio.corq.dao.model.Category;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.Organization;
import com.telbelio.corq.dao.model.OrganizationFilters;
import com.telbelio.corq.mobile.navigation.LoginActivity;
import com.telbelio.corq.mobile.navigation.MainNavigationActivity;
import com.telbelio.corq.mobile.organization.ContactOrganizationActivity;
import com.telbelio.corq.mobile.organization.FilterOrganizationsActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.TestBackend;
import app.service.EventService;
import app.service.InstitutionService;
import app.service.OrganizationService;
import app.service.UserSession;
import app.ui.SessionManager;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * The organization jobs, each from the app's start against the stand-in backend, then the rules of
 * the screens: filtering, sections, join status, the contact form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrganizationsTest {

    /**
     * Set only by start; close checks it for null because the adapter-only tests never build the
     * main activity.
     */
    private ActivityController<MainNavigationActivity> controller;
    private MainNavigationActivity activity;
    private Institution institution;
    private static final Gson GSON = new Gson();
    /** A picture no other test loads, so Glide's memory cache does not answer it at once. */
    private static final String PICTURE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGM4oaEBRAwQCgAhLgRhHuBtwgAAAABJRU5ErkJggg==";
    /**
     * A plain, fully set-up activity used as the context for adapters built directly, independent
     * of controller.
     */
    private final AppCompatActivity context = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    /**
     * Records in order which of showEmptyState and showOrganizationList the listener from
     * listAdapter was called with; expect clears it and waits for a new entry.
     */
    private final List<String> shown = new ArrayList<>();

    /** Firebase Sessions fails on a background thread here; Crashlytics' handler would end the JVM. */
    @BeforeClass
    public static void keepTheJvmOnBackgroundErrors() {
        // Replaces the default handler for the whole run, so errors on any thread without its own
        // handler are dropped; the drawer test installs a per-thread handler to observe
        // main-thread errors instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
    }

    /** Campus picked, signed in with the token (or signed out), main screen up. */
    private void start(int locationId, int institutionId, ApiRegion region, String token) {
        TestBackend.start();
        institution = new InstitutionService().getInstitution(locationId, institutionId, region).toBlocking().first();
        SessionManager.getInstance().setInstitution(institution);
        // Logging out first keeps a session from an earlier test out of a signed-out run; each
        // blocking first() finishes before the next step.
        UserSession.getInstance().logout();
        if (token != null) {
            UserSession.getInstance().authenticate(institution, token).toBlocking().first();
        }
        // setup runs create, start and resume and makes the activity visible, so the activity sees
        // the institution and session set above.
        controller = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        activity = controller.get();
    }

    /** One host at a time, as on a device: the receivers it registered go with it. */
    @After
    public void close() {
        // Undoes holdRequests; without this, later tests would queue their io work on a
        // TestScheduler that nobody triggers.
        RxJavaHooks.reset();
        // Clears the per-thread handler set by drawerOrganizationsFromAnOrganizationDetail, so
        // errors reach the default handler again.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The texts of the rows' views with the id, in row order; null for a hidden one. */
    private static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Walks the laid-out children rather than adapter positions, so only rows bound to views
        // count. Rows without a view of that id are skipped instead of added as null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                // Any visibility other than VISIBLE yields null; trimming keeps padding spaces in
                // bound text out of comparisons.
                texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString().trim() : null);
            }
        }
        return texts;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // isShown is true only when the view and all its ancestors are visible and attached, which
        // is stricter than the view's own visibility.
        return activity.findViewById(id).isShown();
    }

    private String overlayMessage() {
        // Yields null both when no fragment has the tag and when its dialog is not created yet, so
        // await can poll it safely early.
        DialogFragment overlay = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OVERLAY_DIALOG");
        return overlay == null || overlay.getDialog() == null ? null
                : ((TextView) overlay.getDialog().findViewById(R.id.overlay_message)).getText().toString();
    }

    private static String dialogMessage() {
        // The cast fails if the latest dialog is not an appcompat AlertDialog; null means no
        // dialog was shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The drawer's organizations entry; waits for the list. */
    private RecyclerView openOrganizations() {
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // Fires the drawer menu action directly without opening the drawer; idling then lets the
        // resulting fragment work run before the list is looked up.
        drawer.getMenu().performIdentifierAction(R.id.navigation_organizations, 0);
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.organization_list_recycler_view);
        // Waits for both adapter data and laid-out children, because rowTexts reads children only.
        await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /** Taps the list row of the organization and waits for its detail. */
    private void openDetail(RecyclerView list, String name) {
        // If the name is not among the laid-out rows, indexOf gives -1 and getChildAt(-1) returns
        // null, so the click fails with a NullPointerException.
        list.getChildAt(rowTexts(list, R.id.list_item_org_name).indexOf(name)).performClick();
        waitForDetail(name);
    }

    /** The "OrganizationDetail" route as an event's host link takes it. */
    private void openDetailByRoute(int organizationId, int institutionId) {
        // Fetched from the service first so the organization's name is known for the wait.
        AbridgedOrganization org = organization(organizationId, institutionId);
        activity.navigateTo("OrganizationDetail", org, institutionId, ApiRegion.USA);
        waitForDetail(org.getName());
    }

    private static Organization organization(int organizationId, int institutionId) {
        return new OrganizationService().getOrganization(organizationId, institutionId, ApiRegion.USA).toBlocking().first();
    }

    private void waitForDetail(String name) {
        // The detail counts as loaded once the name view shows this organization and the detail
        // list has more than two rows laid out.
        await(() -> activity.findViewById(R.id.org_detail_name) != null && name.equals(text(activity, R.id.org_detail_name))
                && ((RecyclerView) activity.findViewById(R.id.organization_detail_recycler_view)).getChildCount() > 2);
    }

    @Test
    public void browsesTheCampusOrganizationsWithPictures() {
        start(1001, 101, ApiRegion.USA, null);
        RecyclerView list = openOrganizations();
        assertEquals(List.of("Chess Club", "Habitat Volunteers", "International Students Association"),
                rowTexts(list, R.id.list_item_org_name));
        assertEquals(List.of("(Chess)", "(Habitat)", "(ISA)"), rowTexts(list, R.id.list_item_org_short_name));
        // The picture arrives asynchronously through Glide, so the test polls for the image; once
        // the image is visible, the placeholder icon must be GONE.
        await(() -> list.getChildAt(0).findViewById(R.id.list_item_org_profile_image).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.list_item_org_profile_icon).getVisibility());
    }

    @Test
    public void searchesByName() {
        start(1001, 101, ApiRegion.USA, null);
        RecyclerView list = openOrganizations();
        SearchView search = activity.findViewById(R.id.organization_search_view);
        // The list drops the first text its search view reports (the empty query) half a second on.
        long typing = System.currentTimeMillis() + 600;
        await(() -> System.currentTimeMillis() > typing);
        // "isa" matches the short name ISA. The second query shows that surrounding spaces are
        // trimmed and case is ignored when matching the full name.
        search.setQuery("isa", false);
        await(() -> rowTexts(list, R.id.list_item_org_name).equals(List.of("International Students Association")));
        search.setQuery(" CLUB ", false);
        await(() -> rowTexts(list, R.id.list_item_org_name).equals(List.of("Chess Club")));
    }

    @Test
    public void filtersByCategoryAndBranch() {
        start(1001, 101, ApiRegion.USA, null);
        RecyclerView list = openOrganizations();
        // The filter item starts FilterOrganizationsActivity; Robolectric only records the intent,
        // so the test builds that activity itself from it.
        shadowOf(activity).clickMenuItem(R.id.org_list_menu_filter_orgs);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterOrganizationsActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent must carry a parcelable "item" extra.
        assertNotNull(intent.getParcelableExtra("item"));

        FilterOrganizationsActivity filters = Robolectric.buildActivity(FilterOrganizationsActivity.class, intent).setup().get();
        RecyclerView rows = filters.findViewById(R.id.filters_recycler_view);
        // Seven items are two section headers plus three categories and two branches; rowTexts
        // lists only the five item titles.
        await(() -> rows.getAdapter().getItemCount() == 7 && rows.getChildCount() == 7);
        assertEquals(List.of("Cultural", "Recreation", "Service", "Main Campus", "Downtown Campus"),
                rowTexts(rows, R.id.filter_list_item_title));
        // Child 2 is Recreation because child 0 is the categories header, and child 5 is Main
        // Campus because the branches header sits at 4.
        rows.getChildAt(2).performClick(); // Recreation
        rows.getChildAt(5).performClick(); // Main Campus
        shadowOf(filters).clickMenuItem(R.id.filter_menu_done);
        assertTrue(filters.isFinishing());

        // After Done, the list narrows to organizations in Recreation at Main Campus, and the menu
        // title counts two active filters.
        await(() -> rowTexts(list, R.id.list_item_org_name).equals(List.of("Chess Club", "Habitat Volunteers")));
        assertEquals("Filter (2)", shadowOf(activity).getOptionsMenu().findItem(R.id.org_list_menu_filter_orgs).getTitle().toString());
    }

    @Test
    public void showsTheOrganizationAndTheSignedInMembership() {
        start(1001, 101, ApiRegion.USA, "tok-lake-sam");
        openDetail(openOrganizations(), "Chess Club");
        assertEquals("Lakeshore University", text(activity, R.id.org_detail_institution_name));
        // The private-use characters at the start of these expected texts are part of the strings
        // and must match exactly.
        assertEquals("\uf0c0  1 Member", text(activity, R.id.org_detail_member_count));
        // Lines after the first description line are expected as tab, bullet and two spaces.
        assertEquals("Weekly games and a spring tournament.\n\t\u2022  Weekly games\n\t\u2022  Spring tournament",
                text(activity, R.id.org_detail_description).trim());
        assertEquals("\uf2aa  Recreation", text(activity, R.id.org_detail_categories).trim());
        assertEquals("Sam Okafor", text(activity, R.id.org_detail_contact_name));
        RecyclerView rows = activity.findViewById(R.id.organization_detail_recycler_view);
        // Only one section title is laid out for this organization, the events section.
        assertEquals(List.of("Upcoming Events"), rowTexts(rows, R.id.list_item_section_title));
        // Event rows bind after the section header, so the test waits before comparing titles.
        await(() -> !rowTexts(rows, R.id.event_list_item_title).isEmpty());
        assertEquals(List.of("Blitz Chess Night", "Culture Night Dinner", "Online Openings Lecture", "Intramural Soccer Final"),
                rowTexts(rows, R.id.event_list_item_title));
        // The status layout shows only once the membership is known; for a member, the join layout
        // stays GONE.
        await(() -> shown(R.id.organization_detail_status_layout));
        assertEquals("\uf058  Member", text(activity, R.id.organization_detail_join_status));
        assertEquals(View.GONE, activity.findViewById(R.id.organization_detail_join_layout).getVisibility());
    }

    @Test
    public void drawerOrganizationsFromAnOrganizationDetail() {
        start(1001, 101, ApiRegion.USA, null);
        openDetail(openOrganizations(), "Chess Club");
        // What LoginActivity does on a sign-in: the session, then the broadcast.
        UserSession.getInstance().authenticate(institution, "tok-lake-alex").toBlocking().first();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("corq-user-logged-in"));
        List<Throwable> crashes = new ArrayList<>(); // what Rx on the main thread hands the thread's handler
        // Collects errors raised on the main thread while the list reloads after the sign-in.
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        RecyclerView list = openOrganizations(); // filtered by the user's branch
        await(() -> rowTexts(list, R.id.list_item_org_name).equals(List.of("Chess Club", "Habitat Volunteers")));
        // The sign-in refresh raised nothing, and the drawer navigation left no back stack entry.
        assertEquals(List.of(), crashes);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void opensTheHostOfAnEvent() {
        start(1001, 101, ApiRegion.USA, null);
        // Event 1 of institution 101 names its host organization; tapping that name routes to the
        // organization detail.
        activity.navigateTo("EventDetails", new EventService().getEvent(101, 1, ApiRegion.USA).toBlocking().first());
        await(() -> activity.findViewById(R.id.event_detail_org_name) != null
                && "Chess Club".equals(text(activity, R.id.event_detail_org_name)));
        activity.findViewById(R.id.event_detail_org_name).performClick();
        waitForDetail("Chess Club");
        // While signed out, the join button is still offered.
        assertTrue(shown(R.id.organization_detail_join_button));
    }

    @Test
    public void signedOutUserSignsInAndTheRequestIsSent() {
        // A Canadian-region campus, so this path runs with ApiRegion.CAN.
        start(2001, 201, ApiRegion.CAN, null);
        openDetail(openOrganizations(), "Campus Choir");
        // Tapping join while signed out asks for a sign-in; the dialog's positive button starts
        // LoginActivity.
        activity.findViewById(R.id.organization_detail_join_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.org_detail_join_login), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // What LoginActivity does on a sign-in: the session, then the broadcast.
        UserSession.getInstance().authenticate(institution, "tok-harbour-luc").toBlocking().first();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("corq-user-logged-in"));
        // The sign-in broadcast alone completes the join the user asked for, with no second tap:
        // the overlay confirms it and the status reads as requested.
        await(() -> "Request sent".equals(overlayMessage()));
        assertEquals("\uf017  Requested", text(activity, R.id.organization_detail_join_status));
    }

    @Test
    public void anotherCampusOrganizationShowsItsAlert() {
        start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        // Organization 404 belongs to institution 102 while the user is signed in at 101, so join
        // shows an alert naming the other campus instead of sending a request.
        openDetailByRoute(404, 102);
        activity.findViewById(R.id.organization_detail_join_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Only members of Niagara State College can join this organization.", dialogMessage());
    }

    @Test
    public void joinIsAcceptedAndTheMembershipsRefresh() {
        start(1002, 102, ApiRegion.USA, "tok-niagara-kim");
        OrganizationService organizations = new OrganizationService();
        String token = UserSession.getInstance().getToken();
        // Kim's memberships as the backend keeps them until a refresh: none.
        assertEquals(0, organizations.getOrganizations(institution, token).toBlocking().first().size());
        openDetail(openOrganizations(), "Career Society");
        await(() -> shown(R.id.organization_detail_join_button));
        activity.findViewById(R.id.organization_detail_join_button).performClick();
        // Here the join is accepted at once. Afterwards the service's list includes Career
        // Society, so joining must have refreshed the memberships kept by the backend.
        await(() -> "You are now a member".equals(overlayMessage()));
        assertEquals("\uf058  Membership accepted", text(activity, R.id.organization_detail_join_status));
        assertEquals("Career Society", organizations.getOrganizations(institution, token).toBlocking().first().get(0).getName());
    }

    @Test
    public void contactsTheOrganization() {
        start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        openDetail(openOrganizations(), "Habitat Volunteers");
        // The contact item starts ContactOrganizationActivity for a result; the test builds it
        // from the recorded intent and returns its result by hand.
        shadowOf(activity).clickMenuItem(R.id.org_detail_menu_contact);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ContactOrganizationActivity contact = Robolectric.buildActivity(ContactOrganizationActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Send a message to Habitat Volunteers", text(contact, R.id.rsvp_message_title));

        ((TextView) contact.findViewById(R.id.textarea_answer)).setText("Can I join a build day?");
        // The subject label opens a dialog; item position 1 is picked, and its text must then show
        // in the label.
        contact.findViewById(R.id.selected_value_label).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("Interested in Getting Involved", text(contact, R.id.selected_value_label));
        shadowOf(contact).clickMenuItem(R.id.contact_org_menu_send);
        // Sending finishes the form with RESULT_OK; passing that result back to the main activity
        // makes it show the sent overlay.
        await(contact::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(contact).getResultCode());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        await(() -> "Message sent".equals(overlayMessage()));
    }

    private static <T> T json(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    private OrganizationListAdapter listAdapter(String... orgs) {
        OrganizationListAdapter adapter = new OrganizationListAdapter(context);
        // Only the empty and list callbacks are recorded; loading and tap events are ignored.
        adapter.setListener(new OrganizationListAdapter.OrganizationListListener() {
            public void hideLoadingIndicator() { }
            public void showLoadingIndicator() { }
            public void onOrganizationTapped(AbridgedOrganization org) { }
            public void showEmptyState() { shown.add("empty"); }
            public void showOrganizationList() { shown.add("list"); }
        });
        List<AbridgedOrganization> list = new ArrayList<>();
        for (String org : orgs) {
            list.add(json(org, AbridgedOrganization.class));
        }
        adapter.setOrganizations(list);
        return adapter;
    }

    /** Waits for the adapter's next result and compares the names it shows. */
    private void expect(OrganizationListAdapter adapter, String... names) {
        // Cleared before waiting, so a callback from an earlier setFilters or setSearchQuery
        // cannot satisfy the wait; the adapter reports asynchronously.
        shown.clear();
        await(() -> !shown.isEmpty());
        List<String> shownNames = new ArrayList<>();
        // One holder is rebound for each position and the name read after each bind, so no
        // RecyclerView is needed.
        OrganizationListAdapter.OrganizationViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.onBindViewHolder(holder, i);
            shownNames.add(((TextView) holder.itemView.findViewById(R.id.list_item_org_name)).getText().toString());
        }
        assertEquals(Arrays.asList(names), shownNames);
        // The last callback must agree with the result: empty when no names are expected, list
        // otherwise.
        assertEquals(names.length == 0 ? "empty" : "list", shown.get(shown.size() - 1));
    }

    @Test
    public void listFiltersByCategoryBranchAndName() {
        // Chess has category 22 in branch 11; Habitat has 23 and 22 in branch 11; the association
        // has 21 in branch 12; Debate has neither tags nor branch.
        OrganizationListAdapter adapter = listAdapter("{'name':'Chess Club','shortName':'Chess','tags':[22],'branchId':11}",
                "{'name':'Habitat Volunteers','tags':[23,22],'branchId':11}",
                "{'name':'International Students Association','shortName':'ISA','tags':[21],'branchId':12}",
                "{'name':'Debate Society'}");
        assertEquals(4, adapter.getItemCount());
        OrganizationFilters filters = new OrganizationFilters();
        filters.getCategoryFilters().add(json("{'id':22,'name':'Recreation'}", Category.class));
        adapter.setFilters(filters);
        // Category 22 keeps Chess and Habitat. Adding branch 12 leaves nothing, so category and
        // branch filters combine with AND.
        expect(adapter, "Chess Club", "Habitat Volunteers");
        filters.getBranchFilters().add(12);
        adapter.setFilters(filters);
        expect(adapter);

        // With branch 11 alone, the two branch-11 organizations stay and Debate Society, which has
        // no branchId, drops out.
        filters.clearAll();
        filters.getBranchFilters().add(11);
        adapter.setFilters(filters);
        expect(adapter, "Chess Club", "Habitat Volunteers"); // no branch: not shown

        filters.clearAll();
        adapter.setFilters(filters);
        // With no filters, "isa" matches only the short name, and " DEBATE " matches the name
        // after trimming and ignoring case.
        adapter.setSearchQuery("isa"); // the short name
        expect(adapter, "International Students Association");
        adapter.setSearchQuery(" DEBATE ");
        expect(adapter, "Debate Society");
        // Null filters act as none, and the search query stays in force.
        adapter.setFilters(null);
        expect(adapter, "Debate Society");

        // An adapter that never got a listener must still accept rows without failing.
        OrganizationListAdapter unheard = new OrganizationListAdapter(context); // rows before the listener
        unheard.setOrganizations(Arrays.asList(json("{'name':'Chess Club'}", AbridgedOrganization.class)));
        assertEquals(1, unheard.getItemCount());
    }

    @Test
    public void recycledRowShowsItsOwnShortNameAndPicture() {
        // Only the first organization has a short name and a picture; the second has neither.
        OrganizationListAdapter adapter = listAdapter("{'name':'Chess Club','shortName':'Chess','profilePicture':'" + PICTURE + "'}",
                "{'name':'Debate Society'}");
        OrganizationListAdapter.OrganizationViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        View row = holder.itemView;
        // The row is reused before the first organization's picture has arrived (it takes ~0.6 s).
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // A fixed two-second wait, longer than the picture takes, so a late load for row 0 would
        // already have landed on the reused row.
        long later = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > later);
        // Rebound to Debate Society, the row must show the icon with no image or short name, so
        // the earlier picture load must not reach it.
        assertEquals(View.GONE, row.findViewById(R.id.list_item_org_profile_image).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_org_profile_icon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.list_item_org_short_name).getVisibility());

        // Binding back to the first organization shows its short name at once and its picture once
        // it has loaded.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_org_short_name).getVisibility());
        await(() -> row.findViewById(R.id.list_item_org_profile_image).getVisibility() == View.VISIBLE);
    }

    private String header(OrganizationFilterAdapter adapter, int position) {
        // The position's view type picks the header layout before the bind.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.grid_item_section_title)).getText().toString();
    }

    @Test
    public void sections() {
        OrganizationFilterAdapter filters = new OrganizationFilterAdapter(context, new OrganizationFilters());
        Branch main = json("{'id':11,'name':'Main'}", Branch.class);
        filters.setCategories(Arrays.asList(json("{'id':21,'name':'Cultural'}", Category.class), json("{'id':22,'name':'Recreation'}", Category.class)));
        filters.setBranches(Arrays.asList(main)); // one branch: nothing to choose
        // With a single branch the branch section is left out: 1 header plus 2 categories gives 3.
        assertEquals(3, filters.getItemCount());
        assertEquals("CATEGORIES", header(filters, 0));
        filters.setBranches(Arrays.asList(main, json("{'id':12,'name':'Downtown'}", Branch.class)));
        // Two branches add a header and two rows: 3 plus 3 gives 6, with the branches header at
        // position 3.
        assertEquals(6, filters.getItemCount());
        assertEquals("BRANCHES", header(filters, 3));
        filters.setCategories(new ArrayList<>());
        // Without categories their header goes too, so branches start at position 0 and the count
        // is 1 plus 2.
        assertEquals(3, filters.getItemCount());
        assertEquals("BRANCHES", header(filters, 0));

        OrganizationDetailAdapter detail = new OrganizationDetailAdapter(context);
        detail.setOrganization(json("{'id':1,'name':'Chess Club'}", Organization.class));
        detail.setEvents(new ArrayList<>());
        // An organization with an empty event list yields three rows, of types 0, 1 and 3 in that
        // order.
        assertEquals(Arrays.asList(0, 1, 3), Arrays.asList(detail.getItemViewType(0), detail.getItemViewType(1), detail.getItemViewType(2)));
        assertEquals(3, detail.getItemCount());
    }

    /** Requests on the io scheduler wait until the test lets them run. */
    private static TestScheduler holdRequests() {
        // Every Rx io scheduler lookup now returns this TestScheduler, so io work queues until
        // triggerActions is called.
        TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        return io;
    }

    /** Opens an organization of Lakeshore by the "OrganizationDetail" route with its requests held. */
    private TestScheduler openDetailHeld(int organizationId) {
        // Fetched before the hook is installed, so that this fetch is not held.
        AbridgedOrganization org = organization(organizationId, 101);
        TestScheduler io = holdRequests();
        activity.navigateTo("OrganizationDetail", org, 101, ApiRegion.USA);
        // Idling lets the navigation settle and the detail subscribe, which leaves its requests
        // queued on io.
        ShadowLooper.idleMainLooper();
        return io;
    }

    private static void run(TestScheduler io) {
        // triggerActions runs only the work queued so far. Draining the main looper can then queue
        // the next request, so tests call run once per wave.
        io.triggerActions();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void joinWorksAgainAfterLeavingTheScreenWhileItWasSent() {
        start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        // Two waves are released before the join button is checked.
        TestScheduler io = openDetailHeld(402); // invited
        run(io);
        run(io);
        View join = activity.findViewById(R.id.organization_detail_join_button);
        assertTrue(join.isShown()); // an invite: the user may still join

        join.performClick();
        assertTrue(shown(R.id.main_progress_bar));
        // The user leaves and comes back before the answer; the dropped request never runs.
        controller.pause().resume();
        // Pausing drops the in-flight join, so the progress bar is gone on resume, and the next
        // tap must send a new request rather than stay blocked.
        assertFalse(shown(R.id.main_progress_bar));
        join.performClick();
        assertTrue(shown(R.id.main_progress_bar)); // sent again (and held here)
    }

    @Test
    public void leavingWhileTheOrganizationLoadsLoadsItOnReturn() {
        start(1001, 101, ApiRegion.USA, null);
        TestScheduler io = openDetailHeld(401);
        // The pause comes before the held load runs; resume must request the organization again,
        // and a single run then completes it.
        controller.pause().resume();
        run(io);
        assertTrue(shown(R.id.organization_detail_join_button));
    }

    @Test
    public void signingInSendsNoJoinTheUserDidNotAsk() {
        start(1001, 101, ApiRegion.USA, null);
        TestScheduler io = openDetailHeld(401);
        run(io);
        run(io);
        // A sign-in from the drawer, join not tapped.
        UserSession.getInstance().authenticate(institution, "tok-lake-alex").toBlocking().first();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("corq-user-logged-in"));
        ShadowLooper.idleMainLooper();
        run(io); // the associations: none
        run(io); // a join request would go now, then the memberships
        run(io);
        // No overlay and a still-shown join button mean that no join went out for a sign-in the
        // user did not tie to a join.
        assertNull(overlayMessage());
        assertTrue(shown(R.id.organization_detail_join_button));
    }

    @Test
    public void filtersLoadAgainWhenTheUserReturns() {
        start(1001, 101, ApiRegion.USA, null);
        TestScheduler io = holdRequests();
        ActivityController<FilterOrganizationsActivity> filters = Robolectric.buildActivity(FilterOrganizationsActivity.class).setup();
        filters.pause().stop().restart().start().resume(); // home pressed while loading, then back
        // Two waves complete the data loaded after the return; seven items means both sections and
        // their rows are back.
        run(io);
        run(io);
        assertEquals(7, ((RecyclerView) filters.get().findViewById(R.id.filters_recycler_view)).getAdapter().getItemCount());
        // Destroyed here because close only tears down the main activity's controller.
        filters.pause().stop().destroy();
    }

    @Test
    public void contactIsOfferedOnceTheOrganizationHasLoaded() {
        start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        TestScheduler io = openDetailHeld(403);
        // Before the organization loads, the options menu has no contact item; it appears after
        // the first run.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.org_detail_menu_contact));
        run(io);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.org_detail_menu_contact));
    }

    @Test
    public void contactFormNeedsASubjectAndAMessage() {
        start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        // The Organization extra goes straight to the contact screen, without passing through the
        // detail screen.
        Intent intent = new Intent().putExtra("Organization", organization(401, 101));
        ContactOrganizationActivity contact = Robolectric.buildActivity(ContactOrganizationActivity.class, intent).setup().get();
        RecyclerView rows = contact.findViewById(R.id.contact_org_recycler_view);

        ((TextView) contact.findViewById(R.id.textarea_answer)).setText("   ");
        // Whitespace-only text counts as no message, so both the subject error and the message
        // error are reported.
        shadowOf(contact).clickMenuItem(R.id.contact_org_menu_send);
        await(() -> rowTexts(rows, R.id.error_summary_list).equals(List.of("Please fix 2 errors below.")));
        assertEquals(List.of("Subject is required", "Message is required"), rowTexts(rows, R.id.error_label));

        ((TextView) contact.findViewById(R.id.textarea_answer)).setText("Hello");
        // With a message but no subject, one error remains, the message error label is hidden
        // (null), and the form stays open.
        shadowOf(contact).clickMenuItem(R.id.contact_org_menu_send);
        await(() -> rowTexts(rows, R.id.error_summary_list).equals(List.of("Please fix 1 error below.")));
        assertEquals(Arrays.asList("Subject is required", null), rowTexts(rows, R.id.error_label));
        assertFalse(contact.isFinishing());
    }

    @Test
    public void contactScreenWithoutItsOrganizationSendsNothing() {
        start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        // Without an Organization extra the title falls back to a generic wording, and even a
        // complete form does not finish the screen.
        ContactOrganizationActivity contact = Robolectric.buildActivity(ContactOrganizationActivity.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Send a message to this organization", text(contact, R.id.rsvp_message_title));
        ((TextView) contact.findViewById(R.id.textarea_answer)).setText("Hello");
        contact.findViewById(R.id.selected_value_label).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(contact).clickMenuItem(R.id.contact_org_menu_send);
        ShadowLooper.idleMainLooper();
        assertFalse(contact.isFinishing());
    }
}
