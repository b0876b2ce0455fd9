/*
 * Parcelable holding a text and a hint. It writes the text under field id 2 and the hint under id
 * 3. LabeledTextCreator reads the fields back by those ids, so the ids must stay in step between
 * the two classes.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class LabeledText extends AbstractSafeParcelable {
    @NonNull
    public static final Parcelable.Creator<LabeledText> CREATOR = new LabeledTextCreator();
    String hint;
    String text;

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // beginObjectHeader reserves the header and finishObjectHeader fills in the total length,
        // which lets the reader find where this object ends.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, this.text, false);
        SafeParcelWriter.writeString(parcel, 3, this.hint, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    public LabeledText(@NonNull String text, @NonNull String hint) {
        this.text = text;
        this.hint = hint;
    }
}
