package com.solmeza.nozerobalance.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite database and creates its tables: balance checks and transfers (used by
 * DataProvider), credits, USSD request logs and weekly reports (used by the DAOs). Times are
 * milliseconds since the epoch; status and is_empty are stored as 0 or 1 (a transfer's status
 * may also be -1 while it is unconfirmed).
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "balance.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE balances ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "main_value REAL, "
                + "date INTEGER, "
                + "currency TEXT)");
        db.execSQL("CREATE TABLE transfers ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "mobile TEXT, "
                + "value INTEGER, "
                + "status INTEGER, "
                + "date INTEGER)");
        db.execSQL("CREATE TABLE credits ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "value INTEGER, "
                + "date INTEGER, "
                + "description TEXT)");
        db.execSQL("CREATE TABLE ussd_request_log ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "code TEXT, "
                + "response TEXT, "
                + "status INTEGER, "
                + "type INTEGER, "
                + "date INTEGER)");
        db.execSQL("CREATE TABLE reports ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "spend REAL, "
                + "receive REAL, "
                + "transfer REAL, "
                + "credits INTEGER, "
                + "start INTEGER, "
                + "start_balance REAL, "
                + "finish INTEGER, "
                + "finish_balance REAL, "
                + "currency TEXT, "
                + "credits_currency TEXT, "
                + "is_empty INTEGER)");
    }

    /**
     * There is only version 1 so far.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
