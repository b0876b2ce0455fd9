/*
 * Wraps a single member count from a JSON "count" key so it can pass through a Parcel;
 * writeToParcel and the private constructor carry that one int.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class MembershipCount implements Parcelable {
    @SerializedName("count")
    private Integer count;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MembershipCount that = (MembershipCount) o;
        // Objects.equals treats two null counts as equal, and Objects.hash gives them the matching
        // hash.
        return Objects.equals(count, that.count);
    }

    public Integer getCount() {
        return count;
    }

    @Override
    public int hashCode() {
        return Objects.hash(count);
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt unboxes count, so it must be set before parcelling; it always reads back as a
        // non-null Integer.
        dest.writeInt(count);
    }

    public static final Creator<MembershipCount> CREATOR = new Creator<MembershipCount>() {
        @Override
        public MembershipCount createFromParcel(Parcel source) {
            return new MembershipCount(source);
        }

        @Override
        public MembershipCount[] newArray(int size) {
            return new MembershipCount[size];
        }
    };

    private MembershipCount(Parcel in) {
        count = in.readInt();
    }
}
