/*
 * Stores Report records in the SQLite table reports through a DBHelper and rebuilds them from
 * rows. A single shared instance comes from getInstance. Each public method opens the database,
 * runs one SELECT, insert, update or delete, and then closes the cursor and database before
 * returning. Reads ask for all twelve columns through the alias rep, map them by name and order by
 * start time, newest first. The is_empty flag is stored as 0 for an empty report and 1 otherwise,
 * and the readers and writers both follow that encoding.
 */
package com.solmeza.nozerobalance.controllers.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmeza.nozerobalance.model.Balance;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.model.Report;
import com.solmeza.nozerobalance.utils.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class ReportDAOSQL implements ReportDAO {

    /**
     * Supplies a database for each call; every method closes the one it opened before returning.
     */
    private DBHelper mDBHelper;

    private static final String TABLE_NAME = "reports";

    private static final String ID = "id";

    private static final String SPEND = "spend";

    private static final String RECEIVE = "receive";

    private static final String TRANSFER = "transfer";

    private static final String CREDITS = "credits";

    private static final String START = "start";

    private static final String START_BALANCE = "start_balance";

    private static final String FINISH = "finish";

    private static final String FINISH_BALANCE = "finish_balance";

    private static final String CURRENCY = "currency";

    private static final String CREDITS_CURRENCY = "credits_currency";

    /**
     * Holds 0 when the report is empty and 1 otherwise, the reverse of the usual true-as-1
     * mapping.
     */
    private static final String IS_EMPTY = "is_empty";

    /**
     * Made on the first getInstance call; later calls return it and ignore their Context argument.
     */
    private static ReportDAO sInstance;

    public static ReportDAO getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ReportDAOSQL(context);
        }
        return sInstance;
    }

    private ReportDAOSQL(Context context) {
        mDBHelper = new DBHelper(context);
    }

    @Override
    public Report getLastReport() {
        Report report = null;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // Sorting by start descending with LIMIT 1 keeps only the report with the latest start
        // time.
        String query = "SELECT " +
                "rep." + ID + ", " +
                "rep." + SPEND + ", " +
                "rep." + RECEIVE + ", " +
                "rep." + TRANSFER + ", " +
                "rep." + CREDITS + ", " +
                "rep." + START + ", " +
                "rep." + START_BALANCE + ", " +
                "rep." + FINISH + ", " +
                "rep." + FINISH_BALANCE + ", " +
                "rep." + CURRENCY + ", " +
                "rep." + CREDITS_CURRENCY + ", " +
                "rep." + IS_EMPTY +
                " FROM " + TABLE_NAME + " AS rep" +
                " ORDER BY rep." + START + " DESC" +
                " LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);

        // No row means the table is empty, and report stays null.
        if (cursor.moveToFirst()) {
            int id;
            double spend;
            double receive;
            double transfer;
            int credits;
            long start;
            double startBalance;
            long finish;
            double finishBalance;
            String currency;
            String creditsCurrency;
            short isEmpty;

            // Indexes are looked up by column name, so the alias prefix in the SELECT does not
            // affect them.
            int idIndex = cursor.getColumnIndex(ID);
            int spendIndex = cursor.getColumnIndex(SPEND);
            int receiveIndex = cursor.getColumnIndex(RECEIVE);
            int transferIndex = cursor.getColumnIndex(TRANSFER);
            int creditsIndex = cursor.getColumnIndex(CREDITS);
            int startIndex = cursor.getColumnIndex(START);
            int startBalanceIndex = cursor.getColumnIndex(START_BALANCE);
            int finishIndex = cursor.getColumnIndex(FINISH);
            int finishBalanceIndex = cursor.getColumnIndex(FINISH_BALANCE);
            int currencyIndex = cursor.getColumnIndex(CURRENCY);
            int creditsCurrencyIndex = cursor.getColumnIndex(CREDITS_CURRENCY);
            int isEmptyIndex = cursor.getColumnIndex(IS_EMPTY);

            // The credits count is read as an int, while spend, receive, transfer and both
            // balances are read as doubles and both times as longs.
            id = cursor.getInt(idIndex);
            spend = cursor.getDouble(spendIndex);
            receive = cursor.getDouble(receiveIndex);
            transfer = cursor.getDouble(transferIndex);
            credits = cursor.getInt(creditsIndex);
            start = cursor.getLong(startIndex);
            startBalance = cursor.getDouble(startBalanceIndex);
            finish = cursor.getLong(finishIndex);
            finishBalance = cursor.getDouble(finishBalanceIndex);
            currency = cursor.getString(currencyIndex);
            creditsCurrency = cursor.getString(creditsCurrencyIndex);
            isEmpty = cursor.getShort(isEmptyIndex);

            // The constructor takes times and balances first and the three totals after, an order
            // that differs from the SELECT list; swapping arguments of the same type would not
            // fail at compile time.
            report = new Report(start, startBalance, finish, finishBalance,
                    spend, receive, transfer, credits,
                    currency, creditsCurrency);
            report.setId(id);
            // A stored 0 reads back as empty, matching insertReport and updateReport, which write
            // 0 for an empty report.
            report.setIsEmpty(isEmpty == 0);
        }
        cursor.close();
        db.close();
        return report;
    }

    @Override
    public List<Report> findAll() {
        List<Report> reports = new ArrayList<>();
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // Same column list as getLastReport without LIMIT, so every report comes back, latest
        // start first.
        String query = "SELECT " +
                "rep." + ID + ", " +
                "rep." + SPEND + ", " +
                "rep." + RECEIVE + ", " +
                "rep." + TRANSFER + ", " +
                "rep." + CREDITS + ", " +
                "rep." + START + ", " +
                "rep." + START_BALANCE + ", " +
                "rep." + FINISH + ", " +
                "rep." + FINISH_BALANCE + ", " +
                "rep." + CURRENCY + ", " +
                "rep." + CREDITS_CURRENCY + ", " +
                "rep." + IS_EMPTY +
                " FROM " + TABLE_NAME + " AS rep" +
                " ORDER BY rep." + START + " DESC";
        Cursor cursor = db.rawQuery(query, null);

        // On an empty table the block is skipped and the empty list is returned; otherwise column
        // indexes are found once and reused for every row.
        if (cursor.moveToFirst()) {
            int id;
            double spend;
            double receive;
            double transfer;
            int credits;
            long start;
            double startBalance;
            long finish;
            double finishBalance;
            String currency;
            String creditsCurrency;
            short isEmpty;

            int idIndex = cursor.getColumnIndex(ID);
            int spendIndex = cursor.getColumnIndex(SPEND);
            int receiveIndex = cursor.getColumnIndex(RECEIVE);
            int transferIndex = cursor.getColumnIndex(TRANSFER);
            int creditsIndex = cursor.getColumnIndex(CREDITS);
            int startIndex = cursor.getColumnIndex(START);
            int startBalanceIndex = cursor.getColumnIndex(START_BALANCE);
            int finishIndex = cursor.getColumnIndex(FINISH);
            int finishBalanceIndex = cursor.getColumnIndex(FINISH_BALANCE);
            int currencyIndex = cursor.getColumnIndex(CURRENCY);
            int creditsCurrencyIndex = cursor.getColumnIndex(CREDITS_CURRENCY);
            int isEmptyIndex = cursor.getColumnIndex(IS_EMPTY);

            // Each row becomes a new Report, built and flagged exactly as in getLastReport, and is
            // appended in cursor order.
            do {
                id = cursor.getInt(idIndex);
                spend = cursor.getDouble(spendIndex);
                receive = cursor.getDouble(receiveIndex);
                transfer = cursor.getDouble(transferIndex);
                credits = cursor.getInt(creditsIndex);
                start = cursor.getLong(startIndex);
                startBalance = cursor.getDouble(startBalanceIndex);
                finish = cursor.getLong(finishIndex);
                finishBalance = cursor.getDouble(finishBalanceIndex);
                currency = cursor.getString(currencyIndex);
                creditsCurrency = cursor.getString(creditsCurrencyIndex);
                isEmpty = cursor.getShort(isEmptyIndex);

                Report report = new Report(start, startBalance, finish, finishBalance,
                        spend, receive, transfer, credits,
                        currency, creditsCurrency);
                report.setId(id);
                report.setIsEmpty(isEmpty == 0);

                reports.add(report);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return reports;
    }

    @Override
    public List<Report> findByDate(long fromDateInclusive, long toDateExclusive) {
        return null;
    }


    private BalanceCheck findBalanceById(int id, SQLiteDatabase db) {
        BalanceCheck balance = null;
        Cursor cursor = db.query("balances", null, "id=" + id, null, null, null, null);

        if (cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex("id");
            int mainValueIndex = cursor.getColumnIndex("main_value");
            int dateIndex = cursor.getColumnIndex("date");
            int currencyIndex = cursor.getColumnIndex("currency");

            Double mainValue = cursor.getDouble(mainValueIndex);
            int balanceId = cursor.getInt(idIndex);
            String currency = currencyIndex != -1 ? cursor.getString(currencyIndex) : "";
            long date = cursor.getLong(dateIndex);

            balance = new BalanceCheck(date, new Balance(mainValue, currency));
            balance.setId(balanceId);
            cursor.close();
        }
        return balance;
    }


    @Override
    public boolean insertReport(Report report) {
        // A null report writes nothing and returns false.
        if (report != null) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(SPEND, report.getSpend());
            cv.put(RECEIVE, report.getReceive());
            cv.put(TRANSFER, report.getTransfer());
            cv.put(CREDITS, report.getCredits());
            cv.put(START, report.getStartTime());
            cv.put(START_BALANCE, report.getStartBalance());
            cv.put(FINISH, report.getFinishTime());
            cv.put(FINISH_BALANCE, report.getFinishBalance());
            cv.put(CURRENCY, report.getCurrency());
            cv.put(CREDITS_CURRENCY, report.getCreditsCurrency());
            // Empty reports are written as 0 and others as 1; getLastReport and findAll undo this
            // with isEmpty == 0.
            cv.put(IS_EMPTY, report.isEmpty() ? 0 : 1);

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
    public boolean updateReport(Report report) {
        if (report != null) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(SPEND, report.getSpend());
            cv.put(RECEIVE, report.getReceive());
            cv.put(TRANSFER, report.getTransfer());
            cv.put(CREDITS, report.getCredits());
            cv.put(START, report.getStartTime());
            cv.put(START_BALANCE, report.getStartBalance());
            cv.put(FINISH, report.getFinishTime());
            cv.put(FINISH_BALANCE, report.getFinishBalance());
            cv.put(CURRENCY, report.getCurrency());
            cv.put(CREDITS_CURRENCY, report.getCreditsCurrency());
            // Uses the same 0-for-empty encoding as insertReport, so a report read back and
            // updated keeps its flag.
            cv.put(IS_EMPTY, report.isEmpty() ? 0 : 1);

            // Only the row whose id equals the report's id is rewritten, with all eleven other
            // columns; true when at least one row changed, so an id matching no row gives false.
            long res = db.update(TABLE_NAME, cv, ID + "=" + report.getId(), null);
            db.close();
            return res > 0;
        } else {
            return false;
        }
    }

    @Override
    public boolean deleteReport(Report report) {
        if (report != null) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            // Deletes by id alone; true only when a row was removed.
            long res = db.delete(TABLE_NAME, ID + "=" + report.getId(), null);
            db.close();
            return res > 0;
        } else {
            return false;
        }
    }
}
