/*
 * Parcelable pair of strings. It writes first under field id 2 and second under id 3, and its
 * CREATOR is expected to read the same ids back.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class StringPair extends AbstractSafeParcelable {
    @NonNull
    public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();
    String first;
    String second;

    /**
     * The no-arg constructor leaves both strings null, and with the writer's false flag those
     * nulls are left out of the parcel.
     */
    StringPair() {
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, this.first, false);
        SafeParcelWriter.writeString(parcel, 3, this.second, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    public StringPair(@NonNull String first, @NonNull String second) {
        this.first = first;
        this.second = second;
    }
}
