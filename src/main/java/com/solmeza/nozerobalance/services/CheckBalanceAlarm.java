/*
 * Schedules a one-off balance query. The constructor builds a PendingIntent that asks
 * ProcessUSSDService to run the given USSD code at once. start arms that intent in AlarmManager
 * after a delay, and cancel removes the alarm; both use the PendingIntent held in alarmIntent.
 */
package com.solmeza.nozerobalance.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.solmeza.nozerobalance.model.TypeRequest;
import com.solmeza.nozerobalance.utils.Utils;

public class CheckBalanceAlarm {

    private PendingIntent alarmIntent;
    private Context mContext;

    public CheckBalanceAlarm(Context context, String ussd) {
        mContext = context;
        Utils.getInstance(mContext).d("CheckBalanceAlarm: ussd = " + ussd);
        Intent intent = new Intent(mContext, ProcessUSSDService.class);

        Bundle bundle = new Bundle();
        bundle.putString("ussd_number", ussd);
        bundle.putLong("delay", 0L);
        bundle.putInt("type_request", TypeRequest.BALANCE.ordinal());

        intent.putExtras(bundle);

        // This shares request code 1004 and its target service with the widget refresh button, so
        // the two resolve to one PendingIntent, and this call replaces its extras.
        alarmIntent = PendingIntent.getService(mContext, 1004, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * time is a delay in milliseconds from now on the elapsed-realtime clock; for example, 60000
     * fires about a minute later. ELAPSED_REALTIME does not wake a sleeping device, so the alarm
     * may wait until the device wakes.
     */
    public void start(long time) {
        Utils.getInstance(mContext).d("CheckBalanceAlarm: start, time = " + time);

        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            // On Android M and later, the allow-while-idle form lets the alarm fire during Doze.
            // KitKat through Lollipop use exact timing, and older releases use plain set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + time, alarmIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + time, alarmIntent);
                } else {
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + time, alarmIntent);
                }
            }
        }

    }

    /**
     * If nothing matching alarmIntent is scheduled, the call has no effect.
     */
    public void cancel() {
        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            manager.cancel(alarmIntent);
        }
    }

}
