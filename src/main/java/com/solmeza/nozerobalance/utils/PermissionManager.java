/*
 * Collects six yes-or-no states into an ordered map keyed by fixed strings. Three come from
 * runtime permission checks through ContextCompat, accessibility comes from Utils, and the
 * notification flag and widget count come from DataProvider settings.
 */
package com.solmeza.nozerobalance.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;

public class PermissionManager {
    /**
     * These six constants are the keys of the map that getPermissions returns.
     */
    private static final String PERM_CONTACTS = "contacts_permission";
    private static final String PERM_ACCESSIBILITY = "accessibility_permission";
    private static final String PERM_LOCATION = "location_permission";
    private static final String PERM_PHONE = "phone_permission";
    private static final String ENABLED_NOTIFICATION = "notification_status";
    private static final String ENABLED_WIDGET = "widget_status";

    public Map<String, Boolean> getPermissions(Context context) {
        boolean contacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        boolean userlocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean phone = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean accessibility = Utils.getInstance(context).isAccessibilityEnabled();

        // The casts depend on getParam returning a Boolean (default true) for this key and an
        // Integer (default 0) for WIDGET_COUNT.
        boolean notification = (boolean) DataProvider.getInstance(context).getParam(DataProvider.Params.IS_ENABLE_BALANCE_NOTIFICATIONS);
        int widgetCount = (int) DataProvider.getInstance(context).getParam(DataProvider.Params.WIDGET_COUNT);
        // Any positive count means a widget is placed; for example, 2 gives true and 0 gives
        // false.
        boolean widget = widgetCount > 0;

        // LinkedHashMap keeps insertion order, so anything iterating the map sees the keys in the
        // order they are put; the capacity of 6 matches the number of entries.
        Map<String, Boolean> values = new LinkedHashMap<>(6);
        values.put(PERM_CONTACTS, contacts);
        values.put(PERM_ACCESSIBILITY, accessibility);
        values.put(PERM_LOCATION, userlocation);
        values.put(PERM_PHONE, phone);
        values.put(ENABLED_NOTIFICATION, notification);
        values.put(ENABLED_WIDGET, widget);
        return values;
    }
}
