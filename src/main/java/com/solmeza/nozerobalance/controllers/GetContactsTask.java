/*
 * Loads the phone book contacts off the main thread through ContactsHandler and hands the
 * resulting map, keyed by Long, to the given AsyncContactsResponse.
 */
package com.solmeza.nozerobalance.controllers;

import android.content.Context;
import android.os.AsyncTask;

import com.solmeza.nozerobalance.model.AsyncContactsResponse;
import com.solmeza.nozerobalance.model.PhoneBookContact;

import java.util.Map;

public class GetContactsTask extends AsyncTask<Void, Void, Map<Long, PhoneBookContact>> {

    private AsyncContactsResponse listener = null;
    private Context mContext;

    public GetContactsTask(Context context, AsyncContactsResponse delegate) {
        listener = delegate;
        mContext = context;
    }

    @Override
    protected Map<Long, PhoneBookContact> doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread; onPostExecute then delivers the map on the main
        // thread.
        return new ContactsHandler(mContext).getContactList();
    }

    @Override
    protected void onPostExecute(Map<Long, PhoneBookContact> result) {
        listener.processGettingContactsFinish(result);
    }
}
