package com.solmeza.nozerobalance.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.services.USSDService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * Singleton of helpers shared by screens and services: logging, dates, phone numbers, the SIM's
 * data for the server, payload compression and the pending log. It holds the application
 * context; DataProvider is reached only inside the methods that need it, because DataProvider's
 * own constructor asks for this instance.
 */
public class Utils {

    /**
     * Outside PROD the analytics SDKs are not started and showLogs, d and i write to logcat.
     */
    public static Mode MODE = Mode.DEV;

    /**
     * True while a phone call is going on; CallReceiver keeps it in step.
     */
    public static boolean sIsCalling = false;

    /**
     * True from dialling a USSD code until its reply or error has been handled; USSDService reads
     * dialogs only while it is set.
     */
    public static boolean sSentUssdRequest = false;

    private static final String TAG = "Utils";
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static Utils sInstance;
    private final Context mContext;

    private Utils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The first call builds the instance with that context's application context.
     */
    public static Utils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Utils(context);
        }
        return sInstance;
    }

    public static void showLogs(String message) {
        if (MODE != Mode.PROD) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    /**
     * Right to left for Persian and Pashto, left to right otherwise. Call it before the layout is
     * inflated.
     */
    public static void setLayoutDirection(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final String settingLan = Locale.getDefault().toString().substring(0, 2);
            if (settingLan.contains("fa") || settingLan.contains("ps")) {
                showLogs("LANGUAGE setLayoutDirection LAYOUT_DIRECTION_RTL");
                activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else {
                showLogs("LANGUAGE setLayoutDirection LAYOUT_DIRECTION_LTR");
                activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * 380 becomes "+380".
     */
    public static String convertCountryCode(int countryCode) {
        return "+" + countryCode;
    }

    /**
     * NAME: letters of any script, with spaces, hyphens and apostrophes after the first letter.
     * LOW_BALANCE: ASCII digits only.
     */
    public static boolean regExp(String text, Expressions expression) {
        return text.matches(expression.pattern);
    }

    public enum Expressions {
        NAME("\\p{L}[\\p{L} '\\-]*"),
        LOW_BALANCE("[0-9]+");

        private final String pattern;

        Expressions(String pattern) {
            this.pattern = pattern;
        }
    }

    /**
     * Accepts null.
     */
    public void d(String message) {
        if (MODE != Mode.PROD) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public void i(String message) {
        if (MODE != Mode.PROD) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    /**
     * Appends one entry to the pending log in Params.LOG_MESSAGE, which is a JSON array of
     * {"code": code, "time": getDateIntl(now), "message": msg}, oldest first. The screens
     * compress and send it with the log function and set it back to "" once the server has it.
     */
    public void setLog(String code, String msg) {
        DataProvider dataProvider = DataProvider.getInstance(mContext);
        Gson gson = new Gson();
        JsonArray entries = gson.fromJson((String) dataProvider.getParam(DataProvider.Params.LOG_MESSAGE), JsonArray.class);
        if (entries == null) {
            entries = new JsonArray();
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("code", code);
        entry.addProperty("time", getDateIntl(System.currentTimeMillis()));
        entry.addProperty("message", msg);
        entries.add(entry);
        dataProvider.setParam(DataProvider.Params.LOG_MESSAGE, gson.toJson(entries));
    }

    /**
     * Wire format of every compressed payload: the UTF-8 bytes of the text, gzipped, then Base64
     * (standard alphabet, padded, no line breaks). Reading it back is Base64-decode, gunzip,
     * UTF-8. Returns "" when compression fails.
     */
    public String compress(String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
            gzip.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            d(e.getMessage());
            return "";
        }
    }

    /**
     * Returns the number in E.164 form with its plus sign, e.g. "+380501234567", so converting an
     * already converted number gives it back unchanged. A number without a plus sign is read in
     * the SIM's country (Params.SIM_COUNTRY). "" and null give ""; a number that does not parse
     * or is not valid gives null.
     */
    public String convertPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        String simCountry = (String) DataProvider.getInstance(mContext).getParam(DataProvider.Params.SIM_COUNTRY);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, simCountry.toUpperCase(Locale.US));
            if (phoneUtil.isValidNumber(phoneNumber)) {
                return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
            d("convertPhoneNumber: " + e.getMessage());
        }
        return null;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in local time with ASCII digits, for the server and for cutting the
     * date apart by position.
     */
    public String getDateIntl(long milliseconds) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date(milliseconds));
    }

    /**
     * Same layout as getDateIntl, with the digits of the device language, for display.
     */
    public String getDate(long milliseconds) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * "07" gives the seventh entry of R.array.month.
     */
    public String getMonthFromNumber(String month) {
        String[] months = mContext.getResources().getStringArray(R.array.month);
        return months[Integer.parseInt(month) - 1];
    }

    /**
     * Describes the SIM in the stored SIM_SLOT and the network it is on, as a new map the caller
     * may add to: "sim_mcc", "sim_mnc", "sim_country" (ISO, lower case), "sim_operator_name",
     * "network_mcc", "network_mnc", "network_country", "network_operator_name". Values the phone
     * does not report are "". Also stores the SIM's country in Params.SIM_COUNTRY.
     */
    public HashMap<String, Object> getSimData() {
        TelephonyManager telephony = getSimTelephonyManager();
        String simOperator = valueOrEmpty(telephony.getSimOperator());
        String networkOperator = valueOrEmpty(telephony.getNetworkOperator());
        String simCountry = valueOrEmpty(telephony.getSimCountryIso());

        HashMap<String, Object> simData = new LinkedHashMap<>();
        simData.put("sim_mcc", mcc(simOperator));
        simData.put("sim_mnc", mnc(simOperator));
        simData.put("sim_country", simCountry);
        simData.put("sim_operator_name", valueOrEmpty(telephony.getSimOperatorName()));
        simData.put("network_mcc", mcc(networkOperator));
        simData.put("network_mnc", mnc(networkOperator));
        simData.put("network_country", valueOrEmpty(telephony.getNetworkCountryIso()));
        simData.put("network_operator_name", valueOrEmpty(telephony.getNetworkOperatorName()));

        DataProvider.getInstance(mContext).setParam(DataProvider.Params.SIM_COUNTRY, simCountry);
        d("SIM data: " + simData);
        return simData;
    }

    /**
     * The line number the SIM in SIM_SLOT reports, or "" when it reports none or reading it is
     * not permitted.
     */
    public String getSimNumber() {
        try {
            return valueOrEmpty(getSimTelephonyManager().getLine1Number());
        } catch (SecurityException e) {
            d(e.getMessage());
            return "";
        }
    }

    /**
     * The installation's id, kept in Params.UNIQUE_ID: the device's ANDROID_ID, or a random UUID
     * where the device has none.
     */
    public String getUniqueId() {
        DataProvider dataProvider = DataProvider.getInstance(mContext);
        String uniqueId = (String) dataProvider.getParam(DataProvider.Params.UNIQUE_ID);
        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = UUID.randomUUID().toString();
            }
            dataProvider.setParam(DataProvider.Params.UNIQUE_ID, uniqueId);
        }
        return uniqueId;
    }

    /**
     * True when services/USSDService is among the enabled accessibility services.
     */
    public boolean isAccessibilityEnabled() {
        ComponentName ussdService = new ComponentName(mContext, USSDService.class);
        String enabled = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled != null) {
            for (String service : enabled.split(":")) {
                if (ussdService.equals(ComponentName.unflattenFromString(service))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The TelephonyManager of the SIM in the stored SIM_SLOT; the default one when that slot has
     * no active subscription, it cannot be read, or the system gives no manager for it.
     */
    private TelephonyManager getSimTelephonyManager() {
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int slot = (int) DataProvider.getInstance(mContext).getParam(DataProvider.Params.SIM_SLOT);
            try {
                SubscriptionInfo sim = SubscriptionManager.from(mContext).getActiveSubscriptionInfoForSimSlotIndex(slot);
                if (sim != null) {
                    TelephonyManager simTelephony = telephony.createForSubscriptionId(sim.getSubscriptionId());
                    if (simTelephony != null) {
                        telephony = simTelephony;
                    }
                }
            } catch (SecurityException e) {
                d(e.getMessage());
            }
        }
        return telephony;
    }

    /**
     * The first three digits of an operator code such as "25501".
     */
    private static String mcc(String operator) {
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    /**
     * The digits after the MCC: "01" of "25501".
     */
    private static String mnc(String operator) {
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    private static String valueOrEmpty(String value) {
        return value != null ? value : "";
    }
}
