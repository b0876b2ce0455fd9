/*
 * Parcelable entry with two strings, a nested TimeRange and two nested StringPairs. They are
 * written under field ids 2 to 6 in constructor order. TimedEntryCreator is expected to map the
 * same ids back, and the nested objects carry their own headers.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class TimedEntry extends AbstractSafeParcelable {
    @NonNull
    public static final Parcelable.Creator<TimedEntry> CREATOR = new TimedEntryCreator();
    String first;
    String second;
    TimeRange timeRange;
    @Deprecated
    StringPair firstPair;
    @Deprecated
    StringPair secondPair;

    /**
     * The arguments are assigned one-to-one in the order first, second, timeRange, firstPair,
     * secondPair.
     */
    TimedEntry(String first, String second, TimeRange timeRange, StringPair firstPair, StringPair secondPair) {
        this.first = first;
        this.second = second;
        this.timeRange = timeRange;
        this.firstPair = firstPair;
        this.secondPair = secondPair;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, this.first, false);
        SafeParcelWriter.writeString(parcel, 3, this.second, false);
        // A null nested value is left out because of the false flag, so readers must treat ids 4
        // to 6 as optional.
        SafeParcelWriter.writeParcelable(parcel, 4, this.timeRange, i, false);
        SafeParcelWriter.writeParcelable(parcel, 5, this.firstPair, i, false);
        SafeParcelWriter.writeParcelable(parcel, 6, this.secondPair, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
