/*
 * Posts or removes a persistent status-bar notification showing the main balance of the first
 * balance check stored in DataProvider. show reads the checks, and showNotification picks the
 * colour, the large icon and a small icon whose level or resource encodes the amount, then posts
 * under a fixed id; hide cancels that same id. Tapping the notification opens PreloaderActivity,
 * and a Refresh action broadcasts to BalanceNotificationReceiver. On Android O and later, the
 * channel is created before each post.
 */
package com.solmeza.nozerobalance.model.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.PreloaderActivity;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.services.BalanceNotificationReceiver;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.ArrayList;

public class BalanceNotification {

    /**
     * notify and cancel share this id, so hide removes exactly the notification that show posted.
     */
    private static final int BALANCE_NOTIFICATION_ID = 1000;

    private Context mContext;

    public BalanceNotification(Context context) {
        mContext = context;
    }

    public void setEnabled(boolean isEnabled) {
        if (isEnabled) {
            show();
        }
        else {
            hide();
        }
    }

    public void show() {
        // With a null context, both show and hide do nothing.
        if (mContext != null) {
            DataProvider dataProvider = DataProvider.getInstance(mContext);
            ArrayList<BalanceCheck> balances = dataProvider.getAllBalanceChecks();
            if (balances != null && balances.size() > 0) {
                // Only the first check is shown; a null or empty list posts nothing.
                BalanceCheck mainBalance = balances.get(0);
                if (mainBalance != null) {
                    showNotification(mainBalance);
                }
            }
        }

    }

    public void hide() {
        if (mContext != null) {
            NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(BALANCE_NOTIFICATION_ID);
        }
    }

    private void showNotification(BalanceCheck balance) {
        Utils.getInstance(mContext).d("Show notification balance: " + balance);

        // The cast truncates toward zero, so 150.9 becomes 150 and -0.5 becomes 0, which then
        // takes the zero-balance icon.
        int value = (int)balance.getMainBalance().getValue();

        Intent mainIntent = new Intent(mContext, PreloaderActivity.class);
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request codes 1003 here and 1004 below keep the two pending intents apart;
        // FLAG_UPDATE_CURRENT reuses a matching existing one with the new intent data.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 1003, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(mContext,"my_channel_id_01");

        Bitmap b;
        // The cast expects an Integer, which the comparison unboxes against the float balance; a
        // balance below it selects the low-balance colour and the red icon.
        Integer lowBalance = (Integer)DataProvider.getInstance(mContext).getParam(DataProvider.Params.LOW_BALANCE);
        if (balance.getMainBalance().getValue() < lowBalance) {
            nBuilder.setColor(ContextCompat.getColor(mContext, R.color.low_balance_notification));
            b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.plus_icon_red);
        }
        else {
            nBuilder.setColor(ContextCompat.getColor(mContext, R.color.balance_notification));
            b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.plus_icon);
        }

        // The large icon is skipped on API 21 to 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            nBuilder.setLargeIcon(b);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // level of the level-list icon that shows the balance
            if (value < 0) {
                // Levels above 10000 mark special cases: 10003 for negative, 10004 for zero, 10001
                // for 10000 to 10999, and 10002 for 11000 and up.
                value = 10000 + 3;
            } else if (value == 0) {
                value = 10000 + 4;
            } else if (value > 200){
                if (value < 10000) {
                    // Rounds down to the hundred and adds one, so 1234 becomes 1201; values 1 to
                    // 200 keep their own level.
                    value = value / 100 * 100 + 1;
                } else if (value < 11000) {
                    value = 10000 + 1;
                } else {
                    value = 10000 + 2;
                }

            }
            nBuilder.setSmallIcon(R.drawable.ics_balance_notification_inter, value);

        } else {
            // index into the icon array that shows the balance
            TypedArray icons = mContext.getResources().obtainTypedArray(R.array.icons_ids_inter);
            // The last entries of the array serve the special cases: the last for negative, third
            // from last for 10000 to 10999, second from last for 11000 and up; zero uses index 0.
            if (value < 0) {
                value = icons.length() - 1;
            } else if (value == 0) {
                value = 0;

            } else if (value > 200){
                if (value < 10000) {
                    // Indexes 1 to 200 map one to one, then one slot per hundred follows: 1234
                    // gives 199 + 12 = 211.
                    value = 200 - 1 + value / 100;
                } else if (value < 11000) {
                    value = icons.length() - 3;
                } else {
                    value = icons.length() - 2;
                }

            }
           // Yields -1 if the array has no resource at that index.
           int res = icons.getResourceId(value, -1);
            // The TypedArray must be recycled once the id has been read.
            icons.recycle();

            nBuilder.setSmallIcon(res);

        }



        nBuilder.setContentTitle(mContext.getString(R.string.app_name));
        // Commas become dots, so a locale that writes decimals with a comma still shows a dot.
        nBuilder.setContentText(String.format(mContext.getString(R.string.price_main_balance), balance.getMainBalance().getValue(), "").replace(",", "."));
        nBuilder.setWhen(System.currentTimeMillis());
        // Ongoing keeps the user from swiping the notification away.
        nBuilder.setOngoing(true);
        nBuilder.setContentIntent(pIntent);
        // Refresh checks the balance now through BalanceNotificationReceiver.
        PendingIntent checkIntent = PendingIntent.getBroadcast(mContext, 1004,
                new Intent(mContext, BalanceNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        nBuilder.addAction(R.drawable.plus_icon, mContext.getString(R.string.refresh), checkIntent);
        nBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Notification notification = nBuilder.build();
        NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Required on API 26 and later before posting to my_channel_id_01; repeated calls keep a
        // single channel with that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "My Notifications";
            String description = "Channel description";
            int importance = NotificationManager.IMPORTANCE_MAX;
            NotificationChannel mChannel = new NotificationChannel("my_channel_id_01", name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            // Durations in milliseconds alternate between off and on: wait 0, vibrate 1000, pause
            // 500, vibrate 1000.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            nm.createNotificationChannel(mChannel);
        }

        nm.notify(BALANCE_NOTIFICATION_ID, notification);

    }

}
