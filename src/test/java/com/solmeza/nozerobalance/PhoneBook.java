package com.solmeza.nozerobalance;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the phone's contacts as a person saved them, through the contacts provider
 * stand-in, and its contacts app as the picker of a phone number.
 */
final class PhoneBook {
    private static boolean registered;

    private PhoneBook() {
    }

    /** Saves a contact with one mobile number; returns its phone row's URI, as the picker does. */
    static Uri add(String name, String number) {
        Context app = RuntimeEnvironment.getApplication();
        if (!registered) {
            PhoneRun.registerPhoneBook();
            ResolveInfo picker = new ResolveInfo();
            picker.activityInfo = new ActivityInfo();
            picker.activityInfo.packageName = "com.android.contacts";
            picker.activityInfo.name = "com.android.contacts.ContactPicker";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), picker);
            registered = true;
        }
        long contactId = PhoneRun.addContact(app, name, number);
        try (Cursor phones = app.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone._ID, Phone.CONTACT_ID}, null, null, null)) {
            while (phones.moveToNext()) {
                if (phones.getLong(1) == contactId) {
                    return ContentUris.withAppendedId(Phone.CONTENT_URI, phones.getLong(0));
                }
            }
        }
        throw new IllegalStateException("contact not saved: " + name);
    }

    static void clear() {
        registered = false;
    }
}
