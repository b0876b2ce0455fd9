package app.organization.adapter;

import static app.organization.adapter.OrganizationScreens.rowTexts;
import static app.organization.adapter.OrganizationScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.AbridgedOrganization;
import com.telbelio.corq.dao.model.Branch;
import com.telbelio.corq.dao.model.Category;
import com.telbelio.corq.dao.model.Organization;
import com.telbelio.corq.dao.model.OrganizationFilters;
import com.telbelio.corq.mobile.organization.ContactOrganizationActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.TestBackend;
import app.service.OrganizationService;
import app.service.UserSession;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** The rules of the organization screens: filtering, sections, join status, the contact form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrganizationRulesTest {

    private static final Gson GSON = new Gson();
    /** A picture no other test loads, so Glide's memory cache does not answer it at once. */
    private static final String PICTURE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGM4oaEBRAwQCgAhLgRhHuBtwgAAAABJRU5ErkJggg==";
    private final AppCompatActivity context = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<String> shown = new ArrayList<>();
    private final OrganizationScreens app = new OrganizationScreens();

    @BeforeClass
    public static void keepTheJvmOnBackgroundErrors() {
        OrganizationScreens.keepTheJvmOnBackgroundErrors();
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
        app.close();
    }

    private static AbridgedOrganization org(String json) {
        return GSON.fromJson(json, AbridgedOrganization.class);
    }

    private static Category category(int id, String name) {
        return GSON.fromJson("{'id':" + id + ",'name':'" + name + "'}", Category.class);
    }

    private OrganizationListAdapter listAdapter(List<AbridgedOrganization> orgs) {
        OrganizationListAdapter adapter = new OrganizationListAdapter(context);
        adapter.setListener(new OrganizationListAdapter.OrganizationListListener() {
            public void hideLoadingIndicator() { }
            public void showLoadingIndicator() { }
            public void onOrganizationTapped(AbridgedOrganization org) { }
            public void showEmptyState() { shown.add("empty"); }
            public void showOrganizationList() { shown.add("list"); }
        });
        adapter.setOrganizations(orgs);
        return adapter;
    }

    private static OrganizationListAdapter.OrganizationViewHolder bind(OrganizationListAdapter adapter,
            OrganizationListAdapter.OrganizationViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private List<String> names(OrganizationListAdapter adapter) {
        List<String> names = new ArrayList<>();
        OrganizationListAdapter.OrganizationViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(((TextView) bind(adapter, holder, i).itemView.findViewById(R.id.list_item_org_name)).getText().toString());
        }
        return names;
    }

    private void expect(OrganizationListAdapter adapter, String... names) {
        shown.clear();
        waitFor(() -> !shown.isEmpty());
        assertEquals(Arrays.asList(names), names(adapter));
        assertEquals(names.length == 0 ? "empty" : "list", shown.get(shown.size() - 1));
    }

    @Test
    public void listFiltersByCategoryBranchAndName() {
        OrganizationListAdapter adapter = listAdapter(Arrays.asList(
                org("{'name':'Chess Club','shortName':'Chess','tags':[22],'branchId':11}"),
                org("{'name':'Habitat Volunteers','tags':[23,22],'branchId':11}"),
                org("{'name':'International Students Association','shortName':'ISA','tags':[21],'branchId':12}"),
                org("{'name':'Debate Society'}")));
        assertEquals(4, adapter.getItemCount());

        OrganizationFilters filters = new OrganizationFilters();
        filters.getCategoryFilters().add(category(22, "Recreation"));
        adapter.setFilters(filters);
        expect(adapter, "Chess Club", "Habitat Volunteers");

        filters.getBranchFilters().add(12);
        adapter.setFilters(filters);
        expect(adapter);

        filters.clearAll();
        filters.getBranchFilters().add(11);
        adapter.setFilters(filters);
        expect(adapter, "Chess Club", "Habitat Volunteers");

        filters.clearAll();
        adapter.setFilters(filters);
        adapter.setSearchQuery("isa");
        expect(adapter, "International Students Association");
        adapter.setSearchQuery(" DEBATE ");
        expect(adapter, "Debate Society");
    }

    @Test
    public void recycledRowShowsItsOwnShortNameAndPicture() {
        OrganizationListAdapter adapter = listAdapter(Arrays.asList(
                org("{'name':'Chess Club','shortName':'Chess','profilePicture':'" + PICTURE + "'}"),
                org("{'name':'Debate Society'}")));
        OrganizationListAdapter.OrganizationViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        View row = holder.itemView;
        // The row is reused before the first organization's picture has arrived (it takes ~0.6 s).
        bind(adapter, holder, 0);
        bind(adapter, holder, 1);
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            sleep();
        }
        assertEquals(View.GONE, row.findViewById(R.id.list_item_org_profile_image).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_org_profile_icon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.list_item_org_short_name).getVisibility());

        bind(adapter, holder, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_org_short_name).getVisibility());
        waitFor(() -> row.findViewById(R.id.list_item_org_profile_image).getVisibility() == View.VISIBLE);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private String header(OrganizationFilterAdapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.grid_item_section_title)).getText().toString();
    }

    @Test
    public void filterSectionsShowBranchesOnlyWhenThereIsAChoice() {
        OrganizationFilterAdapter adapter = new OrganizationFilterAdapter(context, new OrganizationFilters());
        adapter.setCategories(Arrays.asList(category(21, "Cultural"), category(22, "Recreation")));
        adapter.setBranches(Arrays.asList(GSON.fromJson("{'id':11,'name':'Main'}", Branch.class)));
        assertEquals(3, adapter.getItemCount());
        assertEquals("CATEGORIES", header(adapter, 0));

        adapter.setBranches(Arrays.asList(GSON.fromJson("{'id':11,'name':'Main'}", Branch.class),
                GSON.fromJson("{'id':12,'name':'Downtown'}", Branch.class)));
        assertEquals(6, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(3));
        assertEquals("BRANCHES", header(adapter, 3));

        adapter.setCategories(new ArrayList<>());
        assertEquals(3, adapter.getItemCount());
        assertEquals("BRANCHES", header(adapter, 0));
    }

    @Test
    public void detailSectionsShowANoEventsRowWithoutEvents() {
        OrganizationDetailAdapter adapter = new OrganizationDetailAdapter(context);
        assertEquals(0, adapter.getItemCount());
        adapter.setOrganization(GSON.fromJson("{'id':1,'name':'Chess Club'}", Organization.class));
        adapter.setEvents(new ArrayList<>());
        assertEquals(3, adapter.getItemCount());
        assertEquals(Arrays.asList(0, 1, 3), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1), adapter.getItemViewType(2)));
    }

    /** Requests on the io scheduler wait until the test lets them run. */
    private static TestScheduler holdRequests() {
        TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        return io;
    }

    private static void run(TestScheduler io) {
        io.triggerActions();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void joinShowsForAnInviteAndNotWithoutAJoinLink() {
        app.start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        app.openDetailByRoute(402, 101); // invited
        waitFor(() -> app.shown(R.id.organization_detail_join_button));
        assertFalse(app.shown(R.id.organization_detail_status_layout));

        app.openDetailByRoute(403, 101); // a member, but the organization takes no one through the app
        waitFor(() -> app.activity.findViewById(R.id.organization_detail_status_layout).getVisibility() == View.GONE);
        assertEquals(View.GONE, app.activity.findViewById(R.id.organization_detail_join_layout).getVisibility());
    }

    @Test
    public void joinWorksAgainAfterLeavingTheScreenWhileItWasSent() {
        app.start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        AbridgedOrganization isa = OrganizationScreens.organization(402, 101); // invited
        TestScheduler io = holdRequests();
        app.activity.navigateTo("OrganizationDetail", isa, 101, ApiRegion.USA);
        ShadowLooper.idleMainLooper();
        run(io);
        run(io);
        View join = app.activity.findViewById(R.id.organization_detail_join_button);
        assertTrue(join.isShown());

        join.performClick();
        assertTrue(app.shown(R.id.main_progress_bar));
        // The user leaves and comes back before the answer; the dropped request never runs.
        app.controller.pause().resume();
        assertFalse(app.shown(R.id.main_progress_bar));
        join.performClick();
        assertTrue(app.shown(R.id.main_progress_bar)); // sent again (and held here)
    }

    @Test
    public void contactIsOfferedOnceTheOrganizationHasLoaded() {
        app.start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        AbridgedOrganization habitat = OrganizationScreens.organization(403, 101);
        TestScheduler io = holdRequests();
        app.activity.navigateTo("OrganizationDetail", habitat, 101, ApiRegion.USA);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app.activity).getOptionsMenu().findItem(R.id.org_detail_menu_contact));
        run(io);
        assertNotNull(shadowOf(app.activity).getOptionsMenu().findItem(R.id.org_detail_menu_contact));
    }

    @Test
    public void contactFormNeedsASubjectAndAMessage() {
        app.start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        Intent intent = new Intent().putExtra("Organization",
                new OrganizationService().getOrganization(401, 101, ApiRegion.USA).toBlocking().first());
        ContactOrganizationActivity contact = Robolectric.buildActivity(ContactOrganizationActivity.class, intent).setup().get();
        RecyclerView rows = contact.findViewById(R.id.contact_org_recycler_view);

        ((TextView) contact.findViewById(R.id.textarea_answer)).setText("   ");
        shadowOf(contact).clickMenuItem(R.id.contact_org_menu_send);
        waitFor(() -> rowTexts(rows, R.id.error_summary_list).size() == 1);
        assertEquals(List.of("Please fix 2 errors below."), rowTexts(rows, R.id.error_summary_list));
        assertEquals(List.of("Subject is required", "Message is required"), rowTexts(rows, R.id.error_label));

        ((TextView) contact.findViewById(R.id.textarea_answer)).setText("Hello");
        shadowOf(contact).clickMenuItem(R.id.contact_org_menu_send);
        waitFor(() -> rowTexts(rows, R.id.error_summary_list).equals(List.of("Please fix 1 error below.")));
        assertEquals(Arrays.asList("Subject is required", null), rowTexts(rows, R.id.error_label));
        assertFalse(contact.isFinishing());
    }
}
