/*
 * Callback contract for API calls: one success method plus one method per failure kind. Several
 * failure methods receive the original request parameters, so a caller can retry with them. The
 * email confirmation outcomes carry no arguments.
 */
package com.solmeza.nozerobalance.controllers;

import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;

import java.util.Map;

public interface OnResponseListener {
    void onResponse(ApiFunctions function, StandardResponse response);
    void onNoConnection(ApiFunctions function, Map<String, Object> oldParams);
    void onTicketTimeout(ApiFunctions function, Map<String, Object> oldParams);
    void onUpdateApp(ApiFunctions function);
    void onBlacklist(ApiFunctions function);
    void onServerError(ApiFunctions function, Map<String, Object> oldParams);
    void onUnsupportedOperator(ApiFunctions function, StandardResponse response);
    void onTopUpError(ApiFunctions function, StandardResponse response);
    void onEmailConfirmed();
    void onEmailConfirmError();
}
