package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import parcelling.ParcelWriter;
import parcelling.ParcelableBase;

/**
 * A name and value pair written in field-id form and read back by NamedValueCreator.
 */
public final class NamedValue extends ParcelableBase {
    @NonNull
    public static final Parcelable.Creator<NamedValue> CREATOR = new NamedValueCreator();
    String name;
    String value;

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        int headerStart = ParcelWriter.beginHeader(parcel);
        // Ids 2 and 3 must match the ids NamedValueCreator reads, or the fields come back null.
        ParcelWriter.writeString(parcel, 2, this.name, false);
        ParcelWriter.writeString(parcel, 3, this.value, false);
        ParcelWriter.finishHeader(parcel, headerStart);
    }

    public NamedValue(@NonNull String name, @NonNull String value) {
        this.name = name;
        this.value = value;
    }
}
