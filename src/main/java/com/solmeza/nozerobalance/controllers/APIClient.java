/*
 * Declares every server call the app can make as an asynchronous method. None returns a value;
 * each result arrives through the OnResponseListener passed last. The FUNCTION_ constants hold the
 * call names, and the fixed timeout is shared by implementations. APIClientBuilder supplies the
 * single implementation, and getTicket is the one call that does not need a ticket.
 */
package com.solmeza.nozerobalance.controllers;

import java.util.List;
import java.util.Map;

/**
 * Each method but getTicket takes the session ticket as its first argument, and the FUNCTION_
 * constants hold the names of the server calls.
 */
public interface APIClient {
    /**
     * The value is in milliseconds: 10 * 1000 gives 10000 ms.
     */
    int CONNECTION_TIMEOUT = 10 * 1000; // 10 seconds

    /**
     * The constant names do not always match the text they hold: FUNCTION_GET_TOPUP_INFO holds
     * "get_top_up_info".
     */
    String FUNCTION_LOG = "log";
    String FUNCTION_SET_BALANCE = "set_balance";
    String FUNCTION_SET_LOW_BALANCE = "set_low_balance";
    String FUNCTION_SET_USSD = "set_ussd";
    String FUNCTION_SET_USSD_RESPONSE = "set_ussd_response";
    String FUNCTION_SET_TRANSFERS = "set_transfers";
    String FUNCTION_SET_CONTACTS = "set_contacts";
    String FUNCTION_SET_INFO = "set_info";
    String FUNCTION_SET_ERROR = "set_error";
    String FUNCTION_SET_CONTACT_SUBSCRIBE = "set_contact_subscribe";
    String FUNCTION_SET_CONTACT_BLOCK = "set_contact_block";
    String FUNCTION_SET_CONTACT_ALERT = "set_contact_alert";
    String FUNCTION_GET_TICKET = "get_ticket";
    String FUNCTION_GET_TEMPLATES = "get_templates";
    String FUNCTION_TOP_UP = "top_up";
    String FUNCTION_GET_INVITES = "get_invites";
    String FUNCTION_CONFIRM_EMAIL = "confirm_email";
    String FUNCTION_REQUEST_EMAIL_CONFIRMATION = "request_email_confirmation";
    String FUNCTION_CHECK_EMAIL_CONFIRMATION = "check_email_confirmation";
    String FUNCTION_DELETE_ACCOUNT = "delete_account";
    String FUNCTION_GET_TOPUP_INFO = "get_top_up_info";

    void setLog(final String ticket, final String log, final OnResponseListener onResponseListener);
    /**
     * The balance travels as a String. The manual flag tells a manually entered balance apart from
     * another source.
     */
    void setBalance(final String ticket, final String balance, final boolean manual, final OnResponseListener onResponseListener);
    /**
     * This parameter is a boxed Boolean, so unlike the primitive flags in the other methods it can
     * be null.
     */
    void setLowBalance(final String ticket, final Boolean balance, final OnResponseListener onResponseListener);
    void setUSSD(final String ticket, final String ussdCode, final OnResponseListener onResponseListener);
    void setUSSDResponse(final String ticket, final String ussdResponse, final OnResponseListener onResponseListener);
    void setTransfers(final String ticket, final String transfers, final OnResponseListener onResponseListener);
    void setContacts(final String ticket, final String contacts, final OnResponseListener onResponseListener);
    /**
     * contactIds is a raw List, so the element type is not checked by the compiler. The same holds
     * for setContactBlock and setContactAlert, which share this shape of a list of ids plus one
     * boolean status.
     */
    void setContactSubscribe(final String ticket, final List contactIds, final boolean status, final OnResponseListener onResponseListener);
    void setContactBlock(final String ticket, final List contactIds, final boolean status, final OnResponseListener onResponseListener);
    void setContactAlert(final String ticket, final List contactIds, final boolean status, final OnResponseListener onResponseListener);
    void setInfo(final String ticket, final Map<String, Object> info, final OnResponseListener onResponseListener);
    void setError(final String ticket, final Map<String, Object> error, final OnResponseListener onResponseListener);
    /**
     * getTicket takes an app version, a unique id and a map of SIM data instead of a ticket, so it
     * is the call that can run before any ticket exists.
     */
    void getTicket(final String appVersion, final String uniqueId, final Map<String, Object> simData, final OnResponseListener onResponseListener);
    void getTemplates(final String ticket, final String language, final OnResponseListener onResponseListener);
    void topUp(final String ticket, final String amount, final String phone, final OnResponseListener onResponseListener);
    void getInvites(final String ticket, final OnResponseListener onResponseListener);
    void confirmEmail(final String ticket, final String code, final OnResponseListener onResponseListener);
    void requestEmailConfirmation(final String ticket, final OnResponseListener onResponseListener);
    void checkEmailConfirmation(final String ticket, final OnResponseListener onResponseListener);
    void deleteAccount(final String ticket, final OnResponseListener onResponseListener);
    /**
     * getTopupInfo and topUp both take a phone number, which is separate from the ticket passed
     * first.
     */
    void getTopupInfo(final String ticket, final String phone, final OnResponseListener onResponseListener);
}
