/*
 * Holds one form as a data schema plus a UI schema and carries both across Android parcels.
 * writeToParcel writes the schema and then the UI schema, and the private parcel constructor reads
 * them back in that same order, so the two methods must change together. Two forms are equal when
 * both parts are equal.
 */
package com.telbelio.corq.dao.model.rsvp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Form implements Parcelable {

    private FormSchema formSchema;
    private FormUISchema uiSchema;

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
        Form form = (Form) object;
        return Objects.equals(formSchema, form.formSchema) &&
                Objects.equals(uiSchema, form.uiSchema);
    }

    public FormSchema getFormSchema() {
        return formSchema;
    }

    public FormUISchema getUiSchema() {
        return uiSchema;
    }

    @Override
    public int hashCode() {
        return Objects.hash(formSchema, uiSchema);
    }

    public void setFormSchema(FormSchema formSchema) {
        this.formSchema = formSchema;
    }

    public void setUiSchema(FormUISchema uiSchema) {
        this.uiSchema = uiSchema;
    }

    // Parcelable
    private Form(Parcel in) {
        // Reads mirror the write order in writeToParcel. A null part is written by writeParcelable
        // and comes back as null here, so an unfilled form survives a round trip.
        formSchema = in.readParcelable(FormSchema.class.getClassLoader());
        uiSchema = in.readParcelable(FormUISchema.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(formSchema, flags);
        dest.writeParcelable(uiSchema, flags);
    }

    public static final Creator<Form> CREATOR = new Creator<Form>() {
        @Override
        public Form createFromParcel(Parcel in) {
            return new Form(in);
        }

        @Override
        public Form[] newArray(int size) {
            return new Form[size];
        }
    };

    /**
     * Leaves both parts null until the setters fill them.
     */
    public Form() {
    }
}
