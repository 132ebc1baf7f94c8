/*
 * Reads every phone-number row from the device contacts provider once, in the constructor, and
 * keeps the result as a map from a generated ID to a PhoneBookContact holding one normalized
 * number. readContacts filters numbers by length through isNumberValidate, normalizes them with
 * Utils.convertPhoneNumber, and asks generateId for a free slot under the owning contact. A
 * contact with several numbers thus becomes several entries, and a number repeated under the same
 * contact is dropped.
 */
package com.solmeza.nozerobalance.controllers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.solmeza.nozerobalance.model.PhoneBookContact;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class ContactsHandler {

    /**
     * Columns requested for each phone row; the number and the contact's display name come back on
     * the same row.
     */
    private static final String[] NUMBER_PROJECTION =
    {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER
    };

    private Map<Long, PhoneBookContact> mContactList;

    public ContactsHandler(Context context) {
        mContactList = readContacts(context);
    }

    public Map<Long, PhoneBookContact> getContactList() {
        return mContactList;
    }

    private Map<Long,PhoneBookContact> readContacts(Context context) {
        Cursor cursor = null;
        Map<Long,PhoneBookContact> mContactList = new HashMap<>();
        Utils utils = Utils.getInstance(context);
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    NUMBER_PROJECTION,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0", null, null);
            if(cursor!=null){
                int indexName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int indexContactId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

                while(cursor.moveToNext()) {
                    long id = cursor.getLong(indexContactId);
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String standardNumber;
                    if (isNumberValidate(number))
                        standardNumber = utils.convertPhoneNumber(number);
                    else
                        standardNumber = null;

                    if (standardNumber != null) {
                        // IDs are the contact ID times 1000 plus a slot. Example: contact 42 gets
                        // base 42000, its first number 42001 and a second, different number 42002.
                        id = generateId(mContactList, 1000 * id, 1, standardNumber);
                        if (id != -1) {
                            PhoneBookContact contact = new PhoneBookContact();
                            contact.setDisplayName(cursor.getString(indexName));
                            contact.setID(id);
                            contact.addNumber(standardNumber);
                            if (!contact.getNumbers().isEmpty())
                                mContactList.put(id, contact);
                        }
                    }
                }
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return mContactList;
    }

    /**
     * Probes id + i, id + i + 1 and so on up to id + 999 and returns the first free slot. It
     * returns -1 when an occupied slot holds the same first number, marking a duplicate, or when i
     * reaches 1000. Example: if 42001 holds a different number and 42002 is free, the result is
     * 42002.
     */
    private long generateId(Map<Long, PhoneBookContact> mContactList, long id, int i, String standardNumber) {
        if (i == 1000)
            return -1;

        long pos = id + i;
        PhoneBookContact contact = mContactList.get(pos);
        if (contact != null) {
            if (!contact.getNumbers().get(0).equals(standardNumber)) {
                pos = generateId(mContactList, id, i+1, standardNumber);
            }
            else {
                //Duplicate number in phone contacts
                return -1;
            }
        }
        return pos;
    }

    /**
     * Removes spaces and hyphens, then accepts lengths from 10 to 13 inclusive. Other characters
     * such as a leading + or parentheses stay and count toward the length, so a ten-digit number
     * written with hyphens passes.
     */
    private boolean isNumberValidate(String number) {
        if (number == null)
            return false;

        number = number.replaceAll(" ", "").replaceAll("-", "");
        if (number.length() < 10 || number.length() > 13)
            return false;

        return true;
    }
}
