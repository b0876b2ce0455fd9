/*
 * Checks the API model classes two ways. JSON in the shape the API sends is read with Gson and the
 * getters are checked. Values the app puts into Bundles are written to a Parcel and rebuilt
 * through their CREATOR; the copy must equal the original and consume every byte. The string
 * constants nest ORG and COMMUNITY inside EVENT, so one event covers organization, cohost and
 * community parsing. Sorting, file-descriptor reporting, RSVP settings and forms, response errors
 * and version comparison are checked as well.
 */
package com.telbelio.corq.dao.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.rsvp.Form;
import com.telbelio.corq.dao.model.rsvp.FormUISchema;
import com.telbelio.corq.mobile.serializer.FormUISchemaSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import args.EventArgs;

/** JSON as the API sends it, and Parcel round trips of what the app puts into Bundles. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /** Region codes are the ApiRegion names, which plain Gson reads. */
    static final Gson GSON = new Gson();

    /**
     * Single-quoted JSON is accepted because Gson.fromJson reads leniently.
     */
    static final String ORG = "{'id':12,'name':'Chess Club','shortName':'Chess','profilePicture':'p.png',"
            + "'branchId':3,'tags':[4,5],'websiteKey':'chess'}";
    static final String COMMUNITY = "{'institutionId':9,'name':'State U','hostname':'state.collegiatelink.net'}";
    /**
     * coordinates are given longitude first, so index 1 holds the latitude 43.6 checked later;
     * onlineLocation embeds a URL inside other text.
     */
    static final String EVENT = "{'id':7,'name':'Open Night','location':'Hall A','theme':'Social',"
            + "'startsOn':'2024-05-01T18:00:00Z','endsOn':'2024-05-01T20:00:00Z','regionCode':'CAN',"
            + "'organization':" + ORG + ",'cohosts':[" + ORG + "],'community':" + COMMUNITY + ","
            + "'coordinates':[-79.4,43.6],'description':'Come along','benefits':['Free Food'],"
            + "'address':'1 Main St','flyerImageFullPath':'f.jpg','onlineLocation':'Join https://meet.example/x now',"
            + "'onlineLocationInstructions':'Camera on','categories':[{'id':2,'name':'Games'}]}";
    static final String INSTITUTION = "{'id':9,'name':'State U','hostname':'state.collegiatelink.net',"
            + "'longitude':-79.4,'latitude':43.6,'hasCollegiatelink':true,'hasMobileCheckins':false,"
            + "'regionCode':'SEA','locationId':77,'hasRsvpQuestions':true}";

    /**
     * Writing leaves the position at the end, so it is reset to 0 before the creator reads from
     * the start.
     */
    static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // Every byte written is read back.
        assertEquals(0, parcel.dataAvail());
        parcel.recycle();
        return copy;
    }

    @Test
    public void eventFromJsonAndThroughParcel() {
        Event event = GSON.fromJson(EVENT, Event.class);

        assertEquals(Integer.valueOf(7), event.getId());
        // 2024-05-01T18:00:00Z in epoch milliseconds: midnight that day is 1714521600 s, plus 18 h
        // (64800 s) is 1714586400 s, times 1000.
        assertEquals(1714586400000L, event.getStartsOn().getTime());
        assertEquals("Come along", event.getDetailDescription());
        assertEquals("f.jpg", event.getFlyerImagePath());
        assertEquals(ApiRegion.CAN, event.getRegion());
        assertEquals(43.6, event.getCoordinates()[1], 0);
        assertEquals(Integer.valueOf(2), event.getCategories().get(0).getCategoryId());
        assertEquals(Integer.valueOf(9), event.getCommunity().getInstitutionId());
        // Only the URL is kept; the words around it in onlineLocation are dropped.
        assertEquals("https://meet.example/x", event.getOnlineLocationUrl());
        // The share link keeps the first label of the community hostname, state, and ends with the
        // event id 7.
        assertEquals("https://state.telbelio.com/engage/event/7", event.getShareUrl());

        Event copy = roundTrip(event, Event.CREATOR);
        // Beyond equals, the flyer path and the online instructions are checked on the copy
        // directly.
        assertEquals(event, copy);
        assertEquals("f.jpg", copy.getFlyerImagePath());
        assertEquals("Camera on", copy.getOnlineLocationInstructions());
    }

    @Test
    public void eventWithoutCohostsGivesEmptyList() {
        AbridgedEvent event = GSON.fromJson("{'id':1}", AbridgedEvent.class);
        // Missing cohosts in JSON read as an empty list, not null, and the empty list survives the
        // parcel.
        assertTrue(event.getCohosts().isEmpty());
        assertEquals(event, roundTrip(event, AbridgedEvent.CREATOR));
        // An event with no region code opens in the default region.
        assertEquals(ApiRegion.USA, roundTrip(new EventArgs(event), EventArgs.CREATOR).getRegion());
    }

    @Test
    public void eventsSortByStartThenEnd() {
        AbridgedEvent late = GSON.fromJson("{'id':1,'startsOn':'2024-05-02T10:00:00Z'}", AbridgedEvent.class);
        AbridgedEvent longer = GSON.fromJson("{'id':2,'startsOn':'2024-05-01T10:00:00Z','endsOn':'2024-05-01T12:00:00Z'}", AbridgedEvent.class);
        AbridgedEvent shorter = GSON.fromJson("{'id':3,'startsOn':'2024-05-01T10:00:00Z','endsOn':'2024-05-01T11:00:00Z'}", AbridgedEvent.class);
        AbridgedEvent[] events = {late, longer, shorter};
        // Sorts by start time and breaks ties by end time. Both May 1 events start at 10:00, so
        // the one ending at 11:00 precedes the one ending at 12:00, and the May 2 event comes
        // last.
        Arrays.sort(events, AbridgedEvent.EventComparator);
        assertArrayEquals(new AbridgedEvent[]{shorter, longer, late}, events);
    }

    @Test
    public void organizationFromJsonAndThroughParcel() {
        Organization org = GSON.fromJson("{'id':12,'name':'Chess Club','tags':[4,5],'branchId':3,"
                + "'description':'We play','showJoinLink':true,'memberCount':30,'community':" + COMMUNITY + ","
                + "'categories':[{'id':2,'name':'Games'}],'primaryContact':{'communityMemberId':5,'name':'Ann'}}",
                Organization.class);

        assertEquals(Integer.valueOf(12), org.getId());
        // The JSON array [4,5] is read into a primitive int array.
        assertArrayEquals(new int[]{4, 5}, org.getTags());
        assertEquals("We play", org.getDetailDescription());
        assertEquals("state.collegiatelink.net", org.getCommunity().getHostName());
        // The contact's communityMemberId is what getMemberId returns.
        assertEquals(Integer.valueOf(5), org.getPrimaryContact().getMemberId());
        assertEquals(org, roundTrip(org, Organization.CREATOR));

        AbridgedOrganization abridged = GSON.fromJson(ORG, AbridgedOrganization.class);
        assertEquals("chess", abridged.getWebsiteKey());
        assertEquals(abridged, roundTrip(abridged, AbridgedOrganization.CREATOR));
    }

    @Test
    public void institutionFromJsonAndThroughParcel() {
        Institution institution = GSON.fromJson(INSTITUTION, Institution.class);

        assertEquals("state.collegiatelink.net", institution.getHostName());
        assertTrue(institution.hasCollegiateLink());
        assertTrue(institution.hasRsvpQuestionsEnabled());
        assertEquals(ApiRegion.SEA, institution.getRegion());
        assertEquals(Integer.valueOf(77), institution.getLocationId());
        assertEquals(institution, roundTrip(institution, Institution.CREATOR));
    }

    @Test
    public void userWithoutMemberIdThroughParcel() {
        User user = GSON.fromJson("{'name':'Ann'}", User.class);

        User copy = roundTrip(user, User.CREATOR);
        // A member id missing from JSON comes back from the parcel as null, not 0.
        assertNull(copy.getMemberId());
        assertEquals(user, copy);
    }

    /** None of the models holds a file descriptor, so intents and bundles that carry them are accepted. */
    @Test
    public void modelsReportNoFileDescriptors() {
        Class<?>[] types = {Event.class, EventFilter.class, EventListResult.class, EventPassAndroidSettings.class,
                EventPassDetails.class, EventPassSettings.class, EventRSVP.class, EventSearchDistanceFilter.class,
                EventSearchFilter.class, Institution.class, InstitutionResult.class, JoinResponse.class,
                JoinResponseItem.class, LoyaltyCard.class, MembershipCount.class, Organization.class,
                OrganizationAssociations.class, OrganizationContactFormRequest.class, OrganizationFilters.class,
                RSVPSettings.class, User.class};
        for (Class<?> type : types) {
            // Each type is built from empty JSON, so every field is null or default.
            // describeContents must return 0, and an Intent holding the model must report no file
            // descriptors. The class name labels any failure.
            Parcelable model = (Parcelable) GSON.fromJson("{}", type);
            assertEquals(type.getSimpleName(), 0, model.describeContents());
            assertFalse(type.getSimpleName(), new Intent().putExtra("item", model).hasFileDescriptors());
        }
    }

    @Test
    public void eventArgsThroughParcel() {
        // Built from an event, the args keep the event id 7, the community's institution id 9 and
        // the region read from regionCode CAN.
        EventArgs args = roundTrip(new EventArgs(GSON.fromJson(EVENT, Event.class)), EventArgs.CREATOR);

        assertEquals(Integer.valueOf(7), args.getEventId());
        assertEquals(Integer.valueOf(9), args.getInstitutionId());
        assertEquals(ApiRegion.CAN, args.getRegion());
    }

    @Test
    public void rsvpSettingsThroughParcel() {
        // The lower-case response yes must map to EventRSVPResponse.YES, and isWaitListed to
        // getWaitlisted.
        RSVPSettings settings = GSON.fromJson("{'eventId':7,'totalUsersRsvped':3,'totalRsvpsAllowed':10,"
                + "'totalGuestsRsvped':1,'includeGuestsTowardsRsvpCap':true,'shouldShowRemainingRsvpCount':true,"
                + "'actionStatus':'Allowed','shouldAllowGuests':true,'totalGuestsAllowedPerRsvp':2,'questions':'{}',"
                + "'organizationRepresentationEnabled':false,'organizationRepresentationRequired':false,"
                + "'spotsAvailable':0,'waitlistCount':0,'maxGuests':2,"
                + "'rsvp':{'id':4,'guests':1,'response':'yes','organizationIds':[12],'isWaitListed':true}}",
                RSVPSettings.class);

        RSVPSettings copy = roundTrip(settings, RSVPSettings.CREATOR);
        assertEquals(settings, copy);
        assertEquals(EventRSVPResponse.YES, copy.getRsvp().getResponse());
        assertTrue(copy.getRsvp().getWaitlisted());
        // A spotsAvailable of 0 survives the parcel as 0 rather than null.
        assertEquals(Integer.valueOf(0), copy.getSpotsAvailable());
    }

    @Test
    public void rsvpFormThroughParcel() {
        // Read as the questions screen reads it; the checkbox items give their options but no type.
        Form form = new GsonBuilder().registerTypeAdapter(FormUISchema.class, new FormUISchemaSerializer()).create()
                .fromJson("{'formSchema':{'title':'Before you come','required':['sessions'],'properties':{'sessions':"
                        + "{'type':'array','title':'Sessions','items':{'enum':['Talk','Social']}}}},"
                        + "'uiSchema':{'ui:order':['sessions'],'sessions':{'ui:widget':'checkboxes'}}}", Form.class);

        // The schema with a required array property and checkbox widget must survive the parcel
        // and compare equal.
        assertEquals(form, roundTrip(form, Form.CREATOR));
    }

    @Test
    public void rsvpResponseErrorsAndMinimumVersion() {
        // An empty errors array reads as null, which is what callers test for success; a non-empty
        // array keeps its messages in order.
        assertNull(GSON.fromJson("{'errors':[]}", AcceptRSVPResponse.class).getErrors());
        assertEquals("Full", GSON.fromJson("{'errors':['Full']}", AcceptRSVPResponse.class).getErrors()[0]);

        // Against a minimum of 2.1.0, both 2.1.0 and 3.0.0 pass and 2.0.9 fails.
        VersionNumber min = GSON.fromJson("{'android':'2.1.0'}", CorqVersions.class).getAndroidVersionNumber();
        assertTrue(new VersionNumber("2.1.0").isValidVersion(min));
        assertTrue(new VersionNumber("3.0.0").isValidVersion(min));
        assertFalse(new VersionNumber("2.0.9").isValidVersion(min));
        // A part with two digits such as 10, or a missing android field, gives a null minimum
        // rather than an exception.
        assertNull(GSON.fromJson("{'android':'2.10.0'}", CorqVersions.class).getAndroidVersionNumber());
        assertNull(GSON.fromJson("{}", CorqVersions.class).getAndroidVersionNumber());
    }

    /**
     * A string with two parts instead of three makes the constructor throw NumberFormatException.
     */
    @Test(expected = NumberFormatException.class)
    public void versionNeedsOneDigitPerPart() {
        new VersionNumber("2.1");
    }
}
