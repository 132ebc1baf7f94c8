/*
 * Dials one USSD request per start and turns the reply into stored data, UI broadcasts and server
 * uploads. After an optional delay a Timer task dials the code from the start intent. The reply or
 * error comes back through a USSDReceiver registered in onCreate, and mUSSDRequest decides how the
 * reply is parsed with the operator's regular expressions. A parsed balance is stored, updates the
 * widgets, settles pending transfers and is uploaded, and each outcome is saved as a
 * USSDRequestLog and broadcast as REFRESH_UI. The service stops itself only once the timer task
 * has finished and no dialled request is still waiting, coordinated through mIsTimerWork and the
 * static flags in Utils.
 */
package com.solmeza.nozerobalance.services;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.APIClientBuilder;
import com.solmeza.nozerobalance.controllers.OnResponseListener;
import com.solmeza.nozerobalance.controllers.ReportFactory;
import com.solmeza.nozerobalance.controllers.USSDParser;
import com.solmeza.nozerobalance.controllers.dao.CreditDAO;
import com.solmeza.nozerobalance.controllers.dao.CreditDAOSQL;
import com.solmeza.nozerobalance.controllers.dao.ReportDAO;
import com.solmeza.nozerobalance.controllers.dao.ReportDAOSQL;
import com.solmeza.nozerobalance.controllers.dao.USSDRequestLogDAOSQL;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Balance;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.model.Credit;
import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.model.Report;
import com.solmeza.nozerobalance.model.Responses.GetTicketResponse;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.model.Transfer;
import com.solmeza.nozerobalance.model.TypeRequest;
import com.solmeza.nozerobalance.model.USSDRequestLog;
import com.solmeza.nozerobalance.model.UssdMessageListener;
import com.solmeza.nozerobalance.model.view.BalanceNotification;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the UssdMessageListener fed by USSDReceiver and as the OnResponseListener for every
 * API call it makes, so USSD replies and server results both arrive as callbacks on this one
 * instance.
 */
