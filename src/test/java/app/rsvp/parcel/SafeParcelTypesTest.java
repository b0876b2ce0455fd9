/*
 * Checks that several rsvp parcel types survive being written to an Android Parcel and rebuilt,
 * running under Robolectric so Parcel works on the JVM. Each test builds a value, passes it
 * through roundTrip, and compares fields of the copy. The checks cover nested values, members left
 * null and lists.
 */
package app.rsvp.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The rsvp parcel types written with SafeParcelWriter and read back through their Creators. */
@RunWith(RobolectricTestRunner.class)
public class SafeParcelTypesTest {

    /**
     * The caller chooses T, so a wrong target type fails with ClassCastException at the caller's
     * assignment rather than here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is reset to 0 before the
        // creator reads.
        parcel.setDataPosition(0);
        try {
            // The creator is found by reflection as the public static CREATOR field, so this works
            // for any of the parcel types without passing a creator in.
            Parcelable.Creator<?> creator = (Parcelable.Creator<?>) value.getClass().getField("CREATOR").get(null);
            T copy = (T) creator.createFromParcel(parcel);
            // Fails the test if the creator leaves bytes unread, which shows that reader and
            // writer disagree on the fields.
            assertEquals(0, parcel.dataAvail());
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        } finally {
            // Recycled in finally, so the parcel goes back to the pool even when an assertion
            // throws.
            parcel.recycle();
        }
    }

    @Test
    public void timedEntryWithNestedRangeAndPairs() {
        TimedEntry copy = roundTrip(new TimedEntry("a", "b", new TimeRange(5L, 9L),
                new StringPair("k1", "v1"), null));

        assertEquals("a", copy.first);
        assertEquals("b", copy.second);
        assertEquals(5L, copy.timeRange.start);
        assertEquals(9L, copy.timeRange.end);
        assertEquals("v1", copy.firstPair.second);
        // A null pair is written and read back as null.
        assertNull(copy.secondPair);
    }

    @Test
    public void sectionsListsAndLabels() {
        SectionData section = roundTrip(new SectionData("Seats",
                new RatingSummary(4, "Good", 0.5, "stars", 100L, 2), new TimeRange(1L, 2L)));
        assertEquals("Seats", section.title);
        assertEquals("stars", section.details.unit);
        assertEquals(2, section.details.order);
        assertEquals(2L, section.extra.end);

        ValueListPayload payload = roundTrip(new ValueListPayload("key", null,
                new ArrayList<>(Arrays.asList(new NamedValue("n", "v")))));
        assertEquals("key", payload.key);
        assertEquals("v", payload.values.get(0).value);
        // A list left out of the parcel reads back empty.
        assertEquals(0, ((ValueListPayload) roundTrip(new ValueListPayload("key", null, null))).values.size());

        LabeledText label = roundTrip(new LabeledText("text", "hint"));
        assertEquals("hint", label.hint);
    }
}
