/*
 * Exercises the main screen's tabs end to end on a configured USSD phone. UssdPhone.configured
 * sets the SIM operator, number and starting balance (null for none), open launches
 * MainTabActivity, and the network object both answers dialled codes and records them. The tests
 * find each tab's fragment by type, act on its views, and then poll with runUntil until the
 * asynchronous USSD or server work shows up in the views, stored params or the dialled list. The
 * menu test checks which activity each menu item starts by reading the last intent in
 * phone.started after a pump.
 */
package com.solmeza.nozerobalance;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.solmeza.nozerobalance.activities.EnterUSSDTransferActivity;
import com.solmeza.nozerobalance.activities.MainTabActivity;
import com.solmeza.nozerobalance.activities.MenuAboutUsActivity;
import com.solmeza.nozerobalance.activities.MenuAccountActivity;
import com.solmeza.nozerobalance.activities.MenuRateUsActivity;
import com.solmeza.nozerobalance.activities.ReportListActivity;
import com.solmeza.nozerobalance.activities.SyncContactsActivity;
import com.solmeza.nozerobalance.activities.WebViewActivity;
import com.solmeza.nozerobalance.activities.WidgetsActivity;
import com.solmeza.nozerobalance.fragments.BalanceFragment;
import com.solmeza.nozerobalance.fragments.HistoryFragment;
import com.solmeza.nozerobalance.fragments.ManualUSSDCodeFragment;
import com.solmeza.nozerobalance.fragments.TransferFragment;
import com.solmeza.nozerobalance.utils.DataProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.server.ApiServer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs, reached through the launcher after the first run. */
public class MainScreenTest extends AppRun {
    /**
     * The SIM number every test configures; it is the key for the network's balance and validity
     * and is the text the phone card must show and copy.
     */
    private static final String NUMBER = "+380501234567";

