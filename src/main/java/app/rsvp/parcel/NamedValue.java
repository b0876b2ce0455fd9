/*
 * Parcelable name/value pair of strings. It writes the name under field id 2 and the value under
 * id 3. NamedValueCreator reads them back by the same ids, so the ids must not change on either
 * side.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class NamedValue extends AbstractSafeParcelable {
    @NonNull
    public static final Parcelable.Creator<NamedValue> CREATOR = new NamedValueCreator();
    String name;
    String value;

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // The header begun here is closed by finishObjectHeader once both fields are written, so
        // that the reader knows the object's length.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, this.name, false);
        SafeParcelWriter.writeString(parcel, 3, this.value, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    public NamedValue(@NonNull String name, @NonNull String value) {
        this.name = name;
        this.value = value;
    }
}
