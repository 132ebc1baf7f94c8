/*
 * Tests push messages from the server through the app's FCM service to notifications and their
 * dialogs. setUp registers the phone book, grants contacts permission and installs this phone on
 * the server, keeping its ticket; every test depends on that order. Other phones, driven by
 * PhoneRun's requests, cause the server to queue pushes on this phone's installation.
 * deliverLatest hands the newest push to the service resolved from the manifest,
 * notificationIntent reads the posted notification's content intent, and tap opens
 * NotificationActivity from it and presses a dialog button. The results are checked on the
 * server's relations, on started intents and on stored params.
 */
package com.solmeza.nozerobalance;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solmeza.nozerobalance.activities.ContactsTabActivity;
import com.solmeza.nozerobalance.activities.MainTabActivity;
import com.solmeza.nozerobalance.activities.NotificationActivity;
import com.solmeza.nozerobalance.fragments.ConnectFragment;
import com.solmeza.nozerobalance.services.FcmMessageListenerService;
import com.solmeza.nozerobalance.utils.DataProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppRun {
    /**
     * The ticket the server gave this phone in setUp. It is used to find this phone's queued
     * pushes and is what a later ticket request must restore.
     */
    private String myTicket;

    @Before
    public void setUp() throws Exception {
        // Registers the contacts provider and picker for this test's application before any
        // contact is added.
        PhoneRun.phoneBook();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        myTicket = PhoneRun.installThisPhone(app);
    }

    /** Other phones in this phone's book; the book reaches the server when the contacts screen loads. */
    private ContactsTabActivity phoneBookOf(String... nameNumbers) throws Exception {
        // Takes the arguments as name, number pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < nameNumbers.length; i += 2) {
            PhoneRun.addContact(nameNumbers[i], nameNumbers[i + 1]);
        }
        // Loading the contacts screen is what uploads the book to the server.
        return ContactsTest.openLoaded();
    }

    /** The service the manifest gives FCM's MESSAGING_EVENT: FCM hands it messages and new tokens. */
    @SuppressWarnings("unchecked")
    private FirebaseMessagingService messagingService() throws Exception {
        // Resolves the service that the manifest declares for the MESSAGING_EVENT action within
        // this package. Robolectric then builds and creates it by that class name, so the test
        // uses whatever class is declared.
        ResolveInfo declared = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        return Robolectric.buildService((Class<? extends FirebaseMessagingService>)
                Class.forName(declared.serviceInfo.name)).create().get();
    }

    /** Hands the server's newest message for this phone to the app's service as FCM would. */
    private Map<String, String> deliverLatest() throws Exception {
        // The newest push is the last one in the list; with no pushes, get throws
        // IndexOutOfBoundsException.
        List<Map<String, String>> pushes = server.getInstallation(myTicket).pushes;
        Map<String, String> data = pushes.get(pushes.size() - 1);
        messagingService().onMessageReceived(new RemoteMessage(data));
        return data;
    }

    private Intent notificationIntent(Map<String, String> data) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are keyed by the message's contact_id, or by "-1" when it has none, and
        // the same key gives the id the service posted under.
        String key = data.containsKey("contact_id") ? data.get("contact_id") : "-1";
        Notification notification = shadowOf(manager).getNotification(FcmMessageListenerService.getNotificationsId(key));
        // The intent saved in the notification's PendingIntent is what a tap on it would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Opens the notification and presses a button of its dialog. */
    private NotificationActivity tap(Map<String, String> data, int button) {
        // Builds the activity from the notification's own intent, then presses a button on the
        // dialog it shows.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
                notificationIntent(data)).setup().get();
        press(dialog(null), button);
        return activity;
    }

    @Test
    public void requestPostsNotificationAndRefreshesTheContactsScreen() throws Exception {
        // The other phone's subscribe call about this phone makes the server push a type "2"
        // request carrying the contact's id and book name.
        String finn = PhoneRun.otherPhone("finn", "+380501112277");
        ContactsTabActivity contacts = phoneBookOf("Finn", "+380501112277");
        PhoneRun.uploadBookWithMe(finn);
        PhoneRun.relationToMe(finn, "set_contact_subscribe", true);

        Map<String, String> data = deliverLatest();
        assertEquals("2", data.get("type"));
        Intent open = notificationIntent(data);
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Long.parseLong(data.get("contact_id")), open.getLongExtra("contact_id", 0));
        assertEquals("Finn", open.getStringExtra("contact_name"));
        assertEquals(2, open.getIntExtra("type", 0));
        // The same push also refreshes the open contacts screen, whose connect tab must come to
        // show the contact awaiting confirmation.
        runUntil(() -> ContactsTest.names(ContactsTest.tab(contacts, ConnectFragment.class))
                .contains("Finn:REQUEST_CONFIRMATION"), 10000);
    }

    @Test
    public void requestDialogAcceptsHidesOrBlocks() throws Exception {
        String eve = PhoneRun.otherPhone("eve", "+380501112266");
        String finn = PhoneRun.otherPhone("finn", "+380501112277");
        String hal = PhoneRun.otherPhone("hal", "+380501112288");
        phoneBookOf("Eve", "+380501112266", "Finn", "+380501112277", "Hal", "+380501112288");
        // Each row holds the other phone's ticket, the dialog button (-1, -2 and -3 are
        // BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL) and the "relation/contact_relation"
        // the server must then report to that phone.
        String[][] cases = {{eve, "-1", "3/0"}, {finn, "-2", "3/6"}, {hal, "-3", "3/2"}};
        for (String[] c : cases) {
            PhoneRun.uploadBookWithMe(c[0]);
            PhoneRun.relationToMe(c[0], "set_contact_subscribe", true);
            NotificationActivity activity = tap(deliverLatest(), Integer.parseInt(c[1]));
            PhoneRun.awaitSeenBy(c[0], c[2]);
            // After any of the three buttons, the activity finishes.
            runUntil(activity::isFinishing, 10000);
        }
    }

    @Test
    public void joinedLowBalanceNotInContactsAndUpdateDialogs() throws Exception {
        // Both numbers are already in the book, so the server pushes a joined message when the
        // phone with that number installs; following from it must yield "7/3".
        phoneBookOf("Gil", "+380501112299", "Bob", "+380501112233");
        // Gil installs the app: follow him from the dialog.
        String gil = PhoneRun.otherPhone("gil", "+380501112299");
        tap(deliverLatest(), DialogInterface.BUTTON_POSITIVE);
        PhoneRun.awaitSeenBy(gil, "7/3");

        // Bob, who alerts this phone, runs low: Next opens the transfer to him.
        String bob = PhoneRun.otherPhone("bob", "+380501112233");
        PhoneRun.uploadBookWithMe(bob);
        PhoneRun.relationToMe(bob, "set_contact_alert", true);
        // A balance of 4.5 under that phone's limit of 20 produces a type "4" push; its positive
        // button opens the main screen with the transfer number and name stored.
        PhoneRun.lowBalance(bob, 20, 4.5);
        Map<String, String> low = deliverLatest();
        assertEquals("4", low.get("type"));
        NotificationActivity transfer = tap(low, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(transfer).getNextStartedActivity().getComponent().getClassName());
        assertEquals("+380501112233", param(app, DataProvider.Params.TRANSFER_NUMBER));
        assertEquals("Bob", param(app, DataProvider.Params.TRANSFER_CONTACT_NAME));

        // Someone not in the phone book asks for alerts: Add opens the contacts editor.
        String ivy = PhoneRun.otherPhone("ivy", "+380501112200");
        // A subscriber whose number is not in the book gets a dialog whose positive button opens
        // the contacts editor, prefilled with that number.
        PhoneRun.uploadBookWithMe(ivy);
        PhoneRun.relationToMe(ivy, "set_contact_subscribe", true);
        NotificationActivity add = tap(deliverLatest(), DialogInterface.BUTTON_POSITIVE);
        Intent editor = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals("+380501112200", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        server.setMinAppVersion("99");
        NotificationActivity update = tap(deliverLatest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(update).getNextStartedActivity().getData().toString().startsWith("market://"));
    }

    @Test
    public void joinedMessageWithoutAContactClosesOnFollowWithoutSendingIt() throws Exception {
        // This message is built locally with no contact_id, so its notification is keyed by "-1"
        // and the intent's contact_id extra is 0.
        Map<String, String> data = Map.of("type", "1", "contact_phone", "+380501112299", "description", "Gil joined");
        messagingService().onMessageReceived(new RemoteMessage(data));
        Intent open = notificationIntent(data);
        assertEquals(0, open.getLongExtra("contact_id", -1));

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        // Following from such a message only finishes the activity.
        press(dialog(null), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phonePermissionGrantedOnARequestDialogFetchesATicket() throws Exception {
        // The ticket is cleared after setup. A granted phone-state result for request code 1 must
        // then fetch a ticket, and the server returns this phone's own ticket while the dialog
        // stays open.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("type", 2)).setup().get();
        set(app, DataProvider.Params.TICKET, "");
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runUntil(() -> myTicket.equals(param(app, DataProvider.Params.TICKET)), 10000);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newTokenIsSentWithSetInfoOrWithTheNextTicketRequest() throws Exception {
        set(app, DataProvider.Params.TICKET, "");
        // Without a ticket the token is only stored and marked unsent. The launch then delivers it
        // with the ticket request, while a later token with a ticket present goes out by set_info
        // and sets the flag.
        messagingService().onNewToken("token-1");
        assertEquals("token-1", param(app, DataProvider.Params.GCM_TOKEN_ID));
        assertFalse((Boolean) param(app, DataProvider.Params.SENT_TOKEN_TO_SERVER));
        launch(app);
        // The app has stored the ticket from that reply, too, before the next token comes.
        runUntil(() -> "token-1".equals(server.getInstallation(myTicket).info.get("gcm_registration_id"))
                && myTicket.equals(param(app, DataProvider.Params.TICKET)), 20000);

        messagingService().onNewToken("token-2");
        runUntil(() -> (Boolean) param(app, DataProvider.Params.SENT_TOKEN_TO_SERVER), 10000);
        assertEquals("token-2", server.lastInfo().get("gcm_registration_id"));
    }
}
