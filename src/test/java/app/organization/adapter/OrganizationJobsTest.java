package app.organization.adapter;

import static app.organization.adapter.OrganizationScreens.dialogMessage;
import static app.organization.adapter.OrganizationScreens.rowTexts;
import static app.organization.adapter.OrganizationScreens.text;
import static app.organization.adapter.OrganizationScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.mobile.navigation.LoginActivity;
import com.telbelio.corq.mobile.organization.ContactOrganizationActivity;
import com.telbelio.corq.mobile.organization.FilterOrganizationsActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.service.EventService;
import app.service.OrganizationService;
import app.service.UserSession;

/** The organization jobs, each from the app's start, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrganizationJobsTest {

    private final OrganizationScreens app = new OrganizationScreens();

    @BeforeClass
    public static void keepTheJvmOnBackgroundErrors() {
        OrganizationScreens.keepTheJvmOnBackgroundErrors();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void browsesTheCampusOrganizationsWithPictures() {
        app.start(1001, 101, ApiRegion.USA, null);
        RecyclerView list = app.openOrganizations();
        assertEquals(List.of("Chess Club", "Habitat Volunteers", "International Students Association"),
                rowTexts(list, R.id.list_item_org_name));
        assertEquals(List.of("(Chess)", "(Habitat)", "(ISA)"), rowTexts(list, R.id.list_item_org_short_name));
        waitFor(() -> list.getChildAt(0).findViewById(R.id.list_item_org_profile_image).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.list_item_org_profile_icon).getVisibility());
    }

    @Test
    public void searchesByName() {
        app.start(1001, 101, ApiRegion.USA, null);
        RecyclerView list = app.openOrganizations();
        SearchView search = app.activity.findViewById(R.id.organization_search_view);
        // The list drops the first text its search view reports (the empty query) half a second on.
        long typing = System.currentTimeMillis() + 600;
        waitFor(() -> System.currentTimeMillis() > typing);
        search.setQuery("isa", false);
        waitFor(() -> rowTexts(list, R.id.list_item_org_name).equals(List.of("International Students Association")));
        search.setQuery(" CLUB ", false);
        waitFor(() -> rowTexts(list, R.id.list_item_org_name).equals(List.of("Chess Club")));
    }

    @Test
    public void filtersByCategoryAndBranch() {
        app.start(1001, 101, ApiRegion.USA, null);
        RecyclerView list = app.openOrganizations();
        shadowOf(app.activity).clickMenuItem(R.id.org_list_menu_filter_orgs);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(FilterOrganizationsActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getParcelableExtra("item"));

        FilterOrganizationsActivity filters = Robolectric.buildActivity(FilterOrganizationsActivity.class, intent).setup().get();
        RecyclerView rows = filters.findViewById(R.id.filters_recycler_view);
        waitFor(() -> rows.getAdapter().getItemCount() == 7 && rows.getChildCount() == 7);
        assertEquals(List.of("CATEGORIES", "BRANCHES"), rowTexts(rows, R.id.grid_item_section_title));
        assertEquals(List.of("Cultural", "Recreation", "Service", "Main Campus", "Downtown Campus"),
                rowTexts(rows, R.id.filter_list_item_title));
        rows.getChildAt(2).performClick(); // Recreation
        rows.getChildAt(5).performClick(); // Main Campus
        shadowOf(filters).clickMenuItem(R.id.filter_menu_done);
        assertTrue(filters.isFinishing());

        waitFor(() -> rowTexts(list, R.id.list_item_org_name).equals(List.of("Chess Club", "Habitat Volunteers")));
        assertEquals("Filter (2)", shadowOf(app.activity).getOptionsMenu().findItem(R.id.org_list_menu_filter_orgs).getTitle().toString());
    }

    @Test
    public void showsTheOrganizationAndTheSignedInMembership() {
        app.start(1001, 101, ApiRegion.USA, "tok-lake-sam");
        app.openDetail(app.openOrganizations(), "Chess Club");
        assertEquals("Lakeshore University", app.text(R.id.org_detail_institution_name));
        assertEquals("\uf0c0  1 Member", app.text(R.id.org_detail_member_count));
        assertEquals("Weekly games and a spring tournament.\n\t\u2022  Weekly games\n\t\u2022  Spring tournament",
                app.text(R.id.org_detail_description).trim());
        assertEquals("\uf2aa  Recreation", app.text(R.id.org_detail_categories).trim());
        assertEquals("Sam Okafor", app.text(R.id.org_detail_contact_name));
        RecyclerView rows = app.activity.findViewById(R.id.organization_detail_recycler_view);
        assertEquals(List.of("Upcoming Events"), rowTexts(rows, R.id.list_item_section_title));
        waitFor(() -> !rowTexts(rows, R.id.event_list_item_title).isEmpty());
        assertEquals(List.of("Blitz Chess Night", "Culture Night Dinner", "Online Openings Lecture", "Intramural Soccer Final"),
                rowTexts(rows, R.id.event_list_item_title));
        waitFor(() -> app.shown(R.id.organization_detail_status_layout));
        assertEquals("\uf058  Member", app.text(R.id.organization_detail_join_status));
        assertEquals(View.GONE, app.activity.findViewById(R.id.organization_detail_join_layout).getVisibility());
    }

    @Test
    public void opensTheHostOfAnEvent() {
        app.start(1001, 101, ApiRegion.USA, null);
        app.activity.navigateTo("EventDetails", new EventService().getEvent(101, 1, ApiRegion.USA).toBlocking().first());
        waitFor(() -> app.activity.findViewById(R.id.event_detail_org_name) != null
                && "Chess Club".equals(app.text(R.id.event_detail_org_name)));
        app.activity.findViewById(R.id.event_detail_org_name).performClick();
        app.waitForDetail("Chess Club");
        assertTrue(app.shown(R.id.organization_detail_join_button));
    }

    @Test
    public void signedOutUserSignsInAndTheRequestIsSent() {
        app.start(2001, 201, ApiRegion.CAN, null);
        app.openDetail(app.openOrganizations(), "Campus Choir");
        app.activity.findViewById(R.id.organization_detail_join_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.activity.getString(R.string.org_detail_join_login), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());

        // What LoginActivity does on a sign-in: the session, then the broadcast.
        UserSession.getInstance().authenticate(app.institution, "tok-harbour-luc").toBlocking().first();
        LocalBroadcastManager.getInstance(app.activity).sendBroadcast(new Intent("corq-user-logged-in"));
        waitFor(() -> "Request sent".equals(app.overlayMessage()));
        assertEquals("\uf017  Requested", app.text(R.id.organization_detail_join_status));
    }

    @Test
    public void anotherCampusOrganizationShowsItsAlert() {
        app.start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        app.openDetailByRoute(404, 102);
        app.activity.findViewById(R.id.organization_detail_join_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Only members of Niagara State College can join this organization.", dialogMessage());
    }

    @Test
    public void joinIsAcceptedAndTheMembershipsRefresh() {
        app.start(1002, 102, ApiRegion.USA, "tok-niagara-kim");
        OrganizationService organizations = new OrganizationService();
        String token = UserSession.getInstance().getToken();
        // Kim's memberships as the backend keeps them until a refresh: none.
        assertEquals(0, organizations.getOrganizations(app.institution, token).toBlocking().first().size());
        app.openDetail(app.openOrganizations(), "Career Society");
        waitFor(() -> app.shown(R.id.organization_detail_join_button));
        app.activity.findViewById(R.id.organization_detail_join_button).performClick();
        waitFor(() -> "You are now a member".equals(app.overlayMessage()));
        assertEquals("\uf058  Membership accepted", app.text(R.id.organization_detail_join_status));
        assertEquals("Career Society", organizations.getOrganizations(app.institution, token).toBlocking().first().get(0).getName());
    }

    @Test
    public void contactsTheOrganization() {
        app.start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        app.openDetail(app.openOrganizations(), "Habitat Volunteers");
        shadowOf(app.activity).clickMenuItem(R.id.org_detail_menu_contact);
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        ContactOrganizationActivity contact = Robolectric.buildActivity(ContactOrganizationActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Send a message to Habitat Volunteers", text(contact, R.id.rsvp_message_title));

        ((TextView) contact.findViewById(R.id.textarea_answer)).setText("Can I join a build day?");
        contact.findViewById(R.id.selected_value_label).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("Interested in Getting Involved", text(contact, R.id.selected_value_label));
        shadowOf(contact).clickMenuItem(R.id.contact_org_menu_send);
        waitFor(contact::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(contact).getResultCode());

        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> "Message sent".equals(app.overlayMessage()));
    }
}
