/*
 * Gives the shared widget logic in BalanceWidgetProvider the 3x1 balance layout, which onUpdate
 * fills with stored balance data.
 */
package com.solmeza.nozerobalance.services;

import android.content.Context;
import android.widget.RemoteViews;

import com.solmeza.nozerobalance.R;

public class BalanceWidgetLarge extends BalanceWidgetProvider {

    @Override
    protected RemoteViews getLayoutView(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_balance_3x1);
    }

}
