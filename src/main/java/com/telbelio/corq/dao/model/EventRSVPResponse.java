/*
 * An RSVP answer, yes or no, that Gson maps to and from the JSON strings "yes" and "no", and that
 * passes through an Android Parcel as its ordinal.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

public enum EventRSVPResponse implements Parcelable {
    @SerializedName("yes")
    YES("yes"),
    @SerializedName("no")
    NO("no"),;


    private final String value;

    EventRSVPResponse(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventRSVPResponse> CREATOR = new Creator<EventRSVPResponse>() {
        public EventRSVPResponse createFromParcel(Parcel in) {
            return EventRSVPResponse.values()[in.readInt()];
        }

        public EventRSVPResponse[] newArray(int size) {
            return new EventRSVPResponse[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, and createFromParcel indexes values() with it, so
        // reordering or inserting constants changes what an already written parcel reads back as.
        dest.writeInt(this.ordinal());
    }
}
