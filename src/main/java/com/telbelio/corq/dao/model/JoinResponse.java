/*
 * Holds the server's answer to a join request: a validity flag, any error messages and a
 * JoinResponseItem with the membership state. Gson fills these fields, and the class passes
 * through a Parcel. writeToParcel and the private Parcel constructor carry the three fields in the
 * same order, and the item is nested as its own Parcelable.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class JoinResponse implements Parcelable {
    @SerializedName("isValid")
    private Boolean isValid;
    @SerializedName("errors")
    private String[] errors;

    /**
     * This field has no annotation, so Gson reads it from the JSON key "item", which matches the
     * field name.
     */
    private JoinResponseItem item;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JoinResponse that = (JoinResponse) o;
        // errors is compared by content with Arrays.equals, because array equals would only match
        // the same instance; hashCode uses Arrays.hashCode for the same reason.
        if (isValid != null ? !isValid.equals(that.isValid) : that.isValid != null) return false;
        if (!Arrays.equals(errors, that.errors)) return false;
        return item != null ? item.equals(that.item) : that.item == null;
    }

    public String[] getErrors() {
        return errors;
    }

    public JoinResponseItem getItem() {
        return item;
    }

    public Boolean getValid() {
        return isValid;
    }

    @Override
    public int hashCode() {
        int result = isValid != null ? isValid.hashCode() : 0;
        result = 31 * result + Arrays.hashCode(errors);
        result = 31 * result + (item != null ? item.hashCode() : 0);
        return result;
    }

    public void setErrors(String[] errors) {
        this.errors = errors;
    }

    public void setItem(JoinResponseItem item) {
        this.item = item;
    }

    public void setValid(Boolean valid) {
        isValid = valid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Boolean travels as 1 or 0, and reading turns anything but 1 into false; it is
        // unboxed here, so it must be set before parcelling.
        dest.writeInt(isValid ? 1 : 0);
        dest.writeStringArray(errors);
        dest.writeParcelable(item, flags);
    }

    public static final Creator<JoinResponse> CREATOR = new Creator<JoinResponse>() {
        @Override
        public JoinResponse createFromParcel(Parcel source) {
            return new JoinResponse(source);
        }

        @Override
        public JoinResponse[] newArray(int size) {
            return new JoinResponse[size];
        }
    };

    public JoinResponse() {
    }

    private JoinResponse(Parcel in) {
        isValid = in.readInt() == 1;
        errors = in.createStringArray();
        // Passing JoinResponseItem's class loader lets the Parcel find that class when it rebuilds
        // the nested item.
        item = in.readParcelable(JoinResponseItem.class.getClassLoader());
    }
}