public class ProcessUSSDService extends Service implements UssdMessageListener,
        OnResponseListener {

    /**
     * Eight hours (8 × 3,600,000 ms): the delay before the next check after a balance was parsed.
     */
    private static final long CHECK_TIME = 28800000L;
    /**
     * One hour: the retry delay after a USSD error or a balance reply that the regex could not
     * parse.
     */
    private static final long CHECK_TIME_FAIL = 3600000L;
    /**
     * Seven days: generateReport builds new reports only when more than this has passed since the
     * last report finished.
     */
    private static final long WEEK_IN_MILLISEC = 604800000;

    private Utils mUtils;

    private DataProvider mDataProvider;
    /**
     * Remembered by onTicketTimeout so that onResponse can repeat this call once a fresh ticket
     * arrives.
     */
    private ApiFunctions mTicketTimeoutFunction;

    /**
     * True from scheduling until the timer task ends. Both reply callbacks call stopSelf only when
     * it is false, so a reply that arrives while the task is still running leaves the stop to the
     * task.
     */
    private boolean mIsTimerWork = false;
    private Timer mTimer;
    /**
     * Set on every start command and read when the reply arrives, so a later start before the
     * reply changes how that reply is parsed.
     */
    private TypeRequest mUSSDRequest;
    private USSDReceiver mUSSDReceiver;
    /**
     * Created for each dialled request in sendUssdRequest, then completed and inserted by
     * onErrorReceive or onMessageReceive.
     */
    private USSDRequestLog mUSSDRequestLog;

    /**
     * Rebuilt on each start with that start's USSD number, then rearmed with a 5-second, 1-hour or
     * 8-hour delay depending on the outcome.
     */
    private CheckBalanceAlarm alarm;

    @Override
    public void onCreate() {
        super.onCreate();
        mDataProvider = DataProvider.getInstance(this);
        mUtils = Utils.getInstance(this);
        mUtils.d("Process USSD Service onCreate");

        // Registered once per service instance, so repeated start commands share one receiver.
        // onDestroy unregisters it.
        initReceiver();
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        mUSSDReceiver = new USSDReceiver();
        mUSSDReceiver.setUssdMessageListener(this);
        // Not exported, so the REFRESH action is only received from this app's own broadcasts.
        ContextCompat.registerReceiver(this, mUSSDReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mUtils.d("Process USSD Service onStartCommand");

        // A missing delay means 0, so the task runs at once. The busy-line restart below passes
        // 60,000 ms instead.
        long delay = intent.getLongExtra("delay", 0);
        final String ussdNumber = intent.getStringExtra("ussd_number");
        mUtils.d("ProcessUSSDService ussdNumber: " + ussdNumber);

        alarm = new CheckBalanceAlarm(this, ussdNumber);

        final int requestId = intent.getIntExtra("type_request", 1);
        // The extra is used as an enum ordinal: the default 1 selects the second TypeRequest
        // constant, and any value outside the enum's range throws here.
        mUSSDRequest = TypeRequest.values()[requestId];

        // Both housekeeping steps run synchronously on each start, before the USSD task is
        // scheduled.
        resetTopUpCount();
        generateReport();

        // Only one pending task per instance: a new start command drops a task that has not yet
        // fired and replaces it.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // Set before scheduling so that a reply can't stop the service between this start and the
        // moment the task finishes.
        mIsTimerWork = true;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread. While a phone call is in progress,
                // dialling is put off and the service is restarted with a one-minute delay.
                if (!Utils.sIsCalling) {
                    KeyguardManager kgMgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    mUtils.d("CallReceiver isKeyguardLocked: " + kgMgr.isKeyguardLocked());
                    // Dialling is skipped while the keyguard is locked. Instead START_CALL_TIME is
                    // cleared and the alarm retries in 5 seconds.
                    if (!kgMgr.isKeyguardLocked()) {

                        // Without CALL_PHONE nothing is dialled and nothing is logged. The stop
                        // check at the end of the task then ends the service.
                        if (ContextCompat.checkSelfPermission(ProcessUSSDService.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            sendUssdRequest(ussdNumber);
                        }

                    } else {
                        mUtils.d("CallReceiver START_CALL_TIME");
                        mDataProvider.setParam(DataProvider.Params.START_CALL_TIME, 0L);
                        alarm.start(5000L);
                    }
                } else {
                    // Because the service is still running, this start reaches the same instance's
                    // onStartCommand, which cancels this timer and schedules a new task 60,000 ms
                    // out with the same number and request type.
                    Intent i = new Intent(ProcessUSSDService.this, ProcessUSSDService.class);
                    i.putExtra("ussd_number", ussdNumber);
                    i.putExtra("type_request", mUSSDRequest.ordinal());
                    i.putExtra("delay", 60000L);
                    startService(i);
                }
                // Cleared only after the task has acted, so a reply or error arriving afterwards
                // can stop the service. When nothing was dialled and no restart is pending (an
                // error, a locked screen, no CALL_PHONE, accessibility off), no reply comes to stop
                // it, so it stops here.
                mIsTimerWork = false;
                if (!Utils.sSentUssdRequest && !Utils.sIsCalling) {
                    stopSelf();
                }
            }
        }, delay);

        return START_NOT_STICKY;
    }

    /**
     * Matches by class name against the services ActivityManager reports as running. It is used to
     * start USSDService only when it is absent.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // reset top up count if new day was started
    private void resetTopUpCount() {
        String DATE_FORMAT = "yyyy.MM.dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        Date resultDate = new Date();
        // Midnight today is derived from the formatted text. The first ten characters of
        // "yyyy.MM.dd HH:mm" are the date, and appending " 00:00" before parsing gives the start
        // of the current day in local time.
        String zeroTimeStr = sdf.format(resultDate).substring(0, 10) + " 00:00";
        try {
            Date zeroTimeDate = sdf.parse(zeroTimeStr);
            long zeroTime = zeroTimeDate.getTime();

            long topUpTime = (long) mDataProvider.getParam(DataProvider.Params.TOP_UP_TIME);
            mUtils.d("resetTopUpCount: zeroTime = " + zeroTime + ", topUpTime = " + topUpTime);
            // If the last top-up time is before today's midnight, a new day has begun: the daily
            // count goes back to 0 and the stored time moves to midnight, so later starts on the
            // same day leave the count alone.
            if (topUpTime < zeroTime) {
                mDataProvider.setParam(DataProvider.Params.TOP_UPS_PER_DAY, 0);
                mDataProvider.setParam(DataProvider.Params.TOP_UP_TIME, zeroTime);
            }
        } catch (ParseException e) {
            mUtils.d("resetTopUpCount: ParseException: " + e.getMessage());
        }
    }

    /**
     * Writes any new reports built by ReportFactory from the stored balance checks, transfers and
     * credits.
     */
    private void generateReport() {
        final ReportDAO reportDAO = ReportDAOSQL.getInstance(this);

        final CreditDAO creditDAO = CreditDAOSQL.getInstance(this);

        final Report lastReport = reportDAO.getLastReport();

        final ReportFactory reportFactory = new ReportFactory();
        final ArrayList<BalanceCheck> balanceChecks = mDataProvider.getAllBalanceChecks();
        final List<Transfer> transfers = mDataProvider.getAllTransfers();
        final List<Credit> credits = creditDAO.findAll();

        if (lastReport != null) {
            Calendar date = GregorianCalendar.getInstance();
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            long currentTimeMillis = date.getTimeInMillis();
            final long finishTime = lastReport.getFinishTime();
            // Compares today's midnight with the last report's end. If the last report ended eight
            // days before midnight, the difference is 691,200,000 ms, which is above the week
            // constant, so reports are built; exactly seven days is not enough.
            if (currentTimeMillis - finishTime > WEEK_IN_MILLISEC) {
                // Reports start 10 seconds after the previous report's finish time, so the new
                // range does not begin on that boundary.
                final List<Report> reports = reportFactory.buildReports(finishTime + 10000, balanceChecks, transfers, credits, getString(R.string.credits_currency));
                if (!reports.isEmpty()) {
                    for (Report report : reports) {
                        reportDAO.insertReport(report);
                    }
                }
            }

        } else {
            // With no report stored yet, ReportFactory is given all the data without a start time.
            final List<Report> reports = reportFactory
                    .buildReports(balanceChecks, transfers, credits, getString(R.string.credits_currency));
            if (!reports.isEmpty()) {
                for (Report report : reports) {
                    reportDAO.insertReport(report);
                }
            }
        }
    }

    private boolean isMobileAvailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns false only when the network operator is an empty string, which TelephonyManager
        // reports when the device is not registered on a network. A null operator counts as
        // available.
        return telephonyManager.getNetworkOperator() == null || !telephonyManager.getNetworkOperator().equals("");
    }

    /**
     * Calls the USSD number on the configured SIM slot
     */
    private void sendUssdRequest(String number) {
        mUtils.d("Process USSD Service sendUssdRequest");
        // If accessibility is off or the user is banned, the method returns without any error
        // callback, and the timer task's final check stops the service.
        if (mUtils.isAccessibilityEnabled()) {
            boolean isBanned = (boolean) mDataProvider.getParam(DataProvider.Params.IS_BANNED);
            if (!isBanned) {
                if (number == null || number.isEmpty()) {
                    mUtils.d("sendUssdRequest check ussd number");
                    mUtils.setLog("4", "sendUssdRequest number is empty");
                    onErrorReceive(getString(R.string.error_message));
                    return;
                }

                // The log entry is created before the network check so that every failure below
                // can mark it unsuccessful and have onErrorReceive save it.
                mUSSDRequestLog = new USSDRequestLog(number, mUSSDRequest.ordinal());

                if (isMobileAvailable()) {
                    // Starts USSDService if it is not already running.
                    if (!isServiceRunning(USSDService.class)) {
                        startService(new Intent(this, USSDService.class));
                    }
                    String toReplaceChar = "*";
                    String replace = "#";
                    String replacement = Uri.encode(toReplaceChar);
                    String replaceWith = Uri.encode(replace);
                    // The backslash is needed because * is a regex quantifier. # is encoded
                    // because in a tel: URI it would begin a fragment, and the closing # of a code
                    // such as *100# would be lost.
                    String encodedNumber = number.replaceAll("\\" + toReplaceChar, replacement)
                            .replaceAll(replace, replaceWith);
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // Aimed at the telecom package first. If no activity resolves the intent
                    // there, it is retargeted to the phone package.
                    callIntent.setPackage("com.android.server.telecom");
                    callIntent.setData(Uri.parse("tel:" + encodedNumber));
                    Integer sim = (Integer) mDataProvider.getParam(DataProvider.Params.SIM_SLOT);
                    // Adds the SIM-selection extras and sets the data again from the same encoded
                    // number.
                    setSimToCall(encodedNumber, sim, callIntent);
                    // Set before startActivity so that the timer task's stop check sees a pending
                    // request and keeps the service alive for the reply. onErrorReceive and
                    // onMessageReceive clear it.
                    Utils.sSentUssdRequest = true;
                    Utils.getInstance(this).d("Send ussd to number " + encodedNumber);
                    // Needed because the activity is started from a service, not from an activity.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (callIntent.resolveActivity(getPackageManager()) == null) {
                        callIntent.setPackage("com.android.phone");
                    }

                    try {
                        startActivity(callIntent);
                    } catch (SecurityException e) {
                        mUtils.d("Don`t have permission for call");
                        mUtils.setLog("7", Manifest.permission.READ_PHONE_STATE);
                        mUSSDRequestLog.setSuccess(false);
                        onErrorReceive(getString(R.string.error_message));
                    }
                } else {
                    mUtils.d("Mobile not Available");
                    // Clears START_CALL_TIME before reporting the failure.
                    mDataProvider.setParam(DataProvider.Params.START_CALL_TIME, 0L);
                    mUSSDRequestLog.setSuccess(false);
                    onErrorReceive(getString(R.string.error_message));
                }
            }
        }
    }

    /**
     * Use simSlot to set the desired SIM card.
     */
    private void setSimToCall(String number, Integer simSlot, Intent callIntent) {
        // Dialers read the SIM choice from different extra names, so the same slot value is put
        // under every key in this list.
        final String[] simSlotName = {"extra_asus_dial_use_dualsim", "com.android.phone.extra.slot", "slot",
                "simslot", "sim_slot", "subscription", "Subscription", "phone", "com.android.phone.DialingMode",
                "simSlot", "slot_id", "simId", "simnum", "phone_type", "slotId", "slotIdx"};

        // These two boolean flags go with the slot extras on every call.
        callIntent.putExtra("com.android.phone.force.slot", true);
        callIntent.putExtra("Cdma_Supp", true);
        callIntent.setData(Uri.parse("tel:" + number));
        //Add all slots here, according to device.
        for (String s : simSlotName)
            callIntent.putExtra(s, simSlot);
        Utils.showLogs("setSimToCall call sim " + simSlot);
    }

    @Override
    public void onErrorReceive(String error) {
        // A failed request schedules the next check one hour out. The alarm is null only if no
        // start command has run yet.
        if (alarm != null) {
            alarm.start(CHECK_TIME_FAIL);
        }

        // Clearing the flag lets the timer task's final check stop the service when the error came
        // from within that task.
        Utils.sSentUssdRequest = false;
        mUtils.d("Error receive: " + error);
        Intent intent = new Intent("REFRESH_UI");
        intent.putExtra("error", error);

        if (mUSSDRequestLog != null) {
            mUSSDRequestLog.setResponse(error);
            mUSSDRequestLog.setSuccess(false);
            USSDRequestLogDAOSQL.getInstance(this).insert(mUSSDRequestLog);
        }
        sendBroadcast(intent);
        // When called from sendUssdRequest inside the timer task, mIsTimerWork is still true, so
        // this does not stop the service and the task stops it instead.
        if (!mIsTimerWork) {
            stopSelf();
        }
    }

    @Override
    public void onMessageReceive(String message) {
        // Expects sendUssdRequest to have created mUSSDRequestLog on this instance, because the
        // reply is recorded on it at once.
        Utils.sSentUssdRequest = false;
        Intent intent = new Intent("REFRESH_UI");
        mUSSDRequestLog.setResponse(message);

        String mobileOperatorJson =
                (String) mDataProvider.getParam(DataProvider.Params.MOBILE_OPERATOR);
        Gson gson = new Gson();
        MobileOperator mobileOperator =
                gson.fromJson(mobileOperatorJson, MobileOperator.class);
        // Without a stored operator no reply can be parsed: the method returns before logging,
        // broadcasting or stopping.
        if (mobileOperator == null) {
            return;
        }

        List<String> list;
        Double previousBalance;

        // mUSSDRequest, set by the latest start command, chooses the operator regex and what is
        // stored.
        switch (mUSSDRequest) {
            case NUMBER:
                Utils.getInstance(this).d("NUMBER Receive");
                USSDParser userNumberParser = new USSDParser(mobileOperator
                        .getNumberRegexp());
                list = userNumberParser.parse(message);
                if (list != null && !list.isEmpty()) {
                    mUtils.d("User number: " + list);
                    // The first regex match is taken as the user's number. sendGetTicketRequest
                    // later sends it as sim_number.
                    String msgNumber = list.get(0);
                    mDataProvider.setParam(DataProvider.Params.USER_NUMBER, msgNumber);
                    mUSSDRequestLog.setSuccess(true);
                    intent.putExtra("message", msgNumber);
                } else {
                    mUtils.setLog("4", message);
                    intent.putExtra("error", message);
                    mUSSDRequestLog.setSuccess(false);
                }
                break;
            case CONTRACT:
                USSDParser contractParser = new USSDParser(mobileOperator
                        .getContractRegexp());
                list = contractParser.parse(message);
                if (list != null && !list.isEmpty()) {
                    mUtils.d("Contract number: " + list.get(0));
                    mDataProvider.setParam(DataProvider.Params.IS_CONTRACT_NUMBER, true);
                    mDataProvider.setParam(DataProvider.Params.CONTRACT_ACCOUNT, list.get(0));
                    mUSSDRequestLog.setSuccess(true);
                    intent.putExtra("message", list.get(0));
                } else {
                    mUSSDRequestLog.setSuccess(false);
                    intent.putExtra("message", "");
                }
                break;
            case BALANCE:
                mUtils.d("BALANCE Receive, message = " + message);
                Boolean isFirstStart = (Boolean) mDataProvider.getParam(DataProvider.Params.IS_FIRST_START);
                if (isFirstStart) {
                    mUtils.setLog("8", message);
                }
                // The previous balance is read from the first stored check before the new one is
                // stored, so updateTransfer compares against the balance as it was before this
                // reply.
                List<BalanceCheck> prevBalances = mDataProvider.getAllBalanceChecks();
                previousBalance = null;
                if (prevBalances != null && !prevBalances.isEmpty()) {
                    previousBalance = prevBalances.get(0).getMainBalance().getValue();
                }
                USSDParser balanceParser = new USSDParser(mobileOperator
                        .getBalanceRegexp());
                list = balanceParser.parse(message);
                Utils.showLogs("balance list = " + list);

                // For an operator whose isExists() is false, the reply is only formatted and
                // broadcast. Nothing is stored or uploaded, and the alarm is not rearmed.
                if (!mobileOperator.isExists()) {
                    if (list != null && !list.isEmpty()) {
                        mUtils.d("User balance: " + list);
                        String balanceMessage = "";
                        // Two matches mean the amount and a minus marker. For example, ["MINUS
                        // 5,00", "MINUS"] becomes "MINUS5,00" and then "-5,00".
                        if (list.size() == 2) {
                            String balance = list.get(0);

                            balanceMessage = balance.replaceAll(" ", "");
                            String balanceMinus = list.get(1);
                            if (!TextUtils.isEmpty(balanceMinus)) {
                                balanceMessage = balanceMessage.replace(balanceMinus, "-");
                            }
                        } else {
                            balanceMessage = list.get(0);
                        }

                        intent.putExtra("message", balanceMessage);
                        mUSSDRequestLog.setSuccess(true);
                    } else {
                        mUtils.setLog("4", message);
                        mUSSDRequestLog.setSuccess(false);
                        intent.putExtra("error", "");
                    }
                    break;
                }

                // A parsed balance schedules the next check eight hours out. A failed parse below
                // retries after one hour.
                if (list != null && !list.isEmpty()) {
                    mUtils.d("User balance: " + list);
                    if (alarm != null) {
                        alarm.start(CHECK_TIME);
                    }
                    String balanceMessage = "";
                    if (list.size() == 2) {
                        String balance = list.get(0);
                        balanceMessage = balance.replaceAll(" ", "");

                        String balanceMinus = list.get(1);
                        Utils.showLogs("balanceMessage = " + balanceMessage + " / balanceMinus " + balanceMinus);
                        if (!TextUtils.isEmpty(balanceMinus)) {
                            // With the same ["MINUS 5,00", "MINUS"], the result "-5,00" ends in a
                            // digit and is kept. The comma then becomes a dot, giving "-5.00".
                            balanceMessage = checkLastCharIsDig(balanceMessage.replace(balanceMinus, "-"));
                        }

                    } else {
                        balanceMessage = list.get(0);
                    }
                    if (!TextUtils.isEmpty(balanceMessage))
                        balanceMessage = balanceMessage.replace(",", ".");
                    Utils.showLogs("BALANCE bal = " + balanceMessage);
                    // The cleaned text must be a plain number: parseDouble throws
                    // NumberFormatException otherwise. The check is stamped with the current time
                    // and the stored currency.
                    BalanceCheck balancesCheck =
                            new BalanceCheck(
                                    Calendar.getInstance().getTimeInMillis(),
                                    new Balance(Double.parseDouble(balanceMessage),
                                            (String) mDataProvider.getParam(DataProvider.Params.CURRENCY)));
                    // START_CALL_TIME records the time of this successful check.
                    mDataProvider.setParam(DataProvider.Params.START_CALL_TIME, balancesCheck.getTime());
                    mDataProvider.storeBalanceCheck(balancesCheck);
                    new BalanceNotification(this)
                            .setEnabled((boolean) mDataProvider
                                    .getParam(DataProvider.Params.IS_ENABLE_BALANCE_NOTIFICATIONS));

                    // The validity regex is optional. When it matches, the first match replaces
                    // the stored VALIDITY.
                    if (!TextUtils.isEmpty(mobileOperator.getValidityRegexp())) {
                        USSDParser validityParser = new USSDParser(mobileOperator.getValidityRegexp());
                        List<String> validity = validityParser.parse(message);
                        if (validity != null && !validity.isEmpty()) {
                            mDataProvider.setParam(DataProvider.Params.VALIDITY, validity.get(0));
                        }
                    }


                    updateWidgets();
                    sendBalance();
                    // Transfers are uploaded only when updateTransfer found not-yet-sent transfers
                    // and a previous balance to compare against.
                    if (updateTransfer(previousBalance, balanceMessage)) {
                        sendTransfers();
                    }

                    // The broadcast carries the parsed double's string form, so "-5.00" is sent as
                    // "-5.0".
                    intent.putExtra("message",
                            String.valueOf(balancesCheck.getMainBalance().getValue()));
                    mUSSDRequestLog.setSuccess(true);
                } else {
                    if (alarm != null) {
                        alarm.start(CHECK_TIME_FAIL);
                    }
                    mUtils.setLog("4", message);
                    intent.putExtra("error", "");
                    mUSSDRequestLog.setSuccess(false);
                }
                break;
            case DES_PROMO:
                mUtils.d("DES_PROMO Receive");
                intent.putExtra("message", "success");
                break;
            case TRANSFER:
                mUSSDRequestLog.setSuccess(true);
                mUtils.d("TRANSFER Receive");
                // A null transfer reply returns after the log was marked successful but before it
                // is saved or broadcast.
                if (message == null) {
                    return;
                }
                mUtils.setLog("5", "Transfer response: " + message);
                mDataProvider.setParam(DataProvider.Params.IS_CONFIRM_TRANSFER, false);
                intent.putExtra("message", message);
                break;
            case CONFIRM_TRANSFER:
                mUtils.d("CONFIRM_TRANSFER Receive");
                intent.putExtra("message", message);
                mUSSDRequestLog.setSuccess(true);
                break;
            default:
                break;
        }
        // Every reply that reaches this point is saved, including ones the regex did not match,
        // and it is later uploaded by sendUSSDResponses.
        USSDRequestLogDAOSQL.getInstance(this).insert(mUSSDRequestLog);
        sendBroadcast(intent);
        if (!mIsTimerWork) {
            stopSelf();
        }
    }

    private String checkLastCharIsDig(String balanceMessage) {
        // Drops at most one trailing non-digit, so "-5,00." becomes "-5,00". The input must not be
        // empty, or charAt throws.
        char lastBalanceSymbol = balanceMessage.charAt(balanceMessage.length() - 1);
        Utils.showLogs("last char = " + lastBalanceSymbol);
        if (Character.isDigit(lastBalanceSymbol)) {
            Utils.showLogs("last char is digit, do nothing");
        } else {
            Utils.showLogs("last char is not a digit! Remove last char");
            balanceMessage = balanceMessage.substring(0, balanceMessage.length() - 1);
            Utils.showLogs("new balance after remove last char = " + balanceMessage);
        }
        return balanceMessage;
    }

    private void updateWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] smallWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, BalanceWidgetSmall.class));
        int[] mediumWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, BalanceWidgetMedium.class));
        int[] largeWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, BalanceWidgetLarge.class));
        int[] xLargeWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, BalanceWidgetXLarge.class));

        // The IDs from all four widget sizes are joined into one array. With 2 small, 1 medium, 0
        // large and 1 extra-large widget, the length is 4, the medium ID is at index 2 and the
        // extra-large ID at index 3.
        int[] appWidgetIds = new int[smallWidgetIds.length + mediumWidgetIds.length + largeWidgetIds.length + xLargeWidgetIds.length];

        System.arraycopy(smallWidgetIds, 0, appWidgetIds, 0, smallWidgetIds.length);
        System.arraycopy(mediumWidgetIds, 0, appWidgetIds, smallWidgetIds.length, mediumWidgetIds.length);
        System.arraycopy(largeWidgetIds, 0, appWidgetIds, smallWidgetIds.length + mediumWidgetIds.length, largeWidgetIds.length);
        System.arraycopy(xLargeWidgetIds, 0, appWidgetIds, smallWidgetIds.length + mediumWidgetIds.length + largeWidgetIds.length, xLargeWidgetIds.length);

        Intent intent = new Intent(this, UpdateBalanceWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // The array is sent even when it is empty. UpdateBalanceWidgetService decides what to do
        // with it.
        startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendBalance() {
        String balances = mDataProvider.getJsonArrayBalances();
        // The stored balances go as one compressed JSON string with the current ticket. The result
        // arrives in onResponse or onTicketTimeout.
        if (balances.length() > 0) {
            String compressed = mUtils.compress(balances);
            String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
            boolean isFirstStart = (boolean) mDataProvider.getParam(DataProvider.Params.IS_FIRST_START);
            APIClientBuilder.build(this).setBalance(ticket, compressed, isFirstStart, this);
        }
    }

    private void sendTransfers() {
        List<Transfer> transfers = mDataProvider.getNotSendTransfers();
        String jsonArray = mDataProvider.transfersToJson(transfers);
        if (jsonArray.length() > 0) {
            String compressed = mUtils.compress(jsonArray);
            String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
            APIClientBuilder.build(this).setTransfers(ticket, compressed, this);
        }
    }

    protected void sendGetTicketRequest() {
        String versionName = getString(R.string.version_name);
        String userId = Utils.getInstance(this).getUniqueId();
        String userNumber = (String) mDataProvider.getParam(DataProvider.Params.USER_NUMBER);
        HashMap<String, Object> simList = mUtils.getSimData();
        // The SIM data is sent only when a user number is known. Otherwise the ticket request
        // carries null instead of the map.
        if (userNumber != null && userNumber.length() > 0) {
            simList.put("sim_number", userNumber);
        } else {
            simList = null;
        }
        APIClientBuilder.build(this).getTicket(versionName, userId, simList, this);
    }

    private boolean updateTransfer(Double currentBalance, String newBalance) {
        if (currentBalance == null) {
            return false;
        }

        List<Transfer> transferList = mDataProvider.getNotSendTransfers();
        if (transferList == null || transferList.isEmpty()) {
            return false;
        }

        double lastTransferSum = 0;
        for (Transfer transfer : transferList) {
            // Each transfer with status -1 is compared with the previous balance minus the running
            // total of such transfers. From 100 with pending 20 and 30 and a new balance of 50: 50
            // < 80 gives the first status 1, and 50 < 50 fails, so the second gets status 0.
            if (transfer.getStatus() == -1) {

                lastTransferSum = lastTransferSum + transfer.getValue();
                if (Double.parseDouble(newBalance) < currentBalance - lastTransferSum) {
                    transfer.setStatus(1);
                } else {
                    transfer.setStatus(0);
                }

                mDataProvider.updateTransfer(transfer);
            }
        }
        // Returns true whenever unsent transfers exist, even if none had status -1 and so none
        // changed.
        return true;
    }

    @Override
    public void onDestroy() {
        mUtils.d("Process USSD Service stopped");
        // Cancelling the timer keeps a pending task from dialling after the service is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Matches the registration in onCreate.
        unregisterReceiver(mUSSDReceiver);
        Utils.showLogs(getClass().getSimpleName() + " destroyed.................................");
        super.onDestroy();
    }

    /**
     * Reads the logs and sends it to the server
     */
    private void sendUSSDResponses() {
        // Only log entries from findByDate with the time of the last successful upload are sent.
        // That time advances in onResponse on SET_USSD_RESPONSE.
        long lastLogSend = (long) mDataProvider.getParam(DataProvider.Params.SEND_USSD_RESPONSE_TIME);
        List<USSDRequestLog> ussdRequestLogList =
                USSDRequestLogDAOSQL
                        .getInstance(this)
                        .findByDate(lastLogSend);
        final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String requestLogs = gson.toJson(ussdRequestLogList);
        mUtils.d("USSD responses = " + requestLogs);
        if (requestLogs.length() > 0) {
            String compressed = mUtils.compress(requestLogs);
            String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
            APIClientBuilder.build(this).setUSSDResponse(ticket, compressed, this);
        }
    }

    private void clearRequestLogs() {
        USSDRequestLogDAOSQL.getInstance(this).delete();
    }

    @Override
    public void onResponse(ApiFunctions functions, StandardResponse response) {
        switch (functions) {
            case SET_USSD_RESPONSE:
                // Recording the upload time means the next sendUSSDResponses sends only entries
                // selected from this point on.
                mDataProvider.setParam(DataProvider.Params.SEND_USSD_RESPONSE_TIME, System.currentTimeMillis());
                break;
            case SET_BALANCE:
            case SET_LOW_BALANCE:
                long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
                mDataProvider.setParam(DataProvider.Params.SEND_BALANCE_TIME, currentTimeMillis);
                // Each successful balance upload is followed by an upload of the USSD request
                // logs.
                sendUSSDResponses();
                break;
            case SET_TRANSFERS:
                mDataProvider.setParam(DataProvider.Params.SEND_TRANSFER_TIME, Calendar.getInstance()
                        .getTimeInMillis());
                break;
            case GET_TICKET:
                String ticket = ((GetTicketResponse) response).getTicket();
                mDataProvider.setParam(DataProvider.Params.TICKET, ticket);
                // Repeats the call that failed for lack of a ticket, using the function saved by
                // onTicketTimeout.
                resendRequest(mTicketTimeoutFunction);
                break;
            case LOG:
                mDataProvider.setParam(DataProvider.Params.LOG_MESSAGE, "");
                break;
        }
    }

    private void resendRequest(ApiFunctions function) {
        // Only balance uploads, transfer uploads and ticket requests are repeated. Any other
        // function in mTicketTimeoutFunction matches no case and nothing is resent.
        switch (function) {
            case SET_BALANCE:
                sendBalance();
                break;
            case SET_TRANSFERS:
                sendTransfers();
                break;
            case GET_TICKET:
                sendGetTicketRequest();
                break;
        }
    }

    @Override
    public void onTicketTimeout(ApiFunctions function, Map<String, Object> params) {
        // Only the latest timed-out function is remembered, so two timeouts before a ticket
        // arrives lead to just the second being repeated.
        mTicketTimeoutFunction = function;
        sendGetTicketRequest();
    }

    @Override
    public void onUpdateApp(ApiFunctions function) {

    }

    @Override
    public void onServerError(ApiFunctions function, Map<String, Object> params) {

    }

    @Override
    public void onNoConnection(ApiFunctions function, Map<String, Object> params) {

    }

    @Override
    public void onTopUpError(ApiFunctions function, StandardResponse response) {

    }

    @Override
    public void onUnsupportedOperator(final ApiFunctions function, final StandardResponse response) {

    }

    @Override
    public void onEmailConfirmed() {

    }

    @Override
    public void onEmailConfirmError() {

    }

    @Override
    public void onBlacklist(ApiFunctions function) {
        // Once set, sendUssdRequest returns without dialling on every later start.
        mDataProvider.setParam(DataProvider.Params.IS_BANNED, true);
    }
}
