/*
 * Carries a balance report for one period and passes it between Android components as a
 * Parcelable. It holds start and finish times and balances, the amounts spent, received and
 * transferred, earned credits, and two currency codes. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order, and CREATOR is what Android uses to rebuild a
 * report. Identity is the integer id alone.
 */
package com.solmeza.nozerobalance.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Report implements Parcelable {

    private int id;
    private double mSpend;
    private double mReceive;
    private double mTransfer;
    private int mEarnCredits;

    private long mStart;
    private double mStartBalance;

    private long mFinish;
    private double mFinishBalance;

    private String mCurrency;
    private String mCreditsCurrency;

    /**
     * This flag is not written to the Parcel, so a report rebuilt from one comes back with it
     * false.
     */
    protected boolean mIsEmpty = false;

    public Report() {
    }

    /**
     * Leaves id at 0, so until setId is called, reports built this way all compare equal under
     * equals.
     */
    public Report(long start, double startBalance, long finish, double finishBalance, double spend, double receive, double transfer, int credits,
                  String currency, String creditsCurrency) {
        mSpend = spend;
        mReceive = receive;
        mTransfer = transfer;
        mEarnCredits = credits;
        mStart = start;
        mStartBalance = startBalance;
        mFinish = finish;
        mFinishBalance = finishBalance;
        mCurrency = currency;
        mCreditsCurrency = creditsCurrency;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Reordering either side scrambles
     * the values, for example by reading an int where a double was written.
     */
    protected Report(Parcel in) {
        id = in.readInt();
        mSpend = in.readDouble();
        mReceive = in.readDouble();
        mTransfer = in.readDouble();
        mEarnCredits = in.readInt();
        mStart = in.readLong();
        mStartBalance = in.readDouble();
        mFinish = in.readLong();
        mFinishBalance = in.readDouble();
        mCurrency = in.readString();
        mCreditsCurrency = in.readString();
    }

    /**
     * Android calls createFromParcel when unpacking a report, and newArray to size arrays of
     * reports.
     */
    public static final Creator<Report> CREATOR = new Creator<Report>() {
        @Override
        public Report createFromParcel(Parcel in) {
            return new Report(in);
        }

        @Override
        public Report[] newArray(int size) {
            return new Report[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getSpend() {
        return mSpend;
    }

    public void setSpend(double spend) {
        this.mSpend = spend;
    }

    public double getReceive() {
        return mReceive;
    }

    public void setReceive(double receive) {
        this.mReceive = receive;
    }

    public double getTransfer() {
        return mTransfer;
    }

    public void setTransfer(double transfer) {
        this.mTransfer = transfer;
    }

    public int getCredits() {
        return mEarnCredits;
    }

    public void setCredits(int credits) {
        this.mEarnCredits = credits;
    }

    public long getStartTime() {
        return mStart;
    }

    public void setStartTime(long start) {
        this.mStart = start;
    }

    public long getFinishTime() {
        return mFinish;
    }

    public void setFinishTime(long finish) {
        this.mFinish = finish;
    }

    public double getStartBalance() {
        return mStartBalance;
    }

    public void setStartBalance(double startBalance) {
        this.mStartBalance = startBalance;
    }

    public double getFinishBalance() {
        return mFinishBalance;
    }

    public void setFinishBalance(double finishBalance) {
        this.mFinishBalance = finishBalance;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    public String getCreditsCurrency() {
        return mCreditsCurrency;
    }

    public void setCreditsCurrency(String creditsCurrency) {
        this.mCreditsCurrency = creditsCurrency;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }

    public void setIsEmpty(boolean isEmpty) {
        this.mIsEmpty = isEmpty;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Report)) return false;
        Report report = (Report) o;
        // Only id is compared, so two reports with different amounts but the same id are equal.
        if(this.id != report.getId()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the id itself, matching equals.
        return id;
    }

    @Override
    public String toString() {
        // mIsEmpty is left out of the text.
        return "Report{" +
                "id=" + id +
                ", Spend=" + mSpend +
                ", Receive=" + mReceive +
                ", Transfer=" + mTransfer +
                ", EarnCredits=" + mEarnCredits +
                ", Start=" + mStart +
                ", StartBalance=" + mStartBalance +
                ", Finish=" + mFinish +
                ", FinishBalance=" + mFinishBalance +
                ", Currency='" + mCurrency + '\'' +
                ", CreditsCurrency='" + mCreditsCurrency + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes eleven values, in the order the Parcel constructor reads them back.
        parcel.writeInt(id);
        parcel.writeDouble(mSpend);
        parcel.writeDouble(mReceive);
        parcel.writeDouble(mTransfer);
        parcel.writeInt(mEarnCredits);
        parcel.writeLong(mStart);
        parcel.writeDouble(mStartBalance);
        parcel.writeLong(mFinish);
        parcel.writeDouble(mFinishBalance);
        parcel.writeString(mCurrency);
        parcel.writeString(mCreditsCurrency);
    }
}
