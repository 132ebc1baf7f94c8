/*
 * Drives a contacts screen that has a tab view and three contact lists. It fetches invite credits,
 * reads the phone book, uploads it compressed, and hands the server's member and not-invited lists
 * to FillInvitationContacts, whose result becomes mContacts and is filtered into all three
 * ContactsView instances. loadData starts the chain: getInvites, then loadContacts, then
 * sendContacts, then either the low-balance dialog or getTemplates, which stores templates before
 * showing that dialog. Each listener handles a ticket timeout by remembering the failed call,
 * fetching a new ticket with itself as listener, storing it and replaying through resendRequest.
 * User actions on a contact go to the server through setContactAlert, setContactSubscribe or
 * setContactBlock, and updateContactStatus mirrors them locally by rewriting the contact's status
 * position and pushing it to the views.
 */
package com.solmeza.nozerobalance.controllers.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.view.ContactsTabView;
import com.solmeza.nozerobalance.activities.view.ContactsView;
import com.solmeza.nozerobalance.controllers.APIClientBuilder;
import com.solmeza.nozerobalance.controllers.FillInvitationContacts;
import com.solmeza.nozerobalance.controllers.GetContactsTask;
import com.solmeza.nozerobalance.controllers.OnResponseListener;
import com.solmeza.nozerobalance.controllers.OnResponseListenerImpl;
import com.solmeza.nozerobalance.controllers.dao.CreditDAO;
import com.solmeza.nozerobalance.controllers.dao.CreditDAOSQL;
import com.solmeza.nozerobalance.fragments.SearchMenuListener;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.AsyncContactsResponse;
import com.solmeza.nozerobalance.model.Credit;
import com.solmeza.nozerobalance.model.PhoneBookContact;
import com.solmeza.nozerobalance.model.Responses.GetInvitesResponse;
import com.solmeza.nozerobalance.model.Responses.GetTemplatesResponse;
import com.solmeza.nozerobalance.model.Responses.GetTicketResponse;
import com.solmeza.nozerobalance.model.Responses.SetContactsResponse;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.model.Template;
import com.solmeza.nozerobalance.services.FcmMessageListenerService;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every filter and update call reaches all three ContactsView lists together. mInvitationPrice and
 * mContacts are filled only by network callbacks, so methods that read them see the defaults until
 * loadData has finished its chain.
 */
public class ContactsPresenterImpl implements ContactsPresenter {

    private final Context mContext;
    private final ContactsTabView mContactsTabView;
    private final ContactsView mConnectView;
    private final ContactsView mFollowersView;
    private final ContactsView mFollowingView;
    /**
     * Key-value store read and written with DataProvider.Params keys. Values are cast on read, so
     * each key must hold the type cast here, for example a String for TICKET and a boolean for
     * IS_LOW_BALANCE_DIALOG_ENABLE.
     */
    private final DataProvider mDataProvider;
    private final Utils mUtils;

    /**
     * Credits per installation from the last invites response, and 0 before the first one. It is
     * assigned before loadContacts runs, so sendContacts passes the fresh value to
     * FillInvitationContacts.
     */
    private int mInvitationPrice;
    /**
     * Contacts last produced by FillInvitationContacts. The list starts empty, so
     * updateContactStatus finds no match until the first upload has completed.
     */
    private List<PhoneBookContact> mContacts = new ArrayList<>();

    /**
     * Shared listener for the three contact-setting calls. On success it only hides the progress,
     * because updateContactStatus changes the local status without waiting for this reply.
     */
    private OnResponseListener mContactsStatusListener = new OnResponseListenerImpl() {

        // The call that hit a ticket timeout, kept until the new ticket arrives. There is only one
        // slot, so a second timeout on this shared listener before the ticket returns replaces the
        // first stored call.
        Map<String, Object> timeoutParams;
        ApiFunctions timeoutFunction;

        @Override
        public void onResponse(ApiFunctions function, StandardResponse response) {
            Log.e("LOG", "onResponse function " + function + " , response = " + response);
            // A GET_TICKET reply arrives here because onTicketTimeout passed this listener to
            // sendGetTicketRequest. The new ticket is stored first so that the replayed call reads
            // it from DataProvider.
            if (function.equals(ApiFunctions.GET_TICKET)) {
                mDataProvider.setParam(DataProvider.Params.TICKET, ((GetTicketResponse) response).getTicket());
                resendRequest(timeoutFunction, timeoutParams);
            } else {
                mContactsTabView.hideLoadingProgress();
            }
        }

        @Override
        public void onNoConnection(ApiFunctions function, Map<String, Object> params) {
            mContactsTabView.hideLoadingProgress();
            mContactsTabView.showNoInternetError(function, params);
        }

        @Override
        public void onTicketTimeout(ApiFunctions function, Map<String, Object> params) {
            // The failed call is remembered before the ticket is requested, because onResponse
            // replays from these fields once the GET_TICKET reply comes back.
            timeoutFunction = function;
            timeoutParams = params;
            sendGetTicketRequest(this);
        }

        @Override
        public void onServerError(ApiFunctions function, Map<String,Object> params) {
            mContactsTabView.hideLoadingProgress();
            mContactsTabView.showServerError(function, params);
        }
    };