    /**
     * Scans the fragments currently attached to the support fragment manager and returns the first
     * one of the given type; returns null while that tab is not yet attached, which is why the
     * manual-code test polls for a non-null result.
     */
    private static <F extends Fragment> F tab(MainTabActivity activity, Class<F> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Assumes the fragment already has a view; with none, getView() returns null and the lookup
     * throws a NullPointerException.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void balanceCardShowsTheCheckCopiesTheNumberOpensHistoryAndRefreshesOnSwipe() throws Exception {
        // A balance of 42.5 must show as "42.50", so the card always formats two decimals.
        UssdPhone phone = UssdPhone.configured(SIM_OPERATOR, NUMBER, 42.5);
        MainTabActivity activity = phone.open(MainTabActivity.class);
        BalanceFragment card = tab(activity, BalanceFragment.class);
        assertEquals("42.50", text(card, R.id.tvMainBalance));
        assertTrue(text(card, R.id.tvPhone).contains(NUMBER));

        // Tapping the number row puts the bare number on the clipboard as the first clip item.
        card.getView().findViewById(R.id.rlPhoneNumber).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(NUMBER, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Tapping the balance switches the pager to page 1, the history tab.
        card.getView().findViewById(R.id.llBalance).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());

        // The network state changes before the refresh so that the next check returns 30 and the
        // new validity.
        phone.network.setBalance(NUMBER, 30);
        phone.network.setValidity(NUMBER, "31.12.2027");
        SwipeRefreshLayout swipe = card.getView().findViewById(R.id.swipeRefreshHistory);
        // SwipeRefreshLayout keeps its refresh callback in the private field mListener; reading it
        // by reflection lets the test fire the refresh directly instead of simulating a swipe
        // gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Polls for up to 20000 until the new check lands; 30 must render as "30.00".
        phone.runUntil(() -> text(card, R.id.tvMainBalance).equals("30.00"), 20000);
        assertEquals("31.12.2027", text(card, R.id.tvDate));
    }

    @Test
    public void historyListsTheChecksAndMarksLowBalances() throws Exception {
        // A balance of 4 under a LOW_BALANCE limit of 5, set before the screen opens, marks the
        // history row with the low-balance colour.
        UssdPhone phone = UssdPhone.configured(SIM_OPERATOR, NUMBER, 4.0);
        set(phone.app, DataProvider.Params.LOW_BALANCE, 5);
        MainTabActivity activity = phone.open(MainTabActivity.class);
        ListView list = tab(activity, HistoryFragment.class).getView().findViewById(R.id.lvHistory);
        // ListView only creates its child rows during layout, so without this getChildAt(0) would
        // return null.
        shadowLayout(list);

        TextView row = list.getChildAt(0).findViewById(R.id.tvMainBalance);
        assertTrue(row.getText().toString(), row.getText().toString().contains("4.00"));
        assertEquals(ContextCompat.getColor(activity, R.color.history_low_balance), row.getCurrentTextColor());
    }

    /**
     * Measures the view at exactly 800 by 1600 and lays it out at the origin, enough to give the
     * list room for its rows.
     */
    private static void shadowLayout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 1600);
    }

    @Test
    public void withoutABalanceTheManualCodeIsDialledAndKept() throws Exception {
        // A null starting balance leaves the card in its disabled state, and tapping it opens the
        // manual-code fragment after an asynchronous step.
        UssdPhone phone = UssdPhone.configured(SIM_OPERATOR, NUMBER, null);
        MainTabActivity activity = phone.open(MainTabActivity.class);
        BalanceFragment card = tab(activity, BalanceFragment.class);
        card.getView().findViewById(R.id.rlBalanceDisabled).performClick();
        phone.runUntil(() -> tab(activity, ManualUSSDCodeFragment.class) != null, 5000);
        EditText code = activity.findViewById(R.id.etPhoneUSSD);

        // An empty code is rejected with the field_error message on the input itself.
        activity.findViewById(R.id.btnCheckPhoneUSSD).performClick();
        assertEquals(activity.getString(R.string.field_error), String.valueOf(code.getError()));

        // The balance is set before dialling so that the check returns 12 ("12.00"); a successful
        // check also stores the typed code as BALANCE_USSD_CODE.
        phone.network.setBalance(NUMBER, 12);
        code.setText("*111#");
        activity.findViewById(R.id.btnCheckPhoneUSSD).performClick();
        phone.runUntil(() -> text(card, R.id.tvMainBalance).equals("12.00"), 20000);
        assertEquals("*111#", param(phone.app, DataProvider.Params.BALANCE_USSD_CODE));
    }

    @Test
    public void transferToAPickedNumberIsValidatedConfirmedDialledAndRecorded() throws Exception {
        UssdPhone phone = UssdPhone.configured(SIM_OPERATOR, NUMBER, 50.0);
        MainTabActivity activity = phone.open(MainTabActivity.class);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(2);
        View transfer = tab(activity, TransferFragment.class).getView();
        EditText number = transfer.findViewById(R.id.etNumber);
        ((EditText) transfer.findViewById(R.id.aetAmount)).setText("10");

        // A two-digit number is rejected with field_error before any confirmation dialog appears.
        number.setText("12");
        transfer.findViewById(R.id.btnSendTransfer).performClick();
        assertEquals(activity.getString(R.string.field_error), String.valueOf(number.getError()));

        // Contacts permission and a saved contact are in place before the phone-book button is
        // tapped. The pump lets the picker intent be recorded, and the last started intent then
        // gets the contact's data-row Uri as its result.
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Uri friend = PhoneRun.addContact("Olena", "+380 67 111 2233");
        transfer.findViewById(R.id.ibPhoneBook).performClick();
        phone.pump();
        shadowOf(activity).receiveResult(phone.started.get(phone.started.size() - 1), Activity.RESULT_OK, new Intent().setData(friend));
        // The picked number, typed with spaces and a country prefix, is filled in as nine local
        // digits.
        assertEquals("671112233", number.getText().toString());
        transfer.findViewById(R.id.btnSendTransfer).performClick();
        // Sending opens a confirmation dialog, and its positive button dials the transfer code.
        press(dialog(null), BUTTON_POSITIVE);
        // The dialled code carries the full twelve-digit number and the amount, giving the pattern
        // *130*number*amount#.
        phone.runUntil(() -> phone.network.getDialled().contains("*130*380671112233*10#"), 20000);

        // The balance goes from 50 to 40 after the transfer, and the saved transfer keeps the
        // number with its prefix but no plus sign.
        assertEquals(40.0, phone.network.getBalance(NUMBER), 0.001);
        assertEquals("380671112233", DataProvider.getInstance(phone.app).getAllTransfers().get(0).getMobile());

        // An amount typed with a space is sent as its digits, with the confirmation and without it.
        EditText amount = transfer.findViewById(R.id.aetAmount);
        number.setText("671112233");
        amount.setText("1 2");
        transfer.findViewById(R.id.btnSendTransfer).performClick();
        ((CheckBox) dialog(null).findViewById(R.id.chbNotShowAgain)).setChecked(true);
        press(dialog(null), BUTTON_POSITIVE);
        phone.runUntil(() -> phone.network.getDialled().contains("*130*380671112233*12#"), 20000);
        number.setText("671112233");
        amount.setText("1 3");
        transfer.findViewById(R.id.btnSendTransfer).performClick();
        phone.runUntil(() -> phone.network.getDialled().contains("*130*380671112233*13#"), 20000);
    }

    @Test
    public void theMainScreenRecreatedWithoutAStoredOperatorOffersToReportTheTransferCode() throws Exception {
        // The activity here is built straight through Robolectric rather than phone.open, so the
        // recreate at 175 runs on the controller.
        UssdPhone.configured(SIM_OPERATOR, NUMBER, 5.0);
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        set(app, DataProvider.Params.MOBILE_OPERATOR, "");
        // The operator param is emptied just before the recreate, so the rebuilt transfer tab
        // offers btnYes to report a code.
        main.recreate();
        assertNotNull(tab(main.get(), TransferFragment.class).getView().findViewById(R.id.btnYes));
    }

    @Test
    public void operatorWithoutTransferCodeAsksForItAndSendsItToTheServer() throws Exception {
        // An operator for which the transfer tab offers to report a code, as the btnYes tap below
        // shows.
        UssdPhone phone = UssdPhone.configured("310260", "+12025550123", 9.0);
        // A number handed to the transfer tab (a low-balance push) opens the tab on its support page.
        set(phone.app, DataProvider.Params.TRANSFER_NUMBER, "+12025550188");
        MainTabActivity activity = phone.open(MainTabActivity.class);
        // The stored transfer number makes the screen open on page 2, the transfer tab.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        // btnYes starts EnterUSSDTransferActivity. After the pump, the test builds that activity
        // from the recorded intent.
        tab(activity, TransferFragment.class).getView().findViewById(R.id.btnYes).performClick();
        phone.pump();
        EnterUSSDTransferActivity enter = Robolectric.buildActivity(EnterUSSDTransferActivity.class,
                phone.startedActivity(EnterUSSDTransferActivity.class)).setup().get();
        // Takes the installation before confirming so the test can watch its ussdCodes list fill.
        ApiServer.Installation installation = installation();

        // Confirming with no code shows field_error as a toast rather than on the field.
        enter.findViewById(R.id.btnConfirm).performClick();
        assertEquals(enter.getString(R.string.field_error), ShadowToast.getTextOfLatestToast());

        ((EditText) enter.findViewById(R.id.etUSSDCode)).setText("*140*NUMBER*AMOUNT#");
        // The code template, with its NUMBER and AMOUNT placeholders, must reach the server
        // unchanged as the first stored code.
        enter.findViewById(R.id.btnConfirm).performClick();
        phone.runUntil(() -> !installation.ussdCodes.isEmpty(), 20000);
        assertEquals("*140*NUMBER*AMOUNT#", installation.ussdCodes.get(0));
    }

    @Test
    public void anOldAppIsAskedToUpdateAndTheMenuOpensEachScreen() throws Exception {
        UssdPhone phone = UssdPhone.configured(SIM_OPERATOR, NUMBER, 5.0);
        // A raised server minimum version makes the launch show the update_required dialog.
        server.setMinAppVersion("2.0");
        MainTabActivity activity = phone.open(MainTabActivity.class);
        assertNotNull(dialog(activity.getString(R.string.update_required)));

        // items and screens are parallel arrays: the item at each index must start the activity at
        // the same index.
        int[] items = {R.id.action_account, R.id.action_reports, R.id.action_widget, R.id.action_invite,
                R.id.action_contact_us, R.id.action_rate, R.id.action_about_us};
        Class<?>[] screens = {MenuAccountActivity.class, ReportListActivity.class, WidgetsActivity.class,
                SyncContactsActivity.class, WebViewActivity.class, MenuRateUsActivity.class, MenuAboutUsActivity.class};
        // Each item is clicked and pumped, then compared with the newest started intent, so an
        // item that starts nothing fails against the previous screen.
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            phone.pump();
            assertEquals(screens[i].getName(), phone.started.get(phone.started.size() - 1).getComponent().getClassName());
        }
    }
}
