/*
 * Shows the contacts that belong in the following tab. It builds a pull-to-refresh list with a
 * non-selectable header that holds a subtitle, then binds the inherited mContacts to it through a
 * FollowingAdapter. isContactFiltered decides which statuses belong here. updateContact uses that
 * check to insert, replace or drop one contact in the adapter, re-sorting after each insert. When
 * the list is empty, the header subtitle becomes a clickable message that calls
 * mListener.showConnects().
 */
package com.solmeza.nozerobalance.fragments;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.FollowingAdapter;
import com.solmeza.nozerobalance.model.PhoneBookContact;

import java.util.Comparator;

public class FollowingFragment extends ContactsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the parent is not used; this fragment inflates and returns its own
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_following, container, false);
        mRefreshLayout = rootView.findViewById(R.id.swipeRefreshContacts);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared after a fixed 500 ms, however long refreshContacts takes.
                mRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                }, 500);
                mListener.refreshContacts();
            }
        });
        mLvContacts = rootView.findViewById(R.id.lvContacts);
        // The header is inflated with the list as layout parent but not attached, so it gets
        // ListView layout params; addHeaderView attaches it.
        LinearLayout viewHeader = (LinearLayout) inflater.inflate(R.layout.contacts_header, mLvContacts, false);
        tvSubtitle = viewHeader.findViewById(R.id.tvSubtitle);
        // Null data and selectable=false make the header row unclickable. ListView positions count
        // this header, so they are one ahead of adapter positions.
        mLvContacts.addHeaderView(viewHeader, null, false);
        // Must run after mLvContacts and tvSubtitle are assigned, because showContacts checks the
        // list and writes to the subtitle.
        showContacts();
        return rootView;
    }

    /**
     * Only these four statuses count as following. Any other status returns false, which
     * updateContact treats as a removal.
     */
    @Override
    protected boolean isContactFiltered(PhoneBookContact contact) {
        // this tab has filter
        return contact.getStatus().equals(PhoneBookContact.Type.RECEIVING_ALERTS) || contact.getStatus().equals(PhoneBookContact.Type.PENDING_ALERT)
                || contact.getStatus().equals(PhoneBookContact.Type.FULL_CONNECTION) || contact.getStatus().equals(PhoneBookContact.Type.BLOCK_ALERTING);
    }

    /**
     * Updates contact`s status in list
     *
     * @param contact contact to update
     * @param type    new contact`s status to update
     */
    @Override
    public void updateContact(PhoneBookContact contact, int type) {
        // Before showContacts has created an adapter, updates are ignored.
        if (adapter != null) {
            // The filter is checked against the contact's status before the new type is applied.
            if (isContactFiltered(contact)) {
                contact.setStatus(type);
                // getPosition returns -1 when the contact is not listed yet, so a copy carrying
                // the new status is added.
                if (adapter.getPosition(contact) == -1) {
                    adapter.add(new PhoneBookContact(contact));
                    // Sorting after each add keeps the rows in PhoneBookContact.compareTo order.
                    adapter.sort(new Comparator<PhoneBookContact>() {
                        public int compare(PhoneBookContact object1, PhoneBookContact object2) {
                            return object1.compareTo(object2);
                        }
                    });
                } else {
                    // The existing entry is replaced by a fresh copy with the new status, then
                    // re-sorted.
                    adapter.remove(contact);
                    adapter.add(new PhoneBookContact(contact));
                    adapter.sort(new Comparator<PhoneBookContact>() {
                        public int compare(PhoneBookContact object1, PhoneBookContact object2) {
                            return object1.compareTo(object2);
                        }
                    });
                }
                tvSubtitle.setVisibility(View.GONE);
            } else {
                // If removing the contact empties the list, the empty-state subtitle comes back.
                adapter.remove(contact);
                if (adapter.isEmpty()) {
                    showNoContacts();
                }
            }
        }
    }

    @Override
    protected void showContacts() {
        // Needs an attached context, a built list and loaded contacts; otherwise no adapter is set
        // and updateContact stays a no-op.
        if (getContext() != null && mLvContacts != null && mContacts != null) {
            if (!mContacts.isEmpty()) {
                tvSubtitle.setVisibility(View.GONE);
            } else {
                showNoContacts();
            }
            // A new adapter is built on every call.
            adapter = new FollowingAdapter(getContext(), mContacts, mListener);
            mLvContacts.setAdapter(adapter);
        }
    }

    /**
     * Builds the empty-state text from R.string.no_following with a clickable span.
     * LinkMovementMethod is what lets the span receive taps.
     */
    private void fillSubtitle() {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                mListener.showConnects();
            }
        };
        tvSubtitle.setBackgroundResource(android.R.color.transparent);
        tvSubtitle.setVisibility(View.VISIBLE);
        SpannableStringBuilder spannableStringBuilder = buildTextWithHref(getString(R.string.no_following), clickableSpan);
        tvSubtitle.setText(spannableStringBuilder);
        tvSubtitle.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shared empty-state path for showContacts and updateContact.
     */
    private void showNoContacts() {
        tvSubtitle.setVisibility(View.VISIBLE);
        fillSubtitle();
    }
}
