/*
 * Rebuilds a ValueListPayload from a parcel. It reads the two strings (ids 2 and 3) and the
 * NamedValue list (id 4) up to the object's end and skips other ids. The list begins as the result
 * of ListUtils.newList(), and that result is replaced only when id 4 is present.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

import collections.ListUtils;

public final class ValueListPayloadCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int i) {
        return new ValueListPayload[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // This starting list is what the payload receives when the parcel carries no id 4.
        ArrayList values = ListUtils.newList();
        String key = null;
        String label = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    } else {
                        // createTypedList decodes each element with NamedValue.CREATOR.
                        values = SafeParcelReader.createTypedList(parcel, header, NamedValue.CREATOR);
                    }
                } else {
                    label = SafeParcelReader.createString(parcel, header);
                }
            } else {
                key = SafeParcelReader.createString(parcel, header);
            }
        }
        // This throws unless the read position lands exactly on the recorded end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ValueListPayload(key, label, values);
    }
}
