/*
 * Runs a three-page contact screen (connect, following, followers) whose fragments share one
 * presenter. Contact loading waits on the READ_CONTACTS permission. Presenter output is turned
 * into dialogs, intents and the credit button text, and search text is forwarded to every page.
 * Fragments are recovered from the fragment manager before the presenter is built, so a recreated
 * activity reuses the existing pages. A non-exported receiver for REFRESH_CONTACTS passes contact
 * status and invitation updates to the presenter. Opening search removes the header from the
 * container, and closing search or pressing back re-inserts it at index 1.
 */
package com.solmeza.nozerobalance.activities;

import android.Manifest;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.view.ContactsTabView;
import com.solmeza.nozerobalance.controllers.presenter.ContactsPresenter;
import com.solmeza.nozerobalance.controllers.presenter.ContactsPresenterImpl;
import com.solmeza.nozerobalance.fragments.ConnectFragment;
import com.solmeza.nozerobalance.fragments.ContactsFragment;
import com.solmeza.nozerobalance.fragments.FollowersFragment;
import com.solmeza.nozerobalance.fragments.FollowingFragment;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.PhoneBookContact;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements both the presenter's view contract and the connect page's invitation callback, so the
 * presenter and the connect page both drive this one screen.
 */
public class ContactsTabActivity extends CustomActivity implements ContactsTabView, ConnectFragment.InvitationListener {

