/*
 * Holds top-up details from JSON: a credit count, a float value with its currency, and the user's
 * credit total, each mapped by Gson.
 */
package com.solmeza.nozerobalance.model.Responses;

import com.google.gson.annotations.SerializedName;

public class GetTopupInfoResponse extends StandardResponse {
    @SerializedName("credits")
    private int credits;
    @SerializedName("value")
    private float value;
    @SerializedName("currency")
    private String currency;
    @SerializedName("user_credits")
    private int user_credits;

    public int getCredits() {
        return this.credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public float getValue() {
        return this.value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public String getCurrency() {
        return this.currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Returns the int field widened to long, while the setter takes an int.
     */
    public long getUserCredits() {
        return this.user_credits;
    }

    public void setUserCredits(int user_credits) {
        this.user_credits = user_credits;
    }

    @Override
    public String toString() {
        // Prints only the class name followed by "toString()", with neither the field values nor
        // the base class text.
        return getClass().getSimpleName() + "toString()";
    }
}
