package app.datetime.base;

import org.joda.convert.ToString;
import org.joda.time.ReadableDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Base for readable date-times. Every field getter reads from the chronology at getMillis(), so a
 * subclass only has to supply the millis and the chronology.
 */
public abstract class ReadableDateTimeBase extends InstantBase implements ReadableDateTime {

    protected ReadableDateTimeBase() {
        super();
    }

    public int getDayOfMonth() {
        return getChronology().dayOfMonth().get(getMillis());
    }

    public int getDayOfWeek() {
        return getChronology().dayOfWeek().get(getMillis());
    }

    public int getDayOfYear() {
        return getChronology().dayOfYear().get(getMillis());
    }

    public int getHourOfDay() {
        return getChronology().hourOfDay().get(getMillis());
    }




    /**
     * Output the date using the specified format pattern.
     *
     * @param pattern  the pattern specification, null means use <code>toString</code>
     */
    public String formatPattern(String pattern) {
        // A null pattern falls back to toString(), which gives the ISO form from InstantBase.
        return pattern == null? toString() : DateTimeFormat.forPattern(pattern).print(this);
    }

    /**
     * Get the value as a String, formatted the same way as {@link InstantBase#toString()}.
     *
     * @return the formatted string
     */
    @Override
    @ToString
    public String toString() {
        return super.toString();
    }

}
