/*
 * Parcelable record with an int value, a label, a double weight, a unit, a long timestamp and an
 * int order. These are written under field ids 2 to 7 in that order. RatingSummaryCreator maps the
 * same ids back through the six-argument constructor.
 */
package app.rsvp.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class RatingSummary extends AbstractSafeParcelable {
    @NonNull
    public static final Parcelable.Creator<RatingSummary> CREATOR = new RatingSummaryCreator();
    int order;
    /**
     * The initializers give value -1 and weight -1.0 to objects built with the no-arg constructor.
     */
    int value = -1;
    String label;
    double weight = -1.0;
    long timestamp;
    String unit;

    /**
     * The no-arg constructor also sets order to -1, leaving label and unit null and timestamp 0.
     */
    RatingSummary() {
        this.order = -1;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 2, this.value);
        SafeParcelWriter.writeString(parcel, 3, this.label, false);
        SafeParcelWriter.writeDouble(parcel, 4, this.weight);
        SafeParcelWriter.writeString(parcel, 5, this.unit, false);
        SafeParcelWriter.writeLong(parcel, 6, this.timestamp);
        SafeParcelWriter.writeInt(parcel, 7, this.order);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    /**
     * The parameter order differs from the field declaration order, so callers must pass value,
     * label, weight, unit, timestamp, order.
     */
    RatingSummary(int value, String label, double weight, String unit, long timestamp, int order) {
        this.value = value;
        this.label = label;
        this.weight = weight;
        this.unit = unit;
        this.timestamp = timestamp;
        this.order = order;
    }
}
