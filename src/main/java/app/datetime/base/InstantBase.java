package app.datetime.base;

import org.joda.convert.ToString;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.MutableDateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.field.FieldUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Implements ReadableInstant on top of getMillis() and getChronology(). The conversions keep the
 * zone taken from the chronology.
 */
public abstract class InstantBase implements ReadableInstant {

    protected InstantBase() {
        super();
    }
    public DateTime toDateTime() {
        return new DateTime(getMillis(), getZone());
    }

    @Override
    public Instant toInstant() {
        // An Instant holds only millis, so the zone and chronology are dropped.
        return new Instant(getMillis());
    }

    @Override
    public boolean isBefore(ReadableInstant instant) {
        // DateTimeUtils.getInstantMillis treats a null instant as the current time, so
        // isBefore(null) compares against now.
        return isBeforeMillis(DateTimeUtils.getInstantMillis(instant));

    }

    public boolean isBeforeMillis(long millis) {
        return getMillis() < millis;
    }
    public MutableDateTime toMutableDateTime() {
        return new MutableDateTime(getMillis(), getZone());
    }

    /**
     * Get the value as a String using the given formatter.
     *
     * @param formatter  the formatter to use, null means use toString()
     * @return the formatted string
     */
    public String toStringWith(DateTimeFormatter formatter) {
        return formatter == null ? toString() : formatter.print(this);
    }

    /**
     * Get the value as a String using the default ISO formatter.
     *
     * @return the formatted string
     * @see #toStringWith(DateTimeFormatter)
     */
    @ToString
    public String toString() {
        return ISODateTimeFormat.dateTime().print(this);
    }

    @Override
    public boolean equals(Object readableInstant) {
        if (this == readableInstant) {
            return true;
        }
        if (!(readableInstant instanceof ReadableInstant)) {
            return false;
        }
        ReadableInstant other = (ReadableInstant) readableInstant;
        // Two instants are equal only when both the millis and the chronology match, so the same
        // moment in two zones is not equal.
        return (getMillis() == other.getMillis() && FieldUtils.equals(getChronology(), other.getChronology()));
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit millis into 32 bits by XOR of the high and low halves. It adds the
        // chronology hash to stay consistent with equals.
        return (int) (getMillis() ^ (getMillis() >>> 32)) + getChronology().hashCode();
    }

    /**
     * Compares the milliseconds of two instants.
     *
     * @param instant  an instant to check against
     * @return negative value if this is before the instant; 0 if equal; positive value if this is after the instant
     */
    public int compareTo(ReadableInstant instant) {
        // Ordering uses millis only and ignores chronology, so this can return 0 for objects that
        // equals() treats as different. A null instant throws at getMillis().
        if (this == instant) {
            return 0;
        }
        long thisMillis = getMillis();
        long otherMillis = instant.getMillis();
        if (thisMillis == otherMillis) {
            return 0;
        }
        // Compares explicitly rather than subtracting, because subtracting two longs and casting
        // to int could overflow and flip the sign.
        return (thisMillis < otherMillis ? -1 : 1);
    }

    /**
     * Gets the time zone of this datetime.
     * <p>
     * The time zone is determined from the chronology of this datetime in the same
     * manner as <code>getChronology.getZone()</code>.
     *
     * @return the time zone of this datetime
     */
    public DateTimeZone getZone() {
        return getChronology().getZone();
    }
}
