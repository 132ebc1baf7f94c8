/*
 * Receives the broadcasts that report how an outgoing SMS fared and writes the outcome to the
 * app's debug log. The action tells the two reports apart: one says whether the message was sent,
 * the other whether it was delivered. For each one the receiver reads the result code that the
 * sender attached. Send failures are also stored with Utils.setLog. Delivery results are only
 * printed to the debug log.
 */
package com.solmeza.nozerobalance.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.solmeza.nozerobalance.utils.Utils;

/**
 * Receiver for the sent and delivered results of outgoing SMS.
 */
public class SendSMSReceiver extends BroadcastReceiver {

  /**
   * Custom action strings. The PendingIntents handed to SmsManager must use exactly these values
   * for this receiver to tell the sent report from the delivered report.
   */
  private static final String ACTION_SENT = "com.solmeza.action_sms_sent";
  private static final String ACTION_DELIVERED = "com.solmeza.action_sms_delivered";

  /**
   * A public no-argument constructor lets the system create the receiver.
   */
  public SendSMSReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Utils.getInstance(context).d("onReceive " + action);
    // An intent with no action is ignored.
    if (action != null) {
      switch (action) {
        case ACTION_SENT:
          // getResultCode returns the code the sending side set on this broadcast. Codes that none
          // of these cases list are ignored.
          switch (getResultCode()) {
            case Activity.RESULT_OK:
              Utils.getInstance(context).d("SMS sent");
              break;
            // Each send failure goes to the debug log and is also kept through setLog with the
            // same first argument, so all send errors are stored together.
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
              Utils.getInstance(context).d("Generic failure");
              Utils.getInstance(context).setLog("4", "Sent sms error GENERIC_FAILURE");
              break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
              Utils.getInstance(context).d("No service");
              Utils.getInstance(context).setLog("4", "Sent sms error NO_SERVICE");
              break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
              Utils.getInstance(context).d("Null PDU");
              Utils.getInstance(context).setLog("4", "Sent sms error NULL_PDU");
              break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
              Utils.getInstance(context).d("Radio off");
              Utils.getInstance(context).setLog("4", "Sent sms error RADIO_OFF");
              break;
          }
          break;
        case ACTION_DELIVERED:
          // Delivery reports only reach the debug log. Codes other than OK and CANCELED are
          // ignored.
          switch (getResultCode()) {
            case Activity.RESULT_OK:
              Utils.getInstance(context).d("SMS delivered");
              break;
            case Activity.RESULT_CANCELED:
              Utils.getInstance(context).d("SMS not delivered");
              break;
          }
          break;
      }
    }
  }
}
