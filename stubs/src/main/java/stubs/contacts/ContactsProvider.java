/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which this host
 * does not have. Own code: an in-memory phone book answering the ContactsContract calls the app
 * makes. A run registers it under the provider's authority (Robolectric.setupContentProvider(
 * ContactsProvider.class, ContactsContract.AUTHORITY)) and fills it as the contacts app would:
 * insert a raw contact, then its name (StructuredName) and numbers (Phone) as Data rows.
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int DATA_ID = 3;
    private static final int PHONES = 4;
    private static final int PHONES_ID = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONES_ID);
    }

    /** Contact id (one raw contact per contact) to its display name. */
    private final Map<Long, String> names = new LinkedHashMap<>();
    /** Phone data rows: {data id, contact id, number, type}. */
    private final List<Object[]> phones = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                long id = nextId++;
                names.put(id, null);
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            }
            case DATA: {
                long contactId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
                String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
                long id = nextId++;
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    names.put(contactId, values.getAsString(StructuredName.DISPLAY_NAME));
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    Integer type = values.getAsInteger(Phone.TYPE);
                    phones.add(new Object[]{id, contactId, values.getAsString(Phone.NUMBER),
                            type == null ? Phone.TYPE_MOBILE : type});
                }
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("Unsupported insert " + uri);
        }
    }

    /**
     * The phone rows (all of them, or the one of the URI's id) with the asked columns: _id,
     * contact_id, data1 (number), data2 (type), display_name, has_phone_number (1), mimetype.
     * Every contact listed has a number, so a selection on has_phone_number keeps them all.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        int match = MATCHER.match(uri);
        if (match != PHONES && match != PHONES_ID && match != DATA_ID) {
            throw new IllegalArgumentException("Unsupported query " + uri);
        }
        long onlyId = match == PHONES ? -1 : ContentUris.parseId(uri);
        String[] columns = projection != null ? projection : new String[]{Phone._ID, Phone.CONTACT_ID,
                Phone.NUMBER, Phone.TYPE, Phone.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] phone : phones) {
            if (onlyId != -1 && (long) phone[0] != onlyId) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = column(columns[i], phone);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private Object column(String name, Object[] phone) {
        switch (name) {
            case Phone._ID:
                return phone[0];
            case Phone.CONTACT_ID:
                return phone[1];
            case Phone.NUMBER:
                return phone[2];
            case Phone.TYPE:
                return phone[3];
            case Phone.DISPLAY_NAME:
                return names.get((long) phone[1]);
            case Phone.HAS_PHONE_NUMBER:
                return 1;
            case ContactsContract.Data.MIMETYPE:
                return Phone.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == PHONES ? Phone.CONTENT_TYPE : Phone.CONTENT_ITEM_TYPE;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }
}