    public ContactsPresenterImpl(Context context, ContactsTabView contactsTabView,
                                 ContactsView connectView, ContactsView followersView,
                                 ContactsView followingView) {
        // DataProvider and Utils are taken as shared instances for this context. The constructor
        // sends no request; loading starts with loadData or loadSavedCredits.
        mContext = context;
        mContactsTabView = contactsTabView;
        mConnectView = connectView;
        mFollowersView = followersView;
        mFollowingView = followingView;
        mDataProvider = DataProvider.getInstance(context);
        mUtils = Utils.getInstance(context);
    }

    /**
     * Turns one user action on a contact into one server call with a single-ID list, plus one
     * local status update. Each branch passes the contact's current position, false and 0.0 to
     * updateContactStatus. For example, IGNORE_REQUEST updates the local status, then sends
     * setContactBlock(ids, true). An action without a case only cancels the notification.
     */
    @Override
    public void onContactStatusChanged(PhoneBookContact contact, PhoneBookContact.Action action) {
        mUtils.d("sendContactsStatuses: contactIds = " + contact.getID() + ", status = " + action);

        List<Long> ids = new ArrayList<>();
        ids.add(contact.getID());

        // Removes the notification posted for this contact before any branch runs, so it is
        // cleared for every action. Its id is derived from the contact ID as a string.
        NotificationManagerCompat.from(mContext).cancel(FcmMessageListenerService
                .getNotificationsId(String.valueOf(contact.getID())));

        switch (action) {
            case ACCEPT_REQUEST:
                setContactAlert(ids, true);
                updateContactStatus(contact.getID(), contact.getStatus().getPosition(), false, 0.0);
                break;
            case IGNORE_REQUEST:
                updateContactStatus(contact.getID(), contact.getStatus().getPosition(), false, 0.0);
                setContactBlock(ids, true);
                break;
            case DECLINE_REQUEST:
                updateContactStatus(contact.getID(), contact.getStatus().getPosition(), false, 0.0);
                setContactAlert(ids, false);
                break;
            case UNBLOCK:
                updateContactStatus(contact.getID(), contact.getStatus().getPosition(), false, 0.0);
                setContactBlock(ids, false);
                break;
            case CANCEL_RECEIVING:
                setContactAlert(ids, false);
                updateContactStatus(contact.getID(), contact.getStatus().getPosition(), false, 0.0);
                break;
            case CANCEL_ALERTING:
                setContactSubscribe(ids, false);
                updateContactStatus(contact.getID(), contact.getStatus().getPosition(), false, 0.0);
                break;
            case SEND_REQUEST:
                setContactSubscribe(ids, true);
                updateContactStatus(contact.getID(), contact.getStatus().getPosition(), false, 0.0);
                break;
        }
    }


    /**
     * Requests a new ticket with the app version, the device unique id and the SIM data. The
     * listener passed in is the one that timed out, so the GET_TICKET reply comes back into its
     * own onResponse.
     */
    private void sendGetTicketRequest(OnResponseListener listener) {
        mContactsTabView.showLoadingProgress();
        String applicationVersion = mContext.getString(R.string.version_name);
        String uniqueId = Utils.getInstance(mContext).getUniqueId();
        String senderNumber = (String) mDataProvider.getParam(DataProvider.Params.USER_NUMBER);
        HashMap<String, Object> simData = mUtils.getSimData();
        // The stored user number is added as sim_number only when it is non-empty. An empty or
        // missing number leaves the SIM data as Utils built it.
        if (senderNumber != null && senderNumber.length() > 0) {
            simData.put("sim_number", senderNumber);
        }
        boolean sentToken = (boolean) mDataProvider.getParam(DataProvider.Params.SENT_TOKEN_TO_SERVER);
        String token = (String) mDataProvider.getParam(DataProvider.Params.GCM_TOKEN_ID);
        // The push token is attached while it is not marked as sent and is not empty. This method
        // never sets SENT_TOKEN_TO_SERVER, so the token goes with every ticket request until that
        // flag is changed.
        if (!sentToken && !token.equals("")) {
            if (simData == null) {
                simData = new LinkedHashMap<>();
            }
            simData.put("gcm_registration_id", token);
        }
        APIClientBuilder.build(mContext).getTicket(applicationVersion, uniqueId, simData, listener);
    }

