/*
 * Holds invite and credit figures read by Gson from JSON, where every numeric field starts at -1
 * so that isEmpty can tell when the response never filled a field. isEmpty reports true if the
 * base check does or if any of the seven fields still equals -1, so a real -1 sent by the server
 * also counts as empty.
 */
package com.solmeza.nozerobalance.model.Responses;

import com.google.gson.annotations.SerializedName;

public class GetInvitesResponse extends StandardResponse {


    @SerializedName("credits")
    private int credits = -1;

    @SerializedName("credits_total")
    private int creditsTotal = -1;

    @SerializedName("credits_per_installation")
    private int creditsPerInstallation = -1;

    @SerializedName("credits_topup_stack")
    private int creditsTopupStack = -1;

    /**
     * A float so the pay amount can hold fractions; -1 is the unset marker here as in the int
     * fields.
     */
    @SerializedName("credits_topup_stack_pay")
    private float creditsTopupStackPay = -1;

    private int invites = -1;
    private int autoinvite = -1;

    public int getCredits() {
        return this.credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public int getCreditsTotal() {
        return this.creditsTotal;
    }

    public void setCreditsTotal(int creditsTotal) {
        this.creditsTotal = creditsTotal;
    }

    public int getCreditsPerInstallation() {
        return this.creditsPerInstallation;
    }

    public void setCreditsPerInstallation(int creditsPerInstallation) {
        this.creditsPerInstallation = creditsPerInstallation;
    }

    public int getCreditsTopupStack() {
        return this.creditsTopupStack;
    }

    public void setCreditsTopupStack(int creditsTopupStack) {
        this.creditsTopupStack = creditsTopupStack;
    }

    public float getCreditsTopupStackPay() {
        return this.creditsTopupStackPay;
    }

    public void setCreditsTopupStackPay(float creditsTopupStackPay) {
        this.creditsTopupStackPay = creditsTopupStackPay;
    }

    public int getInvites() {
        return this.invites;
    }

    public void setInvites(int invites) {
        this.invites = invites;
    }

    @Override
    public String toString() {
        // credits and autoinvite are left out of this text, although isEmpty checks both.
        return super.toString() + ", credits_total: " + creditsTotal + ", credits_per_installation: " + creditsPerInstallation + ", credits_topup_stack: " + creditsTopupStack
                + ", credits_topup_stack_pay: " + creditsTopupStackPay + ", invites: " + invites;
    }

    @Override
    public boolean isEmpty() {
        boolean standardEmpty = super.isEmpty();

        // Any one field still at -1 makes the whole response empty; the float compares exactly,
        // since -1 is represented exactly as a float.
        boolean localEmpty = credits == -1 || creditsPerInstallation == -1 || creditsTopupStack == -1 || creditsTotal == -1 || autoinvite == -1
         || invites == -1 || creditsTopupStackPay == -1;

        return standardEmpty || localEmpty;
    }

    public int getAutoinvite() {
        return autoinvite;
    }

    public void setAutoinvite(int autoinvite) {
        this.autoinvite = autoinvite;
    }
}
