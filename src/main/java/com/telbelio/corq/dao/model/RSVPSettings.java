/*
 * Describes an event's RSVP rules and counts as received from JSON through Gson, along with an
 * EventRSVP that has no JSON key. writeToParcel flattens every field into ints, strings and one
 * nested Parcelable, and the private Parcel constructor reads them back in the same order. Three
 * nullable counts travel as -1 when null, and each Boolean travels as 1 or 0. The constructor's
 * rules decide which of those ints come back as null. equals and hashCode cover all sixteen
 * fields.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class RSVPSettings implements Parcelable {
    @SerializedName("eventId")
    private Integer eventId;

    @SerializedName("totalUsersRsvped")
    private Integer totalUsersRsvped;

    @SerializedName("totalRsvpsAllowed")
    private Integer totalRsvpsAllowed;

    @SerializedName("totalGuestsRsvped")
    private Integer totalGuestsRsvped;

    /**
     * Only stored and handed out here; the class applies no rule of its own based on this flag.
     */
    @SerializedName("includeGuestsTowardsRsvpCap")
    private Boolean includeGuestsTowardsRsvpCap;

    @SerializedName("shouldShowRemainingRsvpCount")
    private Boolean shouldShowRemainingRsvpCount;

    @SerializedName("actionStatus")
    private String actionStatus;

    @SerializedName("shouldAllowGuests")
    private Boolean shouldAllowGuests;

    @SerializedName("totalGuestsAllowedPerRsvp")
    private Integer totalGuestsAllowedPerRsvp;

    @SerializedName("questions")
    private String questions;

    @SerializedName("organizationRepresentationEnabled")
    private Boolean organizationRepresentationEnabled;

    @SerializedName("organizationRepresentationRequired")
    private Boolean organizationRepresentationRequired;

    @SerializedName("spotsAvailable")
    private Integer spotsAvailable;

    @SerializedName("waitlistCount")
    private Integer waitlistCount;

    /**
     * Mapped from the JSON key maxGuests, not maxGuestSpots.
     */
    @SerializedName("maxGuests")
    private Integer maxGuestSpots;

    private EventRSVP rsvp;

    /**
     * Each parcel is decoded by the private constructor, which reads in the order writeToParcel
     * writes.
     */
    public static final Parcelable.Creator<RSVPSettings> CREATOR = new Parcelable.Creator<RSVPSettings>() {
        public RSVPSettings createFromParcel(Parcel source) {
            return new RSVPSettings(source);
        }

        public RSVPSettings[] newArray(int size) {
            return new RSVPSettings[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RSVPSettings that = (RSVPSettings) o;
        // Compares every field, including the nested rsvp through its own equals.
        return Objects.equals(eventId, that.eventId) &&
                Objects.equals(totalRsvpsAllowed, that.totalRsvpsAllowed) &&
                Objects.equals(totalUsersRsvped, that.totalUsersRsvped) &&
                Objects.equals(totalGuestsRsvped, that.totalGuestsRsvped) &&
                Objects.equals(includeGuestsTowardsRsvpCap, that.includeGuestsTowardsRsvpCap) &&
                Objects.equals(shouldShowRemainingRsvpCount, that.shouldShowRemainingRsvpCount) &&
                Objects.equals(actionStatus, that.actionStatus) &&
                Objects.equals(shouldAllowGuests, that.shouldAllowGuests) &&
                Objects.equals(totalGuestsAllowedPerRsvp, that.totalGuestsAllowedPerRsvp) &&
                Objects.equals(questions, that.questions) &&
                Objects.equals(organizationRepresentationEnabled, that.organizationRepresentationEnabled) &&
                Objects.equals(organizationRepresentationRequired, that.organizationRepresentationRequired) &&
                Objects.equals(spotsAvailable, that.spotsAvailable) &&
                Objects.equals(waitlistCount, that.waitlistCount) &&
                Objects.equals(maxGuestSpots, that.maxGuestSpots) &&
                Objects.equals(rsvp, that.rsvp);
    }

    public String getActionStatus() {
        return actionStatus;
    }

    public Integer getEventId() {
        return eventId;
    }

    public Boolean getIncludeGuestsTowardsRsvpCap() {
        return includeGuestsTowardsRsvpCap;
    }

    public Integer getMaxGuestSpots() {
        return maxGuestSpots;
    }

    public Boolean getOrganizationRepresentationEnabled() {
        return organizationRepresentationEnabled;
    }

    public Boolean getOrganizationRepresentationRequired() {
        return organizationRepresentationRequired;
    }

    public String getQuestions() {
        return questions;
    }

    public EventRSVP getRsvp() {
        return rsvp;
    }

    public Boolean getShouldAllowGuests() {
        return shouldAllowGuests;
    }

    public Boolean getShouldShowRemainingRsvpCount() {
        return shouldShowRemainingRsvpCount;
    }

    public Integer getSpotsAvailable() {
        return spotsAvailable;
    }

    public Integer getTotalGuestsAllowedPerRsvp() {
        return totalGuestsAllowedPerRsvp;
    }

    public Integer getTotalGuestsRsvped() {
        return totalGuestsRsvped;
    }

    public Integer getTotalRsvpsAllowed() {
        return totalRsvpsAllowed;
    }

    public Integer getTotalUsersRsvped() {
        return totalUsersRsvped;
    }

    public Integer getWaitlistCount() {
        return waitlistCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventId, totalRsvpsAllowed, totalUsersRsvped, totalGuestsRsvped,
                includeGuestsTowardsRsvpCap, shouldShowRemainingRsvpCount, actionStatus,
                shouldAllowGuests, totalGuestsAllowedPerRsvp, questions,
                organizationRepresentationEnabled, organizationRepresentationRequired,
                spotsAvailable, waitlistCount, maxGuestSpots, rsvp);
    }

    public void setActionStatus(String actionStatus) {
        this.actionStatus = actionStatus;
    }

    public void setEventId(Integer eventId) {
        this.eventId = eventId;
    }

    public void setIncludeGuestsTowardsRsvpCap(Boolean includeGuestsTowardsRsvpCap) {
        this.includeGuestsTowardsRsvpCap = includeGuestsTowardsRsvpCap;
    }

    public void setMaxGuestSpots(Integer maxGuestSpots) {
        this.maxGuestSpots = maxGuestSpots;
    }

    public void setOrganizationRepresentationEnabled(Boolean organizationRepresentationEnabled) {
        this.organizationRepresentationEnabled = organizationRepresentationEnabled;
    }

    public void setOrganizationRepresentationRequired(Boolean organizationRepresentationRequired) {
        this.organizationRepresentationRequired = organizationRepresentationRequired;
    }

    public void setQuestions(String questions) {
        this.questions = questions;
    }

    public void setRsvp(EventRSVP rsvp) {
        this.rsvp = rsvp;
    }

    public void setShouldAllowGuests(Boolean shouldAllowGuests) {
        this.shouldAllowGuests = shouldAllowGuests;
    }

    public void setShouldShowRemainingRsvpCount(Boolean shouldShowRemainingRsvpCount) {
        this.shouldShowRemainingRsvpCount = shouldShowRemainingRsvpCount;
    }

    public void setSpotsAvailable(Integer spotsAvailable) {
        this.spotsAvailable = spotsAvailable;
    }

    public void setTotalGuestsAllowedPerRsvp(Integer totalGuestsAllowedPerRsvp) {
        this.totalGuestsAllowedPerRsvp = totalGuestsAllowedPerRsvp;
    }

    public void setTotalGuestsRsvped(Integer totalGuestsRsvped) {
        this.totalGuestsRsvped = totalGuestsRsvped;
    }

    public void setTotalRsvpsAllowed(Integer totalRsvpsAllowed) {
        this.totalRsvpsAllowed = totalRsvpsAllowed;
    }

    public void setTotalUsersRsvped(Integer totalUsersRsvped) {
        this.totalUsersRsvped = totalUsersRsvped;
    }

    public void setWaitlistCount(Integer waitlistCount) {
        this.waitlistCount = waitlistCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields written without a null check are unboxed directly into plain ints.
        dest.writeInt(this.eventId);
        dest.writeInt(this.totalUsersRsvped);
        // A null cap is written as -1, and a set cap is written as its value.
        dest.writeInt(this.totalRsvpsAllowed != null ? this.totalRsvpsAllowed : -1);
        dest.writeInt(this.totalGuestsRsvped);
        // Each Boolean becomes 1 for true and 0 for false; the reader turns any value other than 1
        // into false.
        dest.writeInt(this.includeGuestsTowardsRsvpCap ? 1 : 0);
        dest.writeInt(this.shouldShowRemainingRsvpCount ? 1 : 0);
        dest.writeString(this.actionStatus);
        dest.writeInt(this.shouldAllowGuests ? 1 : 0);
        dest.writeInt(this.totalGuestsAllowedPerRsvp != null ? this.totalGuestsAllowedPerRsvp : -1);
        dest.writeString(this.questions);
        dest.writeInt(this.organizationRepresentationEnabled ? 1 : 0);
        dest.writeInt(this.organizationRepresentationRequired ? 1 : 0);
        // Null spots also become -1, but the reader keeps 0 for this field, so a count of zero
        // spots comes back as 0.
        dest.writeInt(this.spotsAvailable != null ? this.spotsAvailable : -1);
        // waitlistCount and maxGuestSpots have no -1 mapping and are read back as plain ints.
        dest.writeInt(this.waitlistCount);
        dest.writeInt(this.maxGuestSpots);
        // The nested rsvp is written with the same flags; a null rsvp is written as null and read
        // back as null.
        dest.writeParcelable(rsvp, flags);
    }

    /**
     * Must read fields in the exact order writeToParcel wrote them. Changing one order without the
     * other shifts every later field and misreads its type.
     */
    private RSVPSettings(Parcel in) {
        // eventId is read as a primitive and boxed, so after unparcelling it is never null.
        this.eventId = in.readInt();
        this.totalUsersRsvped = in.readInt();
        int rsvpsAllowed = in.readInt();
        // Only a positive value is kept as a cap, and anything else becomes null. Example: 25
        // stays 25, -1 becomes null, and a stored 0 also comes back as null.
        this.totalRsvpsAllowed = rsvpsAllowed > 0 ? Integer.valueOf(rsvpsAllowed) : null;
        this.totalGuestsRsvped = in.readInt();
        // After unparcelling, each Boolean flag is non-null.
        this.includeGuestsTowardsRsvpCap = in.readInt() == 1;
        this.shouldShowRemainingRsvpCount = in.readInt() == 1;
        // actionStatus and questions go through writeString and readString, which keep a null as
        // null.
        this.actionStatus = in.readString();
        this.shouldAllowGuests = in.readInt() == 1;
        int guestsAllowedPerRsvp = in.readInt();
        // Same rule as the RSVP cap: only a positive per-RSVP guest limit stays set, and 0 and -1
        // read back as null.
        this.totalGuestsAllowedPerRsvp = guestsAllowedPerRsvp > 0 ? Integer.valueOf(guestsAllowedPerRsvp) : null;
        this.questions = in.readString();
        this.organizationRepresentationEnabled = in.readInt() == 1;
        this.organizationRepresentationRequired = in.readInt() == 1;
        int spots = in.readInt();
        // Unlike the two caps, 0 is kept here: -1 becomes null, 0 stays 0 and 12 stays 12.
        this.spotsAvailable = spots >= 0 ? Integer.valueOf(spots) : null;
        this.waitlistCount = in.readInt();
        this.maxGuestSpots = in.readInt();
        // Passing EventRSVP's class loader lets readParcelable resolve the nested type's creator.
        this.rsvp = in.readParcelable(EventRSVP.class.getClassLoader());
    }

}
