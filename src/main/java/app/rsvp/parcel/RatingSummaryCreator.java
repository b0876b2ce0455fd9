/*
 * Rebuilds a RatingSummary by reading typed fields by id until the object's end. Each id from 2 to
 * 7 fills one constructor argument, and other ids are skipped. Fields that are absent fall back to
 * the locals' starting values.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class RatingSummaryCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int i) {
        return new RatingSummary[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String label = null;
        String unit = null;
        // A missing value or weight comes back as 0 or 0.0, not the -1 and -1.0 the no-arg
        // constructor gives. Only order keeps -1.
        long timestamp = 0;
        int value = 0;
        double weight = 0.0d;
        int order = -1;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    value = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    label = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    weight = SafeParcelReader.readDouble(parcel, header);
                    break;
                case 5:
                    unit = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    timestamp = SafeParcelReader.readLong(parcel, header);
                    break;
                case 7:
                    order = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Ids outside 2 to 7 are skipped so that extra fields do not break the read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new RatingSummary(value, label, weight, unit, timestamp, order);
    }
}
