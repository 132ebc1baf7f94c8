package com.solmeza.nozerobalance;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the phone's contacts as a person saved them, served under the contacts authority
 * (Robolectric has no contacts provider), and its contacts app as the picker of a phone number.
 * Holds phone rows: id, contact id, display name, number, type.
 */
public class PhoneBook extends ContentProvider {
    private static final List<Object[]> rows = new ArrayList<>();

    /** Saves a contact with one mobile number; returns its phone row's URI. */
    static Uri add(String name, String number) {
        if (rows.isEmpty()) {
            Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
            ResolveInfo picker = new ResolveInfo();
            picker.activityInfo = new ActivityInfo();
            picker.activityInfo.packageName = "com.android.contacts";
            picker.activityInfo.name = "com.android.contacts.ContactPicker";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), picker);
        }
        long id = rows.size() + 1;
        rows.add(new Object[]{id, id, name, number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
        return Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(id));
    }

    static void clear() {
        rows.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** All phone rows, or the one a row URI names; the asked columns in the asked order. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] all = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE};
        String[] columns = projection == null ? all : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        String last = uri.getLastPathSegment();
        for (Object[] row : rows) {
            if (last != null && last.matches("\\d+") && !last.equals(String.valueOf(row[0]))) {
                continue;
            }
            Object[] values = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                int index = java.util.Arrays.asList(all).indexOf(columns[c]);
                values[c] = index < 0 ? null : row[index];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
