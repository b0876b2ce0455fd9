/*
 * Parcelable carrying two strings and a list of NamedValue. The strings go under field ids 2 and 3
 * and the list under id 4. ValueListPayloadCreator reads the list back as typed NamedValue items.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class ValueListPayload extends AbstractSafeParcelable {
    @NonNull
    public static final Parcelable.Creator<ValueListPayload> CREATOR = new ValueListPayloadCreator();
    @Deprecated
    String key;
    @Deprecated
    String label;
    ArrayList<NamedValue> values;

    ValueListPayload(String key, String label, ArrayList<NamedValue> values) {
        this.key = key;
        this.label = label;
        this.values = values;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, this.key, false);
        SafeParcelWriter.writeString(parcel, 3, this.label, false);
        // writeTypedList writes each NamedValue through that element's own writeToParcel, and the
        // false flag drops a null list from the parcel.
        SafeParcelWriter.writeTypedList(parcel, 4, this.values, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
