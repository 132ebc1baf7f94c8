/*
 * Tests the account screen as the main screen's menu opens it, against the test server and a
 * launcher already run to its licence screen. Each test stores a known name and low balance, opens
 * the screen, edits or clicks as a user would, and checks three things: what reached the server,
 * what DataProvider stored, and what the app showed or started. open and the await overload wait
 * on dialogs through AppRun's main looper loop. NoExit lets the delete test survive the app's exit
 * call.
 */
package com.solmeza.nozerobalance;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;
import com.solmeza.nozerobalance.activities.MainTabActivity;
import com.solmeza.nozerobalance.activities.MenuAccountActivity;
import com.solmeza.nozerobalance.activities.PreloaderActivity;
import com.solmeza.nozerobalance.activities.WebViewActivity;
import com.solmeza.nozerobalance.model.Balance;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.DataProvider.Params;
import com.solmeza.nozerobalance.utils.LocaleHelper;
import com.solmeza.nozerobalance.utils.Utils;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.Permission;
import java.util.Locale;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MenuAccountActivity as the main screen's menu opens it, with a ticket from the server. */
public class AccountTest extends AppRun {
    /**
     * The ticket the launcher stored, read once, to find this installation on the server.
     */
    private String ticket;

    @Before
    public void setUp() throws Exception {
        launchToLicence(app);
        // setUp writes the values below after the launch, so the screen opens with these exact
        // values.
        ticket = (String) param(app, Params.TICKET);
        set(app, Params.FIRST_NAME, "Ivan");
        set(app, Params.LAST_NAME, "Petrenko");
        set(app, Params.LOW_BALANCE, 25);
    }

    @After
    public void tearDown() {
        // Restores the default locale so that a language change in one test cannot reach the next.
        Locale.setDefault(Locale.US);
    }

    private MenuAccountActivity open() throws InterruptedException {
        // The screen may show a dialog while it starts; open returns only after no dialog is
        // showing, and fails after 20 seconds.
        MenuAccountActivity activity = Robolectric.buildActivity(MenuAccountActivity.class).setup().get();
        runUntil(() -> dialog(null) == null, 20000);
        return activity;
    }

