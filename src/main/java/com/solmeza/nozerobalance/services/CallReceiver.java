/*
 * Tracks whether a phone call is in progress through the shared Utils.sIsCalling flag. After an
 * outgoing call ends, it asks ProcessUSSDService to check the balance. Call-state events arrive
 * through the PhonecallReceiver callbacks. Only the outgoing-call-ended case starts work, and only
 * once setup is done and a known operator is stored.
 */
package com.solmeza.nozerobalance.services;

import android.content.Context;
import android.content.Intent;

import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.model.TypeRequest;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.gson.Gson;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {

    /**
     * Sent as the service's delay extra for post-call checks; the other callers of the service
     * pass 0.
     */
    private static final long DELAY = 10L;

    @Override
    protected void onIncomingCallReceived(Context ctx, String number, Date start) {
        Utils.sIsCalling = true;
    }

    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
        Utils.sIsCalling = true;
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        Utils.sIsCalling = false;
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        Utils.sIsCalling = true;
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        Utils.sIsCalling = false;
        Intent intent = new Intent(ctx, ProcessUSSDService.class);

        DataProvider dataProvider = DataProvider.getInstance(ctx);
        // Right after setup, before the first-start flag is cleared, ending a call changes only
        // the calling flag.
        if (!(boolean) dataProvider.getParam(DataProvider.Params.IS_FIRST_START)) {
            String mo = (String) dataProvider.getParam(DataProvider.Params.MOBILE_OPERATOR);
            MobileOperator mobileOperator = new Gson().fromJson(mo, MobileOperator.class);
            if (mobileOperator != null && mobileOperator.isExists()) {
                // A dialled number containing * or # is a service code rather than a call, so it
                // triggers no balance check.
                if (number != null && (number.contains("*") || number.contains("#"))) {
                    return;
                }
                String balanceUssd;
                // Contract numbers use the operator's contract balance code, and all other numbers
                // use the regular one.
                if ((boolean) dataProvider.getParam(DataProvider.Params.IS_CONTRACT_NUMBER)) {
                    balanceUssd = mobileOperator.getContractBalanceUSSD();
                } else {
                    balanceUssd = mobileOperator.getBalanceUSSD();
                }
                // An operator with no balance code for the chosen number type leaves the service
                // unstarted.
                if (balanceUssd != null) {
                    intent.putExtra("ussd_number", balanceUssd);
                    intent.putExtra("delay", DELAY);
                    intent.putExtra("type_request", TypeRequest.BALANCE.ordinal());
                    ctx.startService(intent);
                }
            }
        }
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        // A missed call is handled the same way as a finished call and clears the flag.
        Utils.sIsCalling = false;
    }

}
