/*
 * Reads a TimedEntry back from a Parcel in the SafeParcel layout. Fields 2 and 3 are strings;
 * field 4 is a nested TimeRange and fields 5 and 6 are nested StringPairs, each rebuilt by that
 * type's CREATOR. Each id goes to its own variable, so the order of fields in the parcel does not
 * matter. Absent fields stay null, including the nested objects, and the entry is built only once
 * the whole object has been read.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a TimedEntry from ids 2 to 6; the nested objects are read with their own creators.
 */
public final class TimedEntryCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int i) {
        return new TimedEntry[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String first = null;
        String second = null;
        TimeRange timeRange = null;
        StringPair firstPair = null;
        StringPair secondPair = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    first = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    second = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    // createParcelable moves the position past the nested object's bytes, so the
                    // loop carries on with the next outer field.
                    timeRange = SafeParcelReader.createParcelable(parcel, header, TimeRange.CREATOR);
                    break;
                case 5:
                    firstPair = SafeParcelReader.createParcelable(parcel, header, StringPair.CREATOR);
                    break;
                case 6:
                    secondPair = SafeParcelReader.createParcelable(parcel, header, StringPair.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped by their size, so a parcel with extra fields is
                    // still read.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new TimedEntry(first, second, timeRange, firstPair, secondPair);
    }
}
