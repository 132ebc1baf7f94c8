/*
 * Holds a double amount with a currency string, which Gson maps to the keys value and currency.
 * The Parcelable part carries the same two fields between Android components through CREATOR.
 */
package com.solmeza.nozerobalance.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Balance implements Parcelable {
    public static final Creator<Balance> CREATOR = new Creator<Balance>() {
        @Override
        public Balance createFromParcel(Parcel in) {
            return new Balance(in);
        }

        @Override
        public Balance[] newArray(int size) {
            return new Balance[size];
        }
    };
    @SerializedName("value")
    private double value;
    @SerializedName("currency")
    private String currency;

    public Balance(double value, String currency) {
        this.currency = currency;
        this.value = value;
    }

    /**
     * Reads the double before the string, the order writeToParcel writes them; changing either
     * side alone would misread the parcel.
     */
    protected Balance(Parcel in) {
        value = in.readDouble();
        currency = in.readString();
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Balance{" +
                "value=" + value +
                ", currency='" + currency + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Balance)) return false;

        Balance balance = (Balance) o;

        // Amounts must match exactly as doubles, so 0.1 + 0.2 and 0.3 count as unequal, and this
        // object's currency must be non-null or the call throws NullPointerException.
        return value == balance.value && currency.equals(balance.currency);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(value);
        dest.writeString(currency);
    }
}