    /**
     * Sends the alert flag for the given contact IDs with the current ticket. A replay after a
     * timeout goes through resendRequest, which reads contact_ids and status back out of the
     * params map.
     */
    private void setContactAlert(List<Long> contactId, boolean status) {
        Log.e("LOG", "setContactAlert contactId = " + contactId + ", status = " + status);
        mUtils.d("getLowBalanceContact Send data: contactId = " + contactId + ", status = " + status);
        // The ticket is read on every call instead of being cached, so a call replayed after a
        // ticket refresh uses the new ticket.
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        APIClientBuilder.build(mContext).setContactAlert(ticket, contactId, status, mContactsStatusListener);
    }

    /**
     * Has the same shape as setContactAlert but sends the subscribe flag. SEND_REQUEST passes true
     * and CANCEL_ALERTING passes false.
     */
    private void setContactSubscribe(List<Long> contactId, boolean status) {
        Log.e("LOG", "setContactSubscribe contactId = " + contactId + ", status = " + status);
        mUtils.d("getLowBalanceContact Send data: contactId = " + contactId + ", status = " + status);
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        APIClientBuilder.build(mContext).setContactSubscribe(ticket, contactId, status, mContactsStatusListener);
    }

    /**
     * Has the same shape as setContactAlert but sends the block flag. IGNORE_REQUEST passes true
     * and UNBLOCK passes false.
     */
    private void setContactBlock(List<Long> contactId, boolean status) {
        Log.e("LOG", "setContactBlock contactId = " + contactId + ", status = " + status);
        mUtils.d("getLowBalanceContact Send data: contactId = " + contactId + ", status = " + status);
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        APIClientBuilder.build(mContext).setContactBlock(ticket, contactId, status, mContactsStatusListener);
    }

    /**
     * Uploads the compressed contact JSON. On success, the server's member list and not-invited
     * list go to FillInvitationContacts together with the local map and mInvitationPrice, and its
     * showContacts callback replaces mContacts and refreshes the views. The stored invitation
     * template then decides whether the dialog can show now or templates must be fetched first.
     */
    private void sendContacts(final Map<Long, PhoneBookContact> map, String contactsListJSON) {
        String encoded = mUtils.compress(contactsListJSON);
        // An empty compressed result sends nothing and no listener method runs, so the progress
        // shown by loadContacts is not hidden on this path.
        if (encoded.length() != 0) {
            String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
            APIClientBuilder.build(mContext).setContacts(ticket, encoded, new OnResponseListenerImpl() {

                // Each sendContacts call creates its own listener, so its stored timeout call is
                // kept apart from the slot shared by the contact-setting calls.
                Map<String, Object> timeoutParams;
                ApiFunctions timeoutFunction;

                @Override
                public void onResponse(ApiFunctions function, StandardResponse response) {
                    if (function.equals(ApiFunctions.GET_TICKET)) {
                        mDataProvider.setParam(DataProvider.Params.TICKET, ((GetTicketResponse) response).getTicket());
                        // resendRequest maps SET_CONTACTS to loadContacts, so a replay rereads the
                        // phone book and uploads it again instead of reusing this map.
                        resendRequest(timeoutFunction, timeoutParams);
                    } else {
                        SetContactsResponse setContactsResponse = (SetContactsResponse) response;
                        List<PhoneBookContact> mConnections = setContactsResponse.getMembers();
                        List<PhoneBookContact> mInvitation = setContactsResponse.getNotInvitedIds();
                        FillInvitationContacts fillInvitationContacts =
                                new FillInvitationContacts(new SearchMenuListener() {
                                    @Override
                                    public void open() {

                                    }

                                    @Override
                                    public void close() {

                                    }

                                    @Override
                                    public void textChanged(String query) {

                                    }

                                    @Override
                                    public void showContacts(List<PhoneBookContact> contacts, int installationPrice) {
                                        // mContacts is replaced only here, and updateContactStatus
                                        // searches this list. All three views are filtered with
                                        // the same list and price.
                                        mContacts = contacts;
                                        mConnectView.filterContacts(mContacts, installationPrice);
                                        mFollowersView.filterContacts(mContacts, installationPrice);
                                        mFollowingView.filterContacts(mContacts, installationPrice);
                                    }
                                }, map, mConnections, mInvitation, mInvitationPrice);
                        fillInvitationContacts.execute();

                        // The stored SMS template is reused only when its language equals the
                        // device language code, such as en. A mismatch or a missing template
                        // fetches templates first, and getTemplates then shows the dialog itself,
                        // so the dialog step runs on both paths.
                        Template template = getInvitationTemplate();
                        if (template != null) {
                            Locale locale = Locale.getDefault();
                            String language = locale.getLanguage();
                            if (template.getLanguage().equals(language)) {
                                mContactsTabView.hideLoadingProgress();
                                showLowBalanceDialog();
                            } else {
                                getTemplates();
                            }
                        } else {
                            getTemplates();
                        }
                    }
                }

                @Override
                public void onTicketTimeout(ApiFunctions function, Map<String, Object> params) {
                    timeoutFunction = function;
                    timeoutParams = params;
                    sendGetTicketRequest(this);
                }

                @Override
                public void onNoConnection(ApiFunctions function, Map<String, Object> params) {
                    mContactsTabView.hideLoadingProgress();
                    mContactsTabView.showNoInternetError(function, params);
                }

                @Override
                public void onServerError(ApiFunctions function, Map<String,Object> params) {
                    mContactsTabView.hideLoadingProgress();
                    mContactsTabView.showServerError(function, params);
                }
            });
        }
    }

