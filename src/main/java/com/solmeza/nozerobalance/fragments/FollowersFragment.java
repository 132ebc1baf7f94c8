/*
 * Shows the contacts in one of five alerting, pending-subscribe or connected statuses, with
 * pull-to-refresh and a header subtitle. There is no selection or invite panel. Data arrives
 * through the base class's filterContacts, which calls showContacts. updateContact keeps the
 * adapter in step as statuses change. When the list is empty, the subtitle shows a no-followers
 * text whose underlined part opens the connects tab.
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
import com.solmeza.nozerobalance.controllers.FollowersAdapter;
import com.solmeza.nozerobalance.model.PhoneBookContact;

import java.util.Comparator;

public class FollowersFragment extends ContactsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Builds its own view, but calls the base method too, as ConnectFragment does.
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_followers, container, false);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshContacts);
        // The spinner is cleared after a fixed 500 ms, while the host's refreshContacts fetches
        // the data.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //stop animation later
                mRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                }, 500);

                //ask info
                mListener.refreshContacts();
            }
        });
        mLvContacts = (ListView) rootView.findViewById(R.id.lvContacts);
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.contacts_header, mLvContacts, false);
        tvSubtitle = (TextView) header.findViewById(R.id.tvSubtitle);
        // The header holds the subtitle and is added as not selectable.
        mLvContacts.addHeaderView(header, null, false);

        showContacts();

        return rootView;
    }

    @Override
    protected boolean isContactFiltered(PhoneBookContact contact) {
        // Keeps a contact only when its status is ALERTING, PENDING_SUBSCRIBE, FULL_CONNECTION,
        // ALERTING_DECLINE or ALERTING_BLOCK.
        return contact.getStatus().equals(PhoneBookContact.Type.ALERTING)
                || contact.getStatus().equals(PhoneBookContact.Type.PENDING_SUBSCRIBE)
                || contact.getStatus().equals(PhoneBookContact.Type.FULL_CONNECTION)
                || contact.getStatus().equals(PhoneBookContact.Type.ALERTING_DECLINE)
                || contact.getStatus().equals(PhoneBookContact.Type.ALERTING_BLOCK);
    }

    /**
     * The check uses the status before the update, and the new status is applied without being
     * checked against that set. A contact that was outside the set is removed, and the
     * no-followers text returns when the list becomes empty.
     */
    @Override
    public void updateContact(final PhoneBookContact contact, int status) {
        if (adapter != null) {
            if (isContactFiltered(contact)) {
                contact.setStatus(status);

                // -1 means the contact is new to the list; otherwise it is removed and added again
                // so sorting moves it.
                if (adapter.getPosition(contact) == -1) {
                    adapter.add(new PhoneBookContact(contact));
                    adapter.sort(new Comparator<PhoneBookContact>() {
                        @Override
                        public int compare(PhoneBookContact contact, PhoneBookContact contact2) {
                            return contact.compareTo(contact2);
                        }
                    });
                } else {
                    adapter.remove(contact);
                    adapter.add(new PhoneBookContact(contact));
                    adapter.sort(new Comparator<PhoneBookContact>() {
                        @Override
                        public int compare(PhoneBookContact contact, PhoneBookContact contact2) {
                            return contact.compareTo(contact2);
                        }
                    });
                }
                // At least one row is now present, so the empty-list subtitle is hidden.
                tvSubtitle.setVisibility(View.GONE);
            } else {
                adapter.remove(contact);
                if (adapter.isEmpty()) {
                    showNoContacts();
                }
            }
        }
    }

    @Override
    protected void showContacts() {
        // Does nothing until both the view from onCreateView and the data from filterContacts
        // exist.
        if(getContext() != null && mLvContacts != null && mContacts != null) {
            if (!mContacts.isEmpty()) {
                tvSubtitle.setVisibility(View.GONE);
            } else {
                showNoContacts();
            }
            // A new adapter replaces the previous one on every call.
            adapter = new FollowersAdapter(getContext(), mContacts, mListener);
            mLvContacts.setAdapter(adapter);
        }
    }

    private void fillSubtitle() {
        //Change layout
        tvSubtitle.setBackgroundResource(android.R.color.transparent);
        tvSubtitle.setVisibility(View.VISIBLE);

        SpannableStringBuilder ssb = buildTextWithHref(getString(R.string.no_followers), new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // The host switches to the connects tab when the underlined text is tapped.
                mListener.showConnects();
            }
        });

        // Set the text from build-in string resource
        tvSubtitle.setText(ssb);

        // This line is necessary for the click event to work
        tvSubtitle.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Makes the subtitle visible and fills it with the no-followers link text.
     */
    private void showNoContacts() {
        tvSubtitle.setVisibility(View.VISIBLE);
        fillSubtitle();
    }
}
