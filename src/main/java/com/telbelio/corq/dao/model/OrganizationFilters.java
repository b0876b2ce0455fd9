/*
 * Keeps the category and branch filters a user has picked, plus a flag for whether the user
 * changed them. It carries them between Android components as a Parcelable. Category filters go
 * through Category.CREATOR, and branch ids are written as a count followed by an int array. The
 * getters hand out the live lists, so edits made through them change this object and its
 * filterCount.
 */
package com.telbelio.corq.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OrganizationFilters implements Parcelable {
    /**
     * Set only through setUserChanged and reset by clearAll; it is compared in equals but not
     * counted by filterCount.
     */
    private boolean userChanged;

    private List<Category> categoryFilters;
    private List<Integer> branchFilters;

    public static final Creator<OrganizationFilters> CREATOR = new Creator<OrganizationFilters>() {
        @Override
        public OrganizationFilters createFromParcel(Parcel source) {
            return new OrganizationFilters(source);
        }

        @Override
        public OrganizationFilters[] newArray(int size) {
            return new OrganizationFilters[size];
        }
    };

    public OrganizationFilters() {
        categoryFilters = new ArrayList<>();
        branchFilters = new ArrayList<>();
    }

    private OrganizationFilters(Parcel in) {
        userChanged = in.readInt() == 1;
        categoryFilters = in.createTypedArrayList(Category.CREATOR);
        branchFilters = new ArrayList<>();
        // The size written before the array lets the reader allocate a buffer of matching length,
        // which readIntArray then fills.
        int[] branchIds = new int[in.readInt()];
        in.readIntArray(branchIds);
        // Ints.asList is a fixed-size view over the array, so its values are copied into a
        // growable ArrayList.
        branchFilters.addAll(Ints.asList(branchIds));
    }

    /**
     * Clears the current lists in place, so a list handed in through a setter or obtained through
     * a getter is emptied too.
     */
    public void clearAll() {
        userChanged = false;
        categoryFilters.clear();
        branchFilters.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrganizationFilters that = (OrganizationFilters) o;
        return userChanged == that.userChanged &&
                Objects.equals(categoryFilters, that.categoryFilters) &&
                Objects.equals(branchFilters, that.branchFilters);
    }

    /**
     * Example: two categories and three branch ids give 5.
     */
    public int filterCount() {
        return categoryFilters.size() + branchFilters.size();
    }

    public List<Integer> getBranchFilters() {
        return branchFilters;
    }

    public List<Category> getCategoryFilters() {
        return categoryFilters;
    }

    @Override
    public int hashCode() {
        return Objects.hash(userChanged, categoryFilters, branchFilters);
    }

    public void setBranchFilters(List<Integer> branchFilters) {
        this.branchFilters = branchFilters;
    }

    public void setCategoryFilters(List<Category> categoryFilters) {
        this.categoryFilters = categoryFilters;
    }

    public void setUserChanged(boolean userChanged) {
        this.userChanged = userChanged;
    }

    public boolean userChanged() {
        return userChanged;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userChanged ? 1 : 0);
        dest.writeTypedList(categoryFilters);
        dest.writeInt(branchFilters.size());
        dest.writeIntArray(Ints.toArray(branchFilters));
    }
}
