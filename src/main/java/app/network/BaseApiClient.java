/*
 * Maps each service call to a CorqApi method and returns its rx Observable. Most methods pass
 * their arguments straight through. The rest add the session's token, member id or institution id,
 * the "no-cache" value, form fields flattened from a model with Gson, or page and location query
 * maps. Event lists found by location get this client's region stamped on them, and institution
 * searches and location event searches turn any failure into an empty list. Subclasses set
 * baseUrl, region and api in their own constructors.
 */
package app.network;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.AbridgedOrganization;
import com.telbelio.corq.dao.model.AcceptRSVPResponse;
import com.telbelio.corq.dao.model.Branch;
import com.telbelio.corq.dao.model.Category;
import com.telbelio.corq.dao.model.CorqVersions;
import com.telbelio.corq.dao.model.Event;
import com.telbelio.corq.dao.model.EventListResult;
import com.telbelio.corq.dao.model.EventPassAndroidSettings;
import com.telbelio.corq.dao.model.EventPassDetails;
import com.telbelio.corq.dao.model.EventPassSettings;
import com.telbelio.corq.dao.model.EventRSVP;
import com.telbelio.corq.dao.model.EventSearchRequest;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.InstitutionResult;
import com.telbelio.corq.dao.model.JoinResponse;
import com.telbelio.corq.dao.model.LoyaltyCard;
import com.telbelio.corq.dao.model.Organization;
import com.telbelio.corq.dao.model.OrganizationAssociations;
import com.telbelio.corq.dao.model.OrganizationContactFormRequest;
import com.telbelio.corq.dao.model.RSVPSettings;
import com.telbelio.corq.dao.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.service.UserSession;
import app.ui.SessionManager;
import rx.Observable;
import rx.functions.Func1;

/**
 * The default (USA) client: maps each service call to its CorqApi endpoint with the headers it
 * needs. The regional clients change only the base URL and region.
 */
public class BaseApiClient {
	/**
	 * Passed to the pass, RSVP, personal event and contact-form calls; public listings such as
	 * categories, branches and organizations go without it.
	 */
	private static final String NO_CACHE = "no-cache";

	/**
	 * Read only when api is built, so changing baseUrl afterwards does not change where calls go.
	 */
	protected String baseUrl;
	/**
	 * Public so callers can see which region this client serves; inRegion copies it onto each
	 * event it passes on.
	 */
	public ApiRegion region;
	protected CorqApi api;

	public BaseApiClient() {
		baseUrl = "https://api-us.example";
		region = ApiRegion.USA;
		api = ApiFactory.createService(CorqApi.class, baseUrl);
	}

	/**
	 * Read from UserSession on every call, so a login or logout takes effect on the next request.
	 */
	private static String token() {
		return UserSession.getInstance().getToken();
	}

	/**
	 * Returns 0 when there is no user or the user has no member id; the request is still sent,
	 * with 0.
	 */
	private static int memberId() {
		User user = UserSession.getInstance().getUser();
		return user == null || user.getMemberId() == null ? 0 : user.getMemberId();
	}

	/**
	 * Returns 0 when SessionManager has no institution selected.
	 */
	private static int institutionId() {
		Institution institution = SessionManager.getInstance().getInstitution();
		return institution == null ? 0 : institution.getId();
	}

	/** The model's JSON keys as form fields; lists joined by commas, nulls left out. */
	private static Map<String, String> fields(Object model) {
		Map<String, String> fields = new HashMap<>();
		// Example: a model serialized as {"a":1,"tags":["x","y"],"b":null} gives a=1 and tags=x,y;
		// b is dropped because Gson leaves nulls out by default, and a nested object is neither
		// array nor primitive, so it is skipped.
		for (Map.Entry<String, JsonElement> entry : new Gson().toJsonTree(model).getAsJsonObject().entrySet()) {
			JsonElement value = entry.getValue();
			if (value.isJsonArray()) {
				List<String> items = new ArrayList<>();
				for (JsonElement item : value.getAsJsonArray()) {
					items.add(item.getAsString());
				}
				fields.put(entry.getKey(), android.text.TextUtils.join(",", items));
			} else if (value.isJsonPrimitive()) {
				fields.put(entry.getKey(), value.getAsString());
			}
		}
		return fields;
	}

