/*
 * Parcelable pair of long values, start and end. They are written under field ids 2 and 3 for
 * TimeRangeCreator to read back.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class TimeRange extends AbstractSafeParcelable {
    @NonNull
    public static final Parcelable.Creator<TimeRange> CREATOR = new TimeRangeCreator();
    long start;
    long end;

    /**
     * Both bounds default to 0 when the no-arg constructor is used.
     */
    TimeRange() {
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // Primitive longs are always written, so both ids are present in every parcel of this
        // type.
        SafeParcelWriter.writeLong(parcel, 2, this.start);
        SafeParcelWriter.writeLong(parcel, 3, this.end);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
