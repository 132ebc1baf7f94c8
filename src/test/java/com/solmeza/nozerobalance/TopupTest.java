/*
 * Drives the top-up with earned credits in Robolectric. openTopUp launches the app, puts credits
 * on the server's installation record, opens ContactsTabActivity, presses its credits button, and
 * builds TopupActivity from the intent started for result. check types a number and waits for the
 * priced offer. The tests then press top-up, answer the dialogs with await and press, and compare
 * the server's credits and top-up list with the app's stored parameters, its credit DAO and the
 * screen. The installation, the contacts screen and the request intent are kept in fields, so a
 * test can change the server's credits mid-flow or hand the result back to contacts.
 */
package com.solmeza.nozerobalance;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.solmeza.nozerobalance.activities.ContactsTabActivity;
import com.solmeza.nozerobalance.activities.TopupActivity;
import com.solmeza.nozerobalance.controllers.dao.CreditDAOSQL;
import com.solmeza.nozerobalance.model.Responses.GetInvitesResponse;
import com.solmeza.nozerobalance.utils.DataProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Top-up with earned credits, from the contacts screen's credits button, with the server
 * stand-in holding the installation's credits.
 */
public class TopupTest extends AppRun {
    /** A Ukrainian mobile number as typed after the +380 the screen shows. */
    private static final String NUMBER = "501234567";

    /**
     * Kept so the top-up result can be delivered back to it and its credits button read again.
     */
    private ContactsTabActivity contacts;
    /**
     * The server's record for this installation; tests set its credits and read its top-ups and
     * ticket.
     */
    private ApiServer.Installation installation;
    /**
     * The intent contacts started for result, reused to hand TopupActivity's result back.
     */
    private Intent topUpRequest;

    /**
     * The app launched, the server holding the credits, the contacts screen open (it stores the
     * invites, credits included), and its credits button pressed.
     */
    private TopupActivity openTopUp(int credits) throws Exception {
        launchToLicence(app);
        // The contacts screen needs the contacts permission before it loads.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        installation = installation();
        // Set before contacts opens, so the invites it fetches already carry this credit count.
        installation.credits = credits;
        contacts = Robolectric.buildActivity(ContactsTabActivity.class).setup().get();
        final Button creditsButton = contacts.findViewById(R.id.btnCreditsBalance);
        // Waits until the button shows the count, which means the invites holding the credits have
        // arrived.
        runUntil(() -> creditsButton.getText().toString().contains(String.valueOf(credits)), 10000);

        creditsButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(contacts).getNextStartedActivityForResult();
        assertEquals(TopupActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 1000 ties the returned result to the contacts screen's handler.
        assertEquals(1000, started.requestCode);
        topUpRequest = started.intent;
        return Robolectric.buildActivity(TopupActivity.class, topUpRequest).setup().get();
    }

    /** Types the number and presses Check; waits for the offer. */
    private static void check(TopupActivity activity, String number) throws Exception {
        final Button topUp = activity.findViewById(R.id.btnTopup);
        ((EditText) activity.findViewById(R.id.etNumber)).setText(number);
        activity.findViewById(R.id.checkTopupButton).performClick();
        // The top-up button's text becomes the priced offer, containing the currency, once the
        // check answer arrives.
        runUntil(() -> topUp.getText().toString().contains("UAH"), 10000);
    }

    @Test
    public void checkShowsOfferEnabledWhileCreditsCoverItUntilNumberEdited() throws Exception {
        TopupActivity activity = openTopUp(120);
        assertEquals("120 credits", text(activity, R.id.tvCreditBalance));
        assertEquals("+380", text(activity, R.id.tvCountryCode));
        Button topUp = activity.findViewById(R.id.btnTopup);
        Button checkButton = activity.findViewById(R.id.checkTopupButton);
        // Before any check there is no offer, so top-up is disabled.
        assertFalse(topUp.isEnabled());

        check(activity, NUMBER);

        // The offer is 10.0 UAH for 50 credits. 120 covers it, so top-up is enabled and Check is
        // disabled until the number changes.
        assertEquals("10.0 UAH (50 CREDITS)", topUp.getText().toString());
        assertTrue(topUp.isEnabled());
        assertFalse(checkButton.isEnabled());

        ((EditText) activity.findViewById(R.id.etNumber)).append("8");
        // Any edit of the number cancels the offer: top-up turns off and Check turns on again.
        assertFalse(topUp.isEnabled());
        assertTrue(checkButton.isEnabled());
    }

    @Test
    public void numberPickedFromThePhoneBookFillsTheField() throws Exception {
        // A contact saved in spaced international form, while the field holds only the digits
        // after +380.
        Uri friend = PhoneRun.addContact("Olena", "+380 50 765 4321");
        TopupActivity activity = openTopUp(120);
        activity.findViewById(R.id.ibPhoneBook).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result goes straight to the activity, as the contacts app would return it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(friend));
        // Spaces and the 380 prefix are stripped: "+380 50 765 4321" becomes "507654321".
        assertEquals("507654321", text(activity, R.id.etNumber));
    }

