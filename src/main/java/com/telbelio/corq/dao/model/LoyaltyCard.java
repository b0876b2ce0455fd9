/*
 * Models one loyalty card account as the server returns it: its card and class ids, account name
 * and id, state, version and a nested Barcode. Gson fills the annotated fields by their JSON keys;
 * barcode has no annotation, so Gson uses its field name. writeToParcel emits the six scalar
 * fields and then the barcode, and the private Parcel constructor reads them back in that exact
 * order.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

public class LoyaltyCard implements Parcelable {
    /**
     * The JSON "id" key is the card's own id and is stored as loyaltyCardId; "classId" and
     * "accountName" are renamed in the same way.
     */
    @SerializedName("id")
    private String loyaltyCardId;
    @SerializedName("classId")
    private String loyaltyClassId;
    @SerializedName("accountName")
    private String name;
    @SerializedName("accountId")
    private String accountId;
    @SerializedName("state")
    private String state;
    @SerializedName("version")
    private int version;

    private Barcode barcode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoyaltyCard that = (LoyaltyCard) o;
        // Compares the primitive version first and then each string, treating null safely; the
        // barcode comparison relies on Barcode.equals.
        if (version != that.version) return false;
        if (loyaltyCardId != null ? !loyaltyCardId.equals(that.loyaltyCardId) : that.loyaltyCardId != null)
            return false;
        if (loyaltyClassId != null ? !loyaltyClassId.equals(that.loyaltyClassId) : that.loyaltyClassId != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (accountId != null ? !accountId.equals(that.accountId) : that.accountId != null)
            return false;
        if (state != null ? !state.equals(that.state) : that.state != null) return false;
        return barcode != null ? barcode.equals(that.barcode) : that.barcode == null;
    }

    public String getAccountId() {
        return accountId;
    }

    public Barcode getBarcode() {
        return barcode;
    }

    public String getLoyaltyCardId() {
        return loyaltyCardId;
    }

    public String getLoyaltyClassId() {
        return loyaltyClassId;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        // Mixes the fields in the same order equals checks them, multiplying by 31 at each step;
        // null strings count as 0, so equal cards always produce equal hashes.
        int result = loyaltyCardId != null ? loyaltyCardId.hashCode() : 0;
        result = 31 * result + (loyaltyClassId != null ? loyaltyClassId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (accountId != null ? accountId.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + version;
        result = 31 * result + (barcode != null ? barcode.hashCode() : 0);
        return result;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setBarcode(Barcode barcode) {
        this.barcode = barcode;
    }

    public void setLoyaltyCardId(String loyaltyCardId) {
        this.loyaltyCardId = loyaltyCardId;
    }

    public void setLoyaltyClassId(String loyaltyClassId) {
        this.loyaltyClassId = loyaltyClassId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These strings may be null, because writeString accepts null and readString returns it as
        // null.
        dest.writeString(loyaltyCardId);
        dest.writeString(loyaltyClassId);
        dest.writeString(name);
        dest.writeString(accountId);
        dest.writeString(state);
        dest.writeInt(version);
        // The barcode is written as a nested Parcelable and is read with Barcode's class loader,
        // so the Parcel can find its CREATOR.
        dest.writeParcelable(barcode, flags);
    }

    public static final Creator<LoyaltyCard> CREATOR = new Creator<LoyaltyCard>() {
        @Override
        public LoyaltyCard createFromParcel(Parcel source) {
            return new LoyaltyCard(source);
        }

        @Override
        public LoyaltyCard[] newArray(int size) {
            return new LoyaltyCard[size];
        }
    };

    private LoyaltyCard(Parcel in) {
        loyaltyCardId = in.readString();
        loyaltyClassId = in.readString();
        name = in.readString();
        accountId = in.readString();
        state = in.readString();
        version = in.readInt();
        barcode = in.readParcelable(Barcode.class.getClassLoader());
    }
}
