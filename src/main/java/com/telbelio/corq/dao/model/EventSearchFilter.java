/*
 * Holds event search choices: a text query, single distance, time and location filters, lists of
 * perk and theme filters, and lists of branch and category ids. A new instance starts with empty
 * lists and null single filters. clearAll empties every filter but keeps the query and the
 * userChanged flag. filterCount counts one per single filter that is set and one per list entry,
 * and ignores the query. Instances are compared by value over every field. They pass through an
 * Android Parcel by writing fields in a fixed order that the private Parcel constructor reads back
 * in the same order.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EventSearchFilter implements Parcelable {
    @SerializedName("query")
    private String query;

    /**
     * Null means this choice is not set. A non-null value adds one to filterCount.
     */
    private EventFilter distanceFilter;
    private EventFilter timeFilter;
    /**
     * The setters store whatever list they are given, without copying it. A null list set here
     * makes filterCount, clearAll and writeToParcel throw NullPointerException.
     */
    private List<EventFilter> perkFilters;
    private List<EventFilter> themeFilters;
    private List<Integer> branchFilters;
    private List<Integer> categoryFilters;
    private EventFilter locationFilter;

    // Whether the user changed the filters.
    private boolean userChanged;

    /**
     * The four lists start empty and never null, so filterCount returns 0 and clearAll can run on
     * a new instance.
     */
    public EventSearchFilter() {
        perkFilters = new ArrayList<>();
        themeFilters = new ArrayList<>();
        branchFilters = new ArrayList<>();
        categoryFilters = new ArrayList<>();
    }

    /**
     * The lists are cleared in place, so a list earlier obtained from a getter also turns empty.
     * The query and userChanged are left as they are.
     */
    public void clearAll() {
        distanceFilter = null;
        timeFilter = null;
        perkFilters.clear();
        themeFilters.clear();
        branchFilters.clear();
        categoryFilters.clear();
        locationFilter = null;
    }

    /**
     * Example: a distance filter, two perk filters and one category id give 1 + 2 + 1 = 4.
     */
    public int filterCount() {
        int count = 0;

        if (distanceFilter != null) {
            count++;
        }

        if (timeFilter != null) {
            count++;
        }

        if (locationFilter != null) {
            count++;
        }

        count += perkFilters.size();
        count += themeFilters.size();
        count += branchFilters.size();
        count += categoryFilters.size();

        return count;
    }

    /**
     * Must read in the same order as writeToParcel. The branch and category ids arrive as a size
     * followed by an int array, and the size is read first to allocate an array of matching length
     * for readIntArray.
     */
    private EventSearchFilter(Parcel in) {
        query                   = in.readString();
        userChanged             = in.readInt() == 1;
        distanceFilter          = in.readParcelable(EventFilter.class.getClassLoader());
        timeFilter              = in.readParcelable(EventFilter.class.getClassLoader());
        locationFilter          = in.readParcelable(EventFilter.class.getClassLoader());
        perkFilters             = in.createTypedArrayList(EventFilter.CREATOR);
        themeFilters            = in.createTypedArrayList(EventFilter.CREATOR);
        branchFilters           = new ArrayList<>();
        int branchFiltersLength = in.readInt();
        int[] branchFiltersArray = new int[branchFiltersLength];
        in.readIntArray(branchFiltersArray);
        // Ints.asList gives a fixed-size view of the primitive array. addAll copies it into the
        // ArrayList so the field stays growable.
        branchFilters.addAll(Ints.asList(branchFiltersArray));
        categoryFilters             = new ArrayList<>();
        int categoryFiltersLength = in.readInt();
        int[] categoryFiltersArray = new int[categoryFiltersLength];
        in.readIntArray(categoryFiltersArray);
        categoryFilters.addAll(Ints.asList(categoryFiltersArray));
    }

    public String getQuery() {
        return query;
    }

    public EventFilter getDistanceFilter() {
        return distanceFilter;
    }

    public EventFilter getTimeFilter() {
        return timeFilter;
    }

    /**
     * Each list getter returns the live list, so changes made through it change this filter and
     * its filterCount.
     */
    public List<EventFilter> getPerkFilters() {
        return perkFilters;
    }

    public List<EventFilter> getThemeFilters() {
        return themeFilters;
    }

    public List<Integer> getBranchFilters() {
        return branchFilters;
    }

    public List<Integer> getCategoryFilters() {
        return categoryFilters;
    }

    public EventFilter getLocationFilter() {
        return locationFilter;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setDistanceFilter(EventFilter distanceFilter) {
        this.distanceFilter = distanceFilter;
    }

    public void setTimeFilter(EventFilter timeFilter) {
        this.timeFilter = timeFilter;
    }

    public void setPerkFilters(List<EventFilter> perkFilters) {
        this.perkFilters = perkFilters;
    }

    public void setThemeFilters(List<EventFilter> themeFilters) {
        this.themeFilters = themeFilters;
    }

    public void setBranchFilters(List<Integer> branchFilters) {
        this.branchFilters = branchFilters;
    }

    public void setCategoryFilters(List<Integer> categoryFilters) {
        this.categoryFilters = categoryFilters;
    }

    public boolean userChanged() {
        return userChanged;
    }

    public void setUserChanged(boolean userChanged) {
        this.userChanged = userChanged;
    }

    public void setLocationFilter(EventFilter locationFilter) {
        this.locationFilter = locationFilter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventSearchFilter that = (EventSearchFilter) o;

        // The query and userChanged take part here, so two filters with the same selections are
        // unequal if only their query or flag differs.
        return (
                this.userChanged == that.userChanged &&
                Objects.equals(this.query, that.query) &&
                Objects.equals(this.distanceFilter, that.distanceFilter) &&
                Objects.equals(this.timeFilter, that.timeFilter) &&
                Objects.equals(this.perkFilters, that.perkFilters) &&
                Objects.equals(this.themeFilters, that.themeFilters) &&
                Objects.equals(this.branchFilters, that.branchFilters) &&
                Objects.equals(this.categoryFilters, that.categoryFilters) &&
                Objects.equals(this.locationFilter, that.locationFilter)
        );
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.query,
                this.distanceFilter,
                this.timeFilter,
                this.perkFilters,
                this.themeFilters,
                this.branchFilters,
                this.categoryFilters,
                this.locationFilter,
                this.userChanged
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.query);
        dest.writeInt(this.userChanged ? 1 : 0);
        // writeParcelable accepts null and readParcelable then returns null, so unset single
        // filters survive the round trip.
        dest.writeParcelable(this.distanceFilter, flags);
        dest.writeParcelable(this.timeFilter, flags);
        dest.writeParcelable(this.locationFilter, flags);
        dest.writeTypedList(this.perkFilters);
        dest.writeTypedList(this.themeFilters);
        dest.writeInt(this.branchFilters.size());
        // Ints.toArray unboxes every element and throws NullPointerException if a list holds a
        // null id.
        dest.writeIntArray(Ints.toArray(this.branchFilters));
        dest.writeInt(this.categoryFilters.size());
        dest.writeIntArray(Ints.toArray(this.categoryFilters));
    }

    /**
     * Android finds this static CREATOR by name to rebuild instances. It delegates to the private
     * Parcel constructor.
     */
    public static final Creator<EventSearchFilter> CREATOR = new Creator<EventSearchFilter>() {
        public EventSearchFilter createFromParcel(Parcel in) {
            return new EventSearchFilter(in);
        }

        public EventSearchFilter[] newArray(int size) {
            return new EventSearchFilter[size];
        }
    };
}
