/*
 * Keeps the server and AppsFlyer informed of the Firebase messaging token. On a changed token,
 * onNewToken stores it, resets the SENT_TOKEN_TO_SERVER flag, and sends it with a set_info request
 * when a ticket exists. The OnResponseListener callbacks then set the flag true on a SET_INFO
 * reply and false on any failure, so the flag records whether the latest token reached the server.
 * The dataProvider field is assigned in onNewToken before the request goes out, and the callbacks
 * rely on it being set.
 */
package com.solmeza.nozerobalance.services;

import android.util.Log;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.solmeza.nozerobalance.controllers.APIClientBuilder;
import com.solmeza.nozerobalance.controllers.OnResponseListener;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

public class FcmIDListenerService extends FirebaseMessagingService implements OnResponseListener {

    /**
     * Assigned in onNewToken and read only by the response callbacks that follow the request made
     * there.
     */
    private DataProvider dataProvider;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.e("LOG", "onTokenRefresh");
        Utils.getInstance(this).d("FCM Token refresh: " + token);
        this.dataProvider = DataProvider.getInstance(this);

        String oldToken = (String) dataProvider.getParam(DataProvider.Params.GCM_TOKEN_ID);
        // An unchanged token leaves the sent flag alone. A new token clears the flag so it counts
        // as unsent, is sent with set_info, and it also updates the AppsFlyer uninstall token.
        if (oldToken == null || !oldToken.equals(token)) {
            dataProvider.setParam(DataProvider.Params.SENT_TOKEN_TO_SERVER, false);
            dataProvider.setParam(DataProvider.Params.GCM_TOKEN_ID, token);
            AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
            sendFCM((String) dataProvider.getParam(DataProvider.Params.TICKET), token);
        }
    }

    /**
     * The request is sent only with a non-empty ticket. Without one, nothing is sent and the flag
     * stays false, as onNewToken set it.
     */
    private void sendFCM(String ticket, String newToken) {
        Utils.getInstance(this).d("send FCM ticket = " + ticket + "\n FCM = " + newToken);

        if (ticket != null && !ticket.isEmpty()) {
            Map<String, Object> params = new HashMap<>();
            params.put("gcm_registration_id", newToken);
            APIClientBuilder.build(this).setInfo(ticket, params, this);
        }
    }

    @Override
    public void onResponse(ApiFunctions api, StandardResponse response) {
        // Only a SET_INFO reply marks the token as sent; any other API reply reaching this
        // listener changes nothing.
        if (api.equals(ApiFunctions.SET_INFO)) {
            dataProvider.setParam(DataProvider.Params.SENT_TOKEN_TO_SERVER, true);
        }
    }

    @Override
    public void onNoConnection(ApiFunctions apiFunction, Map<String, Object> params) {
        // This callback and the failure callbacks below it all reset the flag to false, so the
        // token counts as not yet delivered.
        dataProvider.setParam(DataProvider.Params.SENT_TOKEN_TO_SERVER, false);
    }

    @Override
    public void onTicketTimeout(ApiFunctions apiFunction, Map<String, Object> params) {
        dataProvider.setParam(DataProvider.Params.SENT_TOKEN_TO_SERVER, false);
    }

    @Override
    public void onUpdateApp(ApiFunctions apiFunction) {
        dataProvider.setParam(DataProvider.Params.SENT_TOKEN_TO_SERVER, false);
    }

    @Override
    public void onBlacklist(ApiFunctions apiFunction) {
        dataProvider.setParam(DataProvider.Params.SENT_TOKEN_TO_SERVER, false);
    }

    @Override
    public void onServerError(ApiFunctions apiFunction, Map<String, Object> params) {
        dataProvider.setParam(DataProvider.Params.SENT_TOKEN_TO_SERVER, false);
    }

    @Override
    public void onUnsupportedOperator(ApiFunctions apiFunction, StandardResponse response) {
        dataProvider.setParam(DataProvider.Params.SENT_TOKEN_TO_SERVER, false);
    }

    @Override
    public void onTopUpError(ApiFunctions function, StandardResponse response) {
        // do nothing
    }

    @Override
    public void onEmailConfirmed() {}

    @Override
    public void onEmailConfirmError() {}

}
