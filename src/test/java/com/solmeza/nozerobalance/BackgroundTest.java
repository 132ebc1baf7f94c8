/*
 * Exercises the ways the balance reaches the user outside the app and the phone events that start
 * a new check. Each test configures a simulated phone with a SIM operator, a number and a starting
 * balance, then changes the balance on the stub network. It then fires an outside trigger: a
 * notification action, a widget click, an SMS broadcast or a call-state broadcast. Finally it
 * waits until the stored checks, the notification text or the widget view show the new value. The
 * stub network's dialled list and DataProvider's stored balance checks are the shared state the
 * assertions read.
 */
package com.solmeza.nozerobalance;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.activities.PreloaderActivity;
import com.solmeza.nozerobalance.activities.WidgetsActivity;
import com.solmeza.nozerobalance.services.BalanceWidgetLarge;
import com.solmeza.nozerobalance.services.BalanceWidgetMedium;
import com.solmeza.nozerobalance.services.BalanceWidgetSmall;
import com.solmeza.nozerobalance.services.BalanceWidgetXLarge;
import com.solmeza.nozerobalance.utils.DataProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import stubs.phone.UssdNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The balance outside the app (notification, widgets) and the checks the phone's events start. */
public class BackgroundTest extends AppRun {
    /**
     * The number the stub network keys balances by, so each setBalance call for it changes what
     * the next check reads.
     */
    private static final String NUMBER = "+380501234567";

