/*
 * Reads incoming SMS to learn the user's own phone number during first start. When the sender
 * matches one of the stored operator's service numbers, USSDParser applies the operator's number
 * regex to the message body. The first match is saved as USER_NUMBER, and a REFRESH_UI broadcast
 * carries it to any screen listening for it.
 */
package com.solmeza.nozerobalance.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.solmeza.nozerobalance.controllers.USSDParser;
import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.google.gson.Gson;

import java.util.List;

public class CheckNumberReceiver extends BroadcastReceiver {

    private final static String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared ignoring case, and any other broadcast is ignored.
        if (intent != null && intent.getAction() != null &&
                ACTION.compareToIgnoreCase(intent.getAction()) == 0) {
            Object[] pduArray = (Object[]) intent.getExtras().get("pdus");
            if (pduArray != null) {
                SmsMessage[] messages = new SmsMessage[pduArray.length];
                for (int i = 0; i < pduArray.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pduArray[i]);
                }
                // Only the first PDU is read, so for a message split into several parts, only the
                // first part's text is parsed.
                String sender = messages[0].getDisplayOriginatingAddress();
                String message = messages[0].getDisplayMessageBody();
                /* check operator */
                DataProvider dataProvider = DataProvider.getInstance(context);
                // This runs only while the first-start flag is still set; after setup, incoming
                // SMS are ignored.
                if ((boolean) dataProvider.getParam(DataProvider.Params.IS_FIRST_START)) {
                    String mo = (String) dataProvider.getParam(DataProvider.Params.MOBILE_OPERATOR);
                    MobileOperator mobileOperator = new Gson().fromJson(mo, MobileOperator.class);
                    if (mobileOperator != null && mobileOperator.isExists()) {
                        List<String> smsNumbers = mobileOperator.getOperatorNumbers();
                        // The sender must equal a stored number, ignoring case; a partial match
                        // does not count.
                        if (smsNumbers != null && containsIgnoreCase(sender, smsNumbers)) {
                            USSDParser parser = new USSDParser(mobileOperator.getNumberRegexp());
                            List<String> results = parser.parse(message);
                            if (results != null && !results.isEmpty()) {
                                dataProvider.setParam(DataProvider.Params.USER_NUMBER, results.get(0));
                                Intent refreshIntent = new Intent("REFRESH_UI");
                                refreshIntent.putExtra("message", results.get(0));
                                context.sendBroadcast(refreshIntent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when any list item equals value, ignoring case; a null value matches nothing.
     */
    private boolean containsIgnoreCase(String value, List<String> list) {
        for (String item : list) {
            if (item.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

}
