package com.solmeza.nozerobalance;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.contacts.ContactsProvider;

/**
 * Test helper for the contact jobs: the device's phone book (the contacts provider stand-in,
 * filled as the contacts app would, with the contacts app as the picker of a number), this phone's
 * installation on the server as the launch leaves it, and other phones that use the app, which
 * talk to the server stand-in as their app would.
 */
final class PhoneRun {
    static final String MY_NUMBER = "+380671234567";
    /** The application whose phone book is registered (each test has its own). */
    private static Application bookOf;

    private PhoneRun() {
    }

    /** Types a query into the toolbar's search action, as the user would. */
    static void search(Activity activity, String query) {
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
    }

    /** The phone book, registered on first use in a test with the contacts app as number picker. */
    static ContentResolver phoneBook() {
        Application app = RuntimeEnvironment.getApplication();
        if (bookOf != app) {
            Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
            AppRun.appFor(new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), "com.android.contacts.ContactPicker");
            bookOf = app;
        }
        return app.getContentResolver();
    }

    /** Saves a contact with one number; returns its number's row, as the picker hands it back. */
    static Uri addContact(String name, String number) {
        ContentResolver resolver = phoneBook();
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        nameRow.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, nameRow);
        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phoneRow.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phoneRow.put(Phone.NUMBER, number);
        return resolver.insert(ContactsContract.Data.CONTENT_URI, phoneRow);
    }

    /** The phone-book id the app gives a contact's first number (ContactsHandler). */
    static long bookId(Uri number) {
        try (Cursor row = phoneBook().query(number, new String[]{Phone.CONTACT_ID}, null, null, null)) {
            row.moveToFirst();
            return row.getLong(0) * 1000 + 1;
        }
    }

    /** This phone after launch and number setup: its ticket and number stored, as the app stores them. */
    static String installThisPhone(Context context) throws Exception {
        Map<String, Object> request = new LinkedHashMap<>(Utils.getInstance(context).getSimData());
        request.put("function", "get_ticket");
        request.put("unique_id", Utils.getInstance(context).getUniqueId());
        request.put("app_version", context.getString(R.string.version_name));
        request.put("sim_number", MY_NUMBER);
        JsonObject answer = post(request);
        DataProvider data = DataProvider.getInstance(context);
        data.setParam(DataProvider.Params.TICKET, answer.get("ticket").getAsString());
        data.setParam(DataProvider.Params.INSTALL_REF, answer.get("reflink").getAsString());
        data.setParam(DataProvider.Params.USER_NUMBER, MY_NUMBER);
        return answer.get("ticket").getAsString();
    }

    /** Another phone with the app and its number; returns its ticket. */
    static String otherPhone(String uniqueId, String number) throws Exception {
        Map<String, Object> request = new HashMap<>();
        request.put("function", "get_ticket");
        request.put("unique_id", uniqueId);
        request.put("app_version", "9.9");
        request.put("sim_mcc", "255");
        request.put("sim_mnc", "01");
        request.put("sim_number", number);
        return post(request).get("ticket").getAsString();
    }

    /** The other phone uploads a phone book with this phone's number as id 1. */
    static JsonObject uploadBookWithMe(String ticket) throws Exception {
        Map<String, Object> contact = new HashMap<>();
        contact.put("id", 1);
        contact.put("NUMBERS", List.of(MY_NUMBER));
        Map<String, Object> request = new HashMap<>();
        request.put("function", "set_contacts");
        request.put("ticket", ticket);
        request.put("phone_book", compress(new Gson().toJson(Map.of("1", contact))));
        return post(request);
    }

    /** The other phone's relation call about this phone (its phone-book id 1). */
    static void relationToMe(String ticket, String function, boolean status) throws Exception {
        Map<String, Object> request = new HashMap<>();
        request.put("function", function);
        request.put("ticket", ticket);
        request.put("contact_ids", List.of(1));
        request.put("status", status);
        post(request);
    }

    /** The other phone sets its low-balance limit and uploads a balance check under it. */
    static void lowBalance(String ticket, int limit, double balance) throws Exception {
        Map<String, Object> info = new HashMap<>();
        info.put("function", "set_info");
        info.put("ticket", ticket);
        info.put("low_balance", limit);
        post(info);
        Map<String, Object> check = new HashMap<>();
        check.put("time", "2026-01-01 10:00:00");
        check.put("main", Map.of("value", balance));
        Map<String, Object> request = new HashMap<>();
        request.put("function", "set_balance");
        request.put("ticket", ticket);
        request.put("balance", compress(new Gson().toJson(List.of(check))));
        post(request);
    }

    /** Waits until the other phone's set_contacts gives this phone's "relation/contact_relation". */
    static void awaitSeenBy(String ticket, String relation) throws InterruptedException {
        AppRun.runUntil(() -> {
            try {
                JsonObject me = uploadBookWithMe(ticket).getAsJsonArray("members").get(0).getAsJsonObject();
                return relation.equals(me.get("relation").getAsInt() + "/" + me.get("contact_relation").getAsInt());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    /** Posts a request to the server at the app's own address (R.string.server_url). */
    static JsonObject post(Map<String, Object> request) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                app.getString(R.string.server_url) + "ussd_api").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new Gson().toJson(request).getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Gson().fromJson(body, JsonObject.class);
    }

    /** Compressed as the app compresses its uploads. */
    private static String compress(String text) {
        return Utils.getInstance(RuntimeEnvironment.getApplication()).compress(text);
    }
}
