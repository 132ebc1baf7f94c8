package com.solmeza.nozerobalance;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppRun {
    /**
     * Tickets returned by PhoneRun.otherPhone, which act passes to awaitSeenBy to watch each
     * phone's view of this one.
     */
    private String bob, eve, finn, hal;

    @Before
    public void setUp() throws Exception {
        PhoneRun.phoneBook();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneRun.installThisPhone(app);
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
        PhoneRun.addContact("Bob", "+380501112233");
        PhoneRun.addContact("Eve", "+380501112266");
        PhoneRun.addContact("Hal", "+380501112288");
        PhoneRun.addContact("Finn", "+380501112277");
        PhoneRun.addContact("Cara", "+380501112244");
    }

    /**
     * The list adapter is wrapped in a HeaderViewListAdapter, so it is unwrapped. The result is
     * null while the fragment has no view or the list has no adapter yet, which lets runUntil
     * conditions wait for it.
     */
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

    /**
     * Each row becomes "displayName:status", e.g. "Cara:INVITE", so tests compare whole tabs as
     * lists.
     */
    static List<String> names(CustomAdapter<PhoneBookContact> adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getDisplayName() + ":" + adapter.getItem(i).getStatus());
        }
        return names;
    }

    /**
     * The contacts screen once it has listed the phone book and fetched the invitation templates,
     * which ends its load (and offers the low-balance dialog).
     */
    static ContactsTabActivity openLoaded() throws Exception {
        ContactsTabActivity activity = Robolectric.buildActivity(ContactsTabActivity.class).setup().get();
        // The load counts as done only when the Connect tab has at least one row and the TEMPLATES
        // param is filled; tests with an empty phone book cannot use this.
        runUntil(() -> tab(activity, ConnectFragment.class) != null && tab(activity, ConnectFragment.class).getCount() > 0
                && !((String) param(activity, DataProvider.Params.TEMPLATES)).isEmpty(), 15000);
        return activity;
    }

    /**
     * Clicks the action button of a contact's row in a tab, answers its dialog with a button (none
     * when null) and waits until that contact's phone sees this one with the relation.
     */
    private static void act(ContactsTabActivity activity, Class<? extends Fragment> type, String name, Integer answer,
                            String ticket, String relation) throws InterruptedException {
        CustomAdapter<PhoneBookContact> adapter = tab(activity, type);
        int row = 0;
        // Walks the rows until the name matches; the assertion fails with the tab's listing once
        // the row index reaches the end.
        while (!adapter.getItem(row).getDisplayName().equals(name)) {
            assertTrue(name + " not in " + names(adapter), ++row < adapter.getCount());
        }
        // Builds the row's view with a fresh ListView as parent and clicks its action button, as a
        // tap on the row would.
        adapter.getView(row, null, new ListView(activity)).findViewById(R.id.btnAction).performClick();
        if (answer != null) {
            press(dialog(null), answer);
        }
        // The relation string is passed as it stands; awaitSeenBy waits until the contact's phone
        // sees it.
        PhoneRun.awaitSeenBy(ticket, relation);
    }

    /**
     * The privacy text holds exactly one link. Ticking the box and going on opens the contacts
     * tabs, finishes this screen and sets IS_SYNC_SHOWN to false; going back just finishes.
     */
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
        assertFalse((Boolean) param(app, DataProvider.Params.IS_SYNC_SHOWN));

        SyncContactsActivity back = Robolectric.buildActivity(SyncContactsActivity.class).setup().get();
        back.findViewById(R.id.btnBack).performClick();
        assertTrue(back.isFinishing());
        assertTrue(shadowOf(back).getNextStartedActivity() == null);
    }

    @Test
    public void tabsLoadCreditsContactsRelationsAndTemplates() throws Exception {
        fillPhoneBook();
        // The server reports 30 credits, which the credits button must show after the load.
        installation().credits = 30;
        ContactsTabActivity activity = openLoaded();

        assertTrue(text(activity, R.id.btnCreditsBalance).contains("30"));
        // Contacts who asked for this phone's alerts await confirmation, the app user with no
        // relation can be alerted, and the number without the app gets an invite.
        assertEquals(List.of("Eve:REQUEST_CONFIRMATION", "Finn:ALERT", "Hal:REQUEST_CONFIRMATION", "Cara:INVITE"),
                names(tab(activity, ConnectFragment.class)));
        assertEquals(List.of("Bob:RECEIVING_ALERTS"), names(tab(activity, FollowingFragment.class)));
        assertEquals(0, tab(activity, FollowersFragment.class).getCount());
        // Loading also shows the low-balance dialog once, clearing its flag.
        assertNotNull(dialog(null));
        assertFalse((Boolean) param(app, DataProvider.Params.IS_LOW_BALANCE_DIALOG_ENABLE));
    }

    @Test
    public void rowActionsChangeTheRelationOnTheServer() throws Exception {
        fillPhoneBook();
        ContactsTabActivity activity = openLoaded();

        // The first three actions each answer a dialog with a different button (none, positive,
        // neutral) and give three different statuses.
        act(activity, ConnectFragment.class, "Finn", null, finn, "7/3");
        act(activity, ConnectFragment.class, "Eve", DialogInterface.BUTTON_POSITIVE, eve, "3/0");
        act(activity, ConnectFragment.class, "Hal", DialogInterface.BUTTON_NEUTRAL, hal, "3/2");
        assertEquals(List.of("Eve:ALERTING"), names(tab(activity, FollowersFragment.class)));
        assertTrue(names(tab(activity, ConnectFragment.class)).contains("Hal:BLOCKED"));
        assertTrue(names(tab(activity, ConnectFragment.class)).contains("Finn:PENDING"));

        // The second round undoes the relations, leaving the Following and Followers tabs empty
        // and the blocked contact alertable again.
        act(activity, ConnectFragment.class, "Hal", DialogInterface.BUTTON_POSITIVE, hal, "3/3");
        act(activity, FollowingFragment.class, "Bob", DialogInterface.BUTTON_POSITIVE, bob, "3/3");
        act(activity, FollowersFragment.class, "Eve", DialogInterface.BUTTON_POSITIVE, eve, "3/3");
        assertEquals(0, tab(activity, FollowersFragment.class).getCount());
        assertEquals(0, tab(activity, FollowingFragment.class).getCount());
        assertTrue(names(tab(activity, ConnectFragment.class)).contains("Hal:ALERT"));
    }

    /** A number saved without a name is listed and acted on under the placeholder name. */
    @Test
    public void contactWithoutANameIsListedAndActedOn() throws Exception {
        finn = PhoneRun.otherPhone("finn", "+380501112277");
        PhoneRun.addContact(null, "+380501112277");
        PhoneRun.addContact("Cara", "+380501112244");
        ContactsTabActivity activity = openLoaded();

        // The placeholder comes from R.string.no_name_contact, so the row is found and acted on
        // under that name.
        String noName = app.getString(R.string.no_name_contact);
        assertEquals(List.of(noName + ":ALERT", "Cara:INVITE"), names(tab(activity, ConnectFragment.class)));
        act(activity, ConnectFragment.class, noName, null, finn, "7/3");
        runUntil(() -> names(tab(activity, ConnectFragment.class)).contains(noName + ":PENDING"), 10000);
    }

    @Test
    public void searchShareAndCredits() throws Exception {
        fillPhoneBook();
        ContactsTabActivity activity = openLoaded();

        // A search of "Bo" empties the Connect tab and keeps one Following row; "Ca" does the
        // reverse.
        PhoneRun.search(activity, "Bo");
        runUntil(() -> tab(activity, ConnectFragment.class).getCount() == 0, 10000);
        assertEquals(1, tab(activity, FollowingFragment.class).getCount());
        PhoneRun.search(activity, "Ca");
        runUntil(() -> tab(activity, ConnectFragment.class).getCount() == 1, 10000);
        assertEquals(0, tab(activity, FollowingFragment.class).getCount());

        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text carries this phone's number and the INSTALL_REF param.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(PhoneRun.MY_NUMBER));
        assertTrue(text, text.contains((String) param(app, DataProvider.Params.INSTALL_REF)));

        activity.findViewById(R.id.btnCreditsBalance).performClick();
        assertEquals(TopupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * With no contacts the Connect tab never fills, so the test waits for the add-number button
     * instead of using openLoaded.
     */
    @Test
    public void emptyPhoneBookOffersToAddANumber() throws Exception {
        ContactsTabActivity activity = Robolectric.buildActivity(ContactsTabActivity.class).setup().get();
        runUntil(() -> activity.findViewById(R.id.btnPhoneBook) != null, 15000);
        activity.findViewById(R.id.btnPhoneBook).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, editor.getAction());
    }

    @Test
    public void rowActionWithAnExpiredTicketIsReplayedWithANewOne() throws Exception {
        fillPhoneBook();
        ContactsTabActivity activity = openLoaded();
        set(app, DataProvider.Params.TICKET, "expired");
        act(activity, ConnectFragment.class, "Finn", null, finn, "7/3");
    }

    @Test
    public void loadWithoutConnectionIsRetriedFromTheDialog() throws Exception {
        PhoneRun.addContact("Cara", "+380501112244");
        // The server is stopped before the screen is built, so its load fails and shows a dialog.
        server.stop();
        ContactsTabActivity activity = Robolectric.buildActivity(ContactsTabActivity.class).setup().get();
        AlertDialog noConnection = await(null);
        // Restarted before the retry is pressed, so the repeated load reaches the server and lists
        // the one contact.
        server.start();
        press(noConnection, DialogInterface.BUTTON_POSITIVE);
        runUntil(() -> tab(activity, ConnectFragment.class) != null
                && names(tab(activity, ConnectFragment.class)).equals(List.of("Cara:INVITE")), 15000);
    }
}
