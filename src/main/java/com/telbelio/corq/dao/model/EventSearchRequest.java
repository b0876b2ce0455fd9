/*
 * Gathers the parameters of an event search: caller identity, institution, a point taken from a
 * Location or a LatLng, a radius, a page and an EventSearchFilter. Each constructor copies its
 * inputs and then derives distance bounds from the filter's distance choice. The two LatLng
 * constructors also derive a start date and a time span from the filter's time choice. The getters
 * turn the filter into request values, joining list filters into comma-separated strings and
 * returning null where a filter is absent or empty.
 */
package com.telbelio.corq.dao.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Joiner;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class EventSearchRequest {
    /**
     * Joda-Time numbers ISO weekdays from Monday as 1, so Thursday is 4 and Sunday is 7.
     */
    private static final int DAY_OF_WEEK_THURSDAY = 4;

    private String authToken;
    private int communityMemberId;
    /**
     * Boxed, so they stay null when the constructor receives no Location or LatLng or receives
     * null.
     */
    private Double longitude;
    private Double latitude;
    /**
     * Set only by the LatLng constructors; every other constructor leaves it at 0.0.
     */
    private double radius;
    /**
     * Stays 336 unless configureTimeValues finds a time filter, which sets it to 24 or 72.
     */
    private int time = 336;
    private int page;
    private DateTime startDate;

    private Institution institution;
    private EventSearchFilter filter;

    private Integer minDistance;
    private Integer maxDistance;
    private Integer distance;

    /**
     * No time values are derived here, so time stays 336 and getStartDateISO falls back to the
     * current instant.
     */
    public EventSearchRequest(String authToken, int communityMemberId, Institution institution, Location location, EventSearchFilter filter, int page) {
        this.authToken = authToken;
        this.communityMemberId = communityMemberId;
        this.institution = institution;

        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }

        this.filter = filter;
        this.page = page;
        configureDistanceValues();
    }

    /**
     * Like the constructor above, but authToken stays null and communityMemberId stays 0.
     */
    public EventSearchRequest(Institution institution, Location location, EventSearchFilter filter, int page) {
        this.page = page;
        this.institution = institution;

        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }
        this.filter = filter;
        configureDistanceValues();
    }

    public EventSearchRequest(String authToken, int communityMemberId, Institution institution, LatLng position, double radius, EventSearchFilter filter) {
        this.authToken = authToken;
        this.communityMemberId = communityMemberId;
        this.institution = institution;

        if (position != null) {
            this.latitude = position.latitude;
            this.longitude = position.longitude;
        }

        this.radius = radius;
        this.filter = filter;
        configureDistanceValues();
        configureTimeValues();
    }

    /**
     * Takes no point, so latitude and longitude stay null.
     */
    public EventSearchRequest(String authToken, int communityMemberId, Institution institution, EventSearchFilter filter, int page) {
        this.authToken = authToken;
        this.communityMemberId = communityMemberId;
        this.institution = institution;
        this.filter = filter;
        this.page = page;
        configureDistanceValues();
    }

    public EventSearchRequest(Institution institution, EventSearchFilter filter, int page) {
        this.page = page;
        this.institution = institution;
        this.filter = filter;
        configureDistanceValues();
    }

    /**
     * Search around the given position within the given radius.
     */
    public EventSearchRequest(LatLng position, double radius, EventSearchFilter filter) {
        if (position != null) {
            this.latitude = position.latitude;
            this.longitude = position.longitude;
        }

        this.radius = radius;
        this.filter = filter;
        configureDistanceValues();
        configureTimeValues();
    }

    /**
     * Leaves all three values null when there is no filter or no distance filter. Example: "walk"
     * gives distance 2 with bounds 0 to 2, and "bike" gives 5 with bounds 2 to 7.
     */
    private void configureDistanceValues() {
        if (filter != null && filter.getDistanceFilter() != null) {
            if ("walk".equals(filter.getDistanceFilter().getValue())) {
                distance = 2;
                minDistance = 0;
                maxDistance = 2;
            } else if ("bike".equals(filter.getDistanceFilter().getValue())) {
                distance = 5;
                minDistance = 2;
                maxDistance = 7;
            } else {
                // Any value other than "walk" or "bike", null included, lands here: a minimum of 7
                // and no maximum.
                distance = 7;
                minDistance = 7;
                maxDistance = null;
            }
        }
    }

    /**
     * Called only from the LatLng constructors. With no time filter, startDate stays null and time
     * stays 336. startOfDay is midnight today in the default time zone.
     */
    private void configureTimeValues() {
        if (filter != null && filter.getTimeFilter() != null) {
            DateTime startOfDay = new DateTime().withTimeAtStartOfDay();

            EventFilter timeFilter = filter.getTimeFilter();

            if ("today".equals(timeFilter.getValue())) {
                startDate = startOfDay;
                time = 24;
            } else if ("tomorrow".equals(timeFilter.getValue())) {
                startDate = startOfDay.plusDays(1);
                time = 24;
            } else {
                int dayOfWeek = startOfDay.dayOfWeek().get();
                // Days to the coming Thursday; on Friday and Saturday the weekend is under way: today.
                int daysToStart = (DAY_OF_WEEK_THURSDAY - dayOfWeek + 7) % 7;
                // Example: Monday (1) gives (4 - 1 + 7) % 7 = 3, the coming Thursday. Sunday (7)
                // gives 4 and also reaches Thursday. Friday (5) gives 6 and Saturday (6) gives 5;
                // both exceed 4 and become 0, which starts today.
                if (daysToStart > 4) {
                    daysToStart = 0;
                }
                startDate = startOfDay.plusDays(daysToStart);
                time = 72;
            }
        }
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getCommunityMemberId() {
        return communityMemberId;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public double getRadius() {
        return radius;
    }

    public int getTime() {
        return time;
    }

    /*
        Get the filters for the search. This method returns a null value if there are no filters.
     */
    public EventSearchFilter getFilter() {
        return filter;
    }

    /*
        Return the query inside the filter. This method returns a null value if there is no filter.
     */
    public String getQuery() {
        if (filter != null) {
            return filter.getQuery();
        }

        return null;
    }

    public int getPage() {
        return page;
    }

    public Institution getInstitution() {
        return institution;
    }

    /**
     * Prints with milliseconds and the zone offset. Without a time filter the current instant is
     * used, not midnight.
     */
    public String getStartDateISO() {
        return ISODateTimeFormat.dateTime().print(startDate == null ? new DateTime() : startDate);
    }

    public Integer getMinDistance() {
        return minDistance;
    }

    public Integer getMaxDistance() {
        return maxDistance;
    }

    public Integer getDistance() {
        return distance;
    }

    /**
     * Return the category filters as a comma-separated list, or null if there are none.
     */
    public String getFilterCategories() {
        // Example: category ids [3, 12] become "3,12".
        if (filter != null && !filter.getCategoryFilters().isEmpty()) {
            return getValuesAsStringList(filter.getCategoryFilters());
        }

        return null;
    }

    /**
     * Return the theme filter values as a comma-separated list, or null if there are none.
     */
    public String getFilterThemes() {
        if (filter != null && !filter.getThemeFilters().isEmpty()) {

            List<String> filters = new ArrayList<>();
            // Only each filter's value is sent. Null values are dropped when joined.
            for (EventFilter eventFilter : filter.getThemeFilters()) {
                filters.add(eventFilter.getValue());
            }

            return getValuesAsStringList(filters);
        }

        return null;
    }

    /**
     * Return the perk filter values as a comma-separated list, or null if there are none.
     */
    public String getFilterBenefits() {
        if (filter != null && !filter.getPerkFilters().isEmpty()) {

            List<String> filters = new ArrayList<>();
            for (EventFilter eventFilter : filter.getPerkFilters()) {
                filters.add(eventFilter.getValue());
            }

            return getValuesAsStringList(filters);
        }

        return null;
    }

    /**
     * Return the branch filters as a comma-separated list, or null if there are none.
     */
    public String getFilterBranches() {
        if (filter != null && !filter.getBranchFilters().isEmpty()) {
            return getValuesAsStringList(filter.getBranchFilters());
        }

        return null;
    }

    /**
     * Returns "true" whenever any location filter is set, whatever its value; otherwise null, so
     * the parameter can be left out.
     */
    public String getOnlineFilter() {
        if (filter != null && filter.getLocationFilter() != null) {
            return "true";
        }

        return null;
    }

    /**
     * Null entries are skipped: ["a", null, "b"] gives "a,b". A list holding only nulls gives an
     * empty string, not null.
     */
    private String getValuesAsStringList(List<?> values) {
        return Joiner.on(",").skipNulls().join(values);
    }

}
