/*
 * Robolectric tests that launch PreloaderActivity against the ApiServer stub and follow each
 * branch to the dialog or screen it ends on. The branches cover the permission panel and denials,
 * SIM choice, an operator or SIM error, a ban, a version gate, connection retry, log upload, the
 * licence and its links, and routing after acceptance. They also cover email confirmation links
 * opened through the same activity. Launches use the AppRun helpers launch, launchToLicence and
 * launchAndAccept, and dialogs are found with dialog(null) or await(...). Server calls finish
 * asynchronously, so outcomes are polled with runUntil, and started activities are read with
 * next(app).
 */
package com.solmeza.nozerobalance;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solmeza.nozerobalance.activities.CheckServiceActivity;
import com.solmeza.nozerobalance.activities.ConfiguringActivity;
import com.solmeza.nozerobalance.activities.InstallationActivity;
import com.solmeza.nozerobalance.activities.MainTabActivity;
import com.solmeza.nozerobalance.activities.PreloaderActivity;
import com.solmeza.nozerobalance.activities.WebViewActivity;
import com.solmeza.nozerobalance.controllers.APIClientBuilder;
import com.solmeza.nozerobalance.controllers.OnResponseListenerImpl;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.services.SmsReceiver;
import com.solmeza.nozerobalance.services.USSDService;
import com.solmeza.nozerobalance.utils.DataProvider.Params;
import com.solmeza.nozerobalance.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.ApiServer;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PreloaderActivity from the launcher (or the email link) through to the screen it routes to. */
public class LaunchFlowTest extends AppRun {

    @Test
    public void launcherStoresTicketAndOperatorAndShowsLicence() throws Exception {
        // The stored ticket must name an installation the server knows. The operator param must
        // hold the operator name the launch read.
        Activity activity = launchToLicence(app).get();

        String ticket = (String) param(app, Params.TICKET);
        ApiServer.Installation installation = server.getInstallation(ticket);
        assertEquals(ticket, installation.ticket);
        String operator = (String) param(app, Params.MOBILE_OPERATOR);
        assertTrue(operator, operator.contains("Demo Mobile UA"));
        assertTrue(licence(activity).isVisible());
    }

    private void accessibilityOn() {
        // The flattened USSDService component is written as the enabled-services setting, so a
        // check of that setting finds the service on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, USSDService.class).flattenToString());
    }

    private PreloaderActivity awaitPermissionPanel() throws Exception {
        // Denying both phone permissions stops the launch on the panel. Clicking the panel's
        // button fires the request, and the method returns with that request still unanswered.
        shadowOf(app).denyPermissions(READ_PHONE_STATE, CALL_PHONE);
        PreloaderActivity activity = (PreloaderActivity) launch(app).get();
        runUntil(() -> activity.findViewById(R.id.permissionLayout).getVisibility() == View.VISIBLE, 20000);
        click(find(activity.findViewById(R.id.permissionLayout), Button.class));
        return activity;
    }

