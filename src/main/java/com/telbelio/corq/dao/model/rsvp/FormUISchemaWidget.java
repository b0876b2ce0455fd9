/*
 * Lists the widget kinds a form field can use. Gson maps the lowercase JSON names onto the
 * constants through SerializedName, and in parcels each constant is carried as its ordinal.
 */
package com.telbelio.corq.dao.model.rsvp;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

public enum FormUISchemaWidget implements Parcelable {
    /**
     * Gson reads and writes these names, such as "radio" for RADIO, and not the constant names.
     */
    @SerializedName("checkboxes")
    CHECKBOX("checkboxes"),
    @SerializedName("radio")
    RADIO("radio"),
    @SerializedName("select")
    SELECT("select"),
    @SerializedName("text")
    TEXT ("text"),
    @SerializedName("textarea")
    TEXTAREA("textarea");

    private final String value;

    FormUISchemaWidget(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    // Parcelable
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Only the position is written, so reordering or inserting constants changes which widget
        // an older parcel decodes to.
        out.writeInt(this.ordinal());
    }

    public static final Creator<FormUISchemaWidget> CREATOR = new Creator<FormUISchemaWidget>() {
        @Override
        public FormUISchemaWidget createFromParcel(Parcel in) {
            // Looks the constant up by position, so 1 gives RADIO.
            return FormUISchemaWidget.values()[in.readInt()];
        }

        @Override
        public FormUISchemaWidget[] newArray(int size) {
            return new FormUISchemaWidget[size];
        }
    };
}
