/*
 * Rebuilds a LabeledText from a parcel. It reads fields by id until the object's end position, so
 * the order the fields were written in does not matter. Unknown ids are skipped.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LabeledTextCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int i) {
        return new LabeledText[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        String text = null;
        // validateObjectHeader returns the position where this object's data ends, and that
        // position bounds the loop.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String hint = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 2) {
                if (fieldId == 3) {
                    hint = SafeParcelReader.createString(parcel, header);
                } else {
                    // Skipping unknown ids lets parcels that carry extra fields still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            } else {
                text = SafeParcelReader.createString(parcel, header);
            }
        }
        // ensureAtEnd throws if reading did not stop exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // An id that never appears leaves its string null, and that null is passed to the
        // constructor.
        return new LabeledText(text, hint);
    }
}
