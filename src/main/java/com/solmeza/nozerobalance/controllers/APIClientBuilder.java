/*
 * Holds the parameter key names used in server requests and hands out one shared APIClient. The
 * first call to build creates the client through RetrofitRestClient.getInstance, and every later
 * call returns that same object.
 */
package com.solmeza.nozerobalance.controllers;

import android.content.Context;

public class APIClientBuilder {
    public static final String PARAM_FUNCTION = "function";
    public static final String PARAM_UNIQUE_ID = "unique_id";
    public static final String PARAM_PHONE_NUMBER = "phone";
    public static final String PARAM_STATUS = "status";

    public static final String PARAM_LOG = "logs";
    public static final String PARAM_BALANCE = "balance";
    /**
     * Key names differ from the constant names: the USSD code is sent as "value", the FCM id as
     * "gcm_registration_id" and the email code as "refId".
     */
    public static final String PARAM_USSD_CODE = "value";
    public static final String PARAM_USSD_RESPONSE = "ussd_request";
    public static final String PARAM_TRANSFER = "transfers";
    public static final String PARAM_PHONE_BOOK = "phone_book";
    public static final String PARAM_CONTACT_ID = "contact_ids";
    public static final String PARAM_APP_VERSION = "app_version";
    public static final String PARAM_FCM_ID = "gcm_registration_id";
    public static final String PARAM_INSTALLATION = "installation";
    public static final String PARAM_SKIP = "skip";
    public static final String PARAM_LANGUAGE = "language";
    public static final String PARAM_USSD_TYPE = "type";
    public static final String PARAM_TICKET = "ticket";
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_EMAIL_CODE = "refId";
    public static final String PARAM_MANUAL = "manual";
    public static final String PARAM_HASH = "hash";

    /**
     * A single static instance is shared by all callers of build.
     */
    private static APIClient instance;

    /**
     * The context is used only on the first call, which creates the instance. The null check is
     * not synchronized.
     */
    public static APIClient build(Context context) {
        if (instance == null) {
            instance = RetrofitRestClient.getInstance(context);
        }
        return instance;
    }
}