    /**
     * Shows the low-balance dialog only once. The stored flag is cleared right after it is shown,
     * so later calls skip it while the flag stays false.
     */
    private void showLowBalanceDialog() {
        boolean isDialogEnable = (boolean) mDataProvider.getParam(DataProvider.Params.IS_LOW_BALANCE_DIALOG_ENABLE);
        if (isDialogEnable) {
            mContactsTabView.showLowBalanceDialog();
            mDataProvider.setParam(DataProvider.Params.IS_LOW_BALANCE_DIALOG_ENABLE, false);
        }
    }

    /**
     * Requests templates for the full default locale string, such as en_US. sendContacts compares
     * the stored template only against the language code, such as en.
     */
    private void getTemplates() {
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        Locale locale = Locale.getDefault();
        String language = locale.toString();

        APIClientBuilder.build(mContext).getTemplates(ticket, language, new OnResponseListenerImpl() {

            Map<String, Object> timeoutParams;
            ApiFunctions timeoutFunction;

            @Override
            public void onResponse(ApiFunctions function, StandardResponse response) {
                if (function.equals(ApiFunctions.GET_TICKET)) {
                    mDataProvider.setParam(DataProvider.Params.TICKET, ((GetTicketResponse) response).getTicket());
                    // After a ticket refresh, resendRequest maps GET_TEMPLATES back to
                    // getTemplates, which builds a fresh listener for the new request.
                    resendRequest(timeoutFunction, timeoutParams);
                } else {
                    GetTemplatesResponse templateResponse = (GetTemplatesResponse) response;
                    List<Template> templates = templateResponse.getTemplates();
                    // Gson writes a null list as the text null, not as an empty string, so the
                    // check below still stores it. getInvitationTemplate then reads that back as a
                    // null list and returns no template.
                    String templatesString = new Gson().toJson(templates);
                    if (templatesString != null && !templatesString.isEmpty()) {
                        mDataProvider.setParam(DataProvider.Params.TEMPLATES, templatesString);
                    }
                    // Progress is hidden before the dialog check, whether or not templates were
                    // stored.
                    mContactsTabView.hideLoadingProgress();
                    showLowBalanceDialog();
                }
            }

            @Override
            public void onTicketTimeout(ApiFunctions function, Map<String, Object> params) {
                timeoutFunction = function;
                timeoutParams = params;
                sendGetTicketRequest(this);
            }

            @Override
            public void onNoConnection(ApiFunctions function, Map<String, Object> params) {
                mContactsTabView.hideLoadingProgress();
                mContactsTabView.showNoInternetError(function, params);
            }

            @Override
            public void onServerError(ApiFunctions function, Map<String,Object> params) {
                mContactsTabView.hideLoadingProgress();
                mContactsTabView.showServerError(function, params);
            }
        });
    }

    /**
     * Parses the stored TEMPLATES JSON into a list and picks the SMS template from it. With
     * nothing stored, Gson returns null for the null string, and the result is null.
     */
    private Template getInvitationTemplate() {
        String templatesString = (String) mDataProvider.getParam(DataProvider.Params.TEMPLATES);
        Type type = new TypeToken<List<Template>>() {}.getType();
        List<Template> templates = new Gson().fromJson(templatesString, type);
        return getSMSTemplate(templates);
    }

