/*
 * Holds a user's branch as Gson reads it and carries it between screens as a Parcel, writing the
 * id as a plain int.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A branch the user is affiliated with.
 */
public class BranchSlim implements Parcelable {
    @SerializedName("id")
    private Integer id;
    @SerializedName("name")
    private String name;

    /**
     * Android rebuilds a BranchSlim from a Parcel through this creator.
     */
    public static final Creator<BranchSlim> CREATOR = new Creator<BranchSlim>() {
        @Override
        public BranchSlim createFromParcel(Parcel source) {
            return new BranchSlim(source);
        }

        @Override
        public BranchSlim[] newArray(int size) {
            return new BranchSlim[size];
        }
    };

    public BranchSlim() {
    }

    private BranchSlim(Parcel in) {
        // readInt always yields a number, so an instance rebuilt from a Parcel never has a null
        // id.
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id must be set: callers put it into int lists.
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BranchSlim that = (BranchSlim) o;
        // Compares id and name by value; both also take part in hashCode.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    public Integer getId() {
        return id;
    }
}
