/*
 * Holds a category as Gson reads it and passes it between screens as a Parcel. equals and hashCode
 * use both the id and the name.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * An event or organization category. The id is boxed: callers remove it from Integer lists by
 * value.
 */
public class Category implements Parcelable {
    @SerializedName("id")
    private Integer categoryId;
    @SerializedName("name")
    private String name;

    /**
     * Android rebuilds categories from a Parcel through this creator and the private constructor.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public Category() {
    }

    private Category(Parcel in) {
        // readValue pairs with writeValue, so a null id stays null rather than becoming 0; this
        // order must match writeToParcel.
        categoryId = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(categoryId);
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
        Category that = (Category) o;
        // Two categories with the same id but different names are not equal.
        return Objects.equals(categoryId, that.categoryId) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(categoryId, name);
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }
}
