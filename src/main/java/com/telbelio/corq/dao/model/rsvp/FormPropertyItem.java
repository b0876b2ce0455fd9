/*
 * Describes the element type of an array-style form property: a type name and an optional list of
 * allowed values. It is filled by Gson from "type" and "enum" and is parcelled as one string
 * followed by a string list, read back in the same order.
 */
package com.telbelio.corq.dao.model.rsvp;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FormPropertyItem implements Parcelable {

    @SerializedName("type")
    private String type;
    /**
     * Maps the JSON key "enum", a Java keyword, onto values.
     */
    @SerializedName("enum")
    private List<String> values;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;
        FormPropertyItem that = (FormPropertyItem) object;
        // Both the type and the list contents must match, and list order counts.
        return Objects.equals(type, that.type) &&
                Objects.equals(values, that.values);
    }

    public String getType() {
        return type;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, values);
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    // Parcelable
    private FormPropertyItem(Parcel in) {
        // Reads in the write order of writeToParcel. A null list comes back as null.
        type = in.readString();
        values = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeStringList(values);
    }

    public static final Creator<FormPropertyItem> CREATOR = new Creator<FormPropertyItem>() {
        @Override
        public FormPropertyItem createFromParcel(Parcel in) {
            return new FormPropertyItem(in);
        }

        @Override
        public FormPropertyItem[] newArray(int size) {
            return new FormPropertyItem[size];
        }
    };

    /**
     * Starts values empty, so an item built here or by Gson without "enum" has an empty list
     * rather than null.
     */
    public FormPropertyItem() {
        this.values = new ArrayList<>();
    }
}
