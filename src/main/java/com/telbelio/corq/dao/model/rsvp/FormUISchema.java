/*
 * Holds the presentation side of a form: a list giving the order of field ids, and a map from
 * field id to the widget and placeholder settings for that field. For parcels it writes the order
 * list, then the map size, then each key with its UISchemaItem, and the private constructor reads
 * them back in that sequence.
 */
package com.telbelio.corq.dao.model.rsvp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FormUISchema implements Parcelable {

    /**
     * Field ids in display order. Equality takes this order into account.
     */
    private List<String> order;
    private HashMap<String, UISchemaItem> items;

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
        FormUISchema schema = (FormUISchema) object;
        return Objects.equals(order, schema.order) &&
                Objects.equals(items, schema.items);
    }

    public HashMap<String, UISchemaItem> getItems() {
        return items;
    }

    public List<String> getOrder() {
        return order;
    }

    @Override
    public int hashCode() {
        return Objects.hash(order, items);
    }

    public void setItems(HashMap<String, UISchemaItem> items) {
        this.items = items;
    }

    public void setOrder(List<String> order) {
        this.order = order;
    }

    // Parcelable
    private FormUISchema(Parcel in) {
        // Reads the order list first, matching the first write in writeToParcel.
        order = in.createStringArrayList();

        items = new HashMap<>();
        // Reads as many pairs as the writer counted. Each pair is a key string followed by a
        // UISchemaItem, read through that class's CREATOR.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            items.put(in.readString(), in.readParcelable(UISchemaItem.class.getClassLoader()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(order);

        // items must be non-null here because size() is called on it.
        dest.writeInt(items.size());
        for (Map.Entry<String, UISchemaItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }
    }

    public static final Creator<FormUISchema> CREATOR = new Creator<FormUISchema>() {
        @Override
        public FormUISchema createFromParcel(Parcel in) {
            return new FormUISchema(in);
        }

        @Override
        public FormUISchema[] newArray(int size) {
            return new FormUISchema[size];
        }
    };

    /**
     * Starts both collections empty, so a new schema has no order and no items rather than nulls.
     */
    public FormUISchema() {
        order = new ArrayList<>();
        items = new HashMap<>();
    }
}