    /**
     * The three page fields are typed as ContactsFragment. createFragments fills them with a
     * ConnectFragment, a FollowingFragment and a FollowersFragment.
     */
    private ContactsFragment mInvites;
    private ContactsFragment mFollowing;
    private ContactsFragment mFollowers;
    private ContactsPresenter mContactsPresenter;
    private ContactUpdateReceiver mContactReceiver;
    /**
     * Kept so showConnects can switch pages.
     */
    private ViewPager mViewPager;
    /**
     * Set only in onCreateOptionsMenu, so code reading it before the menu is built sees null.
     */
    private SearchView mSearchView;
    private Button mCreditBalance;
    /**
     * mLlHeader is removed from mLlContainer by collapse and put back by expand.
     */
    private LinearLayout mLlHeader, mLlContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.invite_friends);
        }
        // Order matters. The presenter constructor takes the three pages, so they must exist
        // first. The permission check may call loadData at once, so the presenter must be assigned
        // before it.
        createFragments();
        mContactsPresenter = new ContactsPresenterImpl(this, this, mInvites, mFollowers, mFollowing);
        checkContactsPermissionLoading();
        mLlHeader = findViewById(R.id.llHeader);
        mLlContainer = findViewById(R.id.main_content);
        mCreditBalance = findViewById(R.id.btnCreditsBalance);
        mCreditBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTopUpPage();
            }
        });
        // Runs after mCreditBalance is found, because showCreditBalance writes nothing while that
        // field is null.
        mContactsPresenter.loadSavedCredits();
        Button btnShare = findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContactsPresenter.shareInvitation();
            }
        });

        mViewPager = findViewById(R.id.container);
        // With three pages, a limit of 2 keeps every page attached whichever one is shown, so
        // search and refresh calls reach all of them.
        mViewPager.setOffscreenPageLimit(2);
        // The adapter returns the instances held in the fields instead of building new ones, so
        // the presenter, the search handlers and the pager all use the same objects.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return mInvites;
                    case 1:
                        return mFollowing;
                    case 2:
                        return mFollowers;
                    default:
                        return mInvites;
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getString(R.string.tab_connect);
                    case 1:
                        return getString(R.string.tab_following);
                    case 2:
                        return getString(R.string.tab_followers);
                    default:
                        return null;
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        TabLayout tabsLayout = findViewById(R.id.tabs);
        // Tab labels come from getPageTitle.
        tabsLayout.setupWithViewPager(mViewPager);
        initNotificationReceiver();
    }

    /**
     * Loads contacts at once if READ_CONTACTS is already granted or the device is below API 23,
     * where permissions are granted at install. Otherwise it asks for the permission with request
     * code 1001, and onRequestPermissionsResult sends a grant back to loadData.
     */
    private void checkContactsPermissionLoading() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                mContactsPresenter.loadData();
            else
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1001);
        } else
            mContactsPresenter.loadData();
    }

    /**
     * Same gate as the loading check, but it ends in openContactBook and uses request code 1002.
     */
    private void checkContactsPermissionPick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                openContactBook();
            else
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1002);
        } else
            openContactBook();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Each request here asks for one permission, so only index 0 of the results is read. On
        // denial, if the system still allows a rationale, a dialog re-runs the matching check,
        // which asks again. If it does not, as after "don't ask again", the exit dialog is shown
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            switch (requestCode) {
                case 1001:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mUtils.setLog("6", permissions[0]);
                        mContactsPresenter.loadData();
                    } else {
                        // Android returns empty arrays when a permission request is interrupted,
                        // hence the length guard before reading index 0.
                        if (permissions.length > 0)
                            mUtils.setLog("7", permissions[0]);

                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS))
                            showRequiredPermissionDialog(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    checkContactsPermissionLoading();
                                }
                            });
                        else
                            showPermissionExitDialog();
                    }
                    break;
                case 1002:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openContactBook();
                    } else {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS))
                            showRequiredPermissionDialog(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    checkContactsPermissionPick();
                                }
                            });
                        else
                            showPermissionExitDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an activity destroyed before initNotificationReceiver ran.
        if (mContactReceiver != null)
            unregisterReceiver(mContactReceiver);
    }

    /**
     * Listens only for the REFRESH_CONTACTS action. With RECEIVER_NOT_EXPORTED, other apps cannot
     * deliver to it.
     */
    private void initNotificationReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH_CONTACTS");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        mContactReceiver = new ContactUpdateReceiver();
        ContextCompat.registerReceiver(this, mContactReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the search action and links it to the activity's searchable configuration. Each
        // text change goes to all three pages, and opening and closing search remove and restore
        // the header.
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.contact_book_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        AutoCompleteTextView searchplate = mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Sets the cursor drawable through TextView's private field by reflection. If the field is
        // missing on the running platform, the exception is only logged and the default cursor
        // stays.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchplate, R.drawable.cursor_background);
        } catch (Exception e) {
            mUtils.d("Cannot change cursor");
        }
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is consumed with no further action, since filtering already happens on
                // every keystroke.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mInvites.search(newText);
                mFollowers.search(newText);
                mFollowing.search(newText);
                // Returning false leaves the SearchView free to apply its default behaviour.
                return false;
            }
        });
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse(mLlHeader);
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                expand(mLlHeader);
                // Returning false lets the SearchView clear its text and iconify itself as usual.
                return false;
            }
        });
        return true;
    }

    /**
     * Puts v back as the container's second child. A view can have only one parent, so v must be
     * detached first.
     */
    public void expand(View v) {
        mLlContainer.addView(v, 1);
    }

    public void collapse(View v) {
        mLlContainer.removeView(v);
    }

    /**
     * After recreation the fragment manager already holds the pages. Those pages are adopted by
     * subclass type, and other fragments in the list are skipped. Only the pages still null
     * afterwards are newly created.
     */
    private void createFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null)
            for (Fragment fragment : fragments) {
                if (fragment instanceof ConnectFragment) {
                    mInvites = (ContactsFragment) fragment;
                } else if (fragment instanceof FollowersFragment) {
                    mFollowers = (ContactsFragment) fragment;
                } else if (fragment instanceof FollowingFragment) {
                    mFollowing = (ContactsFragment) fragment;
                }
            }
        if (mInvites == null)
            mInvites = new ConnectFragment();
        if (mFollowers == null)
            mFollowers = new FollowersFragment();
        if (mFollowing == null)
            mFollowing = new FollowingFragment();
    }

    @Override
    public void showLowBalanceDialog() {
        // Nothing is shown while the activity is finishing or the dialog in mDialog is still
        // showing, so back-to-back low-balance events do not stack dialogs.
        if (!isFinishing() && (mDialog == null || !mDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Integer balanceLimit = ((Integer) mDataProvider.getParam(DataProvider.Params.LOW_BALANCE));
            String balance = String.format(Locale.getDefault(), "%1$d", balanceLimit);
            String accountMenuName = getString(R.string.menu_account);
            // Padded with newlines for spacing. Each span below is placed at the first place
            // indexOf finds the inserted text. For a limit of 5, the first "5" is drawn twice as
            // large, and the account menu label becomes a link to MenuAccountActivity.
            String mContentString = "\n" + String.format(getString(R.string.low_balance_dialog_message), balance, accountMenuName) + "\n";
            SpannableString mSpanableStr = new SpannableString(mContentString);
            mSpanableStr.setSpan(new RelativeSizeSpan(2f), mContentString.indexOf(balance), mContentString.indexOf(balance) + balance.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            final int accountSpanStartPosition = mContentString.indexOf(accountMenuName);
            final int accountSpanEndPosition = mContentString.indexOf(accountMenuName) + accountMenuName.length();
            mSpanableStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Closes the dialog before leaving so it is gone when the user comes back.
                    mDialog.dismiss();
                    Intent intent = new Intent(ContactsTabActivity.this, MenuAccountActivity.class);
                    startActivity(intent);
                }
            }, accountSpanStartPosition, accountSpanEndPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setMessage(mSpanableStr);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            mDialog = builder.create();
            mDialog.show();
            // Dialog buttons exist only after show(), so the colour is applied here.
            Button pbutton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (pbutton != null)
                pbutton.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            TextView popupMessage = (TextView) mDialog.findViewById(android.R.id.message);
            if (popupMessage != null)
                popupMessage.setMovementMethod(LinkMovementMethod.getInstance());//to make span text clickable, must call this one!!
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so it closes an open search before it closes
        // the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While search is expanded, back only collapses it and restores the header.
        if (mSearchView != null && !mSearchView.isIconified())
            collapseSearch();
        else
            super.onBackPressed();
    }

    class ContactUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                final long contact_id = extras.getLong("contact_id", -1);
                final int status = extras.getInt("status", -1);
                final boolean userJoined = extras.getBoolean("user_joined", false);
                final boolean isLowBalance = extras.getBoolean("is_low_balance", false);

                String balanceStr = extras.getString("balance", "");
                // Double.MIN_VALUE, the smallest positive double, marks an absent balance. For
                // example "12.5" becomes 12.5 and "" stays MIN_VALUE. A non-numeric string makes
                // Double.valueOf throw NumberFormatException.
                double balance = Double.MIN_VALUE;
                if (!TextUtils.isEmpty(balanceStr))
                    balance = Double.valueOf(balanceStr);

                mUtils.d("onReceive, balanceStr: " + balanceStr + " , balance: " + balance);

                // The two checks are independent, so one broadcast can both reload statistics and
                // update a contact.
                if (userJoined)
                    mContactsPresenter.loadInvitationStatistics();

                // A contact_id of -1 means no contact to update. The status is passed on even if
                // it is still -1.
                if (contact_id != -1)
                    mContactsPresenter.updateContactStatus(contact_id, status, isLowBalance, balance);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_contacts_tab;
    }

    @Override
    public void contactStatusChanged(PhoneBookContact contact, PhoneBookContact.Action action) {
        // TRANSFER stores the first number and the display name in DataProvider and closes the
        // screen, so the contact needs at least one number. Every other listed action goes to the
        // presenter. The current query is then re-applied to all pages, which relies on
        // mSearchView having been set by onCreateOptionsMenu.
        switch (action) {
            case TRANSFER:
                mDataProvider.setParam(DataProvider.Params.TRANSFER_NUMBER, contact.getNumbers().get(0));
                mDataProvider.setParam(DataProvider.Params.TRANSFER_CONTACT_NAME, contact.getDisplayName());
                finish();
                break;
            case INVITE:
            case DECLINE_REQUEST:
            case IGNORE_REQUEST:
            case CANCEL_ALERTING:
            case CANCEL_RECEIVING:
            case UNBLOCK:
            case SEND_REQUEST:
            case ACCEPT_REQUEST:
                mContactsPresenter.onContactStatusChanged(contact, action);
                mInvites.search(mSearchView.getQuery().toString());
                mFollowers.search(mSearchView.getQuery().toString());
                mFollowing.search(mSearchView.getQuery().toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void collapseSearch() {
        // The guard matters because expand on a header that is already attached would throw. It
        // also means repeated calls do nothing once search is iconified.
        if (mSearchView != null && !mSearchView.isIconified()) {
            // Clears the query and iconifies the search view. The header is then restored and the
            // keyboard closed.
            mSearchView.onActionViewCollapsed();
            expand(mLlHeader);
            hideKeyboard(mSearchView);
        }
    }

    @Override
    public void showLoadingProgress() {
        startProgressDialog();
    }

    @Override
    public void hideLoadingProgress() {
        stopProgressDialog();
    }

    @Override
    public void showNoInternetError(final ApiFunctions function, final Map<String, Object> parameters) {
        // The failed function and its parameters are kept in the listener, so a retry resends the
        // same request.
        showNoInternetDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mContactsPresenter.resendRequest(function, parameters);
            }
        });
    }

    @Override
    public void showServerError(final ApiFunctions function, final Map<String, Object> parameters) {
        showServerErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mContactsPresenter.resendRequest(function, parameters);
            }
        });
    }

    @Override
    public void showCreditBalance(int credit) {
        if (mCreditBalance != null) {
            // Fills the count into the credits_balance format string.
            String balanceText = String.format(getString(R.string.credits_balance), credit);
            mCreditBalance.setText(balanceText);
        }
    }

    @Override
    public void refreshContacts() {
        checkContactsPermissionLoading();
    }

    @Override
    public void addPhoneNumber() {
        checkContactsPermissionPick();
    }

    private void openContactBook() {
        // Opens the system screen for inserting or editing a contact. It is started without asking
        // for a result, so nothing here reloads contacts on return.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        startActivity(intent);
    }

    @Override
    public void showShareInvitation(String inviteMessageSubject, String inviteMessageBody) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The subject is attached only when it is non-empty. The body is always set, even if null.
        if (!TextUtils.isEmpty(inviteMessageSubject))
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, inviteMessageSubject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, inviteMessageBody);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_invite)));
    }

    @Override
    public void showTopUpPage() {
        Intent i = new Intent(this, TopupActivity.class);
        // Request code 1000 is matched in onActivityResult.
        startActivityForResult(i, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Credits are reloaded only after a top-up that returned RESULT_OK. Other results are
        // ignored.
        if (resultCode == RESULT_OK && requestCode == 1000) {//top up completed
            mContactsPresenter.loadSavedCredits();
        }
    }

    @Override
    public void showConnects() {
        if (mViewPager != null)
            mViewPager.setCurrentItem(0, true);
    }

    @Override
    public void invite() {
        // The null check covers a call that arrives before onCreate has built the presenter.
        if (mContactsPresenter != null)
            mContactsPresenter.shareInvitation();
    }
}
