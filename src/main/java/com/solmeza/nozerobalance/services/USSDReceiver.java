/*
 * Turns a USSD result broadcast into one callback on a listener the caller registers. The "error"
 * and "message" extras are checked in that order. A non-empty error is forwarded as is. A missing
 * message becomes a generic error string. A message with "OK" removed is either reported as a
 * temporary connection error or passed on as the result. With no listener set, nothing is
 * delivered.
 */
package com.solmeza.nozerobalance.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.model.UssdMessageListener;
import com.solmeza.nozerobalance.utils.Utils;

public class USSDReceiver extends BroadcastReceiver {

    /**
     * Set by the component that registers this receiver. It stays null until
     * setUssdMessageListener is called.
     */
    private UssdMessageListener mMessageListener;

    public void setUssdMessageListener(UssdMessageListener listener){
        mMessageListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        Utils.getInstance(context).d("Get ussd result message: " + message);
        String error = intent.getStringExtra("error");
        Utils.getInstance(context).d("Get ussd result error: " + error);
        // An error takes precedence over any message that may also be present.
        if (error != null && !error.isEmpty()){
            if (mMessageListener != null){
                mMessageListener.onErrorReceive(error);
            }
        }
        else if(message == null){
            if (mMessageListener != null) {
                Utils.getInstance(context).setLog("4", "Empty USSD response");
                mMessageListener.onErrorReceive(context.getString(R.string.error_message));
            }
        }
        else {
            // Every occurrence of "OK" is removed, not just a trailing one. For example, "Balance
            // 12.50 OK" becomes "Balance 12.50 ".
            String msg = message.replace("OK", "");
            // Text containing "MMI", or text equal to the phone string resource, is treated as a
            // failed request rather than a balance answer.
            if (msg.contains("MMI") || msg.equals(context.getString(R.string.phone))){
                if (mMessageListener != null) {
                    Utils.getInstance(context).setLog("4", msg);
                    mMessageListener.onErrorReceive(context.getString(R.string.temporary_error_connection));
                }
            }
            else {
                if (mMessageListener != null) {
                    mMessageListener.onMessageReceive(msg);
                }
            }
        }
    }
}