    /**
     * Takes the first notification the shadow manager holds, so the tests rely on the balance
     * notification being the only or first one; null means none is shown.
     */
    private static Notification notification(UssdPhone phone) {
        List<Notification> shown = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    /**
     * An empty string for no notification lets a runUntil condition wait for its removal;
     * String.valueOf turns a missing text into "null" instead of throwing.
     */
    private static String notificationText(UssdPhone phone) {
        Notification shown = notification(phone);
        return shown == null ? "" : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * A starting balance of 42.5 shows as "Balance: 42.50 ", with the trailing space kept as the
     * text stands; setting 30 and sending the refresh action must bring "Balance: 30.00 ".
     */
    @Test
    public void notificationShowsTheNewestBalanceAfterEachCheckItsRefreshStartsUntilSwitchedOff() throws Exception {
        UssdPhone phone = UssdPhone.configured(SIM_OPERATOR, NUMBER, 42.5);
        assertEquals("Balance: 42.50 ", notificationText(phone));

        phone.network.setBalance(NUMBER, 30);
        // The first action is the refresh one, confirmed by its title before its PendingIntent is
        // sent.
        Notification.Action refresh = notification(phone).actions[0];
        assertEquals(phone.app.getString(R.string.refresh), refresh.title.toString());
        refresh.actionIntent.send();
        phone.runUntil(() -> notificationText(phone).equals("Balance: 30.00 "), 20000);

        set(phone.app, DataProvider.Params.IS_ENABLE_BALANCE_NOTIFICATIONS, false);
        // After the setting is switched off, the refresh action taken from the still-shown
        // notification must end with no notification at all.
        notification(phone).actions[0].actionIntent.send();
        phone.runUntil(() -> notificationText(phone).isEmpty(), 20000);
    }

    /**
     * A balance of 4.0 sits below the LOW_BALANCE limit of 5, so every size must draw it in the
     * low-balance color.
     */
    @Test
    public void widgetsOfEverySizeShowTheBalanceOpenTheAppAndRefresh() throws Exception {
        UssdPhone phone = UssdPhone.configured(SIM_OPERATOR, NUMBER, 4.0);
        set(phone.app, DataProvider.Params.LOW_BALANCE, 5);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(phone.app));
        List<Class<? extends AppWidgetProvider>> sizes = Arrays.asList(BalanceWidgetSmall.class,
                BalanceWidgetMedium.class, BalanceWidgetLarge.class, BalanceWidgetXLarge.class);
        int low = ContextCompat.getColor(phone.app, R.color.history_low_balance);
        // Keeps the id of the last widget created, the XLarge one, for the clicks that follow the
        // loop.
        int id = 0;
        for (Class<? extends AppWidgetProvider> size : sizes) {
            id = widgets.createWidget(size, R.layout.widget_balance_1x1);
            View widget = widgets.getViewFor(id);
            TextView balance = widget.findViewById(R.id.tvBalance);
            // The class name is the failure message, so a broken size names itself; widgets show
            // "4.0" where the notification shows two decimals.
            assertEquals(size.getSimpleName(), "4.0", balance.getText().toString());
            assertEquals(low, balance.getCurrentTextColor());
        }

        View widget = widgets.getViewFor(id);
        widget.findViewById(R.id.llContainer).performClick();
        // Runs the pending work the click queued, so the started activity can be looked up.
        phone.pump();
        assertNotNull(phone.startedActivity(PreloaderActivity.class));
        phone.network.setBalance(NUMBER, 8);
        widget.findViewById(R.id.ibUpdate).performClick();
        // A second stored check shows the widget's refresh went through to a full balance check.
        phone.runUntil(() -> DataProvider.getInstance(phone.app).getAllBalanceChecks().size() == 2, 20000);
        assertEquals("8.0", ((TextView) widgets.getViewFor(id).findViewById(R.id.tvBalance)).getText().toString());

        WidgetsActivity preview = Robolectric.buildActivity(WidgetsActivity.class).setup().get();
        // The widgets preview screen reads the same newest balance, 8.0, into its fourth sample.
        assertEquals("8.0", text(preview, R.id.tvBalance4));
    }

    /**
     * Operator 310260 is set up with three codes (as ConfiguringTest asserts: *686#, *100#,
     * *101#). subList(3, 5) therefore skips them and holds exactly the codes the two widget
     * refreshes dialled.
     */
    @Test
    public void widgetRefreshOfAContractNumberDialsTheContractBalanceCode() throws Exception {
        UssdPhone phone = UssdPhone.configured("310260", "+12025550123", 9.0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(phone.app));
        int id = widgets.createWidget(BalanceWidgetMedium.class, R.layout.widget_balance_2x1);
        DataProvider data = DataProvider.getInstance(phone.app);
        phone.network.setBalance("+12025550123", 6);

        widgets.getViewFor(id).findViewById(R.id.ibUpdate).performClick();
        phone.runUntil(() -> data.getAllBalanceChecks().size() == 2, 20000);
        widgets.getViewFor(id).findViewById(R.id.ibUpdate).performClick();
        phone.runUntil(() -> data.getAllBalanceChecks().size() == 3, 20000);
        assertEquals(Arrays.asList("*101#", "*101#"), phone.network.getDialled().subList(3, 5));
    }

    /**
     * Idles the main looper after each broadcast so the receiver handles OFFHOOK before IDLE
     * arrives.
     */
    private static void callState(UssdPhone phone, String state) {
        phone.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    /**
     * An SMS from the operator's sender starts a check, and the ended call to *111# (the balance
     * code this operator is configured with) starts no service. An ended call to an ordinary
     * number starts a check that stores 35.
     */
    @Test
    public void operatorSmsAndTheEndOfAnOutgoingCallStartChecksButTheAppsOwnUssdCallDoesNot() throws Exception {
        UssdPhone phone = UssdPhone.configured(SIM_OPERATOR, NUMBER, 42.5);
        DataProvider data = DataProvider.getInstance(phone.app);
        phone.network.setBalance(NUMBER, 40);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        phone.app.sendBroadcast(sms.putExtra("pdus", new Object[]{UssdNetwork.smsPdu("111", "Your balance was topped up")}));
        phone.runUntil(() -> data.getAllBalanceChecks().size() == 2, 30000);

        // Counts started services before the app's own code is dialled, so an unchanged count
        // proves no check service was started.
        int started = phone.startedServices.size();
        phone.app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "*111#"));
        callState(phone, TelephonyManager.EXTRA_STATE_OFFHOOK);
        callState(phone, TelephonyManager.EXTRA_STATE_IDLE);
        phone.pump();
        assertEquals(started, phone.startedServices.size());

        phone.network.setBalance(NUMBER, 35);
        phone.app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+380671112233"));
        callState(phone, TelephonyManager.EXTRA_STATE_OFFHOOK);
        callState(phone, TelephonyManager.EXTRA_STATE_IDLE);
        phone.runUntil(() -> data.getAllBalanceChecks().size() == 3, 20000);
        // Index 0 is the newest check, as the other tests also read it.
        assertEquals(35, data.getAllBalanceChecks().get(0).getMainBalance().getValue(), 0.001);
    }
}
