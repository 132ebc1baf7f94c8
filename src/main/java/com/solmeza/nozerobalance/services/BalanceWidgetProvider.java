/*
 * Base class for the home-screen balance widgets: each size subclass supplies only a layout, and
 * this class fills it from stored data. onUpdate reads the saved balance checks, the user's number
 * and the low-balance threshold from DataProvider. It colours the balance by that threshold and
 * wires two taps: the container opens PreloaderActivity, and the update button sends the
 * operator's balance USSD code to ProcessUSSDService. onEnabled and onDisabled keep a shared
 * WIDGET_COUNT in step.
 */
package com.solmeza.nozerobalance.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.PreloaderActivity;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.model.TypeRequest;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;

public abstract class BalanceWidgetProvider extends AppWidgetProvider {

    @Override
    public void onDisabled(Context context) {
        // The system calls this when the last widget of this provider is removed. Each size
        // subclass is its own provider, so WIDGET_COUNT counts the sizes that have at least one
        // widget placed, not single widgets.
        int widgetCount = (int) DataProvider.getInstance(context).getParam(DataProvider.Params.WIDGET_COUNT);
        DataProvider.getInstance(context).setParam(DataProvider.Params.WIDGET_COUNT, --widgetCount);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first widget of this provider appears; this increment mirrors the
        // decrement in onDisabled.
        int widgetCount = (int) DataProvider.getInstance(context).getParam(DataProvider.Params.WIDGET_COUNT);
        DataProvider.getInstance(context).setParam(DataProvider.Params.WIDGET_COUNT, ++widgetCount);
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            // Stored data is read again for each widget id, so every widget shows the same balance
            // and number.
            DataProvider dataProvider = DataProvider.getInstance(context);
            int lowBalance = (int)dataProvider.getParam(DataProvider.Params.LOW_BALANCE);
            ArrayList<BalanceCheck> checks = dataProvider.getAllBalanceChecks();

            RemoteViews updateViews = getLayoutView(context);

            Intent intent = new Intent(context, PreloaderActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // MAIN with LAUNCHER, plus REORDER_TO_FRONT, makes the tap act like the launcher icon:
            // a running instance of the activity is brought forward instead of a second one being
            // started.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            updateViews.setOnClickPendingIntent(R.id.llContainer, PendingIntent.getActivity(context, 1003,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT));

            // With no stored checks, the widget keeps its layout's default texts and gets only the
            // open-app tap.
            if (checks == null || checks.isEmpty()) {
                manager.updateAppWidget(id, updateViews);
                continue;
            }

            // Only the first check in the list is displayed.
            BalanceCheck check = checks.get(0);

            String number = (String) dataProvider.getParam(DataProvider.Params.USER_NUMBER);
            updateViews.setTextViewText(R.id.tvPhoneNumber, Utils.getInstance(context).convertPhoneNumber(number));

            // The comparison is strict. With LOW_BALANCE at 10, a balance of 9 gives all three
            // texts the low-balance colour, while a balance of exactly 10 keeps the normal colour.
            if (check.getMainBalance().getValue() < lowBalance) {
                updateViews.setTextColor(R.id.tvBalance, ContextCompat.getColor(context, R.color.history_low_balance));
                updateViews.setTextColor(R.id.tvCurrency, ContextCompat.getColor(context, R.color.history_low_balance));
                updateViews.setTextColor(R.id.tvBalanceLabel, ContextCompat.getColor(context, R.color.history_low_balance));
            } else {
                updateViews.setTextColor(R.id.tvBalance, ContextCompat.getColor(context, R.color.balance_notification));
                updateViews.setTextColor(R.id.tvCurrency, ContextCompat.getColor(context, R.color.balance_notification));
                updateViews.setTextColor(R.id.tvBalanceLabel, ContextCompat.getColor(context, R.color.balance_notification));
            }

            updateViews.setTextViewText(R.id.tvBalance, String.valueOf(check.getMainBalance().getValue()));
            updateViews.setTextViewText(R.id.tvCurrency, check.getMainBalance().getCurrency());

            Intent refreshIntent = new Intent(context, ProcessUSSDService.class);
            Bundle bundle = new Bundle();

            String mo = (String) dataProvider.getParam(DataProvider.Params.MOBILE_OPERATOR);
            MobileOperator mobileOperator = new Gson().fromJson(mo, MobileOperator.class);
            if (mobileOperator != null) {
                String balanceUssd;
                if ((boolean) dataProvider.getParam(DataProvider.Params.IS_CONTRACT_NUMBER)) {
                    balanceUssd = mobileOperator.getContractBalanceUSSD();
                } else {
                    balanceUssd = mobileOperator.getBalanceUSSD();
                }
                bundle.putString("ussd_number", balanceUssd);
                bundle.putLong("delay", 0L);
                bundle.putInt("type_request", TypeRequest.BALANCE.ordinal());

                refreshIntent.putExtras(bundle);
                // CheckBalanceAlarm also uses request code 1004 with ProcessUSSDService. Android
                // treats intents that differ only in extras as one PendingIntent, so
                // FLAG_UPDATE_CURRENT replaces the extras with whichever set was written last.
                updateViews.setOnClickPendingIntent(R.id.ibUpdate, PendingIntent.getService(context, 1004,
                        refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                manager.updateAppWidget(id, updateViews);
            }
        }
    }

    /**
     * Each subclass returns a new RemoteViews for its own layout, and that layout must contain
     * every view id that onUpdate sets.
     */
    protected abstract RemoteViews getLayoutView(Context context);

}
