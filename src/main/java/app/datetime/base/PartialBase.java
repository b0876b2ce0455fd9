package app.datetime.base;

import org.joda.time.Chronology;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.ReadablePartial;
import org.joda.time.field.FieldUtils;
import org.joda.time.format.DateTimeFormatter;

/**
 * Base for partials. Equality, hashing and ordering depend only on size(), getValue, getFieldType
 * and getChronology. The fields themselves come from getFieldUnchecked.
 */
public abstract class PartialBase
        implements ReadablePartial, Comparable<ReadablePartial> {


    /**
     * Constructor.
     */
    protected PartialBase() {
        super();
    }

    /**
     * Gets the field at the specified index, using this partial's chronology.
     *
     * @param index  the index to retrieve
     * @return the field
     */
    public DateTimeField getField(int index) {
        // The index is passed through unchecked, so the subclass decides what an out-of-range
        // index does.
        return getFieldUnchecked(index, getChronology());
    }

    /**
     * Compares this partial with another returning true if the chronology,
     * field types, and values are equal.
     *
     * @param partial an object to check against
     * @return true if fields and values are equal
     */
    public boolean equals(Object partial) {
        if (this == partial) {
            return true;
        }
        if (partial instanceof ReadablePartial == false) {
            return false;
        }
        ReadablePartial other = (ReadablePartial) partial;
        if (size() != other.size()) {
            return false;
        }
        for (int i = 0, isize = size(); i < isize; i++) {
            // Field types are compared with !=, which means by identity, and values are compared
            // position by position.
            if (getValue(i) != other.getValue(i) ||
                getFieldType(i) != other.getFieldType(i)) {
                return false;
            }
        }
        // The chronology is checked last, after the cheaper size and per-field checks.
        // FieldUtils.equals accepts null on either side.
        return FieldUtils.equals(getChronology(), other.getChronology());
    }

    /**
     * Gets the field type at the specified index.
     *
     * @param index  the index to retrieve
     * @return the field type at the specified index
     */
    public DateTimeFieldType getFieldType(int index) {
        return getFieldUnchecked(index, getChronology()).getType();
    }

    /**
     * Hash code built from the values and field types, plus the hash code of the chronology.
     */
    public int hashCode() {
        int total = 157;
        for (int i = 0, isize = size(); i < isize; i++) {
            // Mixes each value and field type in index order, starting from 157 and multiplying by
            // 23 each step. The same fields in another order hash differently, and with zero
            // fields the result is 157 plus the chronology hash.
            total = 23 * total + getValue(i);
            total = 23 * total + getFieldType(i).hashCode();
        }
        return total + getChronology().hashCode();
    }

    /**
     * Get the value as a String using the given formatter.
     *
     * @param formatter  the formatter to control the print, null means use <code>toString</code>
     * @return the formatted string
     */
    public String toStringWith(DateTimeFormatter formatter) {
        return formatter == null ? toString() : formatter.print(this);
    }

    /**
     * Compares this ReadablePartial with another returning an integer
     * indicating the order.
     * <p>
     * The fields are compared in order, from largest to smallest.
     *
     * @param partial an object to check against
     * @return negative value if this is before the partial, positive value if after
     * @throws ClassCastException if it has field types that don't match
     * @throws NullPointerException if the partial is null
     */
    public int compareTo(ReadablePartial partial) {
        if (this == partial) {
            return 0;
        }
        // All field types must match before any value is compared. A size or type mismatch throws
        // ClassCastException instead of returning an order.
        if (size() != partial.size()) {
            throw new ClassCastException("ReadablePartial objects must have matching field types");
        }
        for (int i = 0, isize = size(); i < isize; i++) {
            if (getFieldType(i) != partial.getFieldType(i)) {
                throw new ClassCastException("ReadablePartial objects must have matching field types");
            }
        }
        // Index 0 decides first, so fields must be stored from largest to smallest for this to
        // give chronological order. The chronology is never compared.
        for (int i = 0, isize = size(); i < isize; i++) {
            if (getValue(i) > partial.getValue(i)) {
                return 1;
            } else if (getValue(i) < partial.getValue(i)) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Gets the field for a specific index in the chronology specified.
     *
     * @param index  the index to retrieve
     * @param chrono  the chronology to use
     * @return the field
     */
    protected abstract DateTimeField getFieldUnchecked(int index, Chronology chrono);

}