	/**
	 * page is always sent; latitude and longitude only when withLocation is true and both are set,
	 * so a location with one half missing sends neither.
	 */
	private static Map<String, String> pageQuery(EventSearchRequest req, boolean withLocation) {
		Map<String, String> query = new HashMap<>();
		query.put("page", String.valueOf(req.getPage()));
		if (withLocation && req.getLatitude() != null && req.getLongitude() != null) {
			query.put("latitude", String.valueOf(req.getLatitude()));
			query.put("longitude", String.valueOf(req.getLongitude()));
		}
		return query;
	}

	/** Events carry the region of the client that found them, so their details come from it too. */
	private Observable<List<AbridgedEvent>> inRegion(Observable<List<AbridgedEvent>> events) {
		// Sets the region on each event in place and passes the same list on.
		return events.map(new Func1<List<AbridgedEvent>, List<AbridgedEvent>>() {
			public List<AbridgedEvent> call(List<AbridgedEvent> list) {
				for (AbridgedEvent event : list) {
					event.setRegion(region);
				}
				return list;
			}
		}).onErrorReturn(new Func1<Throwable, List<AbridgedEvent>>() {
			public List<AbridgedEvent> call(Throwable throwable) {
				return new ArrayList<>();
			}
		});
	}

	private static Observable<List<InstitutionResult>> orEmpty(Observable<List<InstitutionResult>> results) {
		// Same rule as inRegion: an empty list stands in for any error.
		return results.onErrorReturn(new Func1<Throwable, List<InstitutionResult>>() {
			public List<InstitutionResult> call(Throwable throwable) {
				return new ArrayList<>();
			}
		});
	}

	/**
	 * The pass and organization calls take the token from their caller, while the RSVP and
	 * contact-form calls read it from UserSession.
	 */
	public Observable<User> getPassUser(String token) {
		return api.getUser(token);
	}

	public Observable<EventPassAndroidSettings> getAndroidSettings(String token) {
		return api.getEventPassAndroidSettings(token, NO_CACHE);
	}

	public Observable<EventPassDetails> getEventPassDetails(String token) {
		return api.getEventPassDetails(token, NO_CACHE);
	}

	public Observable<EventPassSettings> getEventPassSettings(String token) {
		return api.getEventPassSettings(token, NO_CACHE);
	}

	public Observable<LoyaltyCard> getLoyaltyCard(String token) {
		return api.getLoyaltyCard(token, NO_CACHE);
	}

	public Observable<CorqVersions> getVersions() {
		return api.getMinVersion();
	}

	public Observable<List<Category>> getCategories(int institutionId) {
		return api.getEventCategories(institutionId);
	}

	public Observable<Event> getEvent(int institutionId, int id) {
		// The CorqApi method takes the event id first, the reverse of this method's parameters.
		return api.getEventDetails(id, institutionId);
	}

	public Observable<EventListResult> searchEvents(EventSearchRequest req) {
		// req must carry an institution, because getInstitution().getId() is read without a check;
		// null goes where the personal searches pass NO_CACHE.
		return api.getEventsPage(req.getPage(), req.getInstitution().getId(), req.getFilterBenefits(), req.getFilterThemes(),
				req.getFilterBranches(), req.getFilterCategories(), req.getStartDateISO(), req.getOnlineFilter(), null, req.getQuery());
	}

	public Observable<EventListResult> searchEventCounts(EventSearchRequest req) {
		// Like searchEvents, but with distances and a query map that adds page and, when set,
		// location.
		return api.getEventsAt(req.getInstitution().getId(), req.getDistance(), req.getMinDistance(), req.getMaxDistance(),
				req.getFilterBenefits(), req.getFilterThemes(), req.getFilterBranches(), req.getFilterCategories(),
				req.getStartDateISO(), req.getOnlineFilter(), null, req.getQuery(), pageQuery(req, true));
	}