    /**
     * Returns the first template whose type is 1. A null list or a list with no match gives null,
     * and any later type-1 template is ignored.
     */
    private Template getSMSTemplate(List<Template> templates) {
        if (templates != null) {
            for (Template template : templates) {
                if (template.getType() == 1) {
                    return template;
                }
            }
        }
        return null;
    }

    /**
     * Reads the phone book through GetContactsTask and uploads the result. Only fields marked with
     * Gson's Expose annotation are serialized, so other PhoneBookContact fields are not sent.
     */
    private void loadContacts() {
        mContactsTabView.showLoadingProgress();
        GetContactsTask getContactsTask = new GetContactsTask(mContext, new AsyncContactsResponse() {
            @Override
            public void processGettingContactsFinish(Map<Long, PhoneBookContact> contactsList) {
                // A null or empty result becomes an empty map, which serializes to {} (length 2).
                // The upload still happens, and the server reply still drives the views and the
                // dialog.
                if (contactsList == null || contactsList.isEmpty()) {
                    contactsList = new HashMap<>();
                }
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                String contactsListJSON = gson.toJson(contactsList);
                if (contactsListJSON != null && contactsListJSON.length() > 0) {
                    sendContacts(contactsList, contactsListJSON);
                }
            }
        });
        getContactsTask.execute();
    }

    @Override
    public void loadData() {
        mContactsTabView.collapseSearch();
        getInvitesRequest(true, new OnResponseListenerImpl() {

            Map<String, Object> timeoutParams;
            ApiFunctions timeoutFunction;

            @Override
            public void onResponse(ApiFunctions function, StandardResponse response) {
                if (function.equals(ApiFunctions.GET_TICKET)) {
                    mDataProvider.setParam(DataProvider.Params.TICKET, ((GetTicketResponse) response).getTicket());
                    // After a ticket refresh this handler calls loadData directly rather than
                    // replaying the stored call, so the search is collapsed and progress is shown
                    // again.
                    loadData();
                } else {
                    GetInvitesResponse invitesResponse = (GetInvitesResponse) response;
                    int credits = invitesResponse.getCredits();
                    // The price must be set before loadContacts, because sendContacts reads
                    // mInvitationPrice when it builds FillInvitationContacts.
                    mInvitationPrice = invitesResponse.getCreditsPerInstallation();
                    mContactsTabView.showCreditBalance(credits);
                    loadContacts();
                    storeInviteResponse(invitesResponse);
                    // Each successful invites reply adds one Credit row, stamped with the current
                    // time in milliseconds and labelled Checking.
                    saveCredits(new Credit(invitesResponse.getCredits(), Calendar.getInstance().getTimeInMillis(), "Checking"));
                }
            }

            @Override
            public void onTicketTimeout(ApiFunctions function, Map<String, Object> params) {
                timeoutFunction = function;
                timeoutParams = params;
                sendGetTicketRequest(this);
            }

            @Override
            public void onNoConnection(ApiFunctions function, Map<String, Object> params) {
                mContactsTabView.hideLoadingProgress();
                mContactsTabView.showNoInternetError(function, params);
            }

            @Override
            public void onServerError(ApiFunctions function, Map<String,Object> params) {
                mContactsTabView.hideLoadingProgress();
                mContactsTabView.showServerError(function, params);
            }
        });
    }

    /**
     * Stores one credit snapshot through the shared CreditDAOSQL instance. In this class rows are
     * only inserted.
     */
    private void saveCredits(Credit credit) {
        CreditDAO dbManager = CreditDAOSQL.getInstance(mContext);
        dbManager.insert(credit);
    }

    @Override
    public void loadInvitationStatistics() {
        getInvitesRequest(false, new OnResponseListenerImpl() {

            Map<String, Object> timeoutParams;
            ApiFunctions timeoutFunction;

            @Override
            public void onResponse(ApiFunctions function, StandardResponse response) {
                if (function.equals(ApiFunctions.GET_TICKET)) {
                    mDataProvider.setParam(DataProvider.Params.TICKET, ((GetTicketResponse) response).getTicket());
                    resendRequest(timeoutFunction, timeoutParams);
                } else {
                    GetInvitesResponse invitesResponse = (GetInvitesResponse) response;
                    int credits = invitesResponse.getCredits();
                    mInvitationPrice = invitesResponse.getCreditsPerInstallation();
                    mContactsTabView.showCreditBalance(credits);
                    storeInviteResponse(invitesResponse);
                    mContactsTabView.hideLoadingProgress();
                    saveCredits(new Credit(invitesResponse.getCredits(), Calendar.getInstance().getTimeInMillis(), "Checking"));
                }
            }

            @Override
            public void onTicketTimeout(ApiFunctions function, Map<String, Object> params) {
                timeoutFunction = function;
                timeoutParams = params;
                sendGetTicketRequest(this);
            }

            @Override
            public void onNoConnection(ApiFunctions function, Map<String, Object> params) {
                mContactsTabView.hideLoadingProgress();
                mContactsTabView.showNoInternetError(function, params);
            }

            @Override
            public void onServerError(ApiFunctions function, Map<String,Object> params) {
                mContactsTabView.hideLoadingProgress();
                mContactsTabView.showServerError(function, params);
            }
        });
    }

