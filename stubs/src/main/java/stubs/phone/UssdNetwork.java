/*
 * Stand-in for the phone's dialer and the operator's USSD network, which can't be had here: what
 * the operator answers to a USSD code the app dials (ACTION_CALL with a tel: URI), shown as the
 * phone's USSD dialog and raised to accessibility services as a window-state event. Own code on
 * plain Android APIs and Gson; the operator's codes come from the server stand-in's operator data
 * (stubs/server/operators.json), chosen by the SIM's MCC/MNC.
 *
 * A run gives it the SIM's number and the balances it holds, hands it each started call intent
 * (answer) and passes the dialog (dialogEvent, dialogNodes) to the app's accessibility service.
 */
package stubs.phone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.ApiServer;

public class UssdNetwork {

    /** What the phone shows for a code the network does not know (as Android words it). */
    public static final String UNKNOWN_CODE = "Connection problem or invalid MMI code.";

    private JsonObject params;
    private String currency;
    private String simNumber;
    private boolean numberBySms;
    private final Map<String, Double> balances = new HashMap<>();
    private final Map<String, String> contracts = new HashMap<>();
    private final Map<String, String> validities = new HashMap<>();
    private final List<String> dialled = new ArrayList<>();

    /** The operator of the SIM in the phone (TelephonyManager's SIM operator). */
    public UssdNetwork(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        answerAs(telephony.getSimOperator());
    }

    /**
     * The operator (MCC+MNC) whose codes the network answers: the SIM's unless a run names one,
     * e.g. for a SIM whose operator the server's data lacks.
     */
    public void answerAs(String mccMnc) {
        JsonObject operator = ApiServer.findOperator(mccMnc.substring(0, 3), mccMnc.substring(3));
        params = operator == null ? new JsonObject() : operator.getAsJsonObject("params");
        currency = operator == null ? "" : operator.get("currency").getAsString();
    }

    public void setSimNumber(String number) {
        simNumber = number;
    }

    /** True: the number code answers that the number comes by SMS (see numberSms). */
    public void setNumberBySms(boolean bySms) {
        numberBySms = bySms;
    }

    public void setBalance(String number, double balance) {
        balances.put(number, balance);
    }

    public Double getBalance(String number) {
        return balances.get(number);
    }

    public void setContract(String number, String account) {
        contracts.put(number, account);
    }

    /** The date (dd.MM.yyyy) the balance answer says the number is valid until; none when null. */
    public void setValidity(String number, String date) {
        validities.put(number, date);
    }

    /** The codes dialled so far, decoded, oldest first. */
    public List<String> getDialled() {
        return new ArrayList<>(dialled);
    }

    /** True for the call intent the phone's dialer takes: ACTION_CALL of a tel: URI. */
    public static boolean isCall(Intent intent) {
        return intent != null && Intent.ACTION_CALL.equals(intent.getAction())
                && intent.getData() != null && "tel".equals(intent.getData().getScheme());
    }

    /**
     * The operator's answer to the code the call intent dials: the SIM's number for the number
     * code, the contract account for the contract code, the balance (and validity) for the
     * balance codes, a confirmation for a transfer (the amount leaves the balance), otherwise
     * UNKNOWN_CODE.
     */
    public String answer(Intent call) {
        String code = Uri.decode(call.getData().getSchemeSpecificPart());
        dialled.add(code);
        if (code.equals(param("number_ussd")) && numberBySms) {
            return "Your number will be sent to you by SMS.";
        }
        if (code.equals(param("number_ussd")) && simNumber != null) {
            return "Your number is " + simNumber + ".";
        }
        if (code.equals(param("contract_ussd")) && contracts.containsKey(simNumber)) {
            return "Contract: " + contracts.get(simNumber) + ". Thank you.";
        }
        if ((code.equals(param("balance_ussd")) || code.equals(param("contract_balance_ussd")))
                && balances.containsKey(simNumber)) {
            return balanceText(balances.get(simNumber));
        }
        Matcher transfer = transferPattern().matcher(code);
        if (transfer.matches() && balances.containsKey(simNumber)) {
            int amount = Integer.parseInt(transfer.group(2));
            balances.put(simNumber, balances.get(simNumber) - amount);
            if (balances.containsKey(transfer.group(1))) {
                balances.put(transfer.group(1), balances.get(transfer.group(1)) + amount);
            }
            return "Transfer of " + amount + " " + currency + " to " + transfer.group(1) + " accepted.";
        }
        return UNKNOWN_CODE;
    }

