package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import parcelling.ParcelWriter;
import parcelling.ParcelableBase;

/**
 * Start and end as longs. No order between them is enforced.
 */
public final class TimeRange extends ParcelableBase {
    @NonNull
    public static final Parcelable.Creator<TimeRange> CREATOR = new TimeRangeCreator();
    long start;
    long end;

    TimeRange() {
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        int headerStart = ParcelWriter.beginHeader(parcel);
        // Ids 2 and 3 identify start and end to any reader.
        ParcelWriter.writeLong(parcel, 2, this.start);
        ParcelWriter.writeLong(parcel, 3, this.end);
        ParcelWriter.finishHeader(parcel, headerStart);
    }

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
