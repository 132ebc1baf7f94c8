/*
 * Sends every API call as one parameter map through a single service method and hands each outcome
 * to the caller's OnResponseListener through a handler bound to the main looper. Each public
 * method builds its map, function name and ticket first except in getTicket, adds its own fields,
 * and passes it to execute with the ApiFunctions value that picks how the reply is parsed. execute
 * enqueues the request, reads and parses the body, then posts deliver, which maps the reply's
 * status to one listener callback; transport failures go straight to onNoConnection. One shared
 * instance, built on the first getInstance call, holds the HTTP client, the service and the
 * handler.
 */
package com.solmeza.nozerobalance.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.utils.Utils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * APIClient that posts each call as a parameter map to the server address in R.string.server_url
 * and hands the parsed reply to the listener on the main thread. The reply's status picks the
 * callback: "0" is onResponse, each ConnectionError code its own failure callback.
 */
public class RetrofitRestClient implements APIClient {

    /**
     * Built on first use by getInstance and never replaced, so the context passed to later calls
     * is ignored.
     */
    private static RetrofitRestClient sInstance;

    /**
     * The application context is kept instead of the caller's, so this long-lived singleton does
     * not hold on to an Activity.
     */
    private final Context mContext;
    private final APIService mService;
    /**
     * Every listener callback is posted through this handler, so listeners run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private RetrofitRestClient(Context context) {
        mContext = context.getApplicationContext();
        // One CONNECTION_TIMEOUT, read as milliseconds, bounds connecting, reading and writing; a
        // request that runs past it ends in onFailure and so in onNoConnection.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
        // Retrofit rejects a base URL whose path does not end in "/", so the server_url resource
        // must keep that form or construction throws.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(mContext.getString(R.string.server_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mService = retrofit.create(APIService.class);
    }

    /**
     * synchronized so two threads making the first call cannot build two clients.
     */
    public static synchronized RetrofitRestClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RetrofitRestClient(context);
        }
        return sInstance;
    }

    @Override
    public void setLog(String ticket, String log, OnResponseListener onResponseListener) {
        // Later put calls go into the same map after function and ticket; a key equal to one of
        // those would replace it.
        Map<String, Object> params = params(FUNCTION_LOG, ticket);
        params.put(APIClientBuilder.PARAM_LOG, log);
        execute(ApiFunctions.LOG, params, onResponseListener);
    }

    @Override
    public void setBalance(String ticket, String balance, boolean manual, OnResponseListener onResponseListener) {
        Map<String, Object> params = params(FUNCTION_SET_BALANCE, ticket);
        params.put(APIClientBuilder.PARAM_BALANCE, balance);
        params.put(APIClientBuilder.PARAM_MANUAL, manual);
        execute(ApiFunctions.SET_BALANCE, params, onResponseListener);
    }

    @Override
    public void setLowBalance(String ticket, Boolean balance, OnResponseListener onResponseListener) {
        Map<String, Object> params = params(FUNCTION_SET_LOW_BALANCE, ticket);
        params.put(APIClientBuilder.PARAM_BALANCE, balance);
        execute(ApiFunctions.SET_LOW_BALANCE, params, onResponseListener);
    }

    @Override
    public void setUSSD(String ticket, String ussdCode, OnResponseListener onResponseListener) {
        Map<String, Object> params = params(FUNCTION_SET_USSD, ticket);
        params.put(APIClientBuilder.PARAM_USSD_CODE, ussdCode);
        execute(ApiFunctions.SET_USSD, params, onResponseListener);
    }

    @Override
    public void setUSSDResponse(String ticket, String ussdResponse, OnResponseListener onResponseListener) {
        Map<String, Object> params = params(FUNCTION_SET_USSD_RESPONSE, ticket);
        params.put(APIClientBuilder.PARAM_USSD_RESPONSE, ussdResponse);
        execute(ApiFunctions.SET_USSD_RESPONSE, params, onResponseListener);
    }

    @Override
    public void setTransfers(String ticket, String transfers, OnResponseListener onResponseListener) {
        Map<String, Object> params = params(FUNCTION_SET_TRANSFERS, ticket);
        params.put(APIClientBuilder.PARAM_TRANSFER, transfers);
        execute(ApiFunctions.SET_TRANSFERS, params, onResponseListener);
    }

    @Override
    public void setContacts(String ticket, String contacts, OnResponseListener onResponseListener) {
        Map<String, Object> params = params(FUNCTION_SET_CONTACTS, ticket);
        params.put(APIClientBuilder.PARAM_PHONE_BOOK, contacts);
        execute(ApiFunctions.SET_CONTACTS, params, onResponseListener);
    }

    @Override
    public void setContactSubscribe(String ticket, List contactIds, boolean status, OnResponseListener onResponseListener) {
        // The whole id list goes in as a single map value under PARAM_CONTACT_ID, together with
        // one status flag for all of the ids.
        execute(ApiFunctions.SET_CONTACT_SUBSCRIBE, contactParams(FUNCTION_SET_CONTACT_SUBSCRIBE, ticket, contactIds, status), onResponseListener);
    }

    @Override
    public void setContactBlock(String ticket, List contactIds, boolean status, OnResponseListener onResponseListener) {
        execute(ApiFunctions.SET_CONTACT_BLOCK, contactParams(FUNCTION_SET_CONTACT_BLOCK, ticket, contactIds, status), onResponseListener);
    }

    @Override
    public void setContactAlert(String ticket, List contactIds, boolean status, OnResponseListener onResponseListener) {
        execute(ApiFunctions.SET_CONTACT_ALERT, contactParams(FUNCTION_SET_CONTACT_ALERT, ticket, contactIds, status), onResponseListener);
    }

    @Override
    public void setInfo(String ticket, Map<String, Object> info, OnResponseListener onResponseListener) {
        Map<String, Object> params = params(FUNCTION_SET_INFO, ticket);
        // putAll runs after params, so an info entry with the function or ticket key overwrites
        // the value set by params.
        params.putAll(info);
        execute(ApiFunctions.SET_INFO, params, onResponseListener);
    }

    @Override
    public void setError(String ticket, Map<String, Object> error, OnResponseListener onResponseListener) {
        Map<String, Object> params = params(FUNCTION_SET_ERROR, ticket);
        // Same order as setInfo: an error entry with the function or ticket key replaces that
        // value.
        params.putAll(error);
        execute(ApiFunctions.SET_ERROR, params, onResponseListener);
    }

    /**
     * The only call without a ticket: the server gives one for the unique id. The SIM data map
     * may be null.
     */
    @Override
    public void getTicket(String appVersion, String uniqueId, Map<String, Object> simData, OnResponseListener onResponseListener) {
        // No ticket key is added here, unlike every other call.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(APIClientBuilder.PARAM_FUNCTION, FUNCTION_GET_TICKET);
        params.put(APIClientBuilder.PARAM_APP_VERSION, appVersion);
        params.put(APIClientBuilder.PARAM_UNIQUE_ID, uniqueId);
        // With null SIM data, the request holds only the function, the app version and the unique
        // id.
        if (simData != null) {
            params.putAll(simData);
        }
        execute(ApiFunctions.GET_TICKET, params, onResponseListener);
    }

    @Override
    public void getTemplates(String ticket, String language, OnResponseListener onResponseListener) {
        Map<String, Object> params = params(FUNCTION_GET_TEMPLATES, ticket);
        params.put(APIClientBuilder.PARAM_LANGUAGE, language);
        execute(ApiFunctions.GET_TEMPLATES, params, onResponseListener);
    }

    @Override
    public void topUp(String ticket, String amount, String phone, OnResponseListener onResponseListener) {
        Map<String, Object> params = params(FUNCTION_TOP_UP, ticket);
        params.put(APIClientBuilder.PARAM_AMOUNT, amount);
        params.put(APIClientBuilder.PARAM_PHONE_NUMBER, phone);
        execute(ApiFunctions.TOP_UP, params, onResponseListener);
    }

    @Override
    public void getInvites(String ticket, OnResponseListener onResponseListener) {
        execute(ApiFunctions.GET_INVITES, params(FUNCTION_GET_INVITES, ticket), onResponseListener);
    }

    @Override
    public void confirmEmail(String ticket, String code, OnResponseListener onResponseListener) {
        Map<String, Object> params = params(FUNCTION_CONFIRM_EMAIL, ticket);
        params.put(APIClientBuilder.PARAM_EMAIL_CODE, code);
        execute(ApiFunctions.CONFIRM_EMAIL, params, onResponseListener);
    }

    @Override
    public void requestEmailConfirmation(String ticket, OnResponseListener onResponseListener) {
        execute(ApiFunctions.REQUEST_EMAIL_CONFIRMATION, params(FUNCTION_REQUEST_EMAIL_CONFIRMATION, ticket), onResponseListener);
    }

    @Override
    public void checkEmailConfirmation(String ticket, OnResponseListener onResponseListener) {
        execute(ApiFunctions.CHECK_EMAIL_CONFIRMATION, params(FUNCTION_CHECK_EMAIL_CONFIRMATION, ticket), onResponseListener);
    }

    @Override
    public void deleteAccount(String ticket, OnResponseListener onResponseListener) {
        execute(ApiFunctions.DELETE_ACCOUNT, params(FUNCTION_DELETE_ACCOUNT, ticket), onResponseListener);
    }

    @Override
    public void getTopupInfo(String ticket, String phone, OnResponseListener onResponseListener) {
        Map<String, Object> params = params(FUNCTION_GET_TOPUP_INFO, ticket);
        params.put(APIClientBuilder.PARAM_PHONE_NUMBER, phone);
        execute(ApiFunctions.GET_TOPUP_INFO, params, onResponseListener);
    }

    /**
     * LinkedHashMap keeps insertion order, so function and ticket always lead the map and its
     * logged form.
     */
    private Map<String, Object> params(String function, String ticket) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(APIClientBuilder.PARAM_FUNCTION, function);
        params.put(APIClientBuilder.PARAM_TICKET, ticket);
        return params;
    }

    /**
     * Shared by the subscribe, block and alert calls, which differ only in the function constant.
     */
    private Map<String, Object> contactParams(String function, String ticket, List contactIds, boolean status) {
        Map<String, Object> params = params(function, ticket);
        params.put(APIClientBuilder.PARAM_CONTACT_ID, contactIds);
        params.put(APIClientBuilder.PARAM_STATUS, status);
        return params;
    }

    /**
     * Posts the map in the background; the request map itself is what the failure callbacks get
     * back, so a caller can repeat the call from it.
     */
    private void execute(final ApiFunctions function, final Map<String, Object> params, final OnResponseListener listener) {
        // Logs the whole map, including the ticket and any payload, through Utils.d.
        Utils.getInstance(mContext).d("Request: " + params);
        mService.execute(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx reply or a missing body leaves body null, which deliver reports as
                // onServerError rather than onNoConnection.
                String body = null;
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        // A body that cannot be read is treated the same as a missing one.
                        body = null;
                    }
                }
                Utils.getInstance(mContext).d("Response " + function + ": " + body);
                // The parser is chosen by function; a null body skips parsing and passes null on
                // to deliver.
                final StandardResponse result = body == null ? null : JsonParser.getInstance().restoreObject(function, body);
                // Parsing happens before the post, so the Runnable only dispatches the finished
                // result.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(function, params, result, listener);
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Covers transport problems such as timeouts or an unreachable host; the listener
                // gets back the original request map, not a response.
                Utils.getInstance(mContext).d("No connection for " + function + ": " + t);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNoConnection(function, params);
                    }
                });
            }
        });
    }

    /**
     * A reply that could not be read, has no status, or says "0" without its data is a server
     * error.
     */
    private void deliver(ApiFunctions function, Map<String, Object> params, StandardResponse response, OnResponseListener listener) {
        // Nothing usable came back, so the request map is returned instead of the response.
        if (response == null || response.getStatus() == null) {
            listener.onServerError(function, params);
            return;
        }
        // For example, status "0" maps to NO_ERROR and goes to onResponse, while a status no case
        // names falls through to default and onServerError.
        switch (ConnectionError.getConnectionError(response.getStatus())) {
            case NO_ERROR:
                // The status alone is not enough: a "0" reply without its data still counts as a
                // server error.
                if (response.isEmpty()) {
                    listener.onServerError(function, params);
                } else {
                    listener.onResponse(function, response);
                }
                break;
            // A NO_INTERNET status from the server takes the same callback as a transport failure.
            case NO_INTERNET:
                listener.onNoConnection(function, params);
                break;
            // Callbacks differ in what they receive: M000 and NO_INTERNET get the request map,
            // M003 and M004 the parsed response, M001 and M002 only the function, and M005 and
            // M006 nothing.
            case M000:
                listener.onTicketTimeout(function, params);
                break;
            case M001:
                listener.onUpdateApp(function);
                break;
            case M002:
                listener.onBlacklist(function);
                break;
            case M003:
                listener.onUnsupportedOperator(function, response);
                break;
            case M004:
                listener.onTopUpError(function, response);
                break;
            case M005:
                listener.onEmailConfirmed();
                break;
            case M006:
                listener.onEmailConfirmError();
                break;
            default:
                listener.onServerError(function, params);
                break;
        }
    }
}
