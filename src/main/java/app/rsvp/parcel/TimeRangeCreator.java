/*
 * Reads a TimeRange back from a Parcel in the SafeParcel layout. validateObjectHeader gives the
 * end position, and the loop reads each field header until it reaches it, taking longs for ids 2
 * and 3 and skipping any other id. If an id repeats, the later value overwrites the earlier one.
 * ensureAtEnd then checks that the position matches the end.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a TimeRange from ids 2 (start) and 3 (end). A missing field reads as 0.
 */
public final class TimeRangeCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int i) {
        return new TimeRange[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        long start = 0;
        long finish = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                start = SafeParcelReader.readLong(parcel, header);
            } else if (fieldId == 3) {
                finish = SafeParcelReader.readLong(parcel, header);
            } else {
                // Skipping unknown ids lets parcels with extra fields still be read.
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new TimeRange(start, finish);
    }
}
