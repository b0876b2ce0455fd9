/*
 * Holds an event as the server lists it: Gson fills the fields by their serialized names. The same
 * state is flattened to a Parcel and rebuilt in a fixed field order so it can pass between
 * screens. equals and hashCode cover every field, and EventComparator orders events by their
 * times.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelio.corq.api.ApiRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Event as listed: name, place, theme, times, host organizations, community, map position and the
 * API region it came from.
 */
public class AbridgedEvent implements Parcelable {

    /**
     * Rebuilds an event through the Parcel constructor. This creator always makes an
     * AbridgedEvent, so a subclass that adds fields needs its own creator.
     */
    public static final Parcelable.Creator<AbridgedEvent> CREATOR = new Parcelable.Creator<AbridgedEvent>() {
        @Override
        public AbridgedEvent createFromParcel(Parcel in) {
            return new AbridgedEvent(in);
        }

        @Override
        public AbridgedEvent[] newArray(int size) {
            return new AbridgedEvent[size];
        }
    };

    /**
     * Orders by start, then by end. Missing times sort last.
     */
    public static final Comparator<AbridgedEvent> EventComparator = new Comparator<AbridgedEvent>() {
        @Override
        public int compare(AbridgedEvent e1, AbridgedEvent e2) {
            // Example: starts 1000 and 1000, ends 5000 and null. The start compare gives 0, then
            // 5000 against Long.MAX_VALUE gives -1, so the event with an end comes first.
            int compare = compareDates(e1.startsOn, e2.startsOn);
            return compare != 0 ? compare : compareDates(e1.endsOn, e2.endsOn);
        }

        // A missing date becomes Long.MAX_VALUE, so two missing dates compare equal. Comparing
        // with < and == avoids the overflow that subtracting the two times could give.
        private int compareDates(Date d1, Date d2) {
            long t1 = d1 != null ? d1.getTime() : Long.MAX_VALUE;
            long t2 = d2 != null ? d2.getTime() : Long.MAX_VALUE;
            return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
        }
    };

    @SerializedName("id")
    protected Integer id;
    @SerializedName("name")
    protected String name;
    @SerializedName("location")
    protected String location;
    @SerializedName("theme")
    protected String theme;
    @SerializedName("startsOn")
    protected Date startsOn;
    @SerializedName("endsOn")
    protected Date endsOn;
    @SerializedName("organization")
    protected AbridgedOrganization organization;
    @SerializedName("cohosts")
    protected List<AbridgedOrganization> cohosts;
    @SerializedName("community")
    protected Community community;
    /**
     * Longitude first, then latitude.
     */
    @SerializedName("coordinates")
    protected double[] coordinates;
    @SerializedName("regionCode")
    protected ApiRegion region;

    public AbridgedEvent() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one must be
     * added to the other at the same place.
     */
    protected AbridgedEvent(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        location = in.readString();
        theme = in.readString();
        long starts = in.readLong();
        startsOn = starts != -1 ? new Date(starts) : null;
        long ends = in.readLong();
        endsOn = ends != -1 ? new Date(ends) : null;
        organization = in.readParcelable(AbridgedOrganization.class.getClassLoader());
        // createTypedArrayList pairs with writeTypedList and gives back the list, or null when a
        // null list was written.
        cohosts = in.createTypedArrayList(AbridgedOrganization.CREATOR);
        community = in.readParcelable(Community.class.getClassLoader());
        coordinates = in.createDoubleArray();
        String regionCode = in.readString();
        // Unlike getEnum alone, a missing code stays null here instead of turning into USA.
        region = regionCode != null ? ApiRegion.getEnum(regionCode) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses write their own fields after these, and read them after super(in).
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(location);
        dest.writeString(theme);
        // A null date is written as -1, since writeLong cannot hold a null.
        dest.writeLong(startsOn != null ? startsOn.getTime() : -1);
        dest.writeLong(endsOn != null ? endsOn.getTime() : -1);
        dest.writeParcelable(organization, flags);
        dest.writeTypedList(cohosts);
        dest.writeParcelable(community, flags);
        dest.writeDoubleArray(coordinates);
        dest.writeString(region != null ? region.toString() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbridgedEvent that = (AbridgedEvent) o;
        // coordinates go through Arrays.equals because Objects.equals would compare the arrays by
        // identity. region is an enum, so == is enough.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(location, that.location) &&
                Objects.equals(theme, that.theme) &&
                Objects.equals(startsOn, that.startsOn) &&
                Objects.equals(endsOn, that.endsOn) &&
                Objects.equals(organization, that.organization) &&
                Objects.equals(cohosts, that.cohosts) &&
                Objects.equals(community, that.community) &&
                Arrays.equals(coordinates, that.coordinates) &&
                region == that.region;
    }

    @Override
    public int hashCode() {
        // The array is hashed by content with Arrays.hashCode, matching Arrays.equals in equals.
        // Passing it to Objects.hash would hash it by identity, so equal events could get
        // different hashes.
        return 31 * Objects.hash(id, name, location, theme, startsOn, endsOn, organization, cohosts,
                community, region) + Arrays.hashCode(coordinates);
    }

    /**
     * Never null: an event without co-hosts gives an empty list.
     */
    public List<AbridgedOrganization> getCohosts() {
        // The empty list is new on each call and is not stored, so items added to it do not reach
        // the event.
        return cohosts != null ? cohosts : new ArrayList<AbridgedOrganization>();
    }

    public Community getCommunity() {
        return community;
    }

    /**
     * Returns the stored array itself, with longitude at index 0 and latitude at index 1.
     */
    public double[] getCoordinates() {
        return coordinates;
    }

    public Date getEndsOn() {
        return endsOn;
    }

    public Integer getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public AbridgedOrganization getOrg() {
        return organization;
    }

    public ApiRegion getRegion() {
        return region;
    }

    public Date getStartsOn() {
        return startsOn;
    }

    public String getTheme() {
        return theme;
    }

    /**
     * The region takes part in equals and hashCode, so changing it changes how the event compares
     * and hashes.
     */
    public void setRegion(ApiRegion region) {
        this.region = region;
    }
}
