/*
 * Runs a splash screen that loops an animation while it gets phone permissions, picks a SIM slot,
 * fetches a ticket from the server, and can then send a pending log and confirm an email code
 * taken from the launching link. The usual path is onStart, then checkPhonePermissions, setupSim
 * and loadTicket, then onResponse for GET_TICKET, LOG and CONFIRM_EMAIL in turn. Stored settings
 * in mDataProvider (first start, SIM slot, ticket, pending log, ban, license) decide each branch.
 * The callbacks and dialogs set the shared isReady flag. A 50 ms poll started in onCreate moves on
 * to the license or the next screen only once isReady is true. Error callbacks show dialogs whose
 * button sends the failed request again.
 */
package com.solmeza.nozerobalance.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.APIClientBuilder;
import com.solmeza.nozerobalance.controllers.PermissionAdapter;
import com.solmeza.nozerobalance.controllers.SimAdapter;
import com.solmeza.nozerobalance.fragments.LicenseFragment;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Permission;
import com.solmeza.nozerobalance.model.Responses.GetTicketResponse;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.services.BalanceNotificationReceiver;
import com.solmeza.nozerobalance.services.SmsReceiver;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PreloaderActivity extends CustomActivity {
    /**
     * SIM_SLOT and DEFAULT_SIM_SLOT are both 0. The first is used below API 22, the second when
     * the SIM lookup gives nothing or is refused.
     */
    private static final int SIM_SLOT = 0;
    private static final int REQUEST_CODE_PERMISSIONS = 3001;
    /**
     * This delay in milliseconds starts the last-frame poll and also delays showing the permission
     * panel.
     */
    private static final int ANIMATION_DURATION = 4360;
    /**
     * Set from the ticket response and passed on as the "isUpdateRequired" extra to
     * CheckServiceActivity and MainTabActivity.
     */
    private boolean mIsUpdateRequired = false;
    private LinearLayout mPermissionLayout;

    private AnimationDrawable preloaderAnimation;
    /**
     * Starts false in onCreate. It becomes true once the ticket, log and email steps end in any
     * way that lets the user go on. The animation poll waits on it before showLicense.
     */
    private boolean isReady;
    /**
     * Cleared after a SIM is picked, so later passes through setupSim do not show the selection
     * dialog again.
     */
    private boolean simFlag = true;
    private static final int DEFAULT_SIM_SLOT = 0;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_preloader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flags are set before super.onCreate, which comes before any view lookup
        // below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        initPermissionLayout();
        // The permission panel stays hidden here. checkPhonePermissions shows it only after
        // ANIMATION_DURATION, and only when a permission is missing.
        mPermissionLayout.setVisibility(View.GONE);

        // ACTION_USER_PRESENT is stored as true each time this screen is created.
        mDataProvider.setParam(DataProvider.Params.ACTION_USER_PRESENT, true);

        ImageView animImageView = (ImageView) findViewById(R.id.ivPreloaderAnim);
        RelativeLayout preloadRelativeLayout = (RelativeLayout) findViewById(R.id.rlPreloader);
        preloadRelativeLayout.setVisibility(View.VISIBLE);
        isReady = false;

        if (animImageView != null) {
            // The cast assumes the ImageView's drawable is an AnimationDrawable. It is started on
            // the UI thread and set to loop.
            preloaderAnimation = (AnimationDrawable) animImageView.getDrawable();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (preloaderAnimation != null) {
                        preloaderAnimation.setOneShot(false);
                        preloaderAnimation.start();
                    }
                }
            });
        }

        Handler handler = new Handler();
        // After 4360 ms the poll in checkIfAnimationDone begins and checks every 50 ms from then
        // on.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkIfAnimationDone(preloaderAnimation);
            }
        }, ANIMATION_DURATION);

        // Both receivers are switched on each time this screen is created.
        enableComponent(SmsReceiver.class, true);
        enableComponent(BalanceNotificationReceiver.class, true);
    }

    private void initPermissionLayout() {
        mPermissionLayout = (LinearLayout) findViewById(R.id.permissionLayout);
        ListView list = (ListView) findViewById(R.id.permissionsList);

        List<Permission> permissionList = new ArrayList<>();
        // The panel lists one entry, for the phone call permission, although the app asks for both
        // phone state and call permissions.
        permissionList.add(new Permission(
                getString(R.string.permission_name_make_phone_call),
                R.drawable.ic_phone));
        PermissionAdapter adapter = new PermissionAdapter(permissionList);
        list.setAdapter(adapter);
    }

    /**
     * Returns the last path segment of the launching link. For example, a link whose path ends in
     * "/abc123" gives "abc123". It returns null when the screen was not started from a link.
     */
    private String getConfirmEmailCode() {
        Uri deepLink = getIntent().getData();
        String code = null;
        if (deepLink != null) {
            code = deepLink.getLastPathSegment();
            mUtils.d("Email code received");
        }
        return code;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each onStart, so returning from the system permission screen or another app
        // starts the permission check again.
        checkPhonePermissions();
    }

    /**
     * Picks the SIM slot and then loads the ticket. SubscriptionManager needs API 22, so older
     * devices always use slot 0.
     */
    private void setupSim() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { //API 22
            boolean isFirstStart = (boolean) mDataProvider.getParam(DataProvider.Params.IS_FIRST_START);
            if (isFirstStart) {
                Utils.showLogs("first launch, show SIMS preselection");
                preselectSimCard();
            } else {
                // On later starts the slot saved earlier is read and written back unchanged before
                // the ticket request.
                int simSlotIndex = (int) mDataProvider.getParam(DataProvider.Params.SIM_SLOT);
                Utils.showLogs("not first launch, set sim slot " + simSlotIndex);
                setSimSlot(simSlotIndex);
                loadTicket();
            }
        } else {
            Utils.showLogs("API below 22, set SIM slot to 0.");
            setSimSlot(SIM_SLOT);
            loadTicket();
        }

    }

    private void setSimSlot(int slot) {
        mDataProvider.setParam(DataProvider.Params.SIM_SLOT, slot);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    private void preselectSimCard() {
        try {
            final SubscriptionManager scm = SubscriptionManager.from(this.getApplicationContext());

            // No manager, a null list or an empty list falls back to slot 0 so that startup can go
            // on.
            if (scm == null || scm.getActiveSubscriptionInfoList() == null || scm.getActiveSubscriptionInfoList().size() <= 0) {
                setSimSlot(DEFAULT_SIM_SLOT);
                loadTicket();
                return;
            }

            // With exactly one active SIM, its slot is used without asking the user. With two or
            // more, the user picks one in a dialog.
            if (scm.getActiveSubscriptionInfoList().size() == 1) {
                setSimSlot(scm.getActiveSubscriptionInfoList().get(0).getSimSlotIndex());
                loadTicket();
            } else {
                showSelectSimDialog(scm.getActiveSubscriptionInfoList());
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
            setSimSlot(DEFAULT_SIM_SLOT);
            loadTicket();
        }
    }

    private void showSelectSimDialog(List<SubscriptionInfo> subscriptionInfos) {
        Utils.showLogs("showSelectSimDialog()");
        // Once simFlag is false the dialog never appears again, and no new loadTicket starts from
        // this path.
        if (simFlag == true) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.sim_dialog, null);

            ListView simListView = view.findViewById(R.id.simListView);

            final SimAdapter adapter = new SimAdapter(subscriptionInfos);
            simListView.setAdapter(adapter);


            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder
                    .setTitle(R.string.sim_select_dialog_title)
                    .setView(view).setCancelable(false);

            // The dialog has no buttons and cannot be cancelled, so the only way out is tapping a
            // SIM in the list.
            final AlertDialog alertDialog = builder.create();
            // Kept in mDialog, so that onStart's checkPhonePermissions does not show it again.
            mDialog = alertDialog;
            alertDialog.show();

            simListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                @SuppressLint("NewApi")
                public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                    Utils.showLogs("selected SIM " + adapter.getItem(position).getDisplayName() + " sim slot index = " + adapter.getItem(position).getSimSlotIndex());
                    // The slot index of the tapped SIM is saved before the dialog is dismissed and
                    // loadTicket runs.
                    mDataProvider.setParam(DataProvider.Params.SIM_SLOT, adapter.getItem(position).getSimSlotIndex());
                    alertDialog.dismiss();
                    simFlag = false;
                    loadTicket();
                }
            });
        }
    }

    /**
     * Posts itself again every 50 ms. It reaches showLicense only when the last frame is showing
     * and isReady is true at that moment.
     */
    private void checkIfAnimationDone(final AnimationDrawable anim) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A destroyed screen stops the poll, so the poll no longer holds it.
                if (isDestroyed()) {
                    return;
                }
                // The animation loops (setOneShot(false)), so this passes only on a 50 ms poll
                // that lands while the last frame is showing. Until isReady is true, it keeps
                // polling while the screen lives.
                if (anim.getCurrent() == anim.getFrame(anim.getNumberOfFrames() - 1)) {
                    if (isReady) {
                        showLicense();
                    } else {
                        checkIfAnimationDone(anim);
                    }
                } else {
                    checkIfAnimationDone(anim);
                }
            }
        }, 50);
    }

    /**
     * On API 23 and up this does nothing while a dialog held in mDialog is showing. That keeps a
     * SIM or email dialog from being followed by a second setupSim run.
     */
    public void checkPhonePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mDialog == null || !mDialog.isShowing()) {
                if ((checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
                        (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)) {
                    setupSim();
                } else {
                    // The panel with the permission button appears only after the splash
                    // animation's length has passed. The Timer runs on its own thread, so the
                    // change to the view is posted back to the UI thread.
                    final Timer timer = new Timer(false);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The one task has run, so the timer's thread may end.
                            timer.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPermissionLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }, ANIMATION_DURATION);
                }
            }
        } else {//if API below 23 just continue initializing
            setupSim();
        }
    }

    /**
     * Asks the system only for the permissions still missing. It returns false after it sends that
     * request, and true when nothing is missing or below API 23. The result arrives in
     * onRequestPermissionsResult.
     */
    protected boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();

            boolean hasMissingPermission = false;
            if (this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                hasMissingPermission = true;
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (this.checkSelfPermission(Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED) {
                hasMissingPermission = true;
                permissions.add(Manifest.permission.CALL_PHONE);
            }

            if (hasMissingPermission) {
                this.requestPermissions(permissions.toArray(new String[permissions.size()]),
                        REQUEST_CODE_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    /**
     * Nothing at all is done when isMobileNetworkAvailable is false. On the first start the ticket
     * is always requested. Later starts request it only with an internet connection. Without a
     * connection, a banned user gets the ban dialog and anyone else goes on as ready.
     */
    private void loadTicket() {
        if (isMobileNetworkAvailable()) {
            boolean isFirstStart = (boolean) mDataProvider.getParam(DataProvider.Params.IS_FIRST_START);
            if (isFirstStart) {
                sendGetTicketRequest();
            } else {
                if (mUtils.checkInternetConnection(this)) {
                    sendGetTicketRequest();
                } else {
                    boolean isBanned = (boolean) mDataProvider.getParam(DataProvider.Params.IS_BANNED);
                    if (isBanned) {
                        showBanDialog();
                    } else {
                        isReady = true;
                    }
                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int len = permissions.length;
            boolean isDenied = false;
            switch (requestCode) {
                case REQUEST_CODE_PERMISSIONS:
                    // The loop stops at the first denied permission, so only one dialog shows.
                    // Granted permissions before it are logged with code "6" and the denied one
                    // with code "7".
                    for (int i = 0; i < len; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            mUtils.setLog("7", permissions[i]);
                            isDenied = true;
                            // When the system will not show a rationale, the request cannot simply
                            // be repeated, so the exit dialog is shown instead.
                            if (!shouldShowRequestPermissionRationale(permissions[i])) {
                                if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                                    showPermissionExitDialog();
                                }
                                if (permissions[i].equals(Manifest.permission.CALL_PHONE)) {
                                    showPermissionExitDialog();
                                }
                                break;
                            } else {
                                if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                                    // The rationale dialog's button calls hasPermissions, which
                                    // asks again only for what is still missing.
                                    showRequiredPermissionDialog(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            hasPermissions();
                                        }
                                    });
                                }
                                if (permissions[i].equals(Manifest.permission.CALL_PHONE)) {
                                    showRequiredPermissionDialog(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            hasPermissions();
                                        }
                                    });
                                }
                                break;
                            }
                        } else {
                            mUtils.setLog("6", permissions[i]);
                        }
                    }
                    // An empty result array leaves everything as it is. When nothing was denied,
                    // the panel is hidden and SIM setup begins.
                    if (permissions.length != 0) {
                        if (!isDenied) {
                            mPermissionLayout.setVisibility(View.GONE);
                            setupSim();
                        }
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }

    /**
     * Reads the stored log, compresses it with mUtils, and sends it with the current ticket.
     * Success comes back as a LOG response, which clears the stored log.
     */
    private void sendLog() {
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        String logMessage = (String) mDataProvider.getParam(DataProvider.Params.LOG_MESSAGE);
        mUtils.d("logMessage after escape: " + logMessage);
        String compressedLog = mUtils.compress(logMessage);
        APIClientBuilder.build(this).setLog(ticket, compressedLog, this);
    }

    /**
     * A license already accepted skips the fragment. Otherwise LicenseFragment is added over the
     * preload container. commitAllowingStateLoss lets the commit go through even after the
     * screen's state has been saved. isDestroyed is checked only on API 17 and up, where it
     * exists.
     */
    private void showLicense() {
        boolean isAcceptedLicense = (boolean) mDataProvider.getParam(DataProvider.Params.IS_ACCEPT_LICENSE);
        if (isAcceptedLicense) {
            goToNextActivity();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!isDestroyed() && !isFinishing()) {
                    LicenseFragment licenseFragment = new LicenseFragment();
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.rlPreloadContainer, licenseFragment)
                            .commitAllowingStateLoss();
                }
            } else {
                if (!isFinishing()) {
                    LicenseFragment licenseFragment = new LicenseFragment();
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.rlPreloadContainer, licenseFragment)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    private void goToCheckServiceActivity() {
        Intent i = new Intent(this, CheckServiceActivity.class);
        i.putExtra("isUpdateRequired", mIsUpdateRequired);
        startActivity(i);
        finish();
    }

    /**
     * Stopping the animation and clearing its callback comes before leaving, so the drawable no
     * longer calls back into this screen. The target is chosen in this order: the check-service
     * screen when accessibility is off, then the configuring flow on the first start, otherwise
     * the main tabs.
     */
    private void goToNextActivity() {
        if (preloaderAnimation != null) {
            preloaderAnimation.stop();
            preloaderAnimation.setCallback(null);
        }

        if (!mUtils.isAccessibilityEnabled()) {
            goToCheckServiceActivity();
            return;
        }
        boolean isFirstStart = (boolean) mDataProvider.getParam(DataProvider.Params.IS_FIRST_START);
        if (isFirstStart) {
            goToConfiguringActivity();
        } else {
            goToMainActivity();
        }
    }

    @Override
    protected void onDestroy() {
        ImageView animImageView = (ImageView) findViewById(R.id.ivPreloaderAnim);
        // Removing the drawable from the ImageView lets the animation frames be released with this
        // screen.
        animImageView.setImageDrawable(null);

        super.onDestroy();
    }

    /**
     * On the first start an empty or missing stored number opens ConfiguringActivity. A stored
     * number opens InstallationActivity. Either way this screen finishes.
     */
    private void goToConfiguringActivity() {
        String phoneNumber = (String) mDataProvider.getParam(DataProvider.Params.USER_NUMBER);
        if (TextUtils.isEmpty(phoneNumber)) {
            Intent i = new Intent(this, ConfiguringActivity.class);
            startActivity(i);
        } else {
            Intent i = new Intent(this, InstallationActivity.class);
            startActivity(i);
        }
        finish();
    }

    private void goToMainActivity() {
        Intent i = new Intent();
        i.setClass(PreloaderActivity.this, MainTabActivity.class);
        i.putExtra("isUpdateRequired", mIsUpdateRequired);
        startActivity(i);
        finish();
    }


    /**
     * Handler for the permission panel's button. The boolean result is not used, since the outcome
     * comes back through onRequestPermissionsResult.
     */
    public void activatePermissions(View view) {
        hasPermissions();
    }

    @Override
    public void onResponse(ApiFunctions function, StandardResponse response) {
        switch (function) {
            case GET_TICKET:
                // Only GET_TICKET responses go through the base class handler before they are cast
                // to GetTicketResponse.
                super.onResponse(function, response);
                GetTicketResponse getTicketResponse = (GetTicketResponse) response;
                // When both operator fields are null, the unsupported operator dialog is shown and
                // the chain stops here. Otherwise a pending log is sent first, and its LOG
                // response then leads on to confirmEmail.
                if (getTicketResponse.getOperator() == null && getTicketResponse.getNetworkOperator() == null) {
                    showUnsupportedOperatorDialog();
                } else {
                    mIsUpdateRequired = getTicketResponse.isUpdateRequired();
                    // Assumes LOG_MESSAGE is stored as a non-null String, and the empty string
                    // means no pending log.
                    if (!((String) mDataProvider.getParam(DataProvider.Params.LOG_MESSAGE)).isEmpty()) {
                        sendLog();
                    } else {
                        confirmEmail();
                    }
                }
                break;
            case LOG:
                mDataProvider.setParam(DataProvider.Params.LOG_MESSAGE, "");
                confirmEmail();
                break;
            case CONFIRM_EMAIL:
                // Email confirmation succeeded. isReady is set only when the user presses OK in
                // this dialog.
                showConfirmEmailDialog(R.string.email_verified);
        }

    }

    /**
     * An email code is sent only when the link carried one and this is not the first start.
     * Otherwise the chain ends here and the screen is marked ready.
     */
    private void confirmEmail() {
        String code = getConfirmEmailCode();
        boolean isFirstStart = (boolean) mDataProvider.getParam(DataProvider.Params.IS_FIRST_START);
        if (!TextUtils.isEmpty(code) && !isFirstStart) {
            confirmEmail(code);
        } else {
            isReady = true;
        }
    }

    @Override
    public void onEmailConfirmError() {
        // A failed email confirmation does not hold up startup.
        isReady = true;
    }

    @Override
    public void onEmailConfirmed() {
        // The server reports the email as already confirmed. The same dialog is shown with a
        // different message, and it also sets isReady when dismissed.
        showConfirmEmailDialog(R.string.email_verified_twice);
    }

    private void confirmEmail(String code) {
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        APIClientBuilder.build(this).confirmEmail(ticket, code, this);
    }

    private void showConfirmEmailDialog(int message) {
        if (!isFinishing()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(R.string.app_name);
            // A blank line above and below the text pads the message inside the dialog.
            dialogBuilder.setMessage("\n" + getString(message) + "\n");

            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {
                    dialogInterface.dismiss();
                    isReady = true;
                }
            });

            // Kept in mDialog so that checkPhonePermissions skips setupSim while this dialog is
            // showing.
            mDialog = dialogBuilder.create();
            mDialog.show();

            // getButton is called after show(), because the AlertDialog creates its buttons while
            // it is shown. The null check covers a button that is absent.
            Button positiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (null != positiveButton) {
                positiveButton.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }


    @Override
    public void onNoConnection(final ApiFunctions function, Map<String, Object> inputParams) {
        switch (function) {
            case GET_TICKET:
                boolean isFirstStart = (boolean) mDataProvider.getParam(DataProvider.Params.IS_FIRST_START);
                // On the first start a ticket is required, so the dialog only offers a retry. On
                // later starts the stored ban state is used instead, as in loadTicket's offline
                // branch.
                if (isFirstStart) {
                    showNoInternetDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendGetTicketRequest();
                        }
                    });
                } else {
                    boolean isBanned = (boolean) mDataProvider.getParam(DataProvider.Params.IS_BANNED);
                    if (isBanned) {
                        showBanDialog();
                    } else {
                        isReady = true;
                    }
                }
                break;
            default:
                showNoInternetDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The retry sends the same request again. A CONFIRM_EMAIL retry reads the
                        // code from the launching link again and is skipped when the link has
                        // none.
                        switch (function) {
                            case LOG:
                                sendLog();
                                break;
                            case CONFIRM_EMAIL:
                                String code = getConfirmEmailCode();
                                if (!TextUtils.isEmpty(code)) {
                                    confirmEmail(code);
                                }
                                break;
                        }
                    }
                });

                break;
        }

    }

    @Override
    public void onUnsupportedOperator(ApiFunctions function, StandardResponse response) {
        switch (function) {
            case GET_TICKET:
                // Saves the ticket, sets first start back to true and clears the stored operator.
                // Then, like any other function reaching here, it marks the screen ready.
                String ticket = ((GetTicketResponse) response).getTicket();
                mDataProvider.setParam(DataProvider.Params.TICKET, ticket);
                mDataProvider.setParam(DataProvider.Params.IS_FIRST_START, true);
                mDataProvider.setParam(DataProvider.Params.MOBILE_OPERATOR, "");
                break;
        }
        isReady = true;
    }

    @Override
    public void onTicketTimeout(ApiFunctions function, Map<String, Object> inputParams) {
        // A ticket timeout asks for a new ticket straight away, with no dialog.
        sendGetTicketRequest();
    }

    @Override
    public void onServerError(final ApiFunctions function, Map<String, Object> inputParams) {
        // The dialog's button repeats the failed request. Functions other than these three only
        // close the dialog.
        showServerErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (function) {
                    case GET_TICKET:
                        sendGetTicketRequest();
                        break;
                    case LOG:
                        sendLog();
                        break;
                    case CONFIRM_EMAIL:
                        String code = getConfirmEmailCode();
                        if (!TextUtils.isEmpty(code)) {
                            confirmEmail(code);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Saves the license acceptance first, so later starts skip the license in showLicense, and
     * then moves on just as an accepted license would.
     */
    public void acceptLicense(View v) {
        mDataProvider.setParam(DataProvider.Params.IS_ACCEPT_LICENSE, true);
        goToNextActivity();
    }
}