	public Observable<EventListResult> searchUpcomingEvents(EventSearchRequest req) {
		// Personal searches add the request's auth token and community member id; this one is
		// paged without location, unlike searchPastEvents.
		return api.getEventsForMe(req.getAuthToken(), req.getCommunityMemberId(), req.getInstitution().getId(),
				req.getFilterBenefits(), req.getFilterThemes(), req.getFilterBranches(), req.getFilterCategories(),
				req.getStartDateISO(), req.getOnlineFilter(), NO_CACHE, req.getQuery(), pageQuery(req, false));
	}

	public Observable<EventListResult> searchPastEvents(EventSearchRequest req) {
		return api.getEventsForMeAt(req.getAuthToken(), req.getCommunityMemberId(), req.getInstitution().getId(),
				req.getDistance(), req.getMinDistance(), req.getMaxDistance(),
				req.getFilterBenefits(), req.getFilterThemes(), req.getFilterBranches(), req.getFilterCategories(),
				req.getStartDateISO(), req.getOnlineFilter(), NO_CACHE, req.getQuery(), pageQuery(req, true));
	}

	public Observable<EventListResult> searchEventsByDate(EventSearchRequest req) {
		return api.getNextEventsForMe(req.getAuthToken(), req.getCommunityMemberId(), req.getInstitution().getId(),
				req.getFilterBenefits(), req.getFilterThemes(), req.getFilterBranches(), req.getFilterCategories(),
				req.getStartDateISO(), req.getOnlineFilter(), NO_CACHE, req.getQuery(), pageQuery(req, false));
	}

	public Observable<EventListResult> searchEventsByDay(EventSearchRequest req) {
		return api.getNextEventsForMeAt(req.getAuthToken(), req.getCommunityMemberId(), req.getInstitution().getId(),
				req.getDistance(), req.getMinDistance(), req.getMaxDistance(),
				req.getFilterBenefits(), req.getFilterThemes(), req.getFilterBranches(), req.getFilterCategories(),
				req.getStartDateISO(), req.getOnlineFilter(), NO_CACHE, req.getQuery(), pageQuery(req, true));
	}

	/**
	 * Needs no institution or user; the radius and centre come from req, and the results go
	 * through inRegion.
	 */
	public Observable<List<AbridgedEvent>> searchEventsInRegion(EventSearchRequest req) {
		return inRegion(api.getEventsFromLocation(req.getRadius(), req.getLatitude(), req.getLongitude(), req.getStartDateISO(),
				req.getTime(), req.getFilterBenefits(), req.getFilterThemes(), req.getFilterBranches(), req.getFilterCategories(), null));
	}

	public Observable<List<AbridgedEvent>> searchEventsPrioritized(EventSearchRequest req) {
		// Combines the location search with the user's identity and institution, with the same
		// region stamping and empty-on-error rule.
		return inRegion(api.getNearbyEventsForMe(req.getRadius(), req.getLatitude(), req.getLongitude(), req.getAuthToken(),
				req.getCommunityMemberId(), req.getInstitution().getId(), req.getStartDateISO(), req.getTime(),
				req.getFilterBenefits(), req.getFilterThemes(), req.getFilterBranches(), req.getFilterCategories(), NO_CACHE));
	}

	public Observable<RSVPSettings> getRsvpSettings(int eventId, int institutionId) {
		return api.getRsvpSettings(eventId, institutionId, token(), NO_CACHE);
	}

	public Observable<AcceptRSVPResponse> acceptRsvp(int eventId, EventRSVP rsvp) {
		// eventId is put after the model's fields, so it overrides any eventId key the model
		// itself serializes.
		Map<String, String> fields = fields(rsvp);
		fields.put("eventId", String.valueOf(eventId));
		return api.submitRsvp(token(), institutionId(), memberId(), NO_CACHE, fields);
	}

