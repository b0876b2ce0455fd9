package app.service;

import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.AcceptRSVPResponse;
import com.telbelio.corq.dao.model.Category;
import com.telbelio.corq.dao.model.Event;
import com.telbelio.corq.dao.model.EventListResult;
import com.telbelio.corq.dao.model.EventRSVP;
import com.telbelio.corq.dao.model.EventSearchRequest;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.RSVPSettings;

import java.util.ArrayList;
import java.util.List;

import app.network.BaseApiClient;
import rx.functions.FuncN;
import rx.Observable;

/**
 * Wrapper for event api calls
 */
public class EventService extends RegionalService {

    /**
     * Gets a list of event categories by institution
     *
     * @param institution the organization/institution
     * @return a list of categories
     */
    public Observable<List<Category>> getCategories(Institution institution) {
        // institution must be non-null and its region must have a client, or this throws
        // NullPointerException.
        return this.getApi(institution.getRegion()).getCategories(institution.getId());
    }

    /**
     * Gets an event asynchronously
     *
     * @param institutionId the id of the institution/organization
     * @param id            the id of the event
     * @param region        the region
     * @return the event
     */
    public Observable<Event> getEvent(int institutionId, int id, ApiRegion region) {
        return this.getApi(region).getEvent(institutionId, id);
    }

    public Observable<EventListResult> searchEvents(EventSearchRequest req) {
        return this.getApi(req.getInstitution().getRegion()).searchEvents(req);
    }

    public Observable<EventListResult> searchEventCounts(EventSearchRequest req) {
        return this.getApi(req.getInstitution().getRegion()).searchEventCounts(req);
    }

    public Observable<EventListResult> searchUpcomingEvents(EventSearchRequest req) {
        return this.getApi(req.getInstitution().getRegion()).searchUpcomingEvents(req);
    }

    public Observable<EventListResult> searchPastEvents(EventSearchRequest req) {
        return this.getApi(req.getInstitution().getRegion()).searchPastEvents(req);
    }

    /**
     * Search all possible regions for events.
     *
     * @param request search request
     * @return a merge list of all the search results across regions
     */
    public Observable<List<AbridgedEvent>> searchAllRegions(final EventSearchRequest request) {
        // One request is made per registered client. HashMap iteration order decides the order of
        // merges, so the order of events by region is not fixed.
        List<Observable<List<AbridgedEvent>>> merges = new ArrayList<>();

        for (BaseApiClient api : this.apisByRegion.values()) {
            merges.add(api.searchEventsInRegion(request));
        }

        return Observable.zip(merges, new FuncN<List<AbridgedEvent>>() {
            public List<AbridgedEvent> call(Object... args) {

                // The whole list from each argument is appended. Null, empty or differently typed
                // arguments contribute nothing.
                List<AbridgedEvent> results = new ArrayList<AbridgedEvent>();

                for (Object item : args) {
                    // Only the first element's type is checked before the unchecked cast.
                    if (item instanceof List && ((List) item).size() != 0 && ((List) item).get(0) instanceof AbridgedEvent) {
                        List<AbridgedEvent> events = (List<AbridgedEvent>) item;
                        for (AbridgedEvent event : events) {
                            results.add(event);
                        }
                    }
                }

                return results;
            }
        });
    }

    /**
     * Search all possible regions for events, with search first priority on the request's institution region.
     * Then also try all other regions.
     *
     * @param request the request object
     * @return the combined result
     */
    public Observable<List<AbridgedEvent>> searchAllRegionsPrioritized(final EventSearchRequest request) {
        List<Observable<List<AbridgedEvent>>> merges = new ArrayList<Observable<List<AbridgedEvent>>>();

        // The institution's region must have a client, or the next line throws
        // NullPointerException.
        BaseApiClient api = this.getApi(request.getInstitution().getRegion());
        // The prioritized search for the home region goes first in merges; the other regions
        // follow.
        merges.add(api.searchEventsPrioritized(request));

        for (BaseApiClient otherApi : this.apisByRegion.values()) {
            // The home region is skipped so it is not searched twice. For example, with USA home,
            // only CAN and SEA are added here.
            if (otherApi.region != request.getInstitution().getRegion()) {
                merges.add(otherApi.searchEventsInRegion(request));
            }
        }

        return Observable.zip(merges, new FuncN<List<AbridgedEvent>>() {
            public List<AbridgedEvent> call(Object... args) {

                // The combiner is identical to searchAllRegions: non-empty AbridgedEvent lists are
                // appended, and anything else is dropped.
                List<AbridgedEvent> results = new ArrayList<AbridgedEvent>();

                for (Object item : args) {
                    if (item instanceof List && ((List) item).size() != 0 && ((List) item).get(0) instanceof AbridgedEvent) {
                        List<AbridgedEvent> events = (List<AbridgedEvent>) item;
                        for (AbridgedEvent event : events) {
                            results.add(event);
                        }
                    }
                }

                return results;
            }
        });
    }

    /**
     * Gets a list of events, given search criteria
     *
     * @param req the event search request model
     * @return a list of events
     */
    public Observable<EventListResult> searchEventsByDate(EventSearchRequest req) {
        // Same routing rule as the other searches: the request's institution must be non-null and
        // its region registered.
        return this.getApi(req.getInstitution().getRegion()).searchEventsByDate(req);
    }

    /**
     * Searches events by day.
     *
     * @param req the search request
     * @return a list of events given the dates
     */
    public Observable<EventListResult> searchEventsByDay(EventSearchRequest req) {
        return this.getApi(req.getInstitution().getRegion()).searchEventsByDay(req);
    }

    /**
     * Gets the event rsvp settings
     *
     * @param eventId     the id of the event
     * @param institution the institution
     * @return the rsvp settings
     */
    public Observable<RSVPSettings> getRsvpSettings(final int eventId, Institution institution) {
        return this.getApi(institution.getRegion()).getRsvpSettings(eventId, institution.getId());
    }

    /**
     * Accepts an event rsvp
     *
     * @param eventId the id of the event
     * @param rsvp    the rsvp object
     * @return the response
     */
    public Observable<AcceptRSVPResponse> acceptRsvp(int eventId, EventRSVP rsvp, Institution institution) {
        return this.getApi(institution.getRegion()).acceptRsvp(eventId, rsvp);
    }

    public Observable<AcceptRSVPResponse> updateRsvp(int eventId, EventRSVP rsvp, Institution institution) {
        return this.getApi(institution.getRegion()).updateRsvp(eventId, rsvp);
    }
}
