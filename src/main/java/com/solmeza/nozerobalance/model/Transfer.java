/*
 * Records one transfer of an integer value to a mobile number, with a status and a millisecond
 * timestamp. The five-argument constructor rebuilds a stored transfer. The two-argument one starts
 * a new transfer stamped with the current time, with id 0 and status -1. equals and hashCode use
 * mobile, value, status and time, but not id.
 */
package com.solmeza.nozerobalance.model;

public class Transfer {
    private int id;
    private String mMobile;
    private int mValue;
    private int mStatus = -1;
    private long mTimeInMsec;

    public Transfer(int id, String mobile, int value, int mStatus,long timeInMsec) {
        this.id = id;
        this.mMobile = mobile;
        this.mValue = value;
        this.mStatus = mStatus;
        this.mTimeInMsec = timeInMsec;
    }

    public Transfer(String mMobile, int mValue) {
        this.mMobile = mMobile;
        this.mValue = mValue;
        this.mTimeInMsec = System.currentTimeMillis();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        this.mValue = value;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public long getTimeInMsec() {
        return mTimeInMsec;
    }

    public void setTimeInMsec(long timeInMsec) {
        this.mTimeInMsec = timeInMsec;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Transfer)) return false;
        Transfer transfer = (Transfer) o;
        if(getStatus() != transfer.getStatus()) return false;
        if(getTimeInMsec() != transfer.getTimeInMsec()) return false;
        // Requires a non-null mobile on this object; a null one throws here.
        if(!getMobile().equals(transfer.getMobile())) return false;
        if(getValue() != transfer.getValue()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals checks, so equal transfers hash alike.
        int result = getMobile().hashCode();
        result = 31 * result + getValue();
        result = 31 * result + getStatus();
        // Folds the 64-bit time into 32 bits by XORing its high and low halves, as Long.hashCode
        // does.
        result = 31 * result + (int) (getTimeInMsec() ^ (getTimeInMsec() >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Transfer{" +
                "mMobile='" + mMobile + '\'' +
                ", mValue='" + mValue + '\'' +
                ", mStatus=" + mStatus +
                ", mTimeInMsec=" + mTimeInMsec +
                '}';
    }
}
