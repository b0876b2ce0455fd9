package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a NamedValue from a parcel by reading fields by id up to the end of the object. Id 2
 * becomes the name, id 3 the value, and anything else is skipped. An id that never appears leaves
 * its string null.
 */
public final class NamedValueCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int i) {
        return new NamedValue[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        String value = null;
        // The returned end position bounds the read loop and is checked again by ensureAtEnd.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 2) {
                if (fieldId == 3) {
                    value = SafeParcelReader.createString(parcel, header);
                } else {
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            } else {
                name = SafeParcelReader.createString(parcel, header);
            }
        }
        // This throws if the reads overran or fell short of the recorded end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new NamedValue(name, value);
    }
}
