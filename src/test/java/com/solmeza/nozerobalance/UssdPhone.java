package com.solmeza.nozerobalance;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.solmeza.nozerobalance.activities.ConfiguringActivity;
import com.solmeza.nozerobalance.activities.InstallationActivity;
import com.solmeza.nozerobalance.services.USSDService;
import com.solmeza.nozerobalance.utils.DataProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.phone.UssdNetwork;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper playing the phone's system around the app: the accessibility service switched on
 * in settings, the services the app starts run (one instance per class while it is not stopped),
 * its USSD calls answered by the network stand-in and shown to USSDService as the USSD dialog's
 * accessibility event. Other started activities are kept for the test in {@link #started}. The
 * device is the one AppRun set up for the test.
 */
final class UssdPhone {
    final Application app;
    final UssdNetwork network;
    final List<Intent> started = new ArrayList<>();
    /** The class names of the services the app started, in order. */
    final List<String> startedServices = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private USSDService reader;
    /** False: calls get no dialog, as when the network never answers. */
    boolean answering = true;

    UssdPhone(Application app) {
        this.app = app;
        network = new UssdNetwork(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + USSDService.class.getName());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
    }

    /** Runs what the app started so far: its services, then the calls it placed. */
    @SuppressWarnings("unchecked")
    void pump() {
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey()).destroy();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (name == null || name.equals(USSDService.class.getName())) {
                continue;
            }
            startedServices.add(name);
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (UssdNetwork.isCall(intent)) {
                String reply = network.answer(intent);
                if (answering) {
                    showDialog(reply);
                }
            } else {
                started.add(intent);
            }
        }
    }

    /** The phone's USSD dialog with this text, as USSDService gets it. */
    void showDialog(String message) {
        if (reader == null) {
            reader = Robolectric.buildService(USSDService.class).create().get();
        }
        AccessibilityEvent event = UssdNetwork.dialogEvent();
        AccessibilityNodeInfo dialog = AccessibilityNodeInfo.obtain();
        ShadowAccessibilityNodeInfo shadowDialog = Shadow.extract(dialog);
        for (AccessibilityNodeInfo node : UssdNetwork.dialogNodes(message)) {
            shadowDialog.addChild(node);
        }
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(dialog);
        reader.onAccessibilityEvent(event);
    }

    void runUntil(BooleanSupplier done, long timeoutMillis) throws Exception {
        try {
            AppRun.runUntil(() -> {
                pump();
                return done.getAsBoolean();
            }, timeoutMillis);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; dialled " + network.getDialled() + ", started " + started, e);
        }
    }

    /** The phone with its SIM of this operator (MCC+MNC). */
    static UssdPhone withSim(String simOperator) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator(simOperator);
        shadowOf(telephony).setNetworkOperator(simOperator);
        return new UssdPhone(app);
    }

    /** Launcher, splash, licence accepted: the screen the launcher goes on to. */
    <T extends Activity> ActivityController<T> launchAndAccept(Class<T> next) throws Exception {
        return goOn(AppRun.launchAndAccept(app), next);
    }

    /** The launcher run through its splash to the activity it goes on to. */
    <T extends Activity> T open(Class<T> next) throws Exception {
        return goOn(AppRun.launch(app), next).get();
    }

    /** The activity the launcher starts, started as Android would once the launcher has ended. */
    private <T extends Activity> ActivityController<T> goOn(ActivityController<Activity> launcher, Class<T> next) throws Exception {
        runUntil(() -> startedActivity(next) != null, 30000);
        finished(launcher);
        return Robolectric.buildActivity(next, startedActivity(next)).setup();
    }

    /** An activity that finished goes, as the system ends it. */
    static void finished(ActivityController<?> controller) {
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * A phone set up through the app's first run (a SIM of this operator with this number, contract
     * account and balance, none when null) up to the installation screen, which then ends the
     * first start.
     */
    static UssdPhone configured(String sim, String number, Double balance) throws Exception {
        UssdPhone phone = withSim(sim);
        phone.network.setSimNumber(number);
        phone.network.setContract(number, "778899");
        if (balance != null) {
            phone.network.setBalance(number, balance);
        }
        ActivityController<?> configuring = phone.launchAndAccept(ConfiguringActivity.class);
        phone.runUntil(() -> phone.startedActivity(InstallationActivity.class) != null, 20000);
        finished(configuring);
        if (balance != null) {
            // The first check's uploads end with set_ussd_response: later checks start after it.
            phone.runUntil(() -> (long) AppRun.param(phone.app, DataProvider.Params.SEND_USSD_RESPONSE_TIME) > 0, 20000);
        }
        AppRun.set(phone.app, DataProvider.Params.IS_FIRST_START, false);
        phone.started.clear();
        return phone;
    }

    /** The first kept started activity of this class, or null. */
    Intent startedActivity(Class<?> activity) {
        for (Intent intent : started) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }
}
