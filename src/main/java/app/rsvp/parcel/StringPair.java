package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import parcelling.ParcelWriter;
import parcelling.ParcelableBase;

/**
 * Two strings under field ids 2 and 3.
 */
public final class StringPair extends ParcelableBase {
    @NonNull
    public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();
    String first;
    String second;

    StringPair() {
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        int headerStart = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeString(parcel, 2, this.first, false);
        ParcelWriter.writeString(parcel, 3, this.second, false);
        ParcelWriter.finishHeader(parcel, headerStart);
    }

    public StringPair(@NonNull String first, @NonNull String second) {
        this.first = first;
        this.second = second;
    }
}
