/*
 * Parcelable section made of a title, a nested RatingSummary and a nested TimeRange. They are
 * written under field ids 2, 3 and 5; id 4 is not used. SectionDataCreator reads the same ids and
 * rebuilds the nested objects through their own CREATORs.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class SectionData extends AbstractSafeParcelable {
    @NonNull
    public static final Parcelable.Creator<SectionData> CREATOR = new SectionDataCreator();
    String title;
    @Deprecated
    TimeRange extra;
    RatingSummary details;

    SectionData() {
    }

    /**
     * The argument order is title, details, extra, which matches the creator's call.
     */
    SectionData(String title, RatingSummary details, TimeRange extra) {
        this.title = title;
        this.details = details;
        this.extra = extra;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, this.title, false);
        // With the final false, a null nested object is left out of the parcel, and the creator
        // then keeps its null default.
        SafeParcelWriter.writeParcelable(parcel, 3, this.details, i, false);
        SafeParcelWriter.writeParcelable(parcel, 5, this.extra, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
