package com.solmeza.nozerobalance;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.solmeza.nozerobalance.controllers.dao.USSDRequestLogDAOSQL;
import com.solmeza.nozerobalance.model.Transfer;
import com.solmeza.nozerobalance.model.USSDRequestLog;
import com.solmeza.nozerobalance.services.UpdateBalanceWidgetService;
import com.solmeza.nozerobalance.utils.DataProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ProcessUSSDService's balance check, started by the alarm the first run armed. */
public class BalanceCheckTest extends AppRun {
    private static final String NUMBER = "+380501234567";
    /**
     * Milliseconds in an hour, the unit hoursAhead rounds to.
     */
    private static final long HOUR = 3600000L;

    /**
     * The earliest pending alarm; the tests take it to be the balance-check alarm.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(UssdPhone phone) {
        return shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /**
     * Subtracts SystemClock.elapsedRealtime, so it fits alarms set on that clock; a trigger 8
     * hours less a few milliseconds away gives 7.99… and rounds to 8.
     */
    private static long hoursAhead(ShadowAlarmManager.ScheduledAlarm alarm) {
        return Math.round((alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) / (double) HOUR);
    }

    /**
     * A transfer of 10 stored beforehand must be settled by the check and uploaded with status
     * "1". The balance of 85.5 must be stored, uploaded, logged as a successful reply and pushed
     * to the widget service.
     */
    @Test
    public void alarmCheckStoresParsesUploadsSettlesTransfersAndReArms() throws Exception {
        UssdPhone phone = UssdPhone.configured(SIM_OPERATOR, NUMBER, 100.0);
        DataProvider data = DataProvider.getInstance(phone.app);
        ApiServer.Installation installation = installation();
        assertEquals(8, hoursAhead(alarm(phone)));
        data.storeTransfer(new Transfer("+380671112233", 10));
        phone.network.setBalance(NUMBER, 85.5);
        // Counted before the alarm, so index uploads is the upload this check made.
        int uploads = installation.balances.size();

        alarm(phone).operation.send();
        // The second USSD response is this check's; the first came from configuring the phone.
        phone.runUntil(() -> installation.transfers.size() == 1 && installation.ussdResponses.size() == 2, 20000);

        assertEquals(85.5, data.getAllBalanceChecks().get(0).getMainBalance().getValue(), 0.001);
        assertEquals(uploads + 1, installation.balances.size());
        assertTrue(installation.balances.get(uploads).contains("85.5"));
        assertTrue(installation.ussdResponses.get(1), installation.ussdResponses.get(1).contains("Balance: 85.50 UAH"));
        assertTrue(installation.transfers.get(0), installation.transfers.get(0).contains("\"status\":\"1\""));
        List<USSDRequestLog> logs = USSDRequestLogDAOSQL.getInstance(phone.app).findByDate(0);
        assertTrue(logs.stream().anyMatch(l -> l.isSuccess() && "Balance: 85.50 UAH".equals(l.getResponse())));
        assertTrue(phone.startedServices.contains(UpdateBalanceWidgetService.class.getName()));
        assertEquals(8, hoursAhead(alarm(phone)));
    }

    /**
     * A different SIM number leaves the network without a balance for it, so the check fails. The
     * app must broadcast REFRESH_UI with an error, store no check and log the dialled *111# as
     * unsuccessful.
     */
    @Test
    public void failedCheckIsReportedStoredAsFailedAndReArmsInAnHour() throws Exception {
        UssdPhone phone = UssdPhone.configured(SIM_OPERATOR, NUMBER, 100.0);
        phone.network.setSimNumber("+380670000000");
        int checks = DataProvider.getInstance(phone.app).getAllBalanceChecks().size();

        alarm(phone).operation.send();
        phone.runUntil(() -> shadowOf(phone.app).getBroadcastIntents().stream()
                .anyMatch(i -> "REFRESH_UI".equals(i.getAction()) && i.getStringExtra("error") != null), 20000);

        assertEquals(1, hoursAhead(alarm(phone)));
        assertEquals(checks, DataProvider.getInstance(phone.app).getAllBalanceChecks().size());
        assertTrue(USSDRequestLogDAOSQL.getInstance(phone.app).findByDate(0).stream()
                .anyMatch(l -> !l.isSuccess() && "*111#".equals(l.getCode())));
    }

    @Test
    public void replyThatDoesNotParseIsStoredAsFailedAndReArmsInAnHour() throws Exception {
        UssdPhone phone = UssdPhone.configured(SIM_OPERATOR, NUMBER, 100.0);
        String reply = "Service temporarily unavailable, dial later";
        // With auto-answering off, the test waits for the dial and then shows its own reply text,
        // one the parser cannot read.
        phone.answering = false;
        int dialled = phone.network.getDialled().size();

        alarm(phone).operation.send();
        phone.runUntil(() -> phone.network.getDialled().size() > dialled, 20000);
        phone.showDialog(reply);
        phone.runUntil(() -> USSDRequestLogDAOSQL.getInstance(phone.app).findByDate(0).stream()
                .anyMatch(l -> !l.isSuccess() && reply.equals(l.getResponse())), 20000);

        assertEquals(1, hoursAhead(alarm(phone)));
    }
}
