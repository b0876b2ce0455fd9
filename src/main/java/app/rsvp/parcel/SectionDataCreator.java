/*
 * Rebuilds a SectionData from a parcel. It reads the title (id 2) and the nested RatingSummary (id
 * 3) and TimeRange (id 5) up to the object's end. Each nested object is decoded by its own
 * CREATOR. Other ids are skipped, and absent fields stay null.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SectionDataCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int i) {
        return new SectionData[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String title = null;
        TimeRange timeRange = null;
        RatingSummary details = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 5) {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    } else {
                        // The nested object is read through TimeRange.CREATOR, so its own header
                        // bounds its bytes inside this object.
                        timeRange = SafeParcelReader.createParcelable(parcel, header, TimeRange.CREATOR);
                    }
                } else {
                    details = SafeParcelReader.createParcelable(parcel, header, RatingSummary.CREATOR);
                }
            } else {
                title = SafeParcelReader.createString(parcel, header);
            }
        }
        // This throws unless the reads ended exactly at this object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SectionData(title, details, timeRange);
    }
}
