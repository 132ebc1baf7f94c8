/*
 * Shows the phone-book contacts passed to showContacts(list, cost) as a list the user can select
 * from and filter, and reports the chosen ones through getData. The data may arrive before or
 * after the view exists. showContacts stores it and sets isDataLoaded, and the private render then
 * runs either at once or later from onCreateView. The search callbacks feed the adapter's filter,
 * and onStart clears any selection each time the fragment starts.
 */
package com.solmeza.nozerobalance.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.ContactBookSimpleAdapter;
import com.solmeza.nozerobalance.controllers.ContactStatusListener;
import com.solmeza.nozerobalance.model.PhoneBookContact;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ShareBalanceFragment extends Fragment implements SearchMenuListener, DataManager {

    /**
     * Until this is true the render leaves the header text untouched. A delivered list that is
     * empty shows the no-members text instead.
     */
    private boolean isDataLoaded = false;
    private ContactBookSimpleAdapter mContactBookAdapter;

    private ListView mLvContacts;
    private TextView mTvSubtitle;
    private List<PhoneBookContact> mContacts;

    /**
     * Cost handed to each new adapter; replaced by the value given to showContacts.
     */
    private int mCreditCost = 3;

    public ShareBalanceFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share_balance, container, false);

        mLvContacts = (ListView) rootView.findViewById(R.id.lvContacts);
        mLvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row id is passed instead of the position, because the position also counts
                // the header view added below.
                mContactBookAdapter.selectItem((int) id);
            }
        });

        LinearLayout subHeader = (LinearLayout) inflater.inflate(R.layout.contacts_header_installation, mLvContacts, false);
        mTvSubtitle = (TextView) subHeader.findViewById(R.id.tvSubtitle);
        // The header is added before any adapter is set, with isSelectable false so clicks on it
        // are ignored.
        mLvContacts.addHeaderView(subHeader, null, false);
        showContacts();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mContactBookAdapter != null) {
            // Every start clears the selection, so coming back to this screen begins with nothing
            // chosen.
            mContactBookAdapter.deselectAll();
        }
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
        if (mContactBookAdapter != null) {
            // An empty query removes the search filter, so the full list shows again when search
            // closes.
            mContactBookAdapter.getFilter().filter("");
        }
    }

    @Override
    public void textChanged(String query) {
        if (mContactBookAdapter != null) {
            mContactBookAdapter.getFilter().filter(query);
        }
    }

    @Override
    public void showContacts(final List<PhoneBookContact> contacts, final int cost) {
        // The data is stored and flagged before the view check, so that onCreateView can
        // render it later if the view does not exist yet.
        isDataLoaded = true;
        mCreditCost = cost;
        mContacts = contacts;
        // A new list or cost needs a new adapter, which the next render builds.
        mContactBookAdapter = null;
        if (getView() != null)
            showContacts();
    }

    private void showContacts() {
        if (isDataLoaded) {
            if (mContacts != null && 0 < mContacts.size()) {
                // The adapter is built once per delivered list; a re-created view reuses it.
                if (mContactBookAdapter == null)
                    mContactBookAdapter = new ContactBookSimpleAdapter(getActivity(), mContacts, (ContactStatusListener) getActivity(), mCreditCost);
                mLvContacts.setAdapter(mContactBookAdapter);
                mTvSubtitle.setText(R.string.menu_inv_title);
            } else {
                mTvSubtitle.setText(R.string.no_members);
            }
        }
    }

    @Override
    public Map<String, Object> getData() {
        // The selection is stored under "invited_ids" as a new HashSet. With no adapter, meaning
        // no non-empty list has been rendered, the map is returned empty.
        Map<String, Object> data = new HashMap<>();
        if (mContactBookAdapter != null) {
            data.put("invited_ids", new HashSet<>(mContactBookAdapter.getSelectedItems()));
        }
        return data;
    }

    @Override
    public boolean validateData() {
        return true;
    }

    /**
     * Both methods need an adapter, which exists only after a non-empty list has been rendered.
     */
    public boolean selectAllContacts() {
        return mContactBookAdapter.selectAll();
    }

    public void deselectAllContacts() {
        mContactBookAdapter.deselectAll();
    }

}
