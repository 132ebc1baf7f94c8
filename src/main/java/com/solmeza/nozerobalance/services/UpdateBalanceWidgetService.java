/*
 * Redraws every requested home-screen balance widget from stored data and then stops itself. For
 * each widget id it picks a layout from the widget's minimum width. It wires a tap on the body to
 * open PreloaderActivity. When a balance check is stored, it fills in the phone number, the amount
 * and the currency, colouring them by the low-balance threshold. The refresh button is wired to
 * start ProcessUSSDService with the operator's balance code and no delay.
 */
package com.solmeza.nozerobalance.services;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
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

public class UpdateBalanceWidgetService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // Expects the caller to supply the widget ids in the standard AppWidgetManager extra.
        int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        for (int appWidgetId : ids) {
            // The same stored values are read again for each widget.
            DataProvider dataProvider = DataProvider.getInstance(this);
            Integer lowBalance = (Integer) dataProvider.getParam(DataProvider.Params.LOW_BALANCE);
            ArrayList<BalanceCheck> checks = dataProvider.getAllBalanceChecks();
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // The layout is sized from the minimum width in dp that the launcher reports for this
            // widget.
            RemoteViews views = getRemoteViews(this,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));

            // NEW_TASK is required to start an activity from a service. REORDER_TO_FRONT brings an
            // existing instance forward instead of stacking a new one.
            Intent startIntent = new Intent(this, PreloaderActivity.class);
            startIntent.setAction(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // A fixed request code with FLAG_UPDATE_CURRENT means all widgets share one
            // PendingIntent.
            views.setOnClickPendingIntent(R.id.llContainer, PendingIntent
                    .getActivity(this, 1003, startIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Only the first stored check is shown. With none, the widget keeps its layout
            // defaults and only the launch click is set.
            if (checks != null && !checks.isEmpty()) {
                BalanceCheck balance = checks.get(0);

                String phone = (String) dataProvider.getParam(DataProvider.Params.USER_NUMBER);
                Utils.getInstance(this).d("WidgetExample, balance = " + balance);

                views.setTextViewText(R.id.tvPhoneNumber,
                        Utils.getInstance(this).convertPhoneNumber(phone));

                // A main balance strictly below the threshold is drawn in the low-balance colour.
                // For example, with a threshold of 10, a balance of 9 is highlighted and a balance
                // of 10 is not.
                if (balance.getMainBalance().getValue() < lowBalance) {
                    views.setTextColor(R.id.tvBalance, ContextCompat.getColor(this, R.color.history_low_balance));
                    views.setTextColor(R.id.tvCurrency, ContextCompat.getColor(this, R.color.history_low_balance));
                    views.setTextColor(R.id.tvBalanceLabel, ContextCompat.getColor(this, R.color.history_low_balance));
                } else {
                    views.setTextColor(R.id.tvBalance, ContextCompat.getColor(this, R.color.balance_notification));
                    views.setTextColor(R.id.tvCurrency, ContextCompat.getColor(this, R.color.balance_notification));
                    views.setTextColor(R.id.tvBalanceLabel, ContextCompat.getColor(this, R.color.balance_notification));
                }
                views.setTextViewText(R.id.tvBalance, String.valueOf(balance.getMainBalance().getValue()));
                views.setTextViewText(R.id.tvCurrency, balance.getMainBalance().getCurrency());

                // Extras match the ones SmsReceiver sends, but with a delay of 0 so a tap starts
                // the request immediately.
                Intent serviceUSSD = new Intent(this, ProcessUSSDService.class);
                Bundle bundle = new Bundle();

                String operatorDataNew = (String) dataProvider.getParam(DataProvider.Params.MOBILE_OPERATOR);
                Gson gson = new Gson();
                MobileOperator operator = gson.fromJson(operatorDataNew, MobileOperator.class);
                if (operator != null) {
                    String text;
                    if ((Boolean) dataProvider.getParam(DataProvider.Params.IS_CONTRACT_NUMBER)) {
                        text = operator.getContractBalanceUSSD();
                    } else {
                        text = operator.getBalanceUSSD();
                    }
                    bundle.putString("ussd_number", text);
                    // A delay of 0 runs the request at once.
                    bundle.putLong("delay", 0L);
                    bundle.putInt("type_request", TypeRequest.BALANCE.ordinal());

                    serviceUSSD.putExtras(bundle);

                    // Request code 1004 with FLAG_UPDATE_CURRENT, so the latest extras replace
                    // earlier ones for every widget.
                    views.setOnClickPendingIntent(R.id.ibUpdate, PendingIntent.getService(this, 1004,
                            serviceUSSD, PendingIntent.FLAG_UPDATE_CURRENT));
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            } else {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
        // The work is finished in one pass. START_NOT_STICKY keeps the system from restarting the
        // service after it is killed.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    private RemoteViews getRemoteViews(Context context, int minWidth, int minHeight) {
        RemoteViews remoteViews;
        // 1 to 3 cells get matching layouts, 4 or 5 share the widest layout, and 6 or more fall
        // back to 2x1. getCellsForSize never returns less than 1.
        int columns = getCellsForSize(minWidth);
        Utils.getInstance(context).d("getRemoteViews, columns: " + columns + " minWidth: " + minWidth);
        switch (columns) {
            case 1:
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_balance_1x1);
                break;
            case 2:
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_balance_2x1);
                break;
            case 3:
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_balance_3x1);
                break;
            case 4:
            case 5:
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_balance_4x1);
                break;
            default:
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_balance_2x1);
                break;
        }
        return remoteViews;
    }

    // Number of home screen cells that the given width in dp occupies.
    private static int getCellsForSize(int size) {
        // Finds the smallest n with 80n − 30 ≥ size and returns n − 1. For example, size 250 fails
        // at n = 2 (130) and n = 3 (210) and stops at n = 4 (290), so it returns 3. Sizes up to
        // 130 return 1.
        int n = 2;
        while (80 * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }
}