    @Test
    public void topUpDeductsCreditsRefreshesThemAndReturnsToContacts() throws Exception {
        TopupActivity activity = openTopUp(120);
        check(activity, NUMBER);

        ((Button) activity.findViewById(R.id.btnTopup)).performClick();
        // The confirmation shows the full number and the amount with two decimals.
        press(await("Top up +380 501234567 with 10.00 UAH?"), DialogInterface.BUTTON_POSITIVE);
        press(await(app.getString(R.string.top_up_success)), DialogInterface.BUTTON_POSITIVE);

        // 120 − 50 = 70 credits remain on the server, and the top-up is recorded as the number
        // without the plus and the amount.
        assertEquals(70, installation.credits);
        assertEquals(Collections.singletonList("380501234567 10.0"), installation.topUps);
        // The daily top-up counter now includes this one.
        assertEquals(1, param(app, DataProvider.Params.TOP_UPS_PER_DAY));
        // The new count reaches every local copy: the stored invites JSON, the last credit row and
        // the screen's balance.
        assertEquals(70, new Gson().fromJson((String) param(app, DataProvider.Params.INVITES),
                GetInvitesResponse.class).getCredits());
        assertEquals(70, CreditDAOSQL.getInstance(app).getLast().getValue());
        assertEquals("70 credits", text(activity, R.id.tvCreditBalance));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Handing the result to contacts makes it refresh its credits button.
        shadowOf(contacts).receiveResult(topUpRequest, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        assertTrue(text(contacts, R.id.btnCreditsBalance).contains("70"));
    }

    @Test
    public void topUpRefusedWhenCreditsNoLongerCoverIt() throws Exception {
        TopupActivity activity = openTopUp(120);
        check(activity, NUMBER);
        // The server now holds 30 credits, below the offer's 50, while the screen still shows the
        // offer as enabled.
        installation.credits = 30;

        ((Button) activity.findViewById(R.id.btnTopup)).performClick();
        press(await("Top up +380"), DialogInterface.BUTTON_POSITIVE);
        press(await(app.getString(R.string.top_up_failed)), DialogInterface.BUTTON_POSITIVE);

        // A refused top-up changes nothing: credits, the top-up list and the daily counter stay as
        // they were, yet the screen still finishes.
        assertEquals(30, installation.credits);
        assertTrue(installation.topUps.isEmpty());
        assertEquals(0, param(app, DataProvider.Params.TOP_UPS_PER_DAY));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void topUpStaysDisabledWithoutEnoughCreditsOrAfterFiveTopUpsToday() throws Exception {
        TopupActivity activity = openTopUp(40);
        check(activity, NUMBER);
        // 40 credits do not cover the 50-credit offer.
        assertFalse(activity.findViewById(R.id.btnTopup).isEnabled());
        assertTrue(activity.findViewById(R.id.checkTopupButton).isEnabled());

        // Credits now suffice, but the daily counter already stands at 5.
        installation.credits = 500;
        set(app, DataProvider.Params.TOP_UPS_PER_DAY, 5);
        ((EditText) activity.findViewById(R.id.etNumber)).setText("");
        // The number was cleared first, so typing it again here asks for a fresh offer.
        check(activity, NUMBER);
        // Waiting for 500 to show means the new credits were read, so the top-up button is off
        // only because of today's five top-ups.
        runUntil(() -> text(activity, R.id.tvCreditBalance).equals("500 credits"), 10000);
        assertFalse(activity.findViewById(R.id.btnTopup).isEnabled());
    }

    @Test
    public void grantedLocationIsSentThroughSetInfo() throws Exception {
        TopupActivity activity = openTopUp(10);
        // Opening the screen asks for coarse location straight away.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Request code 4 is passed directly, as the system would after the user grants the
        // permission.
        activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Waits until the activity has registered for network location updates before a location
        // is simulated.
        runUntil(() -> !shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty(), 10000);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(50.45);
        location.setLongitude(30.52);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);

        // The simulated location must reach the server's set-info data as latitude and longitude.
        runUntil(() -> server.lastInfo() != null && server.lastInfo().containsKey("latitude"), 10000);
        assertEquals(50.45, ((Number) server.lastInfo().get("latitude")).doubleValue(), 0.001);
        assertEquals(30.52, ((Number) server.lastInfo().get("longitude")).doubleValue(), 0.001);
    }

    @Test
    public void connectionErrorAndTicketTimeoutRetryTheFailedCall() throws Exception {
        TopupActivity activity = openTopUp(120);
        // The ticket is expired before the first call of the flow.
        server.expireTicket(installation.ticket);

        check(activity, NUMBER);
        assertTrue(activity.findViewById(R.id.btnTopup).isEnabled());
        // The check still went through, and the ticket the app stored matches the installation's.
        assertEquals(installation.ticket, param(app, DataProvider.Params.TICKET));

        // With the server down, confirming the top-up leads to the connection error dialog.
        server.stop();
        ((Button) activity.findViewById(R.id.btnTopup)).performClick();
        press(await("Top up +380"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog noConnection = await(app.getString(R.string.check_connection));
        // The server is restarted before the dialog's positive button is pressed, so the retried
        // call can succeed.
        server.start();
        press(noConnection, DialogInterface.BUTTON_POSITIVE);

        assertNotNull(await(app.getString(R.string.top_up_success)));
        // 120 − 70 = 50: the retried top-up charged the offer once.
        assertEquals(70, installation.credits);
    }
}
