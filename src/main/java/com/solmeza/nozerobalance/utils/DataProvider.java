/*
 * Holds one shared store for app settings in a private SharedPreferences file and for balance
 * checks and transfers in two SQLite tables reached through DBHelper. Settings go through getParam
 * and setParam: values set in this process stay in a static map and override what is on disk,
 * while unset ones are read from preferences with a per-key type and default. Balance checks come
 * back newest first, capped at 500 rows, and transfers in the order SQLite returns them. The JSON
 * builders and getNotSendTransfers compare record times with the SEND_BALANCE_TIME and
 * SEND_TRANSFER_TIME settings to pick records newer than the last send.
 */
package com.solmeza.nozerobalance.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmeza.nozerobalance.model.Balance;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.model.Transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataProvider {
	/**
	 * Built on the first getInstance call with that caller's context; contexts passed on later
	 * calls are ignored.
	 */
	private static DataProvider sInstance = null;
	/**
	 * Static, so it is shared by everything in the process; it stays null until the first
	 * setParam, and getParam looks here before preferences.
	 */
	private static HashMap<Params, Object> paramsValues;
	private DBHelper mDbHelper;
	private SharedPreferences mSharedPreferences;
	private final static String PREFS_NAME = "functions_cash";
	// ограничим количество просматриваемых записей в баланс-трафике
	private final static String BALANCE_LIMIT = "500";
	private Utils mUtils;

	private DataProvider(Context context) {
		mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mDbHelper = new DBHelper(context);
		mUtils = Utils.getInstance(context);
	}

	/**
	 * Returns the same instance on every call after the first.
	 */
	public static DataProvider getInstance(Context context) {
		if (sInstance == null)
			sInstance = new DataProvider(context);
		return sInstance;
	}

	/**
	 * Callers cast the result, so the preference type read in each case must match how the key is
	 * written; for example, PermissionManager unboxes IS_ENABLE_BALANCE_NOTIFICATIONS as boolean
	 * and WIDGET_COUNT as int. Values read from preferences are returned but not put into the
	 * in-memory map.
	 */
	public synchronized Object getParam(Params param) {
		Object value = paramsValues != null ? paramsValues.get(param) : null;
		if (value == null) {
			try {
				switch (param) {
					case LOW_BALANCE:
						value = mSharedPreferences.getInt(param.name(), 10);
						break;
					case TEMPLATES:
					case OPERATOR:
					case USER_NUMBER:
					case TICKET:
					case LOG_MESSAGE:
					case FIRST_NAME:
					case LAST_NAME:
					case EMAIL:
					case UNIQUE_ID:
					case CURRENCY:
					case GCM_TOKEN_ID:
					case TRANSFER_NUMBER:
					case TRANSFER_CONTACT_NAME:
					case MOBILE_OPERATOR:
					case SIM_COUNTRY:
					case CONTRACT_ACCOUNT:
					case REFERRER:
					case INSTALL_REF:
					case INVITES:
					case BALANCE_USSD_CODE:
					case VALIDITY:
						value = mSharedPreferences.getString(param.name(), "");
						break;
					case ACTION_USER_PRESENT:
					case IS_FIRST_START:
					case IS_ENABLE_BALANCE_NOTIFICATIONS:
					case IS_SHOW_RATE_US:
					case IS_SYNC_SHOWN:
					case IS_LOW_BALANCE_DIALOG_ENABLE:
						value = mSharedPreferences.getBoolean(param.name(), true);
						break;
					case SENT_TOKEN_TO_SERVER:
					case TRANSFER_FLAG:
					case IS_ACCEPT_LICENSE:
					case IS_CONFIRM_TRANSFER:
					case IS_BANNED:
					case IS_EMAIL_CONFIRMED:
					case IS_CONTRACT_NUMBER:
						value = mSharedPreferences.getBoolean(param.name(), false);
						break;
					case PRECISION_LEVEL:
						value = mSharedPreferences.getInt(param.name(), -1);
						break;
					case SEND_BALANCE_TIME:
					case SEND_USSD_RESPONSE_TIME:
					case SEND_TRANSFER_TIME:
					case TOP_UP_TIME:
						// A time of 0 means nothing has been sent yet; getJsonArrayBalances and
						// getNotSendTransfers test for it.
						value = mSharedPreferences.getLong(param.name(), 0);
						break;
					case SIM_SLOT:
					case TOP_UPS_PER_DAY:
					case WIDGET_COUNT:
						value = mSharedPreferences.getInt(param.name(), 0);
						break;
					case START_CALL_TIME:
						value = mSharedPreferences.getLong(param.name(), Long.MAX_VALUE);
						break;
					default:
						// Keys with no case here, such as SEX, give null without touching
						// preferences.
						return null;
				}
			} catch (ClassCastException ex) {
				// сохранённое значение имеет другой тип — перезаписываем его
				switch (param) {
					// LOW_BALANCE is reset to 1 rather than its normal default of 10; every other
					// key keeps a null value, and setParam writes nothing to preferences for null,
					// so the stored entry with the wrong type stays in place.
					case LOW_BALANCE:
						value = 1;
						break;
					default:
						break;
				}
				setParam(param, value);
				apply();
			}
		}
		return value;
	}

	/**
	 * Caches the value first, so later getParam calls return it without reading the disk. Only
	 * Boolean, String, Float, Integer and Long are written to preferences; any other type stays
	 * only in memory.
	 */
	public void setParam(Params param, Object value) {
		if (paramsValues == null)
			paramsValues = new HashMap<>();

		paramsValues.put(param, value);
		// Writes every cached entry, including the new one, before this key is written again
		// through its own editor.
		apply();

		SharedPreferences.Editor editor = mSharedPreferences.edit();

		if (value instanceof Boolean)
			editor.putBoolean(param.name(), ((Boolean) value).booleanValue());
		else if (value instanceof String)
			editor.putString(param.name(), (String) value);
		else if (value instanceof Float)
			editor.putFloat(param.name(), (Float) value);
		else if (value instanceof Integer)
			editor.putInt(param.name(), (Integer) value);
		else if (value instanceof Long)
			editor.putLong(param.name(), (Long) value);

		editor.apply();
	}

	/**
	 * Writes every cached key to preferences in a single editor, skipping values of unsupported
	 * types; the write is asynchronous.
	 */
	public void apply() {
		if (paramsValues != null) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();

			Object value;
			for (Params key : paramsValues.keySet()) {
				value = paramsValues.get(key);

				if (value instanceof Boolean)
					editor.putBoolean(key.name(), ((Boolean) value).booleanValue());

				else if (value instanceof String)
					editor.putString(key.name(), (String) value);

				else if (value instanceof Float)
					editor.putFloat(key.name(), (Float) value);

				else if (value instanceof Integer)
					editor.putInt(key.name(), (Integer) value);

				else if (value instanceof Long)
					editor.putLong(key.name(), (Long) value);
			}
			editor.apply();
		}
	}

	/**
	 * The database is opened and closed on each call; the logged row id is -1 if the insert fails.
	 */
	public void storeBalanceCheck(BalanceCheck balanceCheck) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("main_value", balanceCheck.getMainBalance().getValue());
		cv.put("date", balanceCheck.getTime());
		cv.put("currency", balanceCheck.getMainBalance().getCurrency());

		long rowID = db.insert("balances", null, cv);
		mUtils.d("Main row inserted, ID = " + rowID);

		db.close();
	}

	public void storeTransfer(Transfer transfer) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("mobile", transfer.getMobile());
		cv.put("value", transfer.getValue());
		cv.put("status", transfer.getStatus());
		cv.put("date", transfer.getTimeInMsec());

		long rowID = db.insert("transfers", null, cv);
		mUtils.d("Main row inserted, ID = " + rowID);

		db.close();
	}

	/**
	 * Changes only the status column of the row whose id matches the transfer; the logged number
	 * is the count of rows updated.
	 */
	public void updateTransfer(Transfer transfer) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("status", transfer.getStatus());

		long rowsUpdated = db.update("transfers", cv, "id=" + transfer.getId(), null);
		mUtils.d("Main row inserted, ID = " + rowsUpdated);

		db.close();
	}

	/**
	 * Checks come newest first, so the first one at or before SEND_BALANCE_TIME is the newest one
	 * already sent; returns null if every check is newer.
	 */
	public BalanceCheck getLastSentBalance() {
		Long sendBalanceTime = ((Long) getParam(Params.SEND_BALANCE_TIME));
		ArrayList<BalanceCheck> allChecks = getAllBalanceChecks();
		for (BalanceCheck balanceCheck : allChecks) {
			if (balanceCheck.getTime() <= sendBalanceTime) {
				return balanceCheck;
			}
		}
		return null;
	}

	/**
	 * Gives an empty list when the table has no rows. The empty selection means no WHERE clause.
	 */
	public ArrayList<BalanceCheck> getAllBalanceChecks() {
		ArrayList<BalanceCheck> balanceChecks = new ArrayList<>();

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cursor = db.query("balances", null, "", null, null, null, "date DESC", BALANCE_LIMIT);

		if (cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndex("id");
			int mainIndex = cursor.getColumnIndex("main_value");
			int dateIndex = cursor.getColumnIndex("date");
			int currencyIndex = cursor.getColumnIndex("currency");
			do {
				Double mainValue = cursor.getDouble(mainIndex);
				String currency = "";
				int id = cursor.getInt(idIndex);
				// If the table has no currency column, the index is -1 and the currency falls back
				// to an empty string.
				if (currencyIndex != -1) {
					currency = cursor.getString(currencyIndex);
				}
				Long dateTime = cursor.getLong(dateIndex);
				BalanceCheck balanceCheck = new BalanceCheck(dateTime, new Balance(mainValue, currency));
				balanceCheck.setId(id);
				balanceChecks.add(balanceCheck);

			} while (cursor.moveToNext());
		} else {
			mUtils.d("0 rows");
		}

		cursor.close();
		db.close();

		return balanceChecks;
	}

	/**
	 * Both ends of the range are inclusive, and unlike getAllBalanceChecks there is no row limit.
	 */
	public ArrayList<BalanceCheck> getBalanceChecks(long startDateTime, long endDateTime) {
		ArrayList<BalanceCheck> balanceChecks = new ArrayList<>();

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String selection = "date >= ? AND date <= ?";
		String[] selectionArgs = {String.valueOf(startDateTime), String.valueOf(endDateTime)};
		Cursor cursor = db.query("balances", null, selection, selectionArgs, null, null, "date DESC", null);

		if (cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndex("id");
			int mainIndex = cursor.getColumnIndex("main_value");
			int dateIndex = cursor.getColumnIndex("date");
			int currencyIndex = cursor.getColumnIndex("currency");
			do {
				Double mainValue = cursor.getDouble(mainIndex);
				String currency = "";
				int id = cursor.getInt(idIndex);
				if (currencyIndex != -1) {
					currency = cursor.getString(currencyIndex);
				}
				Long dateTime = cursor.getLong(dateIndex);
				BalanceCheck balanceCheck = new BalanceCheck(dateTime, new Balance(mainValue, currency));
				balanceCheck.setId(id);
				balanceChecks.add(balanceCheck);

			} while (cursor.moveToNext());
		} else {
			mUtils.d("0 rows");
		}

		cursor.close();
		db.close();

		return balanceChecks;
	}

	public List<Transfer> getAllTransfers() {
		List<Transfer> transfers = new ArrayList<>();

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// No ORDER BY is given, yet getNotSendTransfers and transfersToJson treat list position as
		// time order.
		Cursor cursor = db.query("transfers", null, "", null, null, null, null);

		if (cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndex("id");
			int mobileIndex = cursor.getColumnIndex("mobile");
			int valueIndex = cursor.getColumnIndex("value");
			int statusIndex = cursor.getColumnIndex("status");
			int dateIndex = cursor.getColumnIndex("date");
			do {
				int id = cursor.getInt(idIndex);
				String mobile = cursor.getString(mobileIndex);
				int value = cursor.getInt(valueIndex);
				int status = cursor.getInt(statusIndex);
				long date = cursor.getLong(dateIndex);
				mUtils.d("ID = " + id + ", mobile = " + mobile + ", value = " + value + ", status = " + status + ", date = " + date);

				transfers.add(new Transfer(id, mobile, value, status, date));

			} while (cursor.moveToNext());
		} else {
			mUtils.d("0 rows");
		}

		cursor.close();
		db.close();

		return transfers;
	}

	/**
	 * Each constant's name() is its preferences key, so renaming a constant leaves the value
	 * stored under the old name unread.
	 */
	public enum Params {
		OPERATOR,
		LOW_BALANCE,
		USER_NUMBER,
		PRECISION_LEVEL,
		ACTION_USER_PRESENT,
		TICKET,
		UNIQUE_ID,
		CURRENCY,
		SEND_BALANCE_TIME,
		GCM_TOKEN_ID,
		SENT_TOKEN_TO_SERVER,
		IS_FIRST_START,
		SEX,
		FIRST_NAME,
		LAST_NAME,
		EMAIL,
		START_CALL_TIME,
		LOG_MESSAGE,
		IS_ENABLE_BALANCE_NOTIFICATIONS,
		TRANSFER_NUMBER,
		SEND_TRANSFER_TIME,
		IS_SHOW_RATE_US,
		TRANSFER_FLAG,
		IS_CONTRACT_NUMBER,
		CONTRACT_ACCOUNT,
		IS_CONFIRM_TRANSFER,
		IS_ACCEPT_LICENSE,
		IS_SYNC_SHOWN,
		IS_EMAIL_CONFIRMED,
		IS_BANNED,
		TEMPLATES,
		REFERRER,
		IS_LOW_BALANCE_DIALOG_ENABLE,
		INSTALL_REF,
		MOBILE_OPERATOR,
		SIM_COUNTRY,
		INVITES,
		SIM_SLOT,
		TOP_UPS_PER_DAY,
		TRANSFER_CONTACT_NAME,
		BALANCE_USSD_CODE,
		VALIDITY,
		WIDGET_COUNT,
		TOP_UP_TIME,
		SEND_USSD_RESPONSE_TIME
	}

	/**
	 * Index 0 holds the newest check. With a send time set, the loop walks from the oldest entry
	 * toward index 1 and stops at the first one newer than the send time; entries 0 to that index
	 * are written. For times 50, 40, 30 and 20 with a send time of 35, it skips 20 and 30, stops
	 * at 40 (index 1), and writes 50 and 40. If no entry after index 0 is newer, lastIndex stays 0
	 * and only the newest check is written.
	 */
	public String getJsonArrayBalances() {
		Long sendBalanceTime = ((Long) getParam(Params.SEND_BALANCE_TIME));
		ArrayList<BalanceCheck> allChecks = getAllBalanceChecks();

		if (allChecks.size() == 0)
			return "";

		int lastIndex;

		if (sendBalanceTime != 0) {
			// записи идут от новых к старым: ищем самую старую, ещё не отправленную
			lastIndex = 0;
			for (int i = allChecks.size() - 1; i > 0; i--) {
				if (allChecks.get(i).getTime() > sendBalanceTime) {
					lastIndex = i;
					break;
				}
			}
		} else {
			lastIndex = allChecks.size() - 1;
		}

		if ((allChecks.size() - 1) < lastIndex)
			return "";

		String data = "[";
		for (int i = 0; i <= lastIndex; i++)
			data += "{\"time\":\"" + mUtils.getDateIntl(allChecks.get(i).getTime()) + "\",\"main\":{\"value\":\"" + allChecks.get(i).getMainBalance().getValue() + "\"}},";
		// Drops the trailing comma left by the loop before closing the array.
		data = data.substring(0, data.length() - 1) + "]";

		return data;
	}

	/**
	 * Walks the list from last to first, so the output is in reverse list order; every field is
	 * written as a quoted string, and a null list gives an empty string.
	 */
	public String transfersToJson(List<Transfer> transfers) {
		String data = "";
		if (transfers != null) {
			data = "{\"transfers\":[";
			for (int i = transfers.size() - 1; i >= 0; i--)
				data += "{\"time\":\"" + mUtils.getDateIntl(transfers.get(i).getTimeInMsec()) + "\",\"phone\":\"" + transfers.get(i).getMobile()
						+ "\",\"value\":\"" + transfers.get(i).getValue() + "\",\"status\":\"" + transfers.get(i).getStatus() + "\"},";
			data = data.substring(0, data.length() - 1) + "]}";
		}
		return data;
	}

	/**
	 * Scans from the end for the newest transfer older than SEND_TRANSFER_TIME and returns
	 * everything after it. For times 10, 20 and 30 with a marker of 25, the scan finds 20 at index
	 * 1, so minIndex is 2 and only 30 is returned. If no transfer is older, all are returned; if
	 * all are older, or the list is empty, null is returned.
	 */
	public List<Transfer> getNotSendTransfers() {
		Long sendTransferTime = ((Long) getParam(Params.SEND_TRANSFER_TIME));
		List<Transfer> allTransfers = getAllTransfers();

		if (allTransfers.size() == 0)
			return null;

		int minIndex = 0;

		if (sendTransferTime != 0) {
			// проходимся с конца
			for (int i = allTransfers.size() - 1; i >= 0; --i) {
				if (allTransfers.get(i).getTimeInMsec() < sendTransferTime) {
					minIndex = i + 1;
					break;
				}
			}
		}

		if ((allTransfers.size() - 1) < minIndex)
			return null;

		// The sublist is a view on the list built by getAllTransfers.
		return allTransfers.subList(minIndex, allTransfers.size());
	}

	/**
	 * Clears preferences before deleting the database file.
	 */
	public void clearAllData(Context context) {
		deleteSharedPrefs();
		deleteDb(context);
	}

	private void deleteSharedPrefs() {
		// Uses commit, so the clear is written before the method returns, unlike the asynchronous
		// apply used elsewhere.
		mSharedPreferences.edit().clear().commit();
	}

	private void deleteDb(Context context) {
		context.deleteDatabase(mDbHelper.getDatabaseName());
	}
}
