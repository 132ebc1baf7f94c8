/*
 * Pairs a timestamp in milliseconds with a Balance under the Gson keys time and main, plus a local
 * id that has no key annotation. The same three fields travel through a Parcel, written and read
 * in the order id, time, balance.
 */
package com.solmeza.nozerobalance.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class BalanceCheck implements Parcelable {
    public static final Creator<BalanceCheck> CREATOR = new Creator<BalanceCheck>() {
        @Override
        public BalanceCheck createFromParcel(Parcel in) {
            return new BalanceCheck(in);
        }

        @Override
        public BalanceCheck[] newArray(int size) {
            return new BalanceCheck[size];
        }
    };
    @SerializedName("time")
    private long time;
    @SerializedName("main")
    private Balance mainBalance;
    private long id;

    public BalanceCheck() {
        time = Calendar.getInstance().getTimeInMillis();
        // Double.MIN_VALUE is the smallest positive double, about 4.9e-324, not a negative number,
        // so a default check holds a tiny positive usd amount stamped with the current time.
        mainBalance = new Balance(Double.MIN_VALUE, "usd");
    }

    public BalanceCheck(long time, Balance mainBalance) {
        this.time = time;
        this.mainBalance = mainBalance;
    }

    /**
     * The order must stay id, time, balance to match writeToParcel; the Balance is read with its
     * own class loader so that its CREATOR can be found.
     */
    protected BalanceCheck(Parcel in) {
        id = in.readLong();
        time = in.readLong();
        mainBalance = in.readParcelable(Balance.class.getClassLoader());
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Balance getMainBalance() {
        return mainBalance;
    }

    public void setMainBalance(Balance mainBalance) {
        this.mainBalance = mainBalance;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "BalanceCheck{" +
                "time=" + time +
                ", mainBalance=" + mainBalance +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BalanceCheck)) return false;

        BalanceCheck that = (BalanceCheck) o;

        // id is ignored, so two checks with the same time and balance are equal whatever their
        // ids; mainBalance must be non-null here.
        return time == that.time && mainBalance.equals(that.mainBalance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(time);
        dest.writeParcelable(mainBalance, flags);
    }

}
