/*
 * Stand-in for the app's own server, which can't be had: the one endpoint POST /ussd_api that
 * controllers/APIService posts every call to. Own code on the JDK's HTTP server and Gson.
 *
 * A request is a JSON object: the APIClientBuilder.PARAM_* keys, with "function" naming the call
 * and "ticket" the installation (get_ticket gives the ticket for a "unique_id"). Every answer is
 * a JSON object with "status": "0" on success or a failure code as controllers/ConnectionError
 * names them (see the constants below), plus the fields the app's Responses class for that call
 * reads (get_ticket answers "M001", the app's forced update, to an app_version below the lowest
 * it serves at all, and update_request to one below the lowest it serves without asking for an
 * update). All state lives in memory while the server runs. Compressed payloads (Utils.compress:
 * gzip, then Base64 without line breaks) are stored read back as text.
 *
 * Push messages: what the server would send to an installation's FCM token when another
 * installation acts on it (see push()) is kept in that installation's pushes list; FCM itself is
 * not here, so a run hands these messages to the app's messaging service.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class ApiServer {

    public static final int DEFAULT_PORT = 8089;

    /** Status codes, as controllers/RetrofitRestClient maps them to OnResponseListener calls. */
    public static final String OK = "0";
    /** Unknown ticket: onTicketTimeout. */
    public static final String TICKET_TIMEOUT = "M000";
    /** An app_version the server no longer serves: onUpdateApp. */
    public static final String UPDATE_APP = "M001";
    /** Banned installation: onBlacklist. */
    public static final String BLACKLIST = "M002";
    /** The SIM's country is served but not its operator: onUnsupportedOperator. */
    public static final String UNSUPPORTED_OPERATOR = "M003";
    /** Credits do not cover the top-up: onTopUpError. */
    public static final String TOP_UP_ERROR = "M004";
    /** confirm_email with a code already confirmed: onEmailConfirmed. */
    public static final String EMAIL_ALREADY_CONFIRMED = "M005";
    /** confirm_email with an unknown code: onEmailConfirmError. */
    public static final String EMAIL_CODE_UNKNOWN = "M006";
    /** Unknown function, missing or unreadable parameter: onServerError. */
    public static final String SERVER_ERROR = "M007";

    /** Relation codes of one installation towards another, as PhoneBookContact reads them. */
    static final int ALERTING = 0;
    static final int BLOCKED = 2;
    static final int NONE = 3;
    static final int DECLINED = 6;
    static final int REQUESTED = 7;

    /** Credits settings sent by get_invites and used by the top-up calls. */
    static final int CREDITS_PER_INSTALLATION = 10;
    static final int CREDITS_TOPUP_STACK = 50;
    static final float CREDITS_TOPUP_STACK_PAY = 10f;

    /** Email confirmation links: the VIEW link the app's manifest lets PreloaderActivity open. */
    static final String EMAIL_LINK = "https://nozerobalance.example/confirm/";

    /** The operators the server serves, by country (mcc) and network codes (mnc). */
    private static final JsonArray OPERATORS = readResource("operators.json");

    private final int port;
    private final Gson gson = new Gson();
    private final JsonArray templates;
    private final Map<String, Installation> byTicket = new LinkedHashMap<>();
    private final Map<String, Installation> byUniqueId = new LinkedHashMap<>();
    private final Set<String> banned = new HashSet<>();
    private final Set<String> onHold = new HashSet<>();
    private final List<String> log = new ArrayList<>();
    private String minAppVersion = "0";
    private String minServedVersion = "0";
    private Map<String, Object> lastInfo;
    private HttpServer server;

    /**
     * What the server holds for one installation; tests read and change the fields directly.
     */
    public static class Installation {
        public String uniqueId;
        public String ticket;
        public String reflink;
        public String appVersion;
        /** Everything get_ticket's SIM data and set_info sent, latest value per key. */
        public final Map<String, Object> info = new LinkedHashMap<>();
        public JsonObject simOperator;
        public JsonObject networkOperator;
        public final List<String> balances = new ArrayList<>();
        public final List<String> ussdResponses = new ArrayList<>();
        public final List<String> transfers = new ArrayList<>();
        public final List<String> ussdCodes = new ArrayList<>();
        public final List<Map<String, Object>> errors = new ArrayList<>();
        public final List<String> logs = new ArrayList<>();
        /** Phone book id to its numbers, from the last set_contacts. */
        public final Map<Long, List<String>> phoneBook = new LinkedHashMap<>();
        /** This installation's relation towards others, by their unique id; NONE when absent. */
        public final Map<String, Integer> relations = new LinkedHashMap<>();
        public String emailCode;
        public boolean emailConfirmed;
        public int credits;
        public int creditsTotal;
        public int invites;
        /** "phone amount" of each top-up made. */
        public final List<String> topUps = new ArrayList<>();
        /** Data of the push messages sent to this installation, oldest first. */
        public final List<Map<String, String>> pushes = new ArrayList<>();
    }

    public ApiServer(int port) {
        this.port = port;
        templates = readResource("templates.json");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ussd_api", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** get_ticket answers update_request true for an app_version below this one. */
    public synchronized void setMinAppVersion(String version) {
        minAppVersion = version;
        for (Installation installation : byTicket.values()) {
            if (compareVersions(installation.appVersion, minAppVersion) < 0) {
                push(installation, null, 14, "A new version of the app is available", null);
            }
        }
    }

    /** get_ticket answers UPDATE_APP, and no ticket, for an app_version below this one. */
    public synchronized void setMinServedVersion(String version) {
        minServedVersion = version;
    }

    /** A banned unique id gets the blacklist code for every call. */
    public synchronized void setBanned(String uniqueId, boolean isBanned) {
        if (isBanned) {
            banned.add(uniqueId);
        } else {
            banned.remove(uniqueId);
        }
    }

    /** An installation on hold (its account under review) is kept: delete_account answers deleted 0. */
    public synchronized void setOnHold(String uniqueId, boolean isOnHold) {
        if (isOnHold) {
            onHold.add(uniqueId);
        } else {
            onHold.remove(uniqueId);
        }
    }

    /**
     * Ends the ticket's session as a server does after a while: calls with it get TICKET_TIMEOUT,
     * and the installation's next get_ticket gives it a new ticket.
     */
    public synchronized void expireTicket(String ticket) {
        byTicket.remove(ticket);
    }

    public synchronized Installation getInstallation(String ticket) {
        return byTicket.get(ticket);
    }

    /** The parameters of the last set_info, without function and ticket. */
    public synchronized Map<String, Object> lastInfo() {
        return lastInfo;
    }

    /** What the server wrote to its log, such as the email confirmation links. */
    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> request = gson.fromJson(body, new TypeToken<Map<String, Object>>() {
            }.getType());
            answer = gson.toJson(answer(request));
        } catch (RuntimeException e) {
            writeLog("Error: " + e);
            answer = gson.toJson(status(SERVER_ERROR));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject answer(Map<String, Object> request) {
        String function = text(request, "function");
        if ("get_ticket".equals(function)) {
            return getTicket(request);
        }
        Installation installation = byTicket.get(text(request, "ticket"));
        if (installation == null) {
            return status(TICKET_TIMEOUT);
        }
        if (banned.contains(installation.uniqueId)) {
            return status(BLACKLIST);
        }
        Map<String, Object> params = new LinkedHashMap<>(request);
        params.remove("function");
        params.remove("ticket");
        switch (String.valueOf(function)) {
            case "set_info":
                return setInfo(installation, params);
            case "set_error":
                installation.errors.add(params);
                return status(OK);
            case "log":
                installation.logs.add(decompress(text(request, "logs")));
                return status(OK);
            case "set_balance":
                installation.balances.add(decompress(text(request, "balance")));
                alertLowBalance(installation);
                return status(OK);
            case "set_ussd_response":
                installation.ussdResponses.add(decompress(text(request, "ussd_request")));
                return status(OK);
            case "set_transfers":
                installation.transfers.add(decompress(text(request, "transfers")));
                return status(OK);
            case "set_ussd":
                installation.ussdCodes.add(text(request, "value"));
                return status(OK);
            case "get_templates":
                return getTemplates(text(request, "language"));
            case "get_invites":
                return getInvites(installation);
            case "get_top_up_info":
                return getTopUpInfo(installation);
            case "top_up":
                return topUp(installation, text(request, "amount"), text(request, "phone"));
            case "request_email_confirmation":
                return requestEmailConfirmation(installation);
            case "check_email_confirmation": {
                JsonObject answer = status(OK);
                answer.addProperty("data", installation.emailConfirmed ? "1" : "0");
                return answer;
            }
            case "confirm_email":
                return confirmEmail(text(request, "refId"));
            case "delete_account":
                return deleteAccount(installation);
            case "set_contacts":
                return setContacts(installation, decompress(text(request, "phone_book")));
            case "set_contact_subscribe":
            case "set_contact_alert":
            case "set_contact_block":
                return setContactRelation(installation, function, (List<?>) request.get("contact_ids"),
                        Boolean.TRUE.equals(request.get("status")));
            default:
                writeLog("Unknown function: " + function);
                return status(SERVER_ERROR);
        }
    }

    /**
     * One ticket per unique id. The operator comes from the SIM's MCC/MNC ("sim_mcc", "sim_mnc";
     * the network's from "network_mcc", "network_mnc"); a request without them keeps what the
     * installation had. No operator for a country the data serves gives the unsupported-operator
     * code (with the ticket); a country it does not serve gives "0" without operators.
     */
    private JsonObject getTicket(Map<String, Object> request) {
        String uniqueId = text(request, "unique_id");
        if (uniqueId == null || uniqueId.isEmpty()) {
            return status(SERVER_ERROR);
        }
        if (banned.contains(uniqueId)) {
            return status(BLACKLIST);
        }
        if (compareVersions(text(request, "app_version"), minServedVersion) < 0) {
            return status(UPDATE_APP);
        }
        Installation installation = byUniqueId.get(uniqueId);
        if (installation == null) {
            installation = new Installation();
            installation.uniqueId = uniqueId;
            installation.ticket = UUID.randomUUID().toString().replace("-", "");
            installation.reflink = baseUrl() + "ref/" + installation.ticket.substring(0, 8);
            byUniqueId.put(uniqueId, installation);
            byTicket.put(installation.ticket, installation);
        } else if (!byTicket.containsKey(installation.ticket)) {
            // Its last ticket timed out: a new one for the same installation.
            installation.ticket = UUID.randomUUID().toString().replace("-", "");
            byTicket.put(installation.ticket, installation);
        }
        installation.appVersion = text(request, "app_version");
        Object knownNumber = installation.info.get("sim_number");
        Map<String, Object> simData = new LinkedHashMap<>(request);
        simData.remove("function");
        simData.remove("unique_id");
        simData.remove("app_version");
        installation.info.putAll(simData);
        announceIfJoined(installation, knownNumber);

        String simMcc = text(request, "sim_mcc");
        if (simMcc != null && !simMcc.isEmpty()) {
            installation.simOperator = findOperator(simMcc, text(request, "sim_mnc"));
            installation.networkOperator = findOperator(text(request, "network_mcc"), text(request, "network_mnc"));
        }

        JsonObject answer = status(OK);
        answer.addProperty("ticket", installation.ticket);
        answer.addProperty("reflink", installation.reflink);
        if (installation.simOperator == null && installation.networkOperator == null && isServedCountry(simMcc)) {
            answer.addProperty("status", UNSUPPORTED_OPERATOR);
            return answer;
        }
        answer.addProperty("update_request", compareVersions(installation.appVersion, minAppVersion) < 0);
        answer.add("templates", templatesFor("en"));
        answer.add("sim_operator", installation.simOperator);
        answer.add("network_operator", installation.networkOperator);
        return answer;
    }

    /**
     * A new email is unconfirmed until its link is opened.
     */
    private JsonObject setInfo(Installation installation, Map<String, Object> params) {
        Object email = params.get("email");
        if (email != null && !email.equals(installation.info.get("email"))) {
            installation.emailConfirmed = false;
            installation.emailCode = null;
        }
        Object knownNumber = installation.info.get("sim_number");
        installation.info.putAll(params);
        announceIfJoined(installation, knownNumber);
        lastInfo = params;
        return status(OK);
    }

    private JsonObject getTemplates(String language) {
        JsonObject answer = status(OK);
        answer.add("templates", templatesFor(language));
        return answer;
    }

    private JsonObject getInvites(Installation installation) {
        JsonObject answer = status(OK);
        answer.addProperty("credits", installation.credits);
        answer.addProperty("credits_total", installation.creditsTotal);
        answer.addProperty("credits_per_installation", CREDITS_PER_INSTALLATION);
        answer.addProperty("credits_topup_stack", CREDITS_TOPUP_STACK);
        answer.addProperty("credits_topup_stack_pay", CREDITS_TOPUP_STACK_PAY);
        answer.addProperty("invites", installation.invites);
        answer.addProperty("autoinvite", 0);
        return answer;
    }

    /**
     * One top-up is a stack: CREDITS_TOPUP_STACK credits for CREDITS_TOPUP_STACK_PAY in the
     * installation's operator currency.
     */
    private JsonObject getTopUpInfo(Installation installation) {
        JsonObject answer = status(OK);
        answer.addProperty("credits", CREDITS_TOPUP_STACK);
        answer.addProperty("value", CREDITS_TOPUP_STACK_PAY);
        answer.addProperty("currency", currency(installation));
        answer.addProperty("user_credits", installation.credits);
        return answer;
    }

    private JsonObject topUp(Installation installation, String amount, String phone) {
        int cost = Math.round(Float.parseFloat(amount) / CREDITS_TOPUP_STACK_PAY * CREDITS_TOPUP_STACK);
        if (installation.credits < cost) {
            return status(TOP_UP_ERROR);
        }
        installation.credits -= cost;
        installation.topUps.add(phone + " " + amount);
        writeLog("Top-up of " + amount + " " + currency(installation) + " to " + phone);
        return status(OK);
    }

    /**
     * Makes a code and writes the link that would be mailed to the server log.
     */
    private JsonObject requestEmailConfirmation(Installation installation) {
        Object email = installation.info.get("email");
        if (email == null || email.toString().isEmpty()) {
            return status(SERVER_ERROR);
        }
        installation.emailCode = UUID.randomUUID().toString().replace("-", "");
        writeLog("Email confirmation for " + email + ": " + EMAIL_LINK + installation.emailCode);
        return status(OK);
    }

    private JsonObject confirmEmail(String code) {
        for (Installation installation : byTicket.values()) {
            if (code != null && code.equals(installation.emailCode)) {
                if (installation.emailConfirmed) {
                    return status(EMAIL_ALREADY_CONFIRMED);
                }
                installation.emailConfirmed = true;
                return status(OK);
            }
        }
        return status(EMAIL_CODE_UNKNOWN);
    }

    private JsonObject deleteAccount(Installation installation) {
        if (onHold.contains(installation.uniqueId)) {
            JsonObject refused = status(OK);
            refused.addProperty("deleted", 0);
            return refused;
        }
        byTicket.remove(installation.ticket);
        byUniqueId.remove(installation.uniqueId);
        for (Installation other : byTicket.values()) {
            other.relations.remove(installation.uniqueId);
        }
        JsonObject answer = status(OK);
        answer.addProperty("deleted", 1);
        answer.addProperty("number_effected_tables", 1);
        answer.addProperty("number_effected_rows", 1);
        return answer;
    }

    /**
     * The phone book is a JSON object of id to {"id", "NUMBERS"}. Members are the contacts whose
     * number belongs to another installation, with both relations and, where that installation
     * alerts this one, its newest balance; the rest are not invited.
     */
    private JsonObject setContacts(Installation installation, String phoneBookJson) {
        JsonObject phoneBook = gson.fromJson(phoneBookJson, JsonObject.class);
        installation.phoneBook.clear();
        JsonArray members = new JsonArray();
        JsonArray notInvited = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : phoneBook.entrySet()) {
            JsonObject contact = entry.getValue().getAsJsonObject();
            long id = contact.get("id").getAsLong();
            List<String> numbers = new ArrayList<>();
            if (contact.has("NUMBERS")) {
                for (JsonElement number : contact.getAsJsonArray("NUMBERS")) {
                    numbers.add(number.getAsString());
                }
            }
            installation.phoneBook.put(id, numbers);

            JsonObject answerContact = new JsonObject();
            answerContact.addProperty("id", id);
            answerContact.add("NUMBERS", gson.toJsonTree(numbers));
            Installation other = findByNumbers(installation, numbers);
            if (other == null) {
                notInvited.add(answerContact);
            } else {
                answerContact.addProperty("relation", relation(installation, other));
                answerContact.addProperty("contact_relation", relation(other, installation));
                Double balance = newestBalance(other);
                if (relation(other, installation) == ALERTING && balance != null) {
                    answerContact.addProperty("balance", balance);
                    answerContact.addProperty("currency", currency(other));
                    Object lowBalance = other.info.get("low_balance");
                    answerContact.addProperty("has_low_balance", lowBalance instanceof Number
                            && balance < ((Number) lowBalance).doubleValue());
                }
                members.add(answerContact);
            }
        }
        JsonObject answer = status(OK);
        answer.add("members", members);
        answer.add("not_invited_ids", notInvited);
        return answer;
    }

    /**
     * subscribe: asks for (true) or gives up (false) the contact's alerts; alert: alerts the
     * contact (true) or stops or declines (false); block: blocks (true) or unblocks (false) the
     * contact. Ids are the installation's own phone book ids; ids of no installation are skipped.
     */
    private JsonObject setContactRelation(Installation installation, String function, List<?> contactIds, boolean status) {
        for (Object contactId : contactIds) {
            List<String> numbers = installation.phoneBook.get(((Number) contactId).longValue());
            Installation other = numbers == null ? null : findByNumbers(installation, numbers);
            if (other == null) {
                continue;
            }
            String name = installation.info.containsKey("firstname") ? installation.info.get("firstname") + " " : "";
            switch (function) {
                case "set_contact_subscribe": {
                    int current = relation(other, installation);
                    if (current != BLOCKED && current != ALERTING) {
                        other.relations.put(installation.uniqueId, status ? REQUESTED : NONE);
                        if (status) {
                            boolean known = bookId(other, installation) != null;
                            push(other, installation, known ? 2 : 7, name + "asks for your balance alerts", null);
                        }
                    } else if (!status && current == ALERTING) {
                        other.relations.put(installation.uniqueId, NONE);
                        push(other, installation, 9, name + "no longer receives your balance alerts", null);
                    }
                    break;
                }
                case "set_contact_alert": {
                    int current = relation(installation, other);
                    int now = status ? ALERTING : (current == REQUESTED ? DECLINED : NONE);
                    installation.relations.put(other.uniqueId, now);
                    if (now != current) {
                        push(other, installation, status ? 11 : (now == DECLINED ? 12 : 6),
                                name + (status ? "sends you balance alerts" : "stopped your balance alerts"), null);
                    }
                    break;
                }
                default:
                    installation.relations.put(other.uniqueId, status ? BLOCKED : NONE);
                    push(other, installation, status ? 10 : 13, name + (status ? "blocked you" : "unblocked you"), null);
                    break;
            }
        }
        return status(OK);
    }

    /**
     * A push message to an installation about another one (null for none): type as the app's
     * NotificationData reads it, contact_id = the receiver's own phone-book id of the other one
     * (absent when not in its phone book), contact_phone = the other one's number.
     */
    private void push(Installation to, Installation about, int type, String description, Double balance) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", String.valueOf(type));
        Long id = about == null ? null : bookId(to, about);
        if (id != null) {
            data.put("contact_id", String.valueOf(id));
        }
        if (about != null && about.info.get("sim_number") != null) {
            data.put("contact_phone", about.info.get("sim_number").toString());
        }
        if (balance != null) {
            data.put("balance", String.valueOf(balance));
        }
        data.put("description", description);
        to.pushes.add(data);
    }

    /** The receiver's phone-book id holding the other installation's number, or null. */
    private Long bookId(Installation owner, Installation other) {
        Object simNumber = other.info.get("sim_number");
        if (simNumber == null) {
            return null;
        }
        String own = lastDigits(simNumber.toString());
        for (Map.Entry<Long, List<String>> entry : owner.phoneBook.entrySet()) {
            for (String number : entry.getValue()) {
                if (!own.isEmpty() && own.equals(lastDigits(number))) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /** A number newly given: installations with it in their phone book hear that it joined. */
    private void announceIfJoined(Installation installation, Object knownNumber) {
        Object number = installation.info.get("sim_number");
        if (number == null || number.equals(knownNumber)) {
            return;
        }
        for (Installation other : byTicket.values()) {
            if (other != installation && bookId(other, installation) != null) {
                push(other, installation, 1, "Your contact now uses the app", null);
            }
        }
    }

    /** A newest balance under the installation's low_balance limit goes to those it alerts. */
    private void alertLowBalance(Installation installation) {
        Double balance = newestBalance(installation);
        Object limit = installation.info.get("low_balance");
        if (balance == null || !(limit instanceof Number) || balance >= ((Number) limit).doubleValue()) {
            return;
        }
        for (Installation other : byTicket.values()) {
            if (other != installation && relation(installation, other) == ALERTING) {
                push(other, installation, 4, "Low balance", balance);
            }
        }
    }

    private int relation(Installation from, Installation to) {
        Integer relation = from.relations.get(to.uniqueId);
        return relation == null ? NONE : relation;
    }

    /**
     * The other installation whose own number ("sim_number") matches one of the numbers, compared
     * on their last nine digits.
     */
    private Installation findByNumbers(Installation self, List<String> numbers) {
        for (Installation other : byTicket.values()) {
            Object simNumber = other.info.get("sim_number");
            if (other == self || simNumber == null) {
                continue;
            }
            String own = lastDigits(simNumber.toString());
            for (String number : numbers) {
                if (!own.isEmpty() && own.equals(lastDigits(number))) {
                    return other;
                }
            }
        }
        return null;
    }

    private static String lastDigits(String number) {
        String digits = number.replaceAll("\\D", "");
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    /**
     * The first entry of the last set_balance upload: [{"time", "main": {"value"}}, ...], newest
     * first.
     */
    private Double newestBalance(Installation installation) {
        if (installation.balances.isEmpty()) {
            return null;
        }
        JsonArray checks = gson.fromJson(installation.balances.get(installation.balances.size() - 1), JsonArray.class);
        if (checks == null || checks.size() == 0) {
            return null;
        }
        return checks.get(0).getAsJsonObject().getAsJsonObject("main").get("value").getAsDouble();
    }

    private String currency(Installation installation) {
        JsonObject operator = installation.simOperator != null ? installation.simOperator : installation.networkOperator;
        return operator != null && operator.has("currency") ? operator.get("currency").getAsString() : "";
    }

    /** The served operator of these codes, as get_ticket gives it, or null. */
    public static JsonObject findOperator(String mcc, String mnc) {
        for (JsonElement element : OPERATORS) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("mcc").getAsString().equals(mcc)
                    && entry.getAsJsonArray("mnc").contains(new Gson().toJsonTree(mnc))) {
                return entry.getAsJsonObject("operator");
            }
        }
        return null;
    }

    private boolean isServedCountry(String mcc) {
        for (JsonElement element : OPERATORS) {
            if (element.getAsJsonObject().get("mcc").getAsString().equals(mcc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The templates of the language ("en" or "en_US" both give "en"), English when it has none.
     */
    private JsonArray templatesFor(String language) {
        String bare = language == null ? "" : language.split("[_-]")[0];
        JsonArray found = new JsonArray();
        JsonArray english = new JsonArray();
        for (JsonElement template : templates) {
            String templateLanguage = template.getAsJsonObject().get("language").getAsString();
            if (templateLanguage.equals(bare)) {
                found.add(template);
            }
            if (templateLanguage.equals("en")) {
                english.add(template);
            }
        }
        return found.size() > 0 ? found : english;
    }

    /**
     * Dotted versions compared number by number: "1.2" is below "1.10"; a missing version is
     * below any other.
     */
    static int compareVersions(String version, String other) {
        if (version == null || version.isEmpty()) {
            return -1;
        }
        String[] a = version.split("\\.");
        String[] b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Reads back Utils.compress: Base64, then gunzip, then UTF-8.
     */
    static String decompress(String compressed) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(compressed)))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a compressed payload", e);
        }
    }

    private static String text(Map<String, Object> request, String key) {
        Object value = request.get(key);
        return value == null ? null : value.toString();
    }

    private static JsonObject status(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", code);
        return answer;
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    private synchronized void writeLog(String line) {
        log.add(line);
        System.out.println("ApiServer: " + line);
    }

    private static JsonArray readResource(String name) {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonArray.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
    }
}