    /**
     * The operator's SMS telling the SIM's number, as the raw GSM SMS-DELIVER PDU a phone hands to
     * SMS_RECEIVED receivers ("pdus"): sent from the operator's first service number.
     */
    public byte[] numberSms() {
        JsonArray senders = new Gson().fromJson(param("service_phones_prefixes"), JsonArray.class);
        return smsPdu(senders.get(0).getAsString(), "Your number is " + simNumber);
    }

    /** A GSM SMS-DELIVER PDU in the default 7-bit alphabet (ASCII letters, digits, " +.:,"). */
    public static byte[] smsPdu(String from, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        if (from.matches("\\d+")) {
            pdu.write(from.length());
            pdu.write(0x81);
            String digits = from.length() % 2 == 0 ? from : from + "F";
            for (int i = 0; i < digits.length(); i += 2) {
                pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
            }
        } else {
            byte[] packed = pack7(from);
            pdu.write((from.length() * 7 + 3) / 4);
            pdu.write(0xD0);
            pdu.write(packed, 0, packed.length);
        }
        pdu.write(0x00);
        pdu.write(0x00);
        byte[] time = {0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00};
        pdu.write(time, 0, time.length);
        byte[] body = pack7(text);
        pdu.write(text.length());
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    private static byte[] pack7(String text) {
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            int value = text.charAt(i) & 0x7F;
            packed[bit / 8] |= (byte) (value << (bit % 8));
            if (bit % 8 > 1 && bit / 8 + 1 < packed.length) {
                packed[bit / 8 + 1] |= (byte) (value >> (8 - bit % 8));
            }
        }
        return packed;
    }

    /** "Balance: 12.50 UAH", the form every operator's balance_regexp in the data parses. */
    private String balanceText(double balance) {
        String text = String.format(Locale.US, "Balance: %.2f %s", balance, currency);
        String validity = validities.get(simNumber);
        return validity == null ? text : text + ", valid until " + validity;
    }

    /** The operator's transfer format ("*130*%1$s*%2$d#") as a pattern: group 1 number, 2 amount. */
    private Pattern transferPattern() {
        String format = param("transfer_ussd");
        if (format == null || format.indexOf("%1$s") > format.indexOf("%2$d")) {
            return Pattern.compile("(?!)()()");
        }
        String[] parts = format.split("%1\\$s|%2\\$d", -1);
        return Pattern.compile(Pattern.quote(parts[0]) + "(\\+?\\d+)" + Pattern.quote(parts[1])
                + "(\\d+)" + Pattern.quote(parts[2]));
    }

    /**
     * The event a phone's USSD dialog raises: a window-state change of the phone app's AlertDialog.
     * Its source is the dialog's content (dialogNodes), which a run attaches as the platform does.
     */
    public static AccessibilityEvent dialogEvent() {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.phone");
        event.setClassName("android.app.AlertDialog");
        return event;
    }

    /** The dialog's content: the message text, then its OK button. */
    public static List<AccessibilityNodeInfo> dialogNodes(String message) {
        AccessibilityNodeInfo text = AccessibilityNodeInfo.obtain();
        text.setClassName(TextView.class.getName());
        text.setText(message);
        AccessibilityNodeInfo ok = AccessibilityNodeInfo.obtain();
        ok.setClassName(Button.class.getName());
        ok.setText("OK");
        ok.setClickable(true);
        return Arrays.asList(text, ok);
    }

    private String param(String name) {
        JsonElement value = params.get(name);
        return value == null ? null : value.getAsString();
    }
}
