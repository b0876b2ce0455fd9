/*
 * Checks how EventSearchRequest turns an EventSearchFilter into the string and number values a
 * search carries. These are comma-joined id and value lists, an online flag, distance buckets and
 * time windows with their start dates. The filter helper builds one EventFilter from a single
 * string, and near wraps a time filter in a request built from coordinates.
 */
package com.telbelio.corq.dao.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.telbelio.corq.mobile.utility.EventFilterType;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.Test;

import java.util.Arrays;

public class EventSearchRequestTest {

    private static EventFilter filter(EventFilterType type, String value) {
        // The same string is passed as both the second and fourth argument, and the others as null
        // and 0, so each filter depends on one string only.
        return new EventFilter(type, value, null, value, 0);
    }

    private static EventSearchRequest near(String time) {
        EventSearchFilter filter = new EventSearchFilter();
        filter.setTimeFilter(filter(EventFilterType.Time, time));
        return new EventSearchRequest(new LatLng(43.6, -79.4), 5, filter);
    }

    @Test
    public void filterValuesBecomeHeaderLists() {
        EventSearchFilter filter = new EventSearchFilter();
        // Null entries are skipped when the list is joined: 3, null, 5 becomes "3,5".
        filter.setCategoryFilters(Arrays.asList(3, null, 5));
        filter.setBranchFilters(Arrays.asList(1));
        filter.setThemeFilters(Arrays.asList(filter(EventFilterType.Theme, "music"), filter(EventFilterType.Theme, "art")));
        filter.setPerkFilters(Arrays.asList(filter(EventFilterType.Perk, "FreeFood")));
        filter.setLocationFilter(filter(EventFilterType.Location, "online"));

        // The location value online turns into the string "true" for the online flag.
        EventSearchRequest request = new EventSearchRequest(null, filter, 2);
        assertEquals("3,5", request.getFilterCategories());
        assertEquals("1", request.getFilterBranches());
        assertEquals("music,art", request.getFilterThemes());
        assertEquals("FreeFood", request.getFilterBenefits());
        assertEquals("true", request.getOnlineFilter());

        // With an empty filter every list and flag is null, and the time value falls back to 336.
        EventSearchRequest plain = new EventSearchRequest(null, new EventSearchFilter(), 1);
        assertNull(plain.getFilterCategories());
        assertNull(plain.getFilterThemes());
        assertNull(plain.getOnlineFilter());
        assertNull(plain.getDistance());
        assertEquals(336, plain.getTime());
    }

    @Test
    public void distanceBuckets() {
        String[] values = {"walk", "bike", "drive"};
        // Each row is distance, minimum and maximum for the value at the same index. walk gives 2
        // with 0 to 2, bike gives 5 with 2 to 7, and drive gives 7 with 7 and a null maximum.
        Integer[][] expected = {{2, 0, 2}, {5, 2, 7}, {7, 7, null}};
        for (int i = 0; i < values.length; i++) {
            EventSearchFilter filter = new EventSearchFilter();
            filter.setDistanceFilter(filter(EventFilterType.Distance, values[i]));
            EventSearchRequest request = new EventSearchRequest(null, filter, 1);
            // These compare Integer objects, so a null expected value matches a null result.
            assertEquals(expected[i][0], request.getDistance());
            assertEquals(expected[i][1], request.getMinDistance());
            assertEquals(expected[i][2], request.getMaxDistance());
        }
    }

    @Test
    public void timeWindows() {
        // Start of today in the JVM's default time zone, which the request's windows are compared
        // against.
        DateTime today = new DateTime().withTimeAtStartOfDay();

        EventSearchRequest request = near("today");
        assertEquals(24, request.getTime());
        // Today and tomorrow both give 24, starting at midnight of that day, printed in full ISO
        // form with milliseconds and offset.
        assertEquals(ISODateTimeFormat.dateTime().print(today), request.getStartDateISO());

        request = near("tomorrow");
        assertEquals(24, request.getTime());
        assertEquals(ISODateTimeFormat.dateTime().print(today.plusDays(1)), request.getStartDateISO());

        request = near("weekend");
        assertEquals(72, request.getTime());
        // The weekend start is parsed keeping its own offset, then must be a midnight 0 to 6 days
        // from today. The exact day depends on today's weekday, so only the range is checked.
        DateTime start = ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(request.getStartDateISO());
        assertEquals(start.withTimeAtStartOfDay(), start);
        int days = Days.daysBetween(today, start).getDays();
        assertTrue(days >= 0 && days < 7);
    }
}
