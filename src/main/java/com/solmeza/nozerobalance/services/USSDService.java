/*
 * An accessibility service that reads USSD dialogs shown by the phone and telecom packages while a
 * request is pending. It pushes the dialog text to the app as a "REFRESH" broadcast carrying a
 * "message" extra. On each window change, fetchResponse walks the dialog tree. It collects the
 * longest-lived TextView text, presses or remembers buttons, and may paste "1" into an input
 * field. It records a button to click afterwards and whether the dialog is a confirmation step.
 * Utils.sSentUssdRequest gates the work and is cleared once a usable answer has been sent, so
 * later dialogs are ignored.
 */
package com.solmeza.nozerobalance.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;

public class USSDService extends AccessibilityService {

    /**
     * Button that fetchResponse chooses for onAccessibilityEvent to click after the tree walk.
     */
    private AccessibilityNodeInfo btnCancel;
    /**
     * Set when a confirmation button is found. It stops the dialog text from being broadcast as
     * the final answer.
     */
    private boolean isConfirmation = false;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Reset on every event because fetchResponse only ever sets these fields and never clears
        // them.
        btnCancel = null;
        isConfirmation = false;
        // Dialogs are handled only while a request sent by the app is awaiting its answer.
        if(Utils.sSentUssdRequest) {
            String res = "";
            AccessibilityNodeInfo source = event.getSource();
            if (source != null) {
                res = fetchResponse(source);
                // The chosen button is clicked only after the whole tree has been read, so the
                // text is captured before the dialog closes.
                if (btnCancel != null) {
                    btnCancel.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
            }
            // On first start, each dialog's class and text are also stored with setLog.
            if((Boolean) DataProvider.getInstance(this).getParam(DataProvider.Params.IS_FIRST_START)) {
                Utils.getInstance(this).setLog("1", "USSD dialog :" + event.getClassName().toString());
                Utils.getInstance(this).setLog("8", "USSD message:" + res);
            }
            // Progress dialogs, and texts mentioning "USSD" or " SIM", are skipped so the request
            // stays pending for the real answer.
            if (!event.getClassName().toString().contains("Progress")
                    && !res.contains("USSD") && !res.contains(" SIM")) {
                // Texts of 10 characters or fewer are not treated as an answer. This matches the
                // length filter in fetchResponse.
                if (res.length() > 10 && !isConfirmation) {
                    // Cleared before sending, so any further dialogs for this request are ignored.
                    Utils.sSentUssdRequest = false;
                    Intent intent = new Intent("REFRESH");
                    // The broadcast is limited to this app's own package. The "message" extra is
                    // the key USSDReceiver reads.
                    intent.setPackage(getPackageName());
                    intent.putExtra("message", res);
                    Utils.getInstance(this).d("USSD SERVICE send broadcast");
                    sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Walks the direct children of a node and returns the last TextView text longer than 10
     * characters. Text found inside a ScrollView, through recursion, can replace it. As side
     * effects it clicks or remembers buttons and fills text fields, depending on the
     * confirm-transfer setting and the API level.
     */
    private String fetchResponse(AccessibilityNodeInfo accessibilityNodeInfo) {
        String response = "";
        // Read once per call, and read again on each recursive call into a ScrollView.
        boolean is_confirm_transfer_enabled =
                (Boolean) DataProvider.getInstance(this).getParam(DataProvider.Params.IS_CONFIRM_TRANSFER);
        if (accessibilityNodeInfo != null) {
            for (int i = 0; i < accessibilityNodeInfo.getChildCount(); i++) {
                AccessibilityNodeInfo mNodeInfo = accessibilityNodeInfo.getChild(i);
                if (mNodeInfo != null) {
                    CharSequence text = mNodeInfo.getText();
                    // Only Button and TextView nodes with text are used here. EditText and
                    // ScrollView nodes are matched by class whether or not they have text.
                    if(text != null && (mNodeInfo.getClassName().equals(Button.class.getName()))) {
                        // Confirm-transfer mode needs API 18 or later, where ACTION_PASTE is
                        // available.
                        if (is_confirm_transfer_enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // In confirm-transfer mode, the first button whose label is not one of
                            // the yes/ok/cancel forms is taken as the confirm action. The walk
                            // stops there and the dialog is marked as a confirmation.
                            if (!(text.toString().equalsIgnoreCase(this.getString(android.R.string.yes))
                                    || text.toString().equalsIgnoreCase(this.getString(android.R.string.ok))
                                    || text.toString().equalsIgnoreCase(this.getString(android.R.string.cancel))
                                    || text.toString().equalsIgnoreCase(this.getString(R.string.yes))
                                    || text.toString().equalsIgnoreCase("OK")
                                    || text.toString().equalsIgnoreCase(this.getString(R.string.ok)))){
                                btnCancel = mNodeInfo;
                                isConfirmation = true;
                                break;
                            }
                            // A yes/ok/cancel button is only remembered. A later button can still
                            // replace it.
                            btnCancel = mNodeInfo;
                        }
                        else if (text.toString().equalsIgnoreCase(this.getString(android.R.string.yes))
                                || text.toString().equalsIgnoreCase(this.getString(android.R.string.ok))
                                || text.toString().equalsIgnoreCase(this.getString(android.R.string.cancel))
                                || text.toString().equalsIgnoreCase(this.getString(R.string.yes))
                                || text.toString().equalsIgnoreCase("OK")
                                || text.toString().equalsIgnoreCase(this.getString(R.string.ok))) {
                            // Outside confirm-transfer mode, a yes/ok/cancel button is pressed at
                            // once and the walk stops, so children after it are not read.
                            mNodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            break;
                        } else {
                            btnCancel = mNodeInfo;
                        }
                    } else if(text != null && (mNodeInfo.getClassName().equals(TextView.class.getName()))) {
                        // Short texts are skipped, so a later, longer one keeps the response.
                        if (text.toString().length() > 10) {
                            response = text.toString();
                        }
                    } else if(mNodeInfo.getClassName().equals(EditText.class.getName())) {
                      // Enters "1" by putting it on the clipboard and pasting. This replaces
                      // whatever the clipboard held before.
                      if (is_confirm_transfer_enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                          ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                          ClipData clip = ClipData.newPlainText("label", "1");
                          clipboard.setPrimaryClip(clip);
                          //paste clipboard to edittext
                          mNodeInfo.performAction(AccessibilityNodeInfo.ACTION_PASTE);
                        }
                    } else if(mNodeInfo.getClassName().equals(ScrollView.class.getName())) {
                        // Scrollable content is searched recursively. Its text replaces the
                        // response only when something was found.
                        String result = fetchResponse(mNodeInfo);
                        if (!result.isEmpty()) {
                            response = result;
                        }
                    }
                }
            }
        }
        return response;
    }

    @Override
    public void onInterrupt() {
        Utils.getInstance(this).d("USSDService onInterrupt");
    }

    /**
     * Sets the service filter in code. It receives only window-state changes from the listed phone
     * and telecom packages, with generic feedback. setServiceInfo replaces any configuration set
     * earlier.
     */
    @Override
    protected void onServiceConnected(){
        Utils.getInstance(this).d("USSDService onServiceConnected");
        super.onServiceConnected();

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.flags = AccessibilityServiceInfo.DEFAULT;
        // Only listen to the phone / telecom dialogs.
        info.packageNames = new String[]{"com.android.phone", "com.android.server.telecom"};
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

        // Set the type of feedback your service will provide.
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        this.setServiceInfo(info);
    }
}
