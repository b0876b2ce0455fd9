/*
 * Tests ReadableDateTimeBase and PartialBase through minimal subclasses. Moment supplies only
 * millis, a UTC chronology and field lookup, so the base's comparison, formatting and day and hour
 * getters can be checked. YearMonth supplies only values and field types, so the base's
 * field-by-field comparison can be checked, including its refusal of mismatched fields.
 */
package app.datetime.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.joda.time.Chronology;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadableInstant;
import org.joda.time.chrono.ISOChronology;

import org.junit.Test;

public class DateTimeBasesTest {

    /** A moment in UTC. */
    static class Moment extends ReadableDateTimeBase {
        final long millis;
        final Chronology chrono = ISOChronology.getInstanceUTC();
        /**
         * Parsed in UTC so that the millis, the field values and the formatting all agree without
         * a local zone.
         */
        Moment(String iso) { millis = new org.joda.time.DateTime(iso, DateTimeZone.UTC).getMillis(); }
        public long getMillis() { return millis; }
        public Chronology getChronology() { return chrono; }
        /**
         * Every field is read from the UTC ISO chronology at the stored millis.
         */
        public int get(DateTimeFieldType type) { return type.getField(chrono).get(millis); }
        public boolean isSupported(DateTimeFieldType type) { return true; }
        /**
         * Equality and ordering come from the base's compareTo, which the tests exercise.
         */
        public boolean isEqual(ReadableInstant i) { return compareTo(i) == 0; }
        public boolean isAfter(ReadableInstant i) { return compareTo(i) > 0; }
        // not used by the bases
        public int getEra() { return 1; } public int getCenturyOfEra() { return 0; } public int getYearOfEra() { return 0; }
        public int getYearOfCentury() { return 0; } public int getYear() { return 0; }
        public int getWeekyear() { return 0; } public int getMonthOfYear() { return 0; }
        public int getWeekOfWeekyear() { return 0; } public int getMinuteOfDay() { return 0; }
        public int getMinuteOfHour() { return 0; } public int getSecondOfDay() { return 0; }
        public int getSecondOfMinute() { return 0; } public int getMillisOfDay() { return 0; }
        public int getMillisOfSecond() { return 0; }
        public String toString(String pattern) { return formatPattern(pattern); }
        public String toString(String pattern, Locale locale) { return formatPattern(pattern); }
    }

    /** A year-month partial. */
    static class YearMonth extends PartialBase {
        final int[] values;
        final DateTimeFieldType[] types;
        /**
         * Values and types share positions, so values[i] belongs to types[i].
         */
        YearMonth(DateTimeFieldType[] types, int... values) { this.types = types; this.values = values; }
        public int size() { return values.length; }
        public int getValue(int index) { return values[index]; }
        public Chronology getChronology() { return ISOChronology.getInstanceUTC(); }
        protected DateTimeField getFieldUnchecked(int index, Chronology chrono) { return types[index].getField(chrono); }
        /**
         * Finds a value by the position of its type within types.
         */
        public int get(DateTimeFieldType type) { return values[java.util.Arrays.asList(types).indexOf(type)]; }
        public boolean isSupported(DateTimeFieldType type) { return true; }
        /**
         * Returns null; the tests never turn a partial into a date-time.
         */
        public org.joda.time.DateTime toDateTime(ReadableInstant base) { return null; }
    }

    /**
     * Field types for YearMonth, largest first, in the order its values are given.
     */
    static final DateTimeFieldType[] YM = {DateTimeFieldType.year(), DateTimeFieldType.monthOfYear()};

    @Test
    public void comparesAndFormatsInstants() {
        Moment early = new Moment("2024-03-05T09:30:00");
        Moment late = new Moment("2024-03-05T11:30:00");
        assertTrue(early.isBefore(late));
        // Two hours earlier gives -1 and not the millisecond difference, so the base returns only
        // the sign.
        assertEquals(-1, early.compareTo(late));
        // The default text is the ISO form with milliseconds and the Z zone.
        assertEquals("2024-03-05T09:30:00.000Z", early.toString());
        // Day comes before month in this pattern, so the fifth of March prints as 05/03.
        assertEquals("05/03/2024 09:30", early.formatPattern("dd/MM/yyyy HH:mm"));
        assertEquals(5, early.getDayOfMonth());
        // Joda numbers the weekdays from Monday as 1, so this Tuesday is 2.
        assertEquals(2, early.getDayOfWeek());
        // Day of year counts from 1: 31 days of January plus 29 of the leap February, plus 5,
        // gives 65.
        assertEquals(65, early.getDayOfYear());
        assertEquals(9, early.getHourOfDay());
    }

    @Test
    public void partialsCompareFieldByFieldFromTheLargest() {
        // Year is compared first, so January of a later year beats December of an earlier one.
        assertEquals(1, new YearMonth(YM, 2024, 1).compareTo(new YearMonth(YM, 2023, 12)));
        // With equal years the month decides, and 1 against 2 gives -1.
        assertEquals(-1, new YearMonth(YM, 2024, 1).compareTo(new YearMonth(YM, 2024, 2)));
    }

    @Test(expected = ClassCastException.class)
    public void partialsWithOtherFieldsDoNotCompare() {
        DateTimeFieldType[] yd = {DateTimeFieldType.year(), DateTimeFieldType.dayOfMonth()};
        // The second partial has day-of-month in place of month, so the base refuses the
        // comparison with a ClassCastException.
        new YearMonth(YM, 2024, 1).compareTo(new YearMonth(yd, 2024, 1));
    }
}
