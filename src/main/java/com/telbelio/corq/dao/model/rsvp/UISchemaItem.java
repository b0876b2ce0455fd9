/*
 * Holds the UI settings for one form field, the widget kind and placeholder text, read by Gson
 * from the "ui:widget" and "ui:placeholder" keys. In parcels the widget is written through
 * FormUISchemaWidget's own parcel code and then the placeholder string, and the reader takes them
 * back in that order.
 */
package com.telbelio.corq.dao.model.rsvp;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class UISchemaItem implements Parcelable {

    /**
     * The JSON value is matched against the widget constants' serialized names, so "textarea"
     * gives TEXTAREA.
     */
    @SerializedName("ui:widget")
    private FormUISchemaWidget widget;
    @SerializedName("ui:placeholder")
    private String placeholder;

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
        UISchemaItem item = (UISchemaItem) object;
        // Enum constants are single instances, so == is enough for the widget.
        return widget == item.widget &&
                Objects.equals(placeholder, item.placeholder);
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public FormUISchemaWidget getWidget() {
        return widget;
    }

    @Override
    public int hashCode() {
        return Objects.hash(widget, placeholder);
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setWidget(FormUISchemaWidget widget) {
        this.widget = widget;
    }

    // Parcelable
    private UISchemaItem(Parcel in) {
        // The class loader lets readParcelable find FormUISchemaWidget.CREATOR. A widget written
        // as null comes back as null.
        widget = in.readParcelable(FormUISchemaWidget.class.getClassLoader());
        placeholder = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The widget goes before the placeholder, which is the order the parcel constructor reads
        // them in.
        dest.writeParcelable(widget, flags);
        dest.writeString(placeholder);
    }

    public static final Creator<UISchemaItem> CREATOR = new Creator<UISchemaItem>() {
        @Override
        public UISchemaItem createFromParcel(Parcel in) {
            return new UISchemaItem(in);
        }

        @Override
        public UISchemaItem[] newArray(int size) {
            return new UISchemaItem[size];
        }
    };

    /**
     * Leaves the widget and placeholder null until they are set.
     */
    public UISchemaItem() {
    }
}
