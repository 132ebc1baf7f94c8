/*
 * Holds the email confirmation check result in a public string whose "-1" default marks a value
 * that was never filled.
 */
package com.solmeza.nozerobalance.model.Responses;

public class CheckEmailConfirmationResponse extends StandardResponse {

    public String data = "-1";

    @Override
    public String toString() {
        return super.toString() + " , " + data;
    }

    @Override
    public boolean isEmpty() {
        boolean standardEmpty = super.isEmpty();
        // True when data is null or still equals "-1".
        boolean localEmpty = (data != null && !data.equals("-1")) == false;

        return localEmpty || standardEmpty;
    }
}
