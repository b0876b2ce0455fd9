/*
 * Checks the campus event list's rules: how each kind of search filter narrows results, how paging
 * stops at the last page, what an empty or total-less page does, how a load cut off by a pause is
 * loaded again, and how events are sorted and grouped by day. The search test calls EventService
 * directly and blocks on its first emission. The other tests start MainNavigationActivity through
 * the inherited start and campusList helpers, which wait until the first page is on show. They
 * then drive EventListFragment's package-visible fields and its EventListSubscriber by hand.
 */
package app.events.ui;

import static org.junit.Assert.*;

import android.view.View;

import com.google.gson.Gson;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.EventFilter;
import com.telbelio.corq.dao.model.EventListResult;
import com.telbelio.corq.dao.model.EventSearchFilter;
import com.telbelio.corq.dao.model.EventSearchRequest;
import com.telbelio.corq.mobile.event.EventListItemType;
import com.telbelio.corq.mobile.navigation.MainNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.service.EventService;
import app.ui.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class EventListRulesTest extends EventsHostTest {

    /**
     * Runs one blocking search for the institution loaded before each test, asking for page 1
     * only, and returns the names in the order the service gives them, so the assertions below
     * also fix that order.
     */
    private List<String> search(EventSearchFilter filter) {
        List<String> out = new ArrayList<>();
        for (AbridgedEvent e : new EventService().searchEvents(new EventSearchRequest(lake, filter, 1)).toBlocking().first().getResults()) {
            out.add(e.getName());
        }
        return out;
    }

    @Test
    public void eachKindOfFilterNarrowsTheCampusEvents() {
        // The filter tiles are picked from AppSettings by position, so these indices depend on the
        // order of that list; here a perk tile and a theme tile go into one search.
        List<EventFilter> tiles = AppSettings.getInstance().getEventFilters();
        EventSearchFilter perkAndTheme = new EventSearchFilter();
        perkAndTheme.getPerkFilters().add(tiles.get(3)); // free food
        perkAndTheme.getThemeFilters().add(tiles.get(7)); // Arts
        assertEquals(Arrays.asList("Culture Night Dinner", "Downtown Film Screening"), search(perkAndTheme));

        EventSearchFilter category = new EventSearchFilter();
        // Category and branch filters take plain ids rather than tiles.
        category.getCategoryFilters().add(1);
        assertEquals(Arrays.asList("Culture Night Dinner", "Online Openings Lecture", "Study Skills Workshop"), search(category));

        EventSearchFilter branch = new EventSearchFilter();
        branch.getBranchFilters().add(12);
        assertEquals(Arrays.asList("Culture Night Dinner", "Downtown Film Screening", "Study Skills Workshop"), search(branch));

        EventSearchFilter online = new EventSearchFilter();
        // The location filter is a single setter rather than a list, so only one location tile
        // applies per search.
        online.setLocationFilter(tiles.get(6));
        assertEquals(Arrays.asList("Online Openings Lecture"), search(online));

        EventSearchFilter query = new EventSearchFilter();
        query.setQuery("film");
        assertEquals(Arrays.asList("Downtown Film Screening"), search(query));
    }

    @Test
    public void pagingStopsAtTheTotalPageCount() {
        // The first page is already loaded here, so this call fetches page 2; the wait for 8
        // events expects the five of page 1 plus three more.
        EventListFragment list = campusList(start(MainNavigationActivity.class));
        list.onLoadMore();
        waitFor(() -> !list.isLoading && list.events.size() == 8);
        // A further call at the last page must not start a load: isLoading stays false and
        // currentPage stays equal to lastPage.
        list.onLoadMore();
        assertFalse(list.isLoading);
        assertEquals(2, list.currentPage);
        assertEquals(2, list.lastPage);
    }

    @Test
    public void aPageWithoutTotalsShowsNoResults() {
        EventListFragment list = campusList(start(MainNavigationActivity.class));
        list.events.clear();
        // lastPage is set to -1 first, so the assertion below shows that a result without totals
        // leaves it unchanged.
        list.lastPage = -1;
        // A bare EventListResult has no totals and no results set.
        list.new EventListSubscriber().onNext(new EventListResult());
        assertEquals(-1, list.lastPage);
        assertEquals(View.VISIBLE, list.noResultLayout.getVisibility());
        assertEquals(host.getString(com.telbelio.collegiatelink.R.string.event_list_no_results), list.noResultSubtitle.getText().toString());
    }

    @Test
    public void anEmptyLaterPageKeepsTheSearchResults() {
        EventListFragment list = campusList(start(MainNavigationActivity.class));
        list.filter.setQuery("night");
        list.currentPage = 2;
        // With a query set and currentPage past the first page, an empty response must leave the
        // five loaded events in place instead of clearing the list.
        list.new EventListSubscriber().onNext(new EventListResult());
        assertEquals(5, list.events.size());
    }

    @Test
    public void aPageCancelledByPauseIsLoadedLater() {
        EventListFragment list = campusList(start(MainNavigationActivity.class));
        list.onLoadMore();
        // isLoading is checked before the main looper runs, so the page request is still in flight
        // when the host is paused.
        assertTrue(list.isLoading);
        controller.pause();
        controller.resume();
        // After pause and resume the list still holds only the first page's five events, and the
        // next onLoadMore must fetch the cancelled page again to reach eight.
        assertEquals(5, list.events.size());
        list.onLoadMore();
        waitFor(() -> !list.isLoading && list.events.size() == 8);
    }

    /**
     * Builds an event from JSON, so only the name and times are set; start and end are
     * day-and-hour fragments such as "06T14", spliced into a fixed month to give whole-hour UTC
     * instants.
     */
    private static AbridgedEvent event(String name, String start, String end) {
        return new Gson().fromJson("{\"name\":\"" + name + "\",\"startsOn\":\"2030-01-" + start
                + ":00:00Z\",\"endsOn\":\"2030-01-" + end + ":00:00Z\"}", AbridgedEvent.class);
    }

    @Test
    public void eventsAreSortedAndGroupedByTheirDays() {
        EventListFragment list = campusList(start(MainNavigationActivity.class));
        list.events.clear();
        // Given out of order: C starts earliest and runs into the next day, and A and B share a
        // day, with A starting before B.
        list.events.addAll(Arrays.asList(event("D", "08T12", "08T13"), event("B", "06T14", "06T15"),
                event("C", "06T11", "07T12"), event("A", "06T12", "06T13")));
        list.buildListItems();

        StringBuilder shown = new StringBuilder();
        for (EventListItem item : list.listItems) {
            shown.append(item.getType() == EventListItemType.SECTION ? "|" : item.getEvent().getName());
        }
        // Each section header shows as a bar, so the string reads: a section with C, a section
        // with A then B, and a section with D; C appears only under its start day and gets no
        // section of its own on the day it ends.
        assertEquals("|C|AB|D", shown.toString());
        // The first item is a section, and its end date must equal the end time of the first entry
        // of events after building.
        assertEquals(list.events.get(0).getEndsOn(), list.listItems.get(0).getEndDate());
    }
}
