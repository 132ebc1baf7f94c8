package com.solmeza.nozerobalance;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.solmeza.nozerobalance.activities.ContactsTabActivity;
import com.solmeza.nozerobalance.activities.SyncContactsActivity;
import com.solmeza.nozerobalance.activities.TopupActivity;
import com.solmeza.nozerobalance.controllers.CustomAdapter;
import com.solmeza.nozerobalance.fragments.ConnectFragment;
import com.solmeza.nozerobalance.fragments.FollowersFragment;
import com.solmeza.nozerobalance.fragments.FollowingFragment;
import com.solmeza.nozerobalance.model.PhoneBookContact;
import com.solmeza.nozerobalance.utils.DataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private ApiServer server;
    private Application app;
    private String bob, eve, finn, hal;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        app = AppRun.setUpPhone();
        PhoneRun.registerPhoneBook();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneRun.installThisPhone(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Bob sends this phone his alerts, Eve and Hal ask for its alerts, Finn uses the app, Cara does not. */
    private void fillPhoneBook() throws Exception {
        bob = PhoneRun.otherPhone("bob", "+380501112233");
        PhoneRun.uploadBookWithMe(bob);
        PhoneRun.relationToMe(bob, "set_contact_alert", true);
        eve = PhoneRun.otherPhone("eve", "+380501112266");
        PhoneRun.uploadBookWithMe(eve);
        PhoneRun.relationToMe(eve, "set_contact_subscribe", true);
        hal = PhoneRun.otherPhone("hal", "+380501112288");
        PhoneRun.uploadBookWithMe(hal);
        PhoneRun.relationToMe(hal, "set_contact_subscribe", true);
        finn = PhoneRun.otherPhone("finn", "+380501112277");
        PhoneRun.addContact(app, "Bob", "+380501112233");
        PhoneRun.addContact(app, "Eve", "+380501112266");
        PhoneRun.addContact(app, "Hal", "+380501112288");
        PhoneRun.addContact(app, "Finn", "+380501112277");
        PhoneRun.addContact(app, "Cara", "+380501112244");
    }

    static CustomAdapter<PhoneBookContact> tab(ContactsTabActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                ListView list = fragment.getView().findViewById(R.id.lvContacts);
                HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
                return adapter == null ? null : (CustomAdapter<PhoneBookContact>) adapter.getWrappedAdapter();
            }
        }
        return null;
    }

    static List<String> names(CustomAdapter<PhoneBookContact> adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getDisplayName() + ":" + adapter.getItem(i).getStatus());
        }
        return names;
    }

    static ContactsTabActivity openLoaded() throws Exception {
        ContactsTabActivity activity = Robolectric.buildActivity(ContactsTabActivity.class).setup().get();
        AppRun.runUntil(() -> tab(activity, ConnectFragment.class) != null
                && tab(activity, ConnectFragment.class).getCount() > 0, 15000);
        return activity;
    }

    /** Clicks a button of a contact's row in a tab. */
    private static void clickRow(ContactsTabActivity activity, Class<? extends Fragment> type, String name, int button) {
        CustomAdapter<PhoneBookContact> adapter = tab(activity, type);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getDisplayName().equals(name)) {
                adapter.getView(i, null, new ListView(activity)).findViewById(button).performClick();
                return;
            }
        }
        throw new AssertionError(name + " not in " + names(adapter));
    }

    private static void answerDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    private static void awaitSeenBy(String ticket, String relation) throws InterruptedException {
        AppRun.runUntil(() -> {
            try {
                return relation.equals(PhoneRun.meSeenBy(ticket));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    @Test
    public void syncScreenLinksPrivacyGoesOnAndBack() throws Exception {
        SyncContactsActivity sync = Robolectric.buildActivity(SyncContactsActivity.class).setup().get();
        Spanned privacy = (Spanned) ((TextView) sync.findViewById(R.id.tvPrivacy)).getText();
        assertEquals(1, privacy.getSpans(0, privacy.length(), URLSpan.class).length);
        ((CheckBox) sync.findViewById(R.id.chbIsShow)).setChecked(true);
        sync.findViewById(R.id.btnNext).performClick();
        assertEquals(ContactsTabActivity.class.getName(),
                shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sync.isFinishing());
        assertFalse((Boolean) AppRun.param(app, DataProvider.Params.IS_SYNC_SHOWN));

        SyncContactsActivity back = Robolectric.buildActivity(SyncContactsActivity.class).setup().get();
        back.findViewById(R.id.btnBack).performClick();
        assertTrue(back.isFinishing());
        assertTrue(shadowOf(back).getNextStartedActivity() == null);
    }

    @Test
    public void tabsLoadCreditsContactsRelationsAndTemplates() throws Exception {
        fillPhoneBook();
        server.getInstallation((String) AppRun.param(app, DataProvider.Params.TICKET)).credits = 30;
        ContactsTabActivity activity = openLoaded();

        AppRun.runUntil(() -> !((String) AppRun.param(app, DataProvider.Params.TEMPLATES)).isEmpty(), 10000);
        assertTrue(((Button) activity.findViewById(R.id.btnCreditsBalance)).getText().toString().contains("30"));
        assertEquals(List.of("Eve:REQUEST_CONFIRMATION", "Finn:ALERT", "Hal:REQUEST_CONFIRMATION", "Cara:INVITE"),
                names(tab(activity, ConnectFragment.class)));
        assertEquals(List.of("Bob:RECEIVING_ALERTS"), names(tab(activity, FollowingFragment.class)));
        assertEquals(0, tab(activity, FollowersFragment.class).getCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse((Boolean) AppRun.param(app, DataProvider.Params.IS_LOW_BALANCE_DIALOG_ENABLE));
    }

    @Test
    public void rowActionsChangeTheRelationOnTheServer() throws Exception {
        fillPhoneBook();
        ContactsTabActivity activity = openLoaded();

        clickRow(activity, ConnectFragment.class, "Finn", R.id.btnAction);
        awaitSeenBy(finn, "7/3");
        clickRow(activity, ConnectFragment.class, "Eve", R.id.btnAction);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitSeenBy(eve, "3/0");
        clickRow(activity, ConnectFragment.class, "Hal", R.id.btnAction);
        answerDialog(DialogInterface.BUTTON_NEUTRAL);
        awaitSeenBy(hal, "3/2");
        assertEquals(List.of("Eve:ALERTING"), names(tab(activity, FollowersFragment.class)));
        assertTrue(names(tab(activity, ConnectFragment.class)).contains("Hal:BLOCKED"));
        assertTrue(names(tab(activity, ConnectFragment.class)).contains("Finn:PENDING"));

        clickRow(activity, ConnectFragment.class, "Hal", R.id.btnAction);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitSeenBy(hal, "3/3");
        clickRow(activity, FollowingFragment.class, "Bob", R.id.btnAction);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitSeenBy(bob, "3/3");
        clickRow(activity, FollowersFragment.class, "Eve", R.id.btnAction);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitSeenBy(eve, "3/3");
        assertEquals(0, tab(activity, FollowersFragment.class).getCount());
        assertEquals(0, tab(activity, FollowingFragment.class).getCount());
        assertTrue(names(tab(activity, ConnectFragment.class)).contains("Hal:ALERT"));
    }

    @Test
    public void searchShareAndCredits() throws Exception {
        fillPhoneBook();
        ContactsTabActivity activity = openLoaded();
        AppRun.runUntil(() -> !((String) AppRun.param(app, DataProvider.Params.TEMPLATES)).isEmpty(), 10000);

        PhoneRun.search(activity, "Bo");
        AppRun.runUntil(() -> tab(activity, ConnectFragment.class).getCount() == 0, 10000);
        assertEquals(1, tab(activity, FollowingFragment.class).getCount());
        PhoneRun.search(activity, "Ca");
        AppRun.runUntil(() -> tab(activity, ConnectFragment.class).getCount() == 1, 10000);
        assertEquals(0, tab(activity, FollowingFragment.class).getCount());

        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(PhoneRun.MY_NUMBER));
        assertTrue(text, text.contains((String) AppRun.param(app, DataProvider.Params.INSTALL_REF)));

        activity.findViewById(R.id.btnCreditsBalance).performClick();
        assertEquals(TopupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void emptyPhoneBookOffersToAddANumber() throws Exception {
        ContactsTabActivity activity = Robolectric.buildActivity(ContactsTabActivity.class).setup().get();
        AppRun.runUntil(() -> activity.findViewById(R.id.btnPhoneBook) != null, 15000);
        activity.findViewById(R.id.btnPhoneBook).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, editor.getAction());
    }

    @Test
    public void rowActionWithAnExpiredTicketIsReplayedWithANewOne() throws Exception {
        fillPhoneBook();
        ContactsTabActivity activity = openLoaded();
        DataProvider.getInstance(app).setParam(DataProvider.Params.TICKET, "expired");
        clickRow(activity, ConnectFragment.class, "Finn", R.id.btnAction);
        awaitSeenBy(finn, "7/3");
    }

    @Test
    public void loadWithoutConnectionIsRetriedFromTheDialog() throws Exception {
        PhoneRun.addContact(app, "Cara", "+380501112244");
        server.stop();
        ContactsTabActivity activity = Robolectric.buildActivity(ContactsTabActivity.class).setup().get();
        AppRun.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        server = AppRun.startServer();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        AppRun.runUntil(() -> tab(activity, ConnectFragment.class) != null
                && names(tab(activity, ConnectFragment.class)).equals(List.of("Cara:INVITE")), 15000);
    }
}