    /**
     * Saves the whole invites reply as JSON, so loadSavedCredits can show the balance before any
     * network call.
     */
    private void storeInviteResponse(GetInvitesResponse invitesResponse) {
        if (mDataProvider != null) {
            String json = new Gson().toJson(invitesResponse);
            mDataProvider.setParam(DataProvider.Params.INVITES, json);
        }
    }

    @Override
    public void resendRequest(ApiFunctions function, Map<String, Object> params) {
        mContactsTabView.showLoadingProgress();
        switch (function) {
            case GET_TEMPLATES:
                getTemplates();
                break;
            case GET_INVITES:
                loadData();
                break;
            case SET_CONTACTS:
                loadContacts();
                break;
            case SET_CONTACT_ALERT:
                // params must hold contact_ids as a List<Long> and status as a Boolean. A missing
                // status throws on unboxing, while a null or empty map skips the call.
                if (params != null && !params.isEmpty()) {
                    List<Long> ids = (List<Long>) params.get("contact_ids");
                    boolean status = (boolean) params.get("status");
                    setContactAlert(ids, status);
                }
                break;
            case SET_CONTACT_SUBSCRIBE:
                if (params != null && !params.isEmpty()) {
                    List<Long> ids = (List<Long>) params.get("contact_ids");
                    boolean status = (boolean) params.get("status");
                    setContactSubscribe(ids, status);
                }
                break;
            case SET_CONTACT_BLOCK:
                if (params != null && !params.isEmpty()) {
                    List<Long> ids = (List<Long>) params.get("contact_ids");
                    boolean status = (boolean) params.get("status");
                    setContactBlock(ids, status);
                }
                break;
        }
    }

