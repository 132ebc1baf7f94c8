/*
 * Drives ConfiguringActivity through setup, with the SIM operator choosing the path. SIM_OPERATOR
 * learns its number by USSD code or by SMS, 310260 also reads a contract account, and 28001 asks
 * for a typed number. 25599 is unknown and goes through an information step to manual setup. Each
 * test prepares the stub network (SIM number, balance, contract, reply mode), launches the
 * activity and waits for InstallationActivity or for a given fragment in the container. The
 * assertions then read the dialled codes, saved params, the server's installation record and the
 * first stored balance check.
 */
package com.solmeza.nozerobalance;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solmeza.nozerobalance.activities.ConfiguringActivity;
import com.solmeza.nozerobalance.activities.InstallationActivity;
import com.solmeza.nozerobalance.fragments.ConfiguringFragment;
import com.solmeza.nozerobalance.fragments.EnterNumberFragment;
import com.solmeza.nozerobalance.fragments.InformationFragment;
import com.solmeza.nozerobalance.fragments.ManualSetupFragment;
import com.solmeza.nozerobalance.utils.DataProvider;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfiguringTest extends AppRun {
    private static final String NUMBER = "+380501234567";

    /**
     * The fragment in flContainer is the setup step currently shown.
     */
    private static Fragment shown(ConfiguringActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    /**
     * *161# returns the SIM number and *111# the balance of 42.5. The number is saved and sent to
     * the server with the installation flag, and the activity finishes once InstallationActivity
     * starts.
     */
    @Test
    public void numberCodeStoresNumberSendsInfoChecksBalanceAndGoesToInstallation() throws Exception {
        UssdPhone phone = UssdPhone.withSim(SIM_OPERATOR);
        phone.network.setSimNumber(NUMBER);
        phone.network.setBalance(NUMBER, 42.5);
        ConfiguringActivity activity = phone.launchAndAccept(ConfiguringActivity.class).get();
        assertTrue(shown(activity) instanceof ConfiguringFragment);

        phone.runUntil(() -> phone.startedActivity(InstallationActivity.class) != null, 20000);

        assertEquals(Arrays.asList("*161#", "*111#"), phone.network.getDialled());
        assertEquals(NUMBER, param(phone.app, DataProvider.Params.USER_NUMBER));
        assertEquals(NUMBER, installation().info.get("sim_number"));
        assertEquals(Boolean.TRUE, installation().info.get("installation"));
        assertEquals(42.5, DataProvider.getInstance(phone.app).getAllBalanceChecks().get(0).getMainBalance().getValue(), 0.001);
        assertTrue(activity.isFinishing());
    }

    /**
     * The contract operator dials three codes in the asserted order; the account "778899" is saved
     * as CONTRACT_ACCOUNT and the balance 7.25 stored.
     */
    @Test
    public void contractOperatorDialsContractCodeThenContractBalanceCode() throws Exception {
        UssdPhone phone = UssdPhone.withSim("310260");
        phone.network.setSimNumber("+12025550123");
        phone.network.setContract("+12025550123", "778899");
        phone.network.setBalance("+12025550123", 7.25);
        phone.launchAndAccept(ConfiguringActivity.class);

        phone.runUntil(() -> phone.startedActivity(InstallationActivity.class) != null, 20000);

        assertEquals(Arrays.asList("*686#", "*100#", "*101#"), phone.network.getDialled());
        assertEquals("778899", param(phone.app, DataProvider.Params.CONTRACT_ACCOUNT));
        assertEquals(7.25, DataProvider.getInstance(phone.app).getAllBalanceChecks().get(0).getMainBalance().getValue(), 0.001);
    }

    /**
     * This operator has no number code, so number entry shows at once. "12" is refused with
     * field_error, while "99123456" is sent as +35799123456 marked manual. Only the balance code
     * *134# is dialled.
     */
    @Test
    public void operatorWithoutNumberCodeTakesATypedNumberOnlyWhenValid() throws Exception {
        UssdPhone phone = UssdPhone.withSim("28001");
        phone.network.setSimNumber("+35799123456");
        phone.network.setBalance("+35799123456", 3);
        ConfiguringActivity activity = phone.launchAndAccept(ConfiguringActivity.class).get();
        assertTrue(shown(activity) instanceof EnterNumberFragment);
        EditText number = activity.findViewById(R.id.etNumber);

        number.setText("12");
        activity.findViewById(R.id.btnConfirm).performClick();
        assertEquals(activity.getString(R.string.field_error), String.valueOf(number.getError()));

        number.setText("99123456");
        activity.findViewById(R.id.btnConfirm).performClick();
        phone.runUntil(() -> phone.startedActivity(InstallationActivity.class) != null, 20000);

        assertEquals("+35799123456", installation().info.get("sim_number"));
        assertEquals(Boolean.TRUE, installation().info.get("manual"));
        assertEquals(Arrays.asList("*134#"), phone.network.getDialled());
    }

    /**
     * No SIM number is set on the network, so the number code fails. The server gets an error
     * flagged "phone" and the number field starts empty.
     */
    @Test
    public void failedNumberCodeIsReportedAndAsksForTheNumber() throws Exception {
        UssdPhone phone = UssdPhone.withSim(SIM_OPERATOR);
        ConfiguringActivity activity = phone.launchAndAccept(ConfiguringActivity.class).get();

        phone.runUntil(() -> shown(activity) instanceof EnterNumberFragment, 20000);

        assertEquals(Boolean.TRUE, installation().errors.get(0).get("phone"));
        assertEquals("", text(activity, R.id.etNumber));
    }

    @Test
    public void numberSentByOperatorSmsGoesOnTheSameWay() throws Exception {
        UssdPhone phone = UssdPhone.withSim(SIM_OPERATOR);
        phone.network.setNumberBySms(true);
        phone.network.setSimNumber(NUMBER);
        phone.network.setBalance(NUMBER, 1.5);
        phone.launchAndAccept(ConfiguringActivity.class);
        // The app reports that the number comes by SMS through a REFRESH_UI broadcast whose error
        // mentions SMS; String.valueOf keeps a missing extra from throwing.
        phone.runUntil(() -> shadowOf(phone.app).getBroadcastIntents().stream().anyMatch(i -> "REFRESH_UI".equals(i.getAction())
                && String.valueOf(i.getStringExtra("error")).contains("SMS")), 20000);
        // Lets that broadcast's handling finish before the SMS with the number is delivered.
        ShadowLooper.idleMainLooper();

        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[]{phone.network.numberSms()});
        phone.app.sendBroadcast(sms);
        phone.runUntil(() -> phone.startedActivity(InstallationActivity.class) != null, 20000);

        assertEquals(NUMBER, installation().info.get("sim_number"));
        // *161# is dialled once only; the number from the SMS replaces a second try.
        assertEquals(Arrays.asList("*161#", "*111#"), phone.network.getDialled());
    }

    /**
     * The wider 45000 limit leaves room for the app's own wait on the unanswered code to run out
     * before number entry shows.
     */
    @Test
    public void unansweredNumberCodeTimesOutToNumberEntry() throws Exception {
        UssdPhone phone = UssdPhone.withSim(SIM_OPERATOR);
        phone.answering = false;
        ConfiguringActivity activity = phone.launchAndAccept(ConfiguringActivity.class).get();

        phone.runUntil(() -> shown(activity) instanceof EnterNumberFragment
                && activity.findViewById(R.id.etNumber) != null, 45000);
    }

    @Test
    public void unknownOperatorManualSetupTestsTheCodeAndSendsTheLog() throws Exception {
        UssdPhone phone = UssdPhone.withSim("25599");
        phone.network.answerAs("28001");
        phone.network.setSimNumber("+380991112233");
        phone.network.setBalance("+380991112233", 15);
        ConfiguringActivity activity = phone.launchAndAccept(ConfiguringActivity.class).get();
        assertTrue(shown(activity) instanceof InformationFragment);
        // The first Button in the information fragment opens manual setup.
        find(shown(activity).getView(), Button.class).performClick();
        phone.runUntil(() -> shown(activity) instanceof ManualSetupFragment, 5000);

        ((EditText) activity.findViewById(R.id.etOperator)).setText("Other Mobile");
        ((EditText) activity.findViewById(R.id.etTestBalanceUSSD)).setText("*134#");
        activity.findViewById(R.id.btnTestBalance).performClick();
        phone.runUntil(() -> dialog("Balance: 15.00 EUR") != null, 20000);

        // Any shown dialog is the test-result one; its positive button sends the log.
        press(dialog(null), BUTTON_POSITIVE);
        phone.runUntil(() -> !installation().logs.isEmpty(), 20000);
        assertTrue(installation().logs.get(0), installation().logs.get(0).contains("Other Mobile; USSD \\u003d *134#"));
    }

    @Test
    public void manualSetupCodeTheNetworkDoesNotKnowShowsTheFailDialog() throws Exception {
        UssdPhone phone = UssdPhone.withSim("25599");
        ConfiguringActivity activity = phone.launchAndAccept(ConfiguringActivity.class).get();
        // Opens manual setup directly, without the information step's button.
        activity.manualSetup(null);
        phone.runUntil(() -> shown(activity) instanceof ManualSetupFragment, 5000);

        ((EditText) activity.findViewById(R.id.etOperator)).setText("Other Mobile");
        ((EditText) activity.findViewById(R.id.etTestBalanceUSSD)).setText("*999#");
        activity.findViewById(R.id.btnTestBalance).performClick();

        phone.runUntil(() -> dialog(activity.getString(R.string.fail_test_message)) != null, 20000);
    }

    /**
     * Recreating the activity while manual setup is shown must bring back the information step.
     */
    @Test
    public void manualSetupOpenWhenTheScreenIsRecreatedGoesBackToTheInformation() throws Exception {
        UssdPhone phone = UssdPhone.withSim("25599");
        ActivityController<ConfiguringActivity> configuring = phone.launchAndAccept(ConfiguringActivity.class);
        configuring.get().manualSetup(null);
        phone.runUntil(() -> shown(configuring.get()) instanceof ManualSetupFragment, 5000);

        configuring.recreate();
        phone.runUntil(() -> shown(configuring.get()) instanceof InformationFragment, 5000);
    }

    /**
     * The pick button first asks for READ_CONTACTS. Only after the grant does the app start
     * ACTION_PICK, and the picked contact's number fills the code field.
     */
    @Test
    public void manualSetupContactPickFillsTheCodeFieldOnceContactsAreAllowed() throws Exception {
        UssdPhone phone = UssdPhone.withSim("25599");
        Uri contact = PhoneRun.addContact("Balance line", "*134#");
        ConfiguringActivity activity = phone.launchAndAccept(ConfiguringActivity.class).get();
        activity.manualSetup(null);
        phone.runUntil(() -> shown(activity) instanceof ManualSetupFragment, 5000);

        activity.findViewById(R.id.btnChooseNumber).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Granted before onRequestPermissionsResult is called, so a later permission check inside
        // the app also passes.
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        phone.runUntil(() -> phone.started.stream().anyMatch(i -> Intent.ACTION_PICK.equals(i.getAction())), 5000);
        Intent pick = phone.started.stream().filter(i -> Intent.ACTION_PICK.equals(i.getAction())).findFirst().get();

        // Delivers the pick result with the URI of the contact added above.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("*134#", text(activity, R.id.etTestBalanceUSSD));
    }
}