    /** Waits for the dialog with exactly this message. */
    private AlertDialog await(int message) throws InterruptedException {
        // AppRun.await matches by contained text; the assertion below narrows it to an exact
        // match.
        AlertDialog dialog = await(app.getString(message));
        assertEquals(app.getString(message), message(dialog));
        return dialog;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void leavingWithChangesSendsAndStoresThem() throws Exception {
        MenuAccountActivity activity = open();
        assertEquals("Ivan", text(activity, R.id.etFName));
        assertEquals("Petrenko", text(activity, R.id.etLName));
        assertEquals("25", text(activity, R.id.etLowBalance));

        type(activity, R.id.etFName, "Taras");
        type(activity, R.id.etLowBalance, "40");
        type(activity, R.id.etEmail, "taras@example.com");
        // Leaving the screen is what sends the changes; the wait covers the server round trip.
        activity.onBackPressed();
        runUntil(activity::isFinishing, 20000);

        assertEquals("Taras", server.lastInfo().get("firstname"));
        // Read as a Number, so the check holds for any numeric type the server's JSON parsing
        // yields.
        assertEquals(40, ((Number) server.lastInfo().get("low_balance")).intValue());
        // The email is checked on the stored installation rather than in the last request.
        assertEquals("taras@example.com", server.getInstallation(ticket).info.get("email"));
        assertEquals("Taras", param(app, Params.FIRST_NAME));
        assertEquals(40, param(app, Params.LOW_BALANCE));
        assertEquals("taras@example.com", param(app, Params.EMAIL));
    }

    @Test
    public void emptyNameAsksBeforeLeavingAndSendsNothing() throws Exception {
        MenuAccountActivity activity = open();
        type(activity, R.id.etFName, "");
        activity.onBackPressed();

        AlertDialog dialog = dialog(null);
        assertEquals(app.getString(R.string.account_dialog_message), message(dialog));
        // The negative button leaves without saving: nothing is sent and the stored first name
        // stays "Ivan".
        press(dialog, BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(server.lastInfo());
        assertEquals("Ivan", param(app, Params.FIRST_NAME));
    }

    @Test
    public void notificationSwitchShowsAndHidesTheBalance() throws Exception {
        // A stored balance check gives the notification a balance to show; notifications start
        // turned off.
        DataProvider.getInstance(app).storeBalanceCheck(new BalanceCheck(System.currentTimeMillis(), new Balance(12.5, "UAH")));
        set(app, Params.IS_ENABLE_BALANCE_NOTIFICATIONS, false);
        MenuAccountActivity activity = open();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        click(activity.findViewById(R.id.cbSetNotification));
        // Turning the switch on posts exactly one notification and stores true; turning it off
        // removes it and stores false.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(true, param(app, Params.IS_ENABLE_BALANCE_NOTIFICATIONS));
        click(activity.findViewById(R.id.cbSetNotification));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(false, param(app, Params.IS_ENABLE_BALANCE_NOTIFICATIONS));
    }

    @Test
    public void languageChoiceRestartsTheMainScreenInIt() throws Exception {
        MenuAccountActivity activity = open();
        Spinner spinner = activity.findViewById(R.id.spnLanguage);
        assertEquals("English", spinner.getSelectedItem().toString());

        // Position 2 of the language list is Ukrainian.
        spinner.setSelection(2);
        // Idling runs the spinner's selection handling, which stores the language and starts the
        // main screen.
        shadowOf(activity.getMainLooper()).idle();

        assertEquals("uk", LocaleHelper.getLanguage(app));
        Intent main = next(app);
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is started with CLEAR_TASK, so it replaces the screens behind it.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainTabActivity mainScreen = (MainTabActivity) start(main).get();
        assertEquals("uk", mainScreen.getResources().getConfiguration().getLocales().get(0).getLanguage());
        TabLayout tabs = mainScreen.findViewById(R.id.tabs);
        // The tab titles come out in Ukrainian, proving the restarted screen uses the chosen
        // language.
        assertEquals("Баланс", tabs.getTabAt(0).getText().toString());
        assertEquals("Історія", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void unconfirmedEmailLinkHasTheServerMailAConfirmationLink() throws Exception {
        MenuAccountActivity first = open();
        type(first, R.id.etEmail, "olga@example.com");
        // Leaving with a new email stores it as not yet confirmed.
        first.onBackPressed();
        runUntil(first::isFinishing, 20000);
        assertEquals(false, param(app, Params.IS_EMAIL_CONFIRMED));

        MenuAccountActivity activity = open();
        View link = activity.findViewById(R.id.tvEmailConfirmations);
        assertEquals(View.VISIBLE, link.getVisibility());
        click(link);
        await(R.string.email_conf_dialog_message);
        // The server keeps the code it mailed; its newest log line must be the link that ends in
        // that code.
        String code = server.getInstallation(ticket).emailCode;
        assertNotNull(code);
        String line = server.getLog().get(server.getLog().size() - 1);
        assertTrue(line, line.endsWith("/confirm/" + code));

        set(app, Params.IS_FIRST_START, false);
        Robolectric.buildActivity(PreloaderActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(line.substring(line.indexOf("https://"))))).setup();
        press(await(R.string.email_verified), DialogInterface.BUTTON_POSITIVE);
        // Accepting the verified dialog leaves the server marking the email confirmed; the next
        // open hides the confirmation link.
        assertTrue(server.getInstallation(ticket).emailConfirmed);
        MenuAccountActivity later = open();
        assertEquals(true, param(app, Params.IS_EMAIL_CONFIRMED));
        assertEquals(View.GONE, later.findViewById(R.id.tvEmailConfirmations).getVisibility());
    }

    /** Lets a test see the app's System.exit without the test process ending. */
    private static final class NoExit extends SecurityManager {
        @Override
        public void checkExit(int status) {
            // Turns the app's System.exit into an exception carrying the status, so the test can
            // catch it.
            throw new SecurityException("exit " + status);
        }

        /**
         * Both permission checks allow everything, so only exit is blocked.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }

    private void confirmDelete(MenuAccountActivity activity) {
        click(activity.findViewById(R.id.tvDeleteAccount));
        assertEquals(app.getString(R.string.delete_account_confirmation_dialog), message(dialog(null)));
        press(dialog(null), BUTTON_POSITIVE);
    }

    @Test
    public void deleteAccountRemovesItOnServerAndClearsTheApp() throws Exception {
        MenuAccountActivity activity = open();
        // The previous security manager is kept and restored in finally, so later tests run
        // without NoExit.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            confirmDelete(activity);
            runUntil(activity::isFinishing, 20000);
        } catch (SecurityException exited) {
            // Deletion may end in an exit, which must have status 0; with or without it, the
            // checks below must hold.
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertNull(server.getInstallation(ticket));
        assertTrue(activity.isFinishing());
        // The app's "functions_cash" preferences must be emptied by deletion.
        assertTrue(app.getSharedPreferences("functions_cash", 0).getAll().isEmpty());
    }

    @Test
    public void refusedDeleteShowsItsErrorAndKeepsTheData() throws Exception {
        // Putting this device's id on hold makes the server refuse the deletion.
        server.setOnHold(Utils.getInstance(app).getUniqueId(), true);
        MenuAccountActivity activity = open();
        confirmDelete(activity);
        await(R.string.delete_account_response_error_dialog);
        assertNotNull(server.getInstallation(ticket));
        // After the refusal the installation stays on the server and the ticket stays stored.
        assertEquals(ticket, param(app, Params.TICKET));
    }

    @Test
    public void learnMoreOpensThePrivacyPageTitledByLoad() throws Exception {
        MenuAccountActivity activity = open();
        click(activity.findViewById(R.id.tvLearnMore));
        Intent page = next(app);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

        WebViewActivity web = (WebViewActivity) start(page).get();
        assertEquals(app.getString(R.string.privacy_policy), web.getSupportActionBar().getTitle().toString());
        // The title comes from the intent's LOAD extra; the URL is the privacy page.
        assertEquals(app.getString(R.string.privacy),
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        // Without LOAD the page still loads, under the screen's default title.
        page.removeExtra(WebViewActivity.LOAD);
        // A new activity is built from the same intent without LOAD.
        web = (WebViewActivity) start(page).get();
        assertEquals(web.getTitle().toString(), web.getSupportActionBar().getTitle().toString());
        assertEquals(app.getString(R.string.privacy),
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