    private static void answer(PreloaderActivity activity, int result) {
        // One result is filled in for every requested name, and onRequestPermissionsResult is
        // called directly. The shadow's grant state is not changed here, so callers that grant
        // must also call grantPermissions.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void permissionPanelAsksAndGrantGoesOnToTicket() throws Exception {
        PreloaderActivity activity = awaitPermissionPanel();
        // The panel shows one row even though the request carries both permissions.
        assertEquals(1, ((ListView) activity.findViewById(R.id.permissionsList)).getAdapter().getCount());
        assertArrayEquals(new String[]{READ_PHONE_STATE, CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granting before the answer means later permission checks in the activity see the
        // permissions as held.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, CALL_PHONE);
        answer(activity, PERMISSION_GRANTED);

        runUntil(() -> licence(activity) != null, 20000);
        assertEquals(View.GONE, activity.findViewById(R.id.permissionLayout).getVisibility());
        assertNotNull(installation());
    }

    @Test
    public void deniedAsksAgainAndDeniedForGoodOffersSettings() throws Exception {
        // With rationale allowed, the first denial shows dialog_1 and logs the denied permission.
        // Its positive button issues a new request, which is why the request objects differ.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        PreloaderActivity activity = awaitPermissionPanel();
        answer(activity, PERMISSION_DENIED);
        AlertDialog required = dialog(null);
        assertEquals(app.getString(R.string.permission_phone_dialog_1_message), message(required));
        assertTrue((String) param(app, Params.LOG_MESSAGE), ((String) param(app, Params.LOG_MESSAGE)).contains(READ_PHONE_STATE));
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        press(required, BUTTON_POSITIVE);
        assertTrue(first != shadowOf(activity).getLastRequestedPermission());

        // Rationale false is read as a denial for good, so dialog_2 opens the app's details
        // settings. No ticket was fetched, so TICKET stays empty.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, false);
        answer(activity, PERMISSION_DENIED);
        AlertDialog exit = dialog(null);
        assertEquals(app.getString(R.string.permission_phone_dialog_2_message), message(exit));
        press(exit, BUTTON_POSITIVE);
        Intent settings = next(app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(param(app, Params.TICKET).toString().isEmpty());
    }

    private void setSims(Integer... slots) {
        // Each slot gets subscription id slot + 1 and a matching display name, for example slot 1
        // gives id 2 and "SIM 2". The list replaces any active subscriptions set earlier.
        List<android.telephony.SubscriptionInfo> sims = new java.util.ArrayList<>();
        for (int slot : slots) {
            sims.add(SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot)
                    .setDisplayName("SIM " + (slot + 1)).buildSubscriptionInfo());
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
    }

    @Test
    public void severalSimsAskWhichOneOnceAndStoreItsSlot() throws Exception {
        setSims(0, 1);
        ActivityController<Activity> launcher = launch(app);
        Activity activity = launcher.get();
        Dialog simDialog = await(null);
        // The user leaves the app and comes back to the same question.
        launcher.pause().stop().restart().resume();
        assertSame(simDialog, dialog(null));
        ListView list = simDialog.findViewById(R.id.simListView);
        assertEquals(2, list.getAdapter().getCount());
        // Choosing row 1 must store SIM_SLOT 1, which is the slot index and not subscription id 2.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        runUntil(() -> licence(activity) != null, 20000);
        assertEquals(1, param(app, Params.SIM_SLOT));
        assertFalse(simDialog.isShowing());
    }

    @Test
    public void splashClosedWithoutASimStopsWaiting() throws Exception {
        // An absent SIM leads to the sim_error dialog. After OK and destroy, ten seconds of idling
        // must leave the main looper with no scheduled task, which Duration.ZERO shows.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ActivityController<Activity> launcher = launch(app);
        press(await(app.getString(R.string.sim_error)), BUTTON_POSITIVE);
        launcher.pause().stop().destroy();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void oneSimUsesItsSlotAndLaterStartsReuseTheStoredSlot() throws Exception {
        setSims(1);
        launchToLicence(app);
        assertEquals(1, param(app, Params.SIM_SLOT));

        // On the second launch there are two SIMs and it is not a first start. No SIM dialog may
        // appear, and the slot stored by the first launch stays 1.
        setSims(0, 1);
        set(app, Params.IS_FIRST_START, false);
        launchToLicence(app);
        assertNull(dialog(null));
        assertEquals(1, param(app, Params.SIM_SLOT));
    }

    @Test
    public void operatorWithoutServiceClosesTheAppWithReceiversOff() throws Exception {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // SIM and network operator are set to the same code. The launch must then show sim_error,
        // finish on OK and leave SmsReceiver disabled.
        shadowOf(telephony).setSimOperator("23410");
        shadowOf(telephony).setNetworkOperator("23410");
        Activity activity = launch(app).get();

        AlertDialog dialog = await(null);
        assertEquals(app.getString(R.string.sim_error), message(dialog));
        press(dialog, BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SmsReceiver.class)));
    }

    @Test
    public void bannedInstallationGetsTheBanDialog() throws Exception {
        // ANDROID_ID is set to the value the server is told to ban. The ban is expected to come
        // back as the IS_BANNED param and the ban_message dialog.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "banned-phone");
        server.setBanned("banned-phone", true);
        Activity activity = launch(app).get();

        AlertDialog dialog = await(null);
        assertEquals(app.getString(R.string.ban_message), message(dialog));
        assertEquals(true, param(app, Params.IS_BANNED));
        press(dialog, BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionTheServerNoLongerServesMustUpdateFromTheStore() throws Exception {
        // With the server's minimum served version at "2.0", the update_required dialog is
        // expected. Its positive button opens the store page for this package and finishes the
        // activity.
        server.setMinServedVersion("2.0");
        Activity activity = launch(app).get();

        AlertDialog dialog = await(app.getString(R.string.update_required));
        assertEquals(app.getString(R.string.exit), dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        press(dialog, BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), next(app).getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noConnectionOffersRetryThatGetsTheTicket() throws Exception {
        // With the server stopped, the launch shows check_connection. Pressing retry after the
        // restart must fetch the ticket and also store templates that include a "type":1 entry.
        server.stop();
        Activity activity = launch(app).get();
        AlertDialog dialog = await(null);
        assertEquals(app.getString(R.string.check_connection), message(dialog));

        server.start();
        press(dialog, BUTTON_POSITIVE);
        runUntil(() -> licence(activity) != null, 20000);
        assertNotNull(installation());
        assertTrue((String) param(app, Params.TEMPLATES), ((String) param(app, Params.TEMPLATES)).contains("\"type\":1"));
    }

    @Test
    public void storedLogIsSentAndClearedOnceTheServerTookIt() throws Exception {
        // The stored log is expected to be sent on launch. LOG_MESSAGE is emptied only after the
        // send, and the server must hold exactly one entry with the text.
        Utils.getInstance(app).setLog("8", "balance reply not parsed");
        launch(app);
        runUntil(() -> ((String) param(app, Params.LOG_MESSAGE)).isEmpty(), 20000);

        List<String> logs = installation().logs;
        assertEquals(1, logs.size());
        assertTrue(logs.get(0), logs.get(0).contains("balance reply not parsed"));
    }

    @Test
    public void licenceLinksOpenPagesAndAcceptGoesToAccessibilityCheck() throws Exception {
        View view = licence(launchToLicence(app).get()).getView();
        TextView message = view.findViewById(R.id.tvMessage);
        // The spans are taken in text order, conditions first and then privacy. Each opens
        // WebViewActivity with its LOAD key and LINK string.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        String[][] pages = {{"CONDITION_LINK", app.getString(R.string.conditions)}, {"PRIVACY_LINK", app.getString(R.string.privacy)}};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(message);
            Intent page = next(app);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(pages[i][0], page.getStringExtra("LOAD"));
            assertEquals(pages[i][1], page.getStringExtra("LINK"));
        }

        // Accessibility is off here, so accepting the licence must set IS_ACCEPT_LICENSE and route
        // to CheckServiceActivity.
        click(find(view, Button.class));
        assertEquals(true, param(app, Params.IS_ACCEPT_LICENSE));
        assertEquals(CheckServiceActivity.class.getName(), next(app).getComponent().getClassName());
    }

    @Test
    public void acceptedLicenceRoutesFirstStartBySetupState() throws Exception {
        // On a first start with the service on, acceptance leads to ConfiguringActivity. Once
        // USER_NUMBER is set, the next launch leads to InstallationActivity instead, found by
        // polling because routing is asynchronous.
        accessibilityOn();
        launchAndAccept(app);
        assertEquals(ConfiguringActivity.class.getName(), next(app).getComponent().getClassName());

        set(app, Params.USER_NUMBER, "+380501234567");
        launch(app);
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
        assertEquals(InstallationActivity.class.getName(), next(app).getComponent().getClassName());
    }

    @Test
    public void checkServiceOpensSettingsAndGoesOnOnceServiceIsOn() throws Exception {
        // A minimum app version of "1.1" is expected to reach MainTabActivity as isUpdateRequired
        // set to true.
        server.setMinAppVersion("1.1");
        set(app, Params.IS_FIRST_START, false);
        launchAndAccept(app);
        Intent check = next(app);
        assertEquals(CheckServiceActivity.class.getName(), check.getComponent().getClassName());
        ActivityController<CheckServiceActivity> controller = Robolectric.buildActivity(CheckServiceActivity.class, check).setup();
        // While the service is off, CheckServiceActivity starts nothing on its own. Its button
        // opens the accessibility settings.
        assertNull(shadowOf(app).peekNextStartedActivity());
        click(controller.get().findViewById(R.id.btnCheckService));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next(app).getAction());

        // The service is switched on while the activity is stopped, so resuming is what must start
        // MainTabActivity and finish the check screen.
        controller.pause().stop();
        accessibilityOn();
        controller.restart().start().resume();
        Intent main = next(app);
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isUpdateRequired", false));
        assertTrue(controller.get().isFinishing());
    }

    /** Has the server make a confirmation code for an email and returns the link it logged. */
    private String emailLink(String ticket) throws Exception {
        // The confirmation request is sent from inside the setInfo response, so the email is
        // stored before its confirmation is asked for.
        APIClientBuilder.build(app).setInfo(ticket, Collections.singletonMap("email", "olga@example.com"), new OnResponseListenerImpl() {
            @Override
            public void onResponse(ApiFunctions function, StandardResponse response) {
                APIClientBuilder.build(app).requestEmailConfirmation(ticket, new OnResponseListenerImpl() {
                });
            }
        });
        runUntil(() -> !server.getLog().isEmpty(), 20000);
        String line = server.getLog().get(server.getLog().size() - 1);
        return line.substring(line.indexOf("https://"));
    }

    private AlertDialog openLink(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The manifest must resolve a VIEW of the link to PreloaderActivity before the activity is
        // built with that intent.
        assertEquals(PreloaderActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(PreloaderActivity.class, view).setup().get();
        // The wait ends on either a dialog or the licence. Null is returned when the flow went
        // straight on to the licence.
        runUntil(() -> dialog(null) != null || licence(activity) != null, 20000);
        return dialog(null);
    }

    @Test
    public void emailLinkConfirmsTheEmailThenOpenedTwiceOrUnknownSaysSoOrGoesOn() throws Exception {
        launchToLicence(app);
        String ticket = (String) param(app, Params.TICKET);
        set(app, Params.IS_FIRST_START, false);
        String link = emailLink(ticket);
        AlertDialog verified = openLink(link);
        assertEquals(app.getString(R.string.email_verified), message(verified));
        assertTrue(server.getInstallation(ticket).emailConfirmed);
        press(verified, BUTTON_POSITIVE);

        // Opening the same link again must show email_verified_twice.
        assertEquals(app.getString(R.string.email_verified_twice), message(openLink(link)));
        press(dialog(null), BUTTON_POSITIVE);
        // A link whose last segment is an unknown code must bring up no dialog, so the launch goes
        // on as usual.
        assertNull(openLink(link.substring(0, link.lastIndexOf('/') + 1) + "unknowncode"));
    }
}
