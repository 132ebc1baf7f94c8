package com.solmeza.nozerobalance.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.APIClientBuilder;
import com.solmeza.nozerobalance.controllers.ContactStatusListener;
import com.solmeza.nozerobalance.controllers.FillInvitationContacts;
import com.solmeza.nozerobalance.controllers.GetContactsTask;
import com.solmeza.nozerobalance.controllers.InstallationPagerAdapter;
import com.solmeza.nozerobalance.controllers.OnResponseListener;
import com.solmeza.nozerobalance.controllers.OnResponseListenerImpl;
import com.solmeza.nozerobalance.fragments.PersonalisationFragment;
import com.solmeza.nozerobalance.fragments.ShareBalanceFragment;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.AsyncContactsResponse;
import com.solmeza.nozerobalance.model.PhoneBookContact;
import com.solmeza.nozerobalance.model.Responses.SetContactsResponse;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * First-run setup once the number is known. Page one takes the names and email, typed or from a
 * sign-in, and sends them with set_info; page two lists the phone book, uploaded with
 * set_contacts, to pick the contacts that get this user's balance alerts (set_contact_alert).
 * Finishing clears IS_FIRST_START and opens MainTabActivity.
 */
public class InstallationActivity extends CustomActivity implements ContactStatusListener,
        PersonalisationFragment.NavigationListener {

    /**
     * Credits shown for each invitation; the same default ShareBalanceFragment starts with.
     */
    private static final int INVITATION_COST = 3;

    private ViewPager mViewPager;
    private View mNavigationPanel;
    private PersonalisationFragment mPersonalisation;
    private ShareBalanceFragment mShareBalance;
    private Map<Long, PhoneBookContact> mContacts;

    /**
     * Row actions on contacts who already use the app are sent without waiting for the answer.
     */
    private final OnResponseListener mRowActionListener = new OnResponseListenerImpl() {
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_installation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InstallationPagerAdapter adapter = new InstallationPagerAdapter(getSupportFragmentManager(),
                findViewById(android.R.id.content), getResources().getDisplayMetrics().density);
        mPersonalisation = (PersonalisationFragment) adapter.getItem(0);
        mShareBalance = (ShareBalanceFragment) adapter.getItem(1);
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(adapter);

        mNavigationPanel = findViewById(R.id.rlNavigationPanel);
        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager.getCurrentItem() == 0) {
                    completeEmailSetup(v);
                } else {
                    sendSharedContacts();
                }
            }
        });

        // The phone book is uploaded while the user fills in page one.
        loadContacts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_book_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
                mShareBalance.open();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mShareBalance.textChanged(newText);
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mShareBalance.close();
                return false;
            }
        });
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mViewPager.getCurrentItem() == 0 && mPersonalisation.isEmailAuth()) {
            mPersonalisation.hideEmailAuth();
        } else if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }

    private void loadContacts() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            new GetContactsTask(this, new AsyncContactsResponse() {
                @Override
                public void processGettingContactsFinish(Map<Long, PhoneBookContact> phoneBookContacts) {
                    // An empty map still goes up as "{}", as on the contacts screen.
                    mContacts = phoneBookContacts != null ? phoneBookContacts : new HashMap<Long, PhoneBookContact>();
                    sendContacts();
                }
            }).execute();
        } else {
            requestContactsPermissions();
        }
    }

    /**
     * Only the @Expose fields of each contact leave the device.
     */
    private void sendContacts() {
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(mContacts);
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        APIClientBuilder.build(this).setContacts(ticket, mUtils.compress(json), this);
    }

    /**
     * Sends the names and email once page one validates; until then the typed form is shown with
     * its field errors. Also the Done action of the email field (with a null view).
     */
    public void completeEmailSetup(View view) {
        Map<String, Object> data = mPersonalisation.getData();
        if (data.isEmpty()) {
            if (!mPersonalisation.isEmailAuth()) {
                mPersonalisation.showEmailAuth();
            }
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("firstname", data.get("first_name"));
        params.put("lastname", data.get("last_name"));
        if (data.containsKey("email")) {
            params.put("email", data.get("email"));
        }
        params.put(APIClientBuilder.PARAM_INSTALLATION, true);
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        startProgressDialog();
        APIClientBuilder.build(this).setInfo(ticket, params, this);
    }

    /**
     * A sign-in filled the form: it is sent as if typed.
     */
    public void successAuth(String provider) {
        completeEmailSetup(null);
    }

    private void sendSharedContacts() {
        Collection<Long> ids = (Collection<Long>) mShareBalance.getData().get("invited_ids");
        if (ids == null || ids.isEmpty()) {
            finishInstallation();
        } else {
            String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
            startProgressDialog();
            APIClientBuilder.build(this).setContactAlert(ticket, new ArrayList<>(ids), true, this);
        }
    }

    private void finishInstallation() {
        mDataProvider.setParam(DataProvider.Params.IS_FIRST_START, false);
        startActivity(new Intent(this, MainTabActivity.class));
        finish();
    }

    /**
     * Repeats a call after a retry or a new ticket; each call reads its data again.
     */
    private void resendRequest(ApiFunctions function) {
        switch (function) {
            case SET_INFO:
                completeEmailSetup(null);
                break;
            case SET_CONTACTS:
                sendContacts();
                break;
            case SET_CONTACT_ALERT:
                sendSharedContacts();
                break;
        }
    }

    @Override
    public void onResponse(ApiFunctions function, StandardResponse response) {
        stopProgressDialog();
        switch (function) {
            case GET_TICKET:
                super.onResponse(function, response);
                resendRequest(mTicketTimeoutFunction);
                break;
            case SET_INFO:
                super.onResponse(function, response);
                Map<String, Object> data = mPersonalisation.getData();
                mDataProvider.setParam(DataProvider.Params.FIRST_NAME, data.get("first_name"));
                mDataProvider.setParam(DataProvider.Params.LAST_NAME, data.get("last_name"));
                if (data.containsKey("email")) {
                    mDataProvider.setParam(DataProvider.Params.EMAIL, data.get("email"));
                }
                mPersonalisation.hideEmailAuth();
                mViewPager.setCurrentItem(1);
                break;
            case SET_CONTACTS:
                SetContactsResponse contactsResponse = (SetContactsResponse) response;
                new FillInvitationContacts(mShareBalance, mContacts, contactsResponse.getMembers(),
                        contactsResponse.getNotInvitedIds(), INVITATION_COST).execute();
                break;
            case SET_CONTACT_ALERT:
                finishInstallation();
                break;
        }
    }

    @Override
    public void onTicketTimeout(ApiFunctions function, Map<String, Object> body) {
        mTicketTimeoutFunction = function;
        sendGetTicketRequest();
    }

    @Override
    public void onNoConnection(final ApiFunctions function, Map<String, Object> body) {
        stopProgressDialog();
        showNoInternetDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                resendRequest(function);
            }
        });
    }

    @Override
    public void onServerError(final ApiFunctions function, Map<String, Object> body) {
        stopProgressDialog();
        showServerErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                resendRequest(function);
            }
        });
    }

    /**
     * Selecting a contact to share with (INVITE) is read from the page when setup finishes; the
     * actions on contacts already using the app go to the server at once.
     */
    @Override
    public void contactStatusChanged(PhoneBookContact contact, PhoneBookContact.Action status) {
        List<Long> ids = new ArrayList<>();
        ids.add(contact.getID());
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        switch (status) {
            case SEND_REQUEST:
                APIClientBuilder.build(this).setContactSubscribe(ticket, ids, true, mRowActionListener);
                break;
            case CANCEL_ALERTING:
                APIClientBuilder.build(this).setContactSubscribe(ticket, ids, false, mRowActionListener);
                break;
            case ACCEPT_REQUEST:
                APIClientBuilder.build(this).setContactAlert(ticket, ids, true, mRowActionListener);
                break;
            case DECLINE_REQUEST:
            case CANCEL_RECEIVING:
                APIClientBuilder.build(this).setContactAlert(ticket, ids, false, mRowActionListener);
                break;
            case IGNORE_REQUEST:
                APIClientBuilder.build(this).setContactBlock(ticket, ids, true, mRowActionListener);
                break;
            case UNBLOCK:
                APIClientBuilder.build(this).setContactBlock(ticket, ids, false, mRowActionListener);
                break;
        }
    }

    @Override
    public void show() {
        mNavigationPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        mNavigationPanel.setVisibility(View.GONE);
    }

    /**
     * super hands the results of the pages' own requests to them; sign-ins started on this
     * activity (Google, Facebook, Twitter) are passed to the personal data page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPersonalisation.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code 2 is this activity's contacts request (CustomActivity.requestContactsPermissions);
     * super hands the pages' own requests (the account permission) to them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }
}
