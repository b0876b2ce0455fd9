/*
 * Declares the remote HTTP endpoints that ApiFactory.createService turns into a Retrofit proxy.
 * Every method returns an RxJava 1 Observable that sends its request on subscription and reports a
 * non-2xx status as an HttpException error. Most filters travel as x-filter-* request headers
 * rather than query parameters, the caller's token goes in __ClapAuthorize, and Cache-Control is
 * chosen per call. Paths have no leading slash, so they resolve under the base URL's path and keep
 * the prefix that the corq.api.url setting adds.
 */
package app.network;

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
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.InstitutionResult;
import com.telbelio.corq.dao.model.JoinResponse;
import com.telbelio.corq.dao.model.LoyaltyCard;
import com.telbelio.corq.dao.model.Organization;
import com.telbelio.corq.dao.model.OrganizationAssociations;
import com.telbelio.corq.dao.model.OrganizationContactFormRequest;
import com.telbelio.corq.dao.model.RSVPSettings;
import com.telbelio.corq.dao.model.User;

import java.util.List;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface CorqApi {
	/**
	 * Needs only the token, and the trailing slash in the path is sent as written.
	 */
	@GET("eventpass/")
	rx.Observable<EventPassDetails> getEventPassDetails(
			@Header("__ClapAuthorize") String authorization,
			@Header("Cache-Control") String cacheControl);

	/**
	 * The page number fills the path, so page 2 requests events/2. institutionId is a primitive,
	 * so its header is always present, even when it is 0.
	 */
	@GET("events/{page}")
	rx.Observable<EventListResult> getEventsPage(
			@Path("page") int page,
			@Header("x-filter-institutionid") int institutionId,
			@Header("x-filter-benefit") String benefit,
			@Header("x-filter-theme") String theme,
			@Header("x-filter-branchid") String branchId,
			@Header("x-filter-categoryid") String categoryId,
			@Header("x-filter-startdate") String date,
			@Header("x-filter-isonline") String isOnline,
			@Header("Cache-Control") String cacheControl,
			@Header("x-filter-query") String query);

	/**
	 * Organization and event categories come from separate paths but take the same single
	 * institution header.
	 */
	@GET("organizations/category")
	rx.Observable<List<Category>> getOrganizationCategories(
			@Header("x-filter-institutionid") int institutionId);

	/**
	 * Same shape as getOrganizationCategories, under the events path.
	 */
	@GET("events/category")
	rx.Observable<List<Category>> getEventCategories(
			@Header("x-filter-institutionid") int institutionId);

	/**
	 * Needs both the organization id in the path and the caller's token.
	 */
	@GET("organizations/{id}/associations")
	rx.Observable<OrganizationAssociations> getOrganizationAssociations(
			@Path("id") int organizationId,
			@Header("x-filter-institutionid") int institutionId,
			@Header("__ClapAuthorize") String authorization);

	/**
	 * Sends no token and is scoped only by institution.
	 */
	@GET("branches")
	rx.Observable<List<Branch>> getBranches(
			@Header("x-filter-institutionid") int institutionId);

	/**
	 * Takes the same headers as getOrganizationMemberships, and only the path tells the two
	 * requests apart.
	 */
	@GET("organizations/memberships/refresh")
	rx.Observable<List<AbridgedOrganization>> refreshOrganizationMemberships(
			@Header("x-filter-institutionid") int institutionId,
			@Header("__ClapAuthorize") String authorization);

	/**
	 * Both headers are required arguments, though a null token is simply not sent.
	 */
	@GET("organizations/memberships")
	rx.Observable<List<AbridgedOrganization>> getOrganizationMemberships(
			@Header("x-filter-institutionid") int institutionId,
			@Header("__ClapAuthorize") String authorization);

	/**
	 * The distance values are boxed Integers, so any of them may be null, and its header then
	 * disappears. The query map adds further query parameters on top of the headers.
	 */
	@GET("events/at")
	rx.Observable<EventListResult> getEventsAt(
			@Header("x-filter-institutionid") int institutionId,
			@Header("x-filter-distance") Integer distance,
			@Header("x-filter-distance-min") Integer distanceMin,
			@Header("x-filter-distance-max") Integer distanceMax,
			@Header("x-filter-benefit") String benefit,
			@Header("x-filter-theme") String theme,
			@Header("x-filter-branchid") String branchId,
			@Header("x-filter-categoryid") String categoryId,
			@Header("x-filter-startdate") String date,
			@Header("x-filter-isonline") String isOnline,
			@Header("Cache-Control") String cacheControl,
			@Header("x-filter-query") String query,
			@QueryMap Map<String, String> queryMap);

	/**
	 * Form-encoded POST: each map entry becomes one URL-encoded name=value pair of the body.
	 */
	@FormUrlEncoded
	@POST("events/rsvp/")
	rx.Observable<AcceptRSVPResponse> submitRsvp(
			@Header("__ClapAuthorize") String authorization,
			@Header("x-filter-institutionid") int institutionId,
			@Header("x-filter-communitymemberid") int communityMemberId,
			@Header("Cache-Control") String cacheControl,
			@FieldMap Map<String, String> fields);

	/**
	 * Every parameter comes from the map, so an empty map requests institutions/details with no
	 * query string.
	 */
	@GET("institutions/details")
	rx.Observable<Institution> getInstitutionDetails(
			@QueryMap Map<String, String> queryMap);

	/**
	 * Sends nothing but the token header.
	 */
	@GET("user")
	rx.Observable<User> getUser(@Header("__ClapAuthorize") String authorization);

	/**
	 * Radius, latitude and longitude are doubles that Retrofit writes into the path with toString,
	 * so 0.0001 appears as 1.0E-4.
	 */
	@GET("events/{radius}/near/me/{latitude}/{longitude}/")
	rx.Observable<List<AbridgedEvent>> getNearbyEventsForMe(
			@Path("radius") double radius,
			@Path("latitude") double latitude,
			@Path("longitude") double longitude,
			@Header("__ClapAuthorize") String authorization,
			@Header("x-filter-communitymemberid") int communityMemberId,
			@Header("x-filter-institutionid") int institutionId,
			@Header("x-filter-startdate") String date,
			@Header("x-filter-time") int hourOffset,
			@Header("x-filter-benefit") String benefit,
			@Header("x-filter-theme") String theme,
			@Header("x-filter-branchid") String branchId,
			@Header("x-filter-categoryid") String categoryId,
			@Header("Cache-Control") String cacheControl);

	/**
	 * Takes the token and cache header only, like the other eventpass calls.
	 */
	@GET("eventpass/android/pass")
	rx.Observable<LoyaltyCard> getLoyaltyCard(
			@Header("__ClapAuthorize") String authorization,
			@Header("Cache-Control") String cacheControl);

	/**
	 * Reads RSVP settings under the event's own path, while acceptRsvp writes under
	 * events/rsvp/{id}.
	 */
	@GET("events/{id}/rsvp/")
	rx.Observable<RSVPSettings> getRsvpSettings(
			@Path("id") int id,
			@Header("x-filter-institutionid") int institutionId,
			@Header("__ClapAuthorize") String authorization,
			@Header("Cache-Control") String cacheControl);

	/**
	 * PUT with a form body built from the map, and otherwise the same headers as submitRsvp.
	 */
	@FormUrlEncoded
	@PUT("events/rsvp/{id}")
	rx.Observable<AcceptRSVPResponse> acceptRsvp(
			@Path("id") int id,
			@Header("__ClapAuthorize") String authorization,
			@Header("x-filter-institutionid") int institutionId,
			@Header("x-filter-communitymemberid") int communityMemberId,
			@Header("Cache-Control") String cacheControl,
			@FieldMap Map<String,String> fields);

	/**
	 * POST with no declared body, so Retrofit sends an empty one.
	 */
	@POST("organizations/{id}/join")
	rx.Observable<JoinResponse> joinOrganization(
			@Path("id") int organizationId,
			@Header("x-filter-institutionid") int institutionId,
			@Header("__ClapAuthorize") String authorization);

	/**
	 * Takes no token: the details are requested by event id and institution alone.
	 */
	@GET("events/{id}/details")
	rx.Observable<Event> getEventDetails(
			@Path("id") int id,
			@Header("x-filter-institutionid") int institutionId);

	/**
	 * Form-encoded like submitRsvp, and the response is decoded as OrganizationContactFormRequest.
	 */
	@FormUrlEncoded
	@POST("organizations/{id}/contact/")
	rx.Observable<OrganizationContactFormRequest> sendOrganizationContactForm(
			@Path("id") int id,
			@Header("__ClapAuthorize") String authorization,
			@Header("x-filter-institutionid") int institutionId,
			@Header("x-filter-communitymemberid") int communityMemberId,
			@Header("Cache-Control") String cacheControl,
			@FieldMap Map<String,String> fields);

	/**
	 * Takes no parameters, so no per-call headers are added.
	 */
	@GET("version/min")
	rx.Observable<CorqVersions> getMinVersion();

	/**
	 * Counterpart of getEventDetails for organizations, and it also sends no token.
	 */
	@GET("organizations/{id}/details")
	rx.Observable<Organization> getOrganizationDetails(
			@Path("id") int id,
			@Header("x-filter-institutionid") int institutionId);

	/**
	 * Both settings calls send the token and a Cache-Control value chosen by the caller.
	 */
	@GET("eventpass/settings/")
	rx.Observable<EventPassSettings> getEventPassSettings(
			@Header("__ClapAuthorize") String authorization,
			@Header("Cache-Control") String cacheControl);

	@GET("eventpass/android/settings")
	rx.Observable<EventPassAndroidSettings> getEventPassAndroidSettings(
			@Header("__ClapAuthorize") String authorization,
			@Header("Cache-Control") String cacheControl);

	/**
	 * Returns the full organization list for an institution, as abridged records.
	 */
	@GET("organizations")
	rx.Observable<List<AbridgedOrganization>> getOrganizations(
			@Header("x-filter-institutionid") int institutionId);

	/**
	 * Fetches the events of one organization, sending the institution header along with the path
	 * id.
	 */
	@GET("organizations/{id}/events")
	rx.Observable<List<AbridgedEvent>> getOrganizationEvents(
			@Path("id") int organizationId,
			@Header("x-filter-institutionid") int institutionId);

	/**
	 * Personal event list: the token and the community member id go in headers. It takes the
	 * filter set of getEventsPage without the page number, plus a query map.
	 */
	@GET("events/for/me")
	rx.Observable<EventListResult> getEventsForMe(
			@Header("__ClapAuthorize") String authorization,
			@Header("x-filter-communitymemberid") int communityMemberId,
			@Header("x-filter-institutionid") int institutionId,
			@Header("x-filter-benefit") String benefit,
			@Header("x-filter-theme") String theme,
			@Header("x-filter-branchid") String branchId,
			@Header("x-filter-categoryid") String categoryId,
			@Header("x-filter-startdate") String date,
			@Header("x-filter-isonline") String isOnline,
			@Header("Cache-Control") String cacheControl,
			@Header("x-filter-query") String query,
			@QueryMap Map<String, String> queryMap);

	/**
	 * Takes the same parameters as getEventsForMe, and only the path differs.
	 */
	@GET("events/next/for/me")
	rx.Observable<EventListResult> getNextEventsForMe(
			@Header("__ClapAuthorize") String authorization,
			@Header("x-filter-communitymemberid") int communityMemberId,
			@Header("x-filter-institutionid") int institutionId,
			@Header("x-filter-benefit") String benefit,
			@Header("x-filter-theme") String theme,
			@Header("x-filter-branchid") String branchId,
			@Header("x-filter-categoryid") String categoryId,
			@Header("x-filter-startdate") String date,
			@Header("x-filter-isonline") String isOnline,
			@Header("Cache-Control") String cacheControl,
			@Header("x-filter-query") String query,
			@QueryMap Map<String, String> queryMap);

	/**
	 * Takes the parameters of getEventsForMe plus the three nullable distance headers of
	 * getEventsAt.
	 */
	@GET("events/for/me/at")
	rx.Observable<EventListResult> getEventsForMeAt(
			@Header("__ClapAuthorize") String authorization,
			@Header("x-filter-communitymemberid") int communityMemberId,
			@Header("x-filter-institutionid") int institutionId,
			@Header("x-filter-distance") Integer distance,
			@Header("x-filter-distance-min") Integer distanceMin,
			@Header("x-filter-distance-max") Integer distanceMax,
			@Header("x-filter-benefit") String benefit,
			@Header("x-filter-theme") String theme,
			@Header("x-filter-branchid") String branchId,
			@Header("x-filter-categoryid") String categoryId,
			@Header("x-filter-startdate") String date,
			@Header("x-filter-isonline") String isOnline,
			@Header("Cache-Control") String cacheControl,
			@Header("x-filter-query") String query,
			@QueryMap Map<String, String> queryMap);

	/**
	 * Takes the same parameters as getEventsForMeAt, under the next/for/me/at path.
	 */
	@GET("events/next/for/me/at")
	rx.Observable<EventListResult> getNextEventsForMeAt(
			@Header("__ClapAuthorize") String authorization,
			@Header("x-filter-communitymemberid") int communityMemberId,
			@Header("x-filter-institutionid") int institutionId,
			@Header("x-filter-distance") Integer distance,
			@Header("x-filter-distance-min") Integer distanceMin,
			@Header("x-filter-distance-max") Integer distanceMax,
			@Header("x-filter-benefit") String benefit,
			@Header("x-filter-theme") String theme,
			@Header("x-filter-branchid") String branchId,
			@Header("x-filter-categoryid") String categoryId,
			@Header("x-filter-startdate") String date,
			@Header("x-filter-isonline") String isOnline,
			@Header("Cache-Control") String cacheControl,
			@Header("x-filter-query") String query,
			@QueryMap Map<String, String> queryMap);

	/**
	 * The trailing 30 is a literal path segment, not a parameter. No token or institution header
	 * is sent.
	 */
	@GET("events/{radius}/from/{latitude}/{longitude}/30")
	rx.Observable<List<AbridgedEvent>> getEventsFromLocation(
			@Path("radius") double radius,
			@Path("latitude") double latitude,
			@Path("longitude") double longitude,
			@Header("x-filter-startdate") String date,
			@Header("x-filter-time") int hourOffset,
			@Header("x-filter-benefit") String benefit,
			@Header("x-filter-theme") String theme,
			@Header("x-filter-branchid") String branchId,
			@Header("x-filter-categoryid") String categoryId,
			@Header("Cache-Control") String cacheControl);

	/**
	 * Uses a real query parameter, name=<value>, which is left out when name is null.
	 */
	@GET("institutions/findbyhost")
	rx.Observable<Institution> findInstitutionByHost(@Query("name") String name);

	/**
	 * Search terms come only from the query map.
	 */
	@GET("institutions/findbyname")
	rx.Observable<List<InstitutionResult>> findInstitutionsByName(
			@QueryMap Map<String, String> queryMap);

	/**
	 * Placeholders bind by name, not by position, so longitude fills the first segment even though
	 * latitude is the first parameter.
	 */
	@GET("institutions/near/{longitude}/{latitude}/")
	rx.Observable<List<InstitutionResult>> getNearbyInstitutions(
			@Path("latitude") double latitude, @Path("longitude") double longitude);
}
