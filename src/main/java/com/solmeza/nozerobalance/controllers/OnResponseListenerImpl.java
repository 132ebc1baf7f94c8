/*
 * Abstract adapter that gives every OnResponseListener method an empty body. Callers subclass it
 * anonymously and override only the outcomes they need, and any outcome left alone is silently
 * ignored. LocationManager, for instance, overrides seven methods and leaves the top-up and both
 * email callbacks empty.
 */
package com.solmeza.nozerobalance.controllers;

import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;

import java.util.Map;

public abstract class OnResponseListenerImpl implements OnResponseListener {
    @Override
    public void onResponse(ApiFunctions function, StandardResponse response) {

    }

    @Override
    public void onNoConnection(ApiFunctions function, Map<String, Object> oldParams) {

    }

    @Override
    public void onTicketTimeout(ApiFunctions function, Map<String, Object> oldParams) {

    }

    @Override
    public void onUpdateApp(ApiFunctions function) {

    }

    @Override
    public void onBlacklist(ApiFunctions function) {

    }

    @Override
    public void onServerError(ApiFunctions function, Map<String, Object> oldParams) {

    }

    @Override
    public void onUnsupportedOperator(ApiFunctions function, StandardResponse response) {

    }

    @Override
    public void onTopUpError(ApiFunctions function, StandardResponse response) {

    }

    @Override
    public void onEmailConfirmed() {

    }

    @Override
    public void onEmailConfirmError() {

    }
}
