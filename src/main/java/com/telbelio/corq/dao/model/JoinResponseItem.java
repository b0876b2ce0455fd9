/*
 * Records two membership flags from a join response, approved and requested, as Gson-mapped
 * primitives that also travel through a Parcel. Each flag is written as an int, 1 for true and 0
 * for false, and is read back in the same order with approved first; any value other than 1 reads
 * as false.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

public class JoinResponseItem implements Parcelable {
    @SerializedName("membershipApproved")
    private boolean membershipApproved;
    @SerializedName("membershipRequested")
    private boolean membershipRequested;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JoinResponseItem that = (JoinResponseItem) o;
        if (membershipApproved != that.membershipApproved) return false;
        return membershipRequested == that.membershipRequested;
    }

    @Override
    public int hashCode() {
        // Each flag adds 1 or 0, so the four combinations hash to distinct values: neither gives
        // 0, only requested gives 1, only approved gives 31, and both give 31*1+1 = 32.
        int result = (membershipApproved ? 1 : 0);
        result = 31 * result + (membershipRequested ? 1 : 0);
        return result;
    }

    public boolean isMembershipApproved() {
        return membershipApproved;
    }

    public boolean isMembershipRequested() {
        return membershipRequested;
    }

    public void setMembershipApproved(boolean membershipApproved) {
        this.membershipApproved = membershipApproved;
    }

    public void setMembershipRequested(boolean membershipRequested) {
        this.membershipRequested = membershipRequested;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(membershipApproved ? 1 : 0);
        dest.writeInt(membershipRequested ? 1 : 0);
    }

    public JoinResponseItem() {
    }

    private JoinResponseItem(Parcel in) {
        membershipApproved = in.readInt() == 1;
        membershipRequested = in.readInt() == 1;
    }

    public static final Creator<JoinResponseItem> CREATOR = new Creator<JoinResponseItem>() {
        @Override
        public JoinResponseItem createFromParcel(Parcel source) {
            return new JoinResponseItem(source);
        }

        @Override
        public JoinResponseItem[] newArray(int size) {
            return new JoinResponseItem[size];
        }
    };
}
