package com.solmeza.nozerobalance.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.view.MainTabView;
import com.solmeza.nozerobalance.fragments.BalanceFragment;
import com.solmeza.nozerobalance.fragments.HistoryFragment;
import com.solmeza.nozerobalance.fragments.ManualUSSDCodeFragment;
import com.solmeza.nozerobalance.fragments.NotAvailableFragment;
import com.solmeza.nozerobalance.fragments.TransferFragment;
import com.solmeza.nozerobalance.model.Balance;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.model.Responses.GetInvitesResponse;
import com.solmeza.nozerobalance.model.Transfer;
import com.solmeza.nozerobalance.model.TypeRequest;
import com.solmeza.nozerobalance.model.UssdMessageListener;
import com.solmeza.nozerobalance.services.ProcessUSSDService;
import com.solmeza.nozerobalance.services.USSDReceiver;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Main screen: Balance, History and Transfer tabs. Balance checks and transfers are dialled
 * through ProcessUSSDService, and its REFRESH_UI replies redraw the balance and history tabs.
 * Without a supported operator the balance and transfer tabs show NotAvailableFragment.
 */
public class MainTabActivity extends CustomActivity implements MainTabView, UssdMessageListener,
        ManualUSSDCodeFragment.OnFragmentInteractionListener {

    private static final int TAB_TRANSFER = 2;

    private USSDReceiver mUSSDReceiver;
    private ViewPager mViewPager;
    private View mFlContainer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_tab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH_UI");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mUSSDReceiver = new USSDReceiver();
        mUSSDReceiver.setUssdMessageListener(this);
        ContextCompat.registerReceiver(this, mUSSDReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        final MobileOperator operator = getMobileOperator();
        final boolean isAvailable = operator != null && operator.isExists();

        mViewPager = findViewById(R.id.container);
        // All three tabs stay alive, so replies update them even when they are not visible.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return isAvailable ? createBalanceFragment(operator) : new NotAvailableFragment();
                    case 1:
                        return HistoryFragment.init(mDataProvider.getAllBalanceChecks());
                    default:
                        return isAvailable ? TransferFragment.init(operator) : new NotAvailableFragment();
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getString(R.string.tab_balance);
                    case 1:
                        return getString(R.string.tab_history);
                    default:
                        return getString(R.string.tab_transfer);
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        TabLayout tabsLayout = findViewById(R.id.tabs);
        tabsLayout.setupWithViewPager(mViewPager);

        // The manual code screen covers the tabs while it is on the back stack.
        mFlContainer = findViewById(R.id.flContainer);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                mFlContainer.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 0
                        ? View.VISIBLE : View.GONE);
            }
        });

        if (getIntent().getBooleanExtra("isUpdateRequired", false)) {
            showUpdateDialog(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A number left by NotificationActivity or the contacts screen opens the transfer tab;
        // TransferFragment fills it in and clears it.
        if (!TextUtils.isEmpty((String) mDataProvider.getParam(DataProvider.Params.TRANSFER_NUMBER))) {
            mViewPager.setCurrentItem(TAB_TRANSFER);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mUSSDReceiver);
        super.onDestroy();
    }

    private MobileOperator getMobileOperator() {
        return new Gson().fromJson((String) mDataProvider.getParam(DataProvider.Params.MOBILE_OPERATOR), MobileOperator.class);
    }

    /**
     * Without any stored check the balance is Double.MIN_VALUE, which BalanceFragment shows as
     * the disabled panel.
     */
    private Fragment createBalanceFragment(MobileOperator operator) {
        ArrayList<BalanceCheck> checks = mDataProvider.getAllBalanceChecks();
        BalanceCheck lastCheck = checks.isEmpty()
                ? new BalanceCheck(0L, new Balance(Double.MIN_VALUE, operator.getCurrency()))
                : checks.get(0);
        return BalanceFragment.init(lastCheck, operator,
                (String) mDataProvider.getParam(DataProvider.Params.USER_NUMBER),
                (String) mDataProvider.getParam(DataProvider.Params.CONTRACT_ACCOUNT),
                getCredits(),
                (String) mDataProvider.getParam(DataProvider.Params.VALIDITY));
    }

    /**
     * Credits as the last stored get_invites reply has them, 0 before the first one.
     */
    private int getCredits() {
        GetInvitesResponse invites = new Gson().fromJson((String) mDataProvider.getParam(DataProvider.Params.INVITES), GetInvitesResponse.class);
        return invites != null ? invites.getCredits() : 0;
    }

    private void startUssdRequest(String ussd, TypeRequest typeRequest) {
        Intent intent = new Intent(this, ProcessUSSDService.class);
        intent.putExtra("ussd_number", ussd);
        intent.putExtra("type_request", typeRequest.ordinal());
        intent.putExtra("delay", 0L);
        startService(intent);
    }

    /**
     * Dials the balance code the receivers use; without one the manual code screen opens.
     */
    @Override
    public void refresh() {
        MobileOperator operator = getMobileOperator();
        if (operator != null) {
            String ussd = (boolean) mDataProvider.getParam(DataProvider.Params.IS_CONTRACT_NUMBER)
                    ? operator.getContractBalanceUSSD() : operator.getBalanceUSSD();
            if (TextUtils.isEmpty(ussd)) {
                openManualUSSD();
            } else {
                startUssdRequest(ussd, TypeRequest.BALANCE);
            }
        }
    }

    /**
     * The operator's transfer code is a format string taking the number, then the amount, e.g.
     * "*123*%1$s*%2$d#". The transfer is stored with status -1; the next balance check settles it.
     */
    public void sendTransfer(int amount, String number) {
        String ussd = String.format(Locale.US, getMobileOperator().getTransferUSSD(), number, amount);
        mDataProvider.storeTransfer(new Transfer(number, amount));
        startUssdRequest(ussd, TypeRequest.TRANSFER);
    }

    @Override
    public void openHistory() {
        mViewPager.setCurrentItem(1);
    }

    @Override
    public void openManualUSSD() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flContainer, ManualUSSDCodeFragment.init(true))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void finishManualUSSDCode() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * The typed code is kept as the balance code (CustomActivity puts it back into every operator
     * the server sends) and dialled at once.
     */
    @Override
    public void checkPhoneNumber(String ussd) {
        mDataProvider.setParam(DataProvider.Params.BALANCE_USSD_CODE, ussd);
        MobileOperator operator = getMobileOperator();
        if (operator != null) {
            operator.setBalanceUSSD(ussd);
            mDataProvider.setParam(DataProvider.Params.MOBILE_OPERATOR, new Gson().toJson(operator));
        }
        finishManualUSSDCode();
        startUssdRequest(ussd, TypeRequest.BALANCE);
    }

    /**
     * Redraws the balance and history tabs from the stored checks.
     */
    @Override
    public void onMessageReceive(String message) {
        ArrayList<BalanceCheck> checks = mDataProvider.getAllBalanceChecks();
        MobileOperator operator = getMobileOperator();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HistoryFragment) {
                ((HistoryFragment) fragment).updateData(checks);
            } else if (fragment instanceof BalanceFragment && !checks.isEmpty()) {
                ((BalanceFragment) fragment).updateData(checks.get(0), operator.getName(),
                        (String) mDataProvider.getParam(DataProvider.Params.USER_NUMBER),
                        (String) mDataProvider.getParam(DataProvider.Params.CONTRACT_ACCOUNT),
                        getCredits(),
                        (String) mDataProvider.getParam(DataProvider.Params.VALIDITY));
            }
        }
    }

    @Override
    public void onErrorReceive(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = new Intent();
        if (id == R.id.action_account) {
            intent.setClass(this, MenuAccountActivity.class);
        } else if (id == R.id.action_reports) {
            intent.setClass(this, ReportListActivity.class);
        } else if (id == R.id.action_widget) {
            intent.setClass(this, WidgetsActivity.class);
        } else if (id == R.id.action_invite) {
            // Same rule as the invites card: the sync screen until the user opts out of it.
            boolean isSyncShown = (boolean) mDataProvider.getParam(DataProvider.Params.IS_SYNC_SHOWN);
            intent.setClass(this, isSyncShown ? SyncContactsActivity.class : ContactsTabActivity.class);
        } else if (id == R.id.action_contact_us) {
            intent.setClass(this, WebViewActivity.class);
            intent.putExtra(WebViewActivity.LOAD, WebViewActivity.CONTACT_US);
            intent.putExtra(WebViewActivity.LINK, getString(R.string.contact_us_link));
        } else if (id == R.id.action_rate) {
            intent.setClass(this, MenuRateUsActivity.class);
        } else if (id == R.id.action_about_us) {
            intent.setClass(this, MenuAboutUsActivity.class);
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
