/*
 * Holds the data side of a form: the instruction text, a type, the ids of required fields, and a
 * map from field id to FormProperty. Gson fills instructions and type from "title" and "type", and
 * the other two from their field names. For parcels, the map is flattened into a count followed by
 * key and property pairs, and the private constructor rebuilds it from that count.
 */
package com.telbelio.corq.dao.model.rsvp;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FormSchema implements Parcelable {

    /**
     * The JSON "title" value is stored as instructions.
     */
    @SerializedName("title")
    private String instructions;
    @SerializedName("type")
    private String type;
    /**
     * Has no annotation, so Gson matches the JSON key "required" by field name, and "properties"
     * likewise.
     */
    private List<String> required;
    private Map<String, FormProperty> properties;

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
        FormSchema that = (FormSchema) object;
        // Compares the required list in order and the properties map by its entries.
        return Objects.equals(instructions, that.instructions) &&
                Objects.equals(type, that.type) &&
                Objects.equals(required, that.required) &&
                Objects.equals(properties, that.properties);
    }

    public String getInstructions() {
        return instructions;
    }

    public Map<String, FormProperty> getProperties() {
        return properties;
    }

    public List<String> getRequired() {
        return required;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(instructions, type, required, properties);
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    /**
     * Takes a HashMap, while the getter returns the wider Map type.
     */
    public void setProperties(HashMap<String, FormProperty> properties) {
        this.properties = properties;
    }

    public void setRequired(List<String> required) {
        this.required = required;
    }

    public void setType(String type) {
        this.type = type;
    }

    // Parcelable
    private FormSchema(Parcel in) {
        instructions = in.readString();
        type = in.readString();

        // A null list written by writeStringList comes back as null.
        required = in.createStringArrayList();

        properties = new HashMap<>();
        // The count written by writeToParcel tells how many key and property pairs follow. For
        // example, a count of 2 reads two keys, each with its property.
        int propSize = in.readInt();
        for (int i = 0; i < propSize; i++) {
            String key = in.readString();
            FormProperty property = in.readParcelable(FormProperty.class.getClassLoader());
            // Key order in the rebuilt map is whatever HashMap gives, not the order in which the
            // pairs were written.
            properties.put(key, property);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(instructions);
        dest.writeString(type);

        dest.writeStringList(required);

        // properties must be non-null here because size() is called on it. The count goes first so
        // the reader knows how many pairs to take.
        dest.writeInt(properties.size());
        for (Map.Entry<String, FormProperty> entry : properties.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }
    }

    public static final Creator<FormSchema> CREATOR = new Creator<FormSchema>() {
        @Override
        public FormSchema createFromParcel(Parcel in) {
            return new FormSchema(in);
        }

        @Override
        public FormSchema[] newArray(int size) {
            return new FormSchema[size];
        }
    };

    /**
     * Package-private, so only code in this package and reflective tools such as Gson can build an
     * empty schema. It starts with an empty list and an empty map.
     */
    FormSchema() {
        this.required = new ArrayList<>();
        this.properties = new HashMap<>();
    }
}
