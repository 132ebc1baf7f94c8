/*
 * Stores Credit records in the SQLite table credits through a DBHelper and rebuilds them from
 * rows. A single shared instance comes from getInstance. Each method opens the database, runs one
 * query or write, then closes the cursor and database before returning, so no connection is held
 * between calls. Reads look columns up by name and sort by date, newest first. Writes send value,
 * date and description, and use the credit's id only in the where clause of update and delete.
 */
package com.solmeza.nozerobalance.controllers.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmeza.nozerobalance.model.Credit;
import com.solmeza.nozerobalance.utils.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class CreditDAOSQL implements CreditDAO {


    /**
     * Hands out a database for every call; each method closes what it opens.
     */
    private DBHelper mDBHelper;

    private static final String TABLE_NAME = "credits";

    private static final String ID = "id";

    private static final String VALUE = "value";

    private static final String DATE = "date";

    private static final String DESCRIPTION = "description";

    /**
     * Made on the first getInstance call; later calls return it and ignore their Context argument.
     */
    private static CreditDAO sInstance;

    public static CreditDAO getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CreditDAOSQL(context);
        }
        return sInstance;
    }

    private CreditDAOSQL(Context context) {
        mDBHelper = new DBHelper(context);
    }


    @Override
    public Credit getLast() {
        Credit credit = null;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // Sorting by date descending with LIMIT 1 keeps only the credit with the greatest date; on
        // an empty table moveToFirst fails and null is returned.
        String query = "SELECT " + ID + ", " + VALUE + ", " + DATE + ", " + DESCRIPTION +
                " FROM " + TABLE_NAME + " ORDER BY " + DATE + " DESC LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            int creditId;
            int creditValue;
            long creditDate;
            String creditDescription;

            // Column positions are found by name, so they stay correct if the SELECT list is
            // reordered.
            int idIndex = cursor.getColumnIndex(ID);
            int valueIndex = cursor.getColumnIndex(VALUE);
            int dateIndex = cursor.getColumnIndex(DATE);
            int descriptionIndex = cursor.getColumnIndex(DESCRIPTION);

            creditId = cursor.getInt(idIndex);
            creditValue = cursor.getInt(valueIndex);
            creditDate = cursor.getLong(dateIndex);
            creditDescription = cursor.getString(descriptionIndex);

            // The Credit is built from the three stored fields and then given the row id.
            credit = new Credit(creditValue, creditDate, creditDescription);
            credit.setId(creditId);
        }
        cursor.close();
        db.close();
        return credit;
    }

    @Override
    public List<Credit> findAll() {
        List<Credit> credits = new ArrayList<>();
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        String query = "SELECT " + ID + ", " + VALUE + ", " + DATE + ", " + DESCRIPTION +
                " FROM " + TABLE_NAME + " ORDER BY " + DATE + " DESC";
        Cursor cursor = db.rawQuery(query, null);

        // On an empty table this block is skipped and the empty list is returned; otherwise column
        // indexes are found once and reused for every row.
        if (cursor.moveToFirst()) {
            int creditId;
            int creditValue;
            long creditDate;
            String creditDescription;

            int idIndex = cursor.getColumnIndex(ID);
            int valueIndex = cursor.getColumnIndex(VALUE);
            int dateIndex = cursor.getColumnIndex(DATE);
            int descriptionIndex = cursor.getColumnIndex(DESCRIPTION);

            do {
                creditId = cursor.getInt(idIndex);
                creditValue = cursor.getInt(valueIndex);
                creditDate = cursor.getLong(dateIndex);
                creditDescription = cursor.getString(descriptionIndex);

                Credit credit = new Credit(creditValue, creditDate, creditDescription);
                credit.setId(creditId);
                credits.add(credit);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return credits;
    }

    @Override
    public List<Credit> findByDate(long fromDateInclusive, long toDateExclusive) {
        return null;
    }

    @Override
    public boolean insert(Credit credit) {
        if (credit != null) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(VALUE, credit.getValue());
            cv.put(DATE, credit.getDate());
            cv.put(DESCRIPTION, credit.getDescription());

            // SQLiteDatabase.insert gives -1 on failure and the new row id otherwise, so any other
            // value counts as success.
            long res = db.insert(TABLE_NAME, null, cv);
            db.close();
            return res != -1;
        } else {
            return false;
        }
    }

    @Override
    public boolean update(Credit credit) {
        if (credit != null) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(VALUE, credit.getValue());
            cv.put(DATE, credit.getDate());
            cv.put(DESCRIPTION, credit.getDescription());

            // Only the row whose id equals the credit's id is changed; the result is true when at
            // least one row was updated, so an id matching no row gives false.
            long res = db.update(TABLE_NAME, cv, ID + "=" + credit.getId(), null);
            db.close();
            return res > 0;
        } else {
            return false;
        }
    }

    @Override
    public boolean delete(Credit credit) {
        if (credit != null) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            // Deletes by id alone and ignores the other fields; true only when a row was removed.
            long res = db.delete(TABLE_NAME, ID + "=" + credit.getId(), null);
            db.close();
            return res > 0;
        } else {
            return false;
        }
    }
}
