/*
 * Describes one form field as a JSON-schema style property: its type, title, default, limits,
 * allowed values, item type, format and description. Gson fills the fields by their serialized
 * names, and the class moves through Android parcels using a fixed write order that the private
 * parcel constructor repeats exactly. Equality and hash cover all nine fields.
 */
package com.telbelio.corq.dao.model.rsvp;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FormProperty implements Parcelable {

    @SerializedName("type")
    private String type;
    @SerializedName("title")
    private String title;
    /**
     * The JSON keys "default" and "enum" are Java keywords, so they are mapped onto other field
     * names.
     */
    @SerializedName("default")
    private String defaultValue;
    /**
     * Boxed so that a missing limit stays null rather than becoming 0, which the parcel code keeps
     * apart from a real 0.
     */
    @SerializedName("minLength")
    private Integer minLength;
    @SerializedName("minItems")
    private Integer minItems;
    @SerializedName("enum")
    private List<String> values;
    /**
     * Holds the item description when the JSON property has an "items" object.
     */
    @SerializedName("items")
    private FormPropertyItem item;
    @SerializedName("format")
    private String format;
    @SerializedName("description")
    private String description;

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
        FormProperty that = (FormProperty) object;
        // Compares every field, so two properties that differ only in minItems are not equal.
        return Objects.equals(type, that.type) &&
                Objects.equals(title, that.title) &&
                Objects.equals(defaultValue, that.defaultValue) &&
                Objects.equals(minLength, that.minLength) &&
                Objects.equals(values, that.values) &&
                Objects.equals(item, that.item) &&
                Objects.equals(format, that.format) &&
                Objects.equals(description, that.description) &&
                Objects.equals(minItems, that.minItems);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public String getFormat() {
        return format;
    }

    public FormPropertyItem getItem() {
        return item;
    }

    public Integer getMinItems() {
        return minItems;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, title, defaultValue, minLength, values, item, format, description, minItems);
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setItem(FormPropertyItem item) {
        this.item = item;
    }

    public void setMinItems(Integer minItems) {
        this.minItems = minItems;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    // Parcelable
    private FormProperty(Parcel in) {
        // Reads follow the write order in writeToParcel, which is not the field declaration order:
        // five strings, then the two optional ints, then the list, then the item. Any change to
        // one side must be made on the other.
        type = in.readString();
        title = in.readString();
        defaultValue = in.readString();
        format = in.readString();
        description = in.readString();
        // Each optional int is preceded by a presence flag. For example, minLength 3 is written as
        // 1 then 3, and a null minLength is written as a single 0. The value is read only when the
        // flag is 1, so minLength stays null otherwise.
        if (in.readInt() == 1) {
            minLength = in.readInt();
        }
        if (in.readInt() == 1) {
            minItems = in.readInt();
        }
        // A list written as null comes back as null, not as an empty list.
        values = in.createStringArrayList();
        item = in.readParcelable(FormPropertyItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(defaultValue);
        dest.writeString(format);
        dest.writeString(description);
        dest.writeInt(minLength != null ? 1 : 0);
        // Writes the value only when the flag above is 1, keeping the parcel aligned with the flag
        // check in the reader.
        if (minLength != null) { dest.writeInt(minLength); }
        dest.writeInt(minItems != null ? 1 : 0);
        if (minItems != null) { dest.writeInt(minItems); }
        dest.writeStringList(values);
        dest.writeParcelable(item, flags);
    }

    public static final Creator<FormProperty> CREATOR = new Creator<FormProperty>() {
        @Override
        public FormProperty createFromParcel(Parcel in) {
            return new FormProperty(in);
        }

        @Override
        public FormProperty[] newArray(int size) {
            return new FormProperty[size];
        }
    };

    /**
     * Starts values as an empty list. Gson uses a no-argument constructor when one exists, so JSON
     * without an "enum" key keeps this empty list instead of null.
     */
    public FormProperty() {
        this.values = new ArrayList<>();
    }
}