	public Observable<AcceptRSVPResponse> updateRsvp(int eventId, EventRSVP rsvp) {
		Map<String, String> fields = fields(rsvp);
		fields.put("eventId", String.valueOf(eventId));
		// The same form as acceptRsvp, but sent to the existing RSVP named by rsvp.getRsvpId().
		return api.acceptRsvp(rsvp.getRsvpId(), token(), institutionId(), memberId(), NO_CACHE, fields);
	}

	public Observable<List<Branch>> getBranches(int institutionId) {
		return api.getBranches(institutionId);
	}

	public Observable<Institution> getInstitutionByDomain(String domain) {
		return api.findInstitutionByHost(domain);
	}

	public Observable<Institution> getInstitution(int locationId, int institutionId) {
		Map<String, String> query = new HashMap<>();
		// Only positive ids are sent; with both at 0 the query map is empty.
		if (locationId > 0) {
			query.put("locationId", String.valueOf(locationId));
		}
		if (institutionId > 0) {
			query.put("institutionId", String.valueOf(institutionId));
		}
		return api.getInstitutionDetails(query);
	}

	public Observable<List<InstitutionResult>> searchInstitutions(String name) {
		Map<String, String> query = new HashMap<>();
		// The name goes out exactly as given; any trimming is the caller's job.
		query.put("name", name);
		return orEmpty(api.findInstitutionsByName(query));
	}

	public Observable<List<InstitutionResult>> searchInstitutionsNearby(double latitude, double longitude) {
		// Failures become an empty list, as in searchInstitutions.
		return orEmpty(api.getNearbyInstitutions(latitude, longitude));
	}

	public Observable<List<AbridgedOrganization>> getOrganizations(int institutionId, String token) {
		return api.getOrganizationMemberships(institutionId, token);
	}

	public Observable<List<AbridgedOrganization>> getUserOrganizations(int institutionId, String token) {
		return api.refreshOrganizationMemberships(institutionId, token);
	}

	public Observable<OrganizationAssociations> getOrganizationAssociations(int id, int institutionId, String token) {
		return api.getOrganizationAssociations(id, institutionId, token);
	}

	public Observable<List<Category>> getOrganizationCategories(int institutionId) {
		return api.getOrganizationCategories(institutionId);
	}

	public Observable<Organization> getOrganization(int id, int institutionId) {
		return api.getOrganizationDetails(id, institutionId);
	}

	public Observable<List<AbridgedEvent>> getOrganizationEvents(int id, int institutionId) {
		return api.getOrganizationEvents(id, institutionId);
	}

	public Observable<List<AbridgedOrganization>> getAbridgedOrganizations(int institutionId) {
		return api.getOrganizations(institutionId);
	}

	/** No endpoint searches organizations: the institution's list is filtered by name. */
	public Observable<List<AbridgedOrganization>> searchOrganizations(int institutionId, final String term) {
		// Case-insensitive substring match using the default locale's lower case; organizations
		// without a name never match, an empty term matches every named one, and term must not be
		// null once the list has entries.
		return api.getOrganizations(institutionId).map(new Func1<List<AbridgedOrganization>, List<AbridgedOrganization>>() {
			public List<AbridgedOrganization> call(List<AbridgedOrganization> organizations) {
				List<AbridgedOrganization> found = new ArrayList<>();
				for (AbridgedOrganization organization : organizations) {
					if (organization.getName() != null && organization.getName().toLowerCase().contains(term.toLowerCase())) {
						found.add(organization);
					}
				}
				return found;
			}
		});
	}

	public Observable<OrganizationContactFormRequest> submitContactForm(int organizationId, int institutionId, OrganizationContactFormRequest request) {
		// The request model is flattened into form fields by fields(), and identity comes from the
		// session, except for the institution id the caller gives.
		return api.sendOrganizationContactForm(organizationId, token(), institutionId, memberId(), NO_CACHE, fields(request));
	}

	public Observable<JoinResponse> joinOrganization(int organizationId, int institutionId, String token) {
		// The token comes from the caller, not from UserSession.
		return api.joinOrganization(organizationId, institutionId, token);
	}
}