    @Override
    public void updateContactStatus(long contactId, int invitationType, boolean isLowBalance, double balance) {
        mUtils.d("updateContactStatus, contactId: " + contactId + " isLowBalance: " + isLowBalance + " balance: " + balance);
        if (invitationType != -1 && mContacts != null) {
            for (PhoneBookContact contact : mContacts) {
                if (contact.getID() == contactId) {
                    // invitationType is a position, not an ordinal, and is turned back into a Type
                    // here. onContactStatusChanged passes the contact's own current position, so in
                    // that path prevInviteStatus and currentContactStatus describe the same status.
                    PhoneBookContact.Type prevInviteStatus = PhoneBookContact.Type.getByPosition(invitationType);
                    PhoneBookContact.Type currentContactStatus = contact.getStatus();
                    mUtils.d("updateContactStatus, before status: " + prevInviteStatus);
                    mUtils.d("updateContactStatus, current status: " + currentContactStatus);
                    // The low-balance flag and the balance are written only when the given status
                    // is RECEIVING_ALERTS. The currency stored in DataProvider is filled in only
                    // when the contact has none.
                    if (prevInviteStatus != null && prevInviteStatus.equals(PhoneBookContact.Type.RECEIVING_ALERTS)) {
                        contact.setLowBalance(isLowBalance);
                        // Double.MIN_VALUE is the smallest positive double, not the most negative
                        // one, and it marks "no balance given". The 0.0 passed from
                        // onContactStatusChanged is not that marker, so it does overwrite the balance of a
                        // RECEIVING_ALERTS contact.
                        if (balance != Double.MIN_VALUE) {
                            contact.setBalance(balance);
                            if (TextUtils.isEmpty(contact.getCurrency())) {
                                contact.setCurrency((String) mDataProvider.getParam(DataProvider.Params.CURRENCY));
                            }
                        }
                    }
                    // The outer switch is on the contact's current status and the inner one on the
                    // given status. A pair with a case replaces invitationType by the target
                    // position, and any other pair keeps the position as given. For example,
                    // current RECEIVING_ALERTS with given ALERT becomes ALERTING's position. If
                    // getByPosition gave null, the switch is skipped and the raw position is still
                    // written below.
                    if (prevInviteStatus != null) {
                        switch (currentContactStatus) {
                            case RECEIVING_ALERTS:
                                switch (prevInviteStatus) {
                                    case ALERT:
                                        invitationType = PhoneBookContact.Type.ALERTING.getPosition();
                                        break;
                                    case RECEIVING_ALERTS:
                                    case ALERTING:
                                        invitationType = PhoneBookContact.Type.FULL_CONNECTION.getPosition();
                                        break;
                                    case REQUEST_CONFIRMATION:
                                        invitationType = PhoneBookContact.Type.PENDING_ALERT.getPosition();
                                        break;
                                    case IGNORE_ALERTING:
                                        invitationType = PhoneBookContact.Type.ALERTING_BLOCK.getPosition();
                                        break;
                                    case DECLINE_ALERTING:
                                        invitationType = PhoneBookContact.Type.ALERTING_DECLINE.getPosition();
                                        break;
                                    case CANCEL_RECEIVING:
                                        invitationType = PhoneBookContact.Type.ALERT.getPosition();
                                        break;
                                    case CANCEL_ALERTING:
                                        invitationType = PhoneBookContact.Type.RECEIVING_ALERTS.getPosition();
                                        break;
                                }
                                break;
                            // For a call from onContactStatusChanged on an ALERTING contact, the
                            // given status is also ALERTING. That has no case here, so the contact
                            // is written back with the position it already had.
                            case ALERTING:
                                switch (prevInviteStatus) {
                                    case RECEIVING_ALERTS:
                                        invitationType = PhoneBookContact.Type.FULL_CONNECTION.getPosition();
                                        break;
                                    case IGNORE_ALERTING:
                                        invitationType = PhoneBookContact.Type.ALERTING_BLOCK.getPosition();
                                        break;
                                    case DECLINE_ALERTING:
                                        invitationType = PhoneBookContact.Type.ALERTING_DECLINE.getPosition();
                                        break;
                                    case PENDING:
                                        invitationType = PhoneBookContact.Type.PENDING_SUBSCRIBE.getPosition();
                                        break;
                                    case CANCEL_RECEIVING:
                                        invitationType = PhoneBookContact.Type.ALERTING.getPosition();
                                        break;
                                }
                                break;
                            // A BLOCKED contact changes only for a given RECEIVING_ALERTS or
                            // IGNORE_ALERTING. The same-status call from UNBLOCK passes BLOCKED,
                            // so the stored position stays BLOCKED.
                            case BLOCKED:
                                switch (prevInviteStatus) {
                                    case RECEIVING_ALERTS:
                                        invitationType = PhoneBookContact.Type.BLOCK_ALERTING.getPosition();
                                        break;
                                    case IGNORE_ALERTING:
                                        invitationType = PhoneBookContact.Type.FULL_BLOCKED.getPosition();
                                        break;
                                }
                                break;
                            case PENDING_SUBSCRIBE:
                                switch (prevInviteStatus) {
                                    case ALERT:
                                        invitationType = PhoneBookContact.Type.ALERTING.getPosition();
                                        break;
                                    case RECEIVING_ALERTS:
                                        invitationType = PhoneBookContact.Type.FULL_CONNECTION.getPosition();
                                        break;
                                    case REQUEST_CONFIRMATION:
                                        invitationType = PhoneBookContact.Type.PENDING_ALERT.getPosition();
                                        break;
                                    case IGNORE_ALERTING:
                                        invitationType = PhoneBookContact.Type.ALERTING_BLOCK.getPosition();
                                        break;
                                    case DECLINE_ALERTING:
                                        invitationType = PhoneBookContact.Type.ALERTING_DECLINE.getPosition();
                                        break;
                                }
                                break;
                            case PENDING_ALERT:
                                switch (prevInviteStatus) {
                                    case ALERT:
                                        invitationType = PhoneBookContact.Type.RECEIVING_ALERTS.getPosition();
                                        break;
                                    case RECEIVING_ALERTS:
                                    case ALERTING:
                                        invitationType = PhoneBookContact.Type.FULL_CONNECTION.getPosition();
                                        break;
                                    case REQUEST_CONFIRMATION:
                                        invitationType = PhoneBookContact.Type.PENDING_ALERT.getPosition();
                                        break;
                                    case IGNORE_ALERTING:
                                        invitationType = PhoneBookContact.Type.ALERTING_BLOCK.getPosition();
                                        break;
                                    case DECLINE_ALERTING:
                                        invitationType = PhoneBookContact.Type.ALERTING_DECLINE.getPosition();
                                        break;
                                    case BLOCKED:
                                        invitationType = PhoneBookContact.Type.BLOCK_ALERTING.getPosition();
                                        break;
                                }
                                break;
                            case ALERTING_DECLINE:
                                switch (prevInviteStatus) {
                                    case ALERT:
                                        invitationType = PhoneBookContact.Type.ALERTING.getPosition();
                                        break;
                                }
                                break;
                            case BLOCK_ALERTING:
                                switch (prevInviteStatus) {
                                    case ALERT:
                                        invitationType = PhoneBookContact.Type.RECEIVING_ALERTS.getPosition();
                                        break;
                                }
                                break;
                            case ALERTING_BLOCK:
                                switch (prevInviteStatus) {
                                    case ALERT:
                                        invitationType = PhoneBookContact.Type.ALERTING.getPosition();
                                        break;
                                }
                                break;
                            // For a FULL_CONNECTION contact, a given RECEIVING_ALERTS maps back to
                            // FULL_CONNECTION, so nothing changes. A given CANCEL_RECEIVING yields
                            // ALERTING and a given CANCEL_ALERTING yields RECEIVING_ALERTS.
                            case FULL_CONNECTION:
                                switch (prevInviteStatus) {
                                    case ALERT:
                                        invitationType = PhoneBookContact.Type.ALERTING.getPosition();
                                        break;
                                    case RECEIVING_ALERTS:
                                        invitationType = PhoneBookContact.Type.FULL_CONNECTION.getPosition();
                                        break;
                                    case REQUEST_CONFIRMATION:
                                        invitationType = PhoneBookContact.Type.PENDING_ALERT.getPosition();
                                        break;
                                    case IGNORE_ALERTING:
                                        invitationType = PhoneBookContact.Type.ALERTING_BLOCK.getPosition();
                                        break;
                                    case DECLINE_ALERTING:
                                        invitationType = PhoneBookContact.Type.ALERTING_DECLINE.getPosition();
                                        break;
                                    case CANCEL_RECEIVING:
                                        invitationType = PhoneBookContact.Type.ALERTING.getPosition();
                                        break;
                                    case CANCEL_ALERTING:
                                        invitationType = PhoneBookContact.Type.RECEIVING_ALERTS.getPosition();
                                        break;
                                }
                                break;
                            case FULL_BLOCKED:
                                switch (prevInviteStatus) {
                                    case ALERT:
                                        invitationType = PhoneBookContact.Type.BLOCKED.getPosition();
                                        break;
                                    case IGNORE_ALERTING:
                                        invitationType = PhoneBookContact.Type.IGNORE_ALERTING.getPosition();
                                        break;
                                }
                                break;
                        }
                    }
                    mUtils.d("updateContactStatus, after status: " + PhoneBookContact.Type.getByPosition(invitationType));
                    // The contact object inside mContacts is changed in place before the views are
                    // told, so a later call for the same ID starts from the new status.
                    contact.setStatus(invitationType);
                    updateContacts(contact, invitationType);
                    break;
                }
            }
        }
    }

