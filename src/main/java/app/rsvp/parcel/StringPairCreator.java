/*
 * Reads a StringPair back from a Parcel in the SafeParcel layout: validateObjectHeader returns the
 * position where the object ends, and the loop reads tagged fields until it reaches it. Field 2
 * becomes the first string and field 3 the second; a field that never appears leaves its string
 * null, and if an id repeats, the later value wins.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a StringPair from ids 2 and 3.
 */
public final class StringPairCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int i) {
        return new StringPair[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String first = null;
        String second = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                first = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 3) {
                second = SafeParcelReader.createString(parcel, header);
            } else {
                // Skipping unknown ids keeps parcels that carry extra fields readable.
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Confirms the reads stopped exactly at the object's end, so a field running past it fails
        // here.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new StringPair(first, second);
    }
}
