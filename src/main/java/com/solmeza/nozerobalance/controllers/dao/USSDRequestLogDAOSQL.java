/*
 * Keeps a log of USSD requests in the SQLite table ussd_request_log through a DBHelper, turning
 * rows into USSDRequestLog objects and back. One shared instance comes from getInstance. Each
 * method opens the database, runs a single statement, and closes the cursor and database before
 * returning. The three readers share the same column list and the newest-date-first order, and
 * differ only by LIMIT 1 or a lower date bound. Success is stored in status as 1 and failure as 0,
 * and only a stored 1 reads back as success.
 */
package com.solmeza.nozerobalance.controllers.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmeza.nozerobalance.model.USSDRequestLog;
import com.solmeza.nozerobalance.utils.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class USSDRequestLogDAOSQL implements USSDRequestLogDAO {

    /**
     * Supplies a database for each call; every method closes the one it opened before returning.
     */
    private DBHelper mDBHelper;

    private static final String TABLE_NAME = "ussd_request_log";

    private static final String ID = "id";

    private static final String CODE = "code";

    private static final String RESPONSE = "response";

    /**
     * Holds 1 for success and 0 otherwise; readers treat any value but 1 as failure.
     */
    private static final String STATUS = "status";

    private static final String TYPE = "type";

    private static final String DATE = "date";

    /**
     * Made on the first getInstance call; later calls return it and ignore their Context argument.
     */
    private static USSDRequestLogDAO sInstance;

    public static USSDRequestLogDAO getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new USSDRequestLogDAOSQL(context);
        }
        return sInstance;
    }

    private USSDRequestLogDAOSQL(Context context) {
        mDBHelper = new DBHelper(context);
    }

    @Override
    public USSDRequestLog getLast() {
        USSDRequestLog requestLog = null;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // Sorting by date descending with LIMIT 1 keeps only the latest entry; on an empty table
        // moveToFirst fails and null is returned.
        String query = "SELECT " +
                ID + ", " +
                CODE + ", " +
                RESPONSE + ", " +
                STATUS + ", " +
                TYPE + ", " +
                DATE +
                " FROM " + TABLE_NAME +
                " ORDER BY " + DATE + " DESC" +
                " LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            // Ids here are read as long, while the credit and report readers use int.
            long id;
            String code;
            String response;
            short status;
            int type;
            long date;

            int idIndex = cursor.getColumnIndex(ID);
            int codeIndex = cursor.getColumnIndex(CODE);
            int responseIndex = cursor.getColumnIndex(RESPONSE);
            int statusIndex = cursor.getColumnIndex(STATUS);
            int typeIndex = cursor.getColumnIndex(TYPE);
            int dateIndex = cursor.getColumnIndex(DATE);

            id = cursor.getLong(idIndex);
            code = cursor.getString(codeIndex);
            response = cursor.getString(responseIndex);
            status = cursor.getShort(statusIndex);
            type = cursor.getInt(typeIndex);
            date = cursor.getLong(dateIndex);

            // status == 1 turns the stored flag back into the success boolean; the id is set after
            // construction.
            requestLog = new USSDRequestLog(code, response, status == 1, type, date);
            requestLog.setId(id);
        }
        cursor.close();
        db.close();
        return requestLog;
    }

    @Override
    public List<USSDRequestLog> findAll() {
        List<USSDRequestLog> requestLogs = new ArrayList<>();
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // Same columns as getLast without LIMIT, so every entry comes back, newest date first.
        String query = "SELECT " +
                ID + ", " +
                CODE + ", " +
                RESPONSE + ", " +
                STATUS + ", " +
                TYPE + ", " +
                DATE +
                " FROM " + TABLE_NAME +
                " ORDER BY " + DATE + " DESC";
        Cursor cursor = db.rawQuery(query, null);

        // On an empty table the block is skipped and the empty list is returned; otherwise column
        // indexes are found once and reused for every row.
        if (cursor.moveToFirst()) {
            long id;
            String code;
            String response;
            short status;
            int type;
            long date;

            int idIndex = cursor.getColumnIndex(ID);
            int codeIndex = cursor.getColumnIndex(CODE);
            int responseIndex = cursor.getColumnIndex(RESPONSE);
            int statusIndex = cursor.getColumnIndex(STATUS);
            int typeIndex = cursor.getColumnIndex(TYPE);
            int dateIndex = cursor.getColumnIndex(DATE);

            do {
                id = cursor.getLong(idIndex);
                code = cursor.getString(codeIndex);
                response = cursor.getString(responseIndex);
                status = cursor.getShort(statusIndex);
                type = cursor.getInt(typeIndex);
                date = cursor.getLong(dateIndex);

                USSDRequestLog requestLog = new USSDRequestLog(code, response, status == 1, type, date);
                requestLog.setId(id);

                requestLogs.add(requestLog);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return requestLogs;
    }

    @Override
    public List<USSDRequestLog> findByDate(long sinceDate) {
        List<USSDRequestLog> requestLogs = new ArrayList<>();
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // The bound is inclusive with no upper limit: for sinceDate 1000, a row dated 1000 is
        // returned and one dated 999 is not. Being a long, sinceDate is written into the SQL as
        // plain digits.
        String query = "SELECT " +
                ID + ", " +
                CODE + ", " +
                RESPONSE + ", " +
                STATUS + ", " +
                TYPE + ", " +
                DATE +
                " FROM " + TABLE_NAME +
                " WHERE " + DATE + " >= " + sinceDate +
                " ORDER BY " + DATE + " DESC";
        Cursor cursor = db.rawQuery(query, null);

        // When no entry is that recent, the empty list is returned, never null.
        if (cursor.moveToFirst()) {
            long id;
            String code;
            String response;
            short status;
            int type;
            long date;

            int idIndex = cursor.getColumnIndex(ID);
            int codeIndex = cursor.getColumnIndex(CODE);
            int responseIndex = cursor.getColumnIndex(RESPONSE);
            int statusIndex = cursor.getColumnIndex(STATUS);
            int typeIndex = cursor.getColumnIndex(TYPE);
            int dateIndex = cursor.getColumnIndex(DATE);

            do {
                id = cursor.getLong(idIndex);
                code = cursor.getString(codeIndex);
                response = cursor.getString(responseIndex);
                status = cursor.getShort(statusIndex);
                type = cursor.getInt(typeIndex);
                date = cursor.getLong(dateIndex);

                USSDRequestLog requestLog = new USSDRequestLog(code, response, status == 1, type, date);
                requestLog.setId(id);

                requestLogs.add(requestLog);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return requestLogs;
    }

    @Override
    public boolean insert(USSDRequestLog ussdRequestLog) {
        // A null entry writes nothing and returns false.
        if (ussdRequestLog != null) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(CODE, ussdRequestLog.getCode());
            cv.put(RESPONSE, ussdRequestLog.getResponse());
            // Success is stored as 1 and failure as 0, the encoding the readers expect.
            cv.put(STATUS, ussdRequestLog.isSuccess() ? 1 : 0);
            cv.put(TYPE, ussdRequestLog.getType());
            cv.put(DATE, ussdRequestLog.getDate());

            // No id is sent, and SQLiteDatabase.insert gives -1 on failure and the new row id
            // otherwise, so any other value counts as success.
            long res = db.insert(TABLE_NAME, null, cv);
            db.close();
            return res != -1;
        } else {
            return false;
        }
    }

    @Override
    public boolean update(USSDRequestLog ussdRequestLog) {
        if (ussdRequestLog != null) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(CODE, ussdRequestLog.getCode());
            cv.put(RESPONSE, ussdRequestLog.getResponse());
            cv.put(STATUS, ussdRequestLog.isSuccess() ? 1 : 0);
            cv.put(TYPE, ussdRequestLog.getType());
            cv.put(DATE, ussdRequestLog.getDate());

            // Only the row whose id equals the entry's id is rewritten; true when at least one row
            // changed, so an id matching no row gives false.
            long res = db.update(TABLE_NAME, cv, ID + "=" + ussdRequestLog.getId(), null);
            db.close();
            return res > 0;
        } else {
            return false;
        }
    }

    @Override
    public boolean delete(USSDRequestLog ussdRequestLog) {
        if (ussdRequestLog != null) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            // Deletes by id alone; true only when a row was removed.
            long res = db.delete(TABLE_NAME, ID + "=" + ussdRequestLog.getId(), null);
            db.close();
            return res > 0;
        } else {
            return false;
        }
    }

    @Override
    public void delete() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // A null where clause makes SQLite delete every row of the table; the returned row count
        // is discarded.
        db.delete(TABLE_NAME, null, null);
        db.close();
    }
}