    /**
     * Fetches invites with the current ticket. Progress is shown only when asked for: loadData
     * asks for it and loadInvitationStatistics does not.
     */
    private void getInvitesRequest(boolean isShowProgress, OnResponseListener listener) {
        if (isShowProgress) {
            mContactsTabView.showLoadingProgress();
        }
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        APIClientBuilder.build(mContext).getInvites(ticket, listener);
    }

    /**
     * Passes the same contact object and position to each of the three lists, so they stay in
     * step.
     */
    private void updateContacts(PhoneBookContact object, int newStatus) {
        mConnectView.updateContact(object, newStatus);
        mFollowersView.updateContact(object, newStatus);
        mFollowingView.updateContact(object, newStatus);
    }

    @Override
    public void shareInvitation() {
        Template template = getInvitationTemplate();
        if (template != null) {
            String phoneNumber = (String) mDataProvider.getParam(DataProvider.Params.USER_NUMBER);
            phoneNumber = mUtils.convertPhoneNumber(phoneNumber);
            String installRef = (String) mDataProvider.getParam(DataProvider.Params.INSTALL_REF);
            String message = String.format(template.getMessage(), phoneNumber, installRef);
            String firstName = (String) mDataProvider.getParam(DataProvider.Params.FIRST_NAME);
            String lastName = (String) mDataProvider.getParam(DataProvider.Params.LAST_NAME);
            String subject = !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) ?
                    mContext.getString(R.string.email_subject, firstName, lastName) : null;
            mContactsTabView.showShareInvitation(subject, message);
        }
    }

    @Override
    public void loadSavedCredits() {
        String result = (String) mDataProvider.getParam(DataProvider.Params.INVITES);
        GetInvitesResponse response = new Gson().fromJson(result, GetInvitesResponse.class);
        if (response != null) {
            mContactsTabView.showCreditBalance(response.getCredits());
        }
    }
}
