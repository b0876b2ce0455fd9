/*
 * Holds the data needed to draw a loyalty card barcode, filled by Gson and passed between screens
 * as a Parcel. equals and hashCode compare all three strings.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * The barcode of a loyalty card: its type, encoded value and the text shown under it.
 */
public class Barcode implements Parcelable {
    @SerializedName("type")
    private String type;
    @SerializedName("value")
    private String value;
    @SerializedName("alternateText")
    private String alternateText;

    /**
     * Android rebuilds barcodes from a Parcel through this creator and the private constructor.
     */
    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel source) {
            return new Barcode(source);
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };

    public Barcode() {
    }

    /**
     * The three strings are read in the order writeToParcel writes them; readString gives back
     * null where writeString wrote a null.
     */
    private Barcode(Parcel in) {
        type = in.readString();
        value = in.readString();
        alternateText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(value);
        dest.writeString(alternateText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Barcode that = (Barcode) o;
        // Two barcodes are equal only when type, value and text all match, nulls included.
        return Objects.equals(type, that.type) && Objects.equals(value, that.value) &&
                Objects.equals(alternateText, that.alternateText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value, alternateText);
    }
}
