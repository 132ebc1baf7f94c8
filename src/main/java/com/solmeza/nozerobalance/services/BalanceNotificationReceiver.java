/*
 * Starts a balance query when this broadcast arrives. It acts only after setup has finished and a
 * known operator is stored: it picks that operator's USSD balance code and hands it to
 * ProcessUSSDService with no delay.
 */
package com.solmeza.nozerobalance.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.model.TypeRequest;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.google.gson.Gson;

public class BalanceNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DataProvider dataProvider = DataProvider.getInstance(context);
        // While the first-start flag is still set, the broadcast is ignored.
        if (!(boolean) dataProvider.getParam(DataProvider.Params.IS_FIRST_START)) {
            String mo = (String) dataProvider.getParam(DataProvider.Params.MOBILE_OPERATOR);
            // The operator is stored as JSON. Gson returns null for a null or empty string, and
            // the next check catches that.
            MobileOperator mobileOperator = new Gson().fromJson(mo, MobileOperator.class);
            if (mobileOperator != null && mobileOperator.isExists()) {
                String balanceUssd;
                // Contract numbers use a separate balance code from regular numbers.
                if ((boolean) dataProvider.getParam(DataProvider.Params.IS_CONTRACT_NUMBER)) {
                    balanceUssd = mobileOperator.getContractBalanceUSSD();
                } else {
                    balanceUssd = mobileOperator.getBalanceUSSD();
                }
                Intent serviceIntent = new Intent(context, ProcessUSSDService.class);
                serviceIntent.putExtra("ussd_number", balanceUssd);
                serviceIntent.putExtra("delay", 0L);
                // The request type travels as the enum's ordinal, so the service has to decode it
                // against the same TypeRequest order.
                serviceIntent.putExtra("type_request", TypeRequest.BALANCE.ordinal());
                context.startService(serviceIntent);
            }
        }

    }

}
