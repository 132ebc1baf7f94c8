/*
 * Tracks the phone's call state across broadcasts and reports each call's start, answer, end or
 * miss to a subclass through the abstract callbacks. onReceive keeps the dialled number from the
 * outgoing-call broadcast, maps a phone-state broadcast's state string to a TelephonyManager
 * constant and passes it to onCallStateChanged. That method compares the new state with the last
 * one kept in static fields, picks the callback from the pair, then records the new state.
 * Outgoing callbacks get whatever number was saved last, so they get the dialled one only if its
 * broadcast came before OFFHOOK.
 */
package com.solmeza.nozerobalance.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns PHONE_STATE and NEW_OUTGOING_CALL broadcasts into call events. The state is static
 * because the system makes a new receiver object for every broadcast.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    /**
     * Starting at IDLE makes the first RINGING or OFFHOOK seen count as a new call.
     */
    private static int sLastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date sCallStartTime;
    /**
     * Decides which end callback IDLE fires for a call that went OFFHOOK.
     */
    private static boolean sIsIncoming;
    private static String sSavedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            // The dialled number comes only with this broadcast; OFFHOOK later carries none.
            sSavedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        } else {
            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Any state string other than OFFHOOK or RINGING, a missing one included, is taken as
            // IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }
            onCallStateChanged(context, state, number);
        }
    }

    protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);

    /**
     * Incoming: IDLE -> RINGING, then OFFHOOK when answered, then IDLE. Outgoing: IDLE -> OFFHOOK
     * -> IDLE. A repeated state is ignored.
     */
    private void onCallStateChanged(Context context, int state, String number) {
        if (sLastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                sIsIncoming = true;
                sCallStartTime = new Date();
                // Kept because the OFFHOOK and IDLE branches ignore the number they are passed and
                // report this one.
                sSavedNumber = number;
                onIncomingCallReceived(context, number, sCallStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK straight from IDLE means the user dialled; OFFHOOK from RINGING means
                // the call was answered.
                if (sLastState != TelephonyManager.CALL_STATE_RINGING) {
                    sIsIncoming = false;
                    sCallStartTime = new Date();
                    onOutgoingCallStarted(context, sSavedNumber, sCallStartTime);
                } else {
                    sIsIncoming = true;
                    // The start is reset on answering: rung at 0 s, answered at 20 s, hung up at
                    // 80 s gives the ended callback a start of 20 s, so a 60 s call.
                    sCallStartTime = new Date();
                    onIncomingCallAnswered(context, sSavedNumber, sCallStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (sLastState == TelephonyManager.CALL_STATE_RINGING) {
                    // Rang and was never picked up.
                    onMissedCall(context, sSavedNumber, sCallStartTime);
                } else if (sIsIncoming) {
                    onIncomingCallEnded(context, sSavedNumber, sCallStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, sSavedNumber, sCallStartTime, new Date());
                }
                break;
        }
        // Stored after IDLE too, so the next call is judged from IDLE.
        sLastState = state;
    }
}
