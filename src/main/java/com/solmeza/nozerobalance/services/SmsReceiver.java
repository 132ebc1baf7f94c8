/*
 * Watches incoming SMS, and when one comes from a number the configured mobile operator lists,
 * starts a balance USSD request. The sender is taken from the first PDU. The operator is rebuilt
 * from JSON stored in DataProvider and its number list is searched without regard to case. On a
 * match, ProcessUSSDService is started with the operator's regular or contract balance code, a
 * 10-second delay and the BALANCE request type. Nothing is started while the app is still flagged
 * as being on its first start.
 */
package com.solmeza.nozerobalance.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.model.TypeRequest;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.gson.Gson;

import java.util.List;

public class SmsReceiver extends BroadcastReceiver {

  /**
   * System action for a received SMS. It is compared below without regard to case.
   */
  private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null && intent.getAction() != null) {
      if (ACTION.compareToIgnoreCase(intent.getAction()) == 0) {
        // Raw PDUs arrive as an Object array under the "pdus" extra. With no array there is
        // nothing to parse.
        Object[] pduArray = (Object[]) intent.getExtras().get("pdus");
        if (pduArray == null) {
          return;
        }
        // A long SMS can come as several PDUs. All of them are decoded here, but only the first
        // supplies the sender.
        SmsMessage[] messages = new SmsMessage[pduArray.length];
        for (int i = 0; i < pduArray.length; i++) {
          messages[i] = SmsMessage.createFromPdu((byte[]) pduArray[i]);
        }
        String sms_from = messages[0].getDisplayOriginatingAddress();

        DataProvider dataProvider =  DataProvider.getInstance(context);
        // Until first-start setup is done, no operator data is used.
        if(!(Boolean) dataProvider.getParam(DataProvider.Params.IS_FIRST_START)) {
          String operatorDataNew = (String) dataProvider.getParam(DataProvider.Params.MOBILE_OPERATOR);
          Gson gson = new Gson();
          // Gson returns null for a null JSON string, so the operator check below also covers the
          // case where nothing was stored.
          MobileOperator operator = gson.fromJson(operatorDataNew, MobileOperator.class);
          if (operator != null && operator.isExists()) {
            List<String> operatorNumbers = operator.getOperatorNumbers();
            // Exact match without regard to case. For example, a sender "Info" matches a listed
            // "INFO", but "+7900" does not match "7900".
            if (operatorNumbers != null && containsIgnoreCase(sms_from, operatorNumbers)) {
              Intent serviceUSSD = new Intent(context, ProcessUSSDService.class);
              String text;
              // Contract numbers use a different balance code from prepaid ones.
              if ((Boolean) dataProvider.getParam(DataProvider.Params.IS_CONTRACT_NUMBER)) {
                text = operator.getContractBalanceUSSD();
              } else {
                text = operator.getBalanceUSSD();
              }
              if (text != null) {
                serviceUSSD.putExtra("ussd_number", text);
                // Extras read by ProcessUSSDService: the USSD code, a delay of 10000 ms, and the
                // request type passed as the enum ordinal.
                serviceUSSD.putExtra("delay", 10000L);
                serviceUSSD.putExtra("type_request", TypeRequest.BALANCE.ordinal());

                // The service is started from the application context because the receiver's
                // context lives only for this call.
                context.getApplicationContext().startService(serviceUSSD);
              }
            }
          }
        }

        // The sender is logged whether or not a request was started.
        Utils.getInstance(context).d("SMS sms_from: " + sms_from);
      }
    }
  }


  /**
   * Scans the list in order and returns true on the first entry equal to str, ignoring case. A
   * null str never matches and gives false.
   */
  private boolean containsIgnoreCase(String str, List<String> searchList) {
    for (String value : searchList) {
      if (value.equalsIgnoreCase(str)) {
        return true;
      }
    }
    return false;
  }
}
