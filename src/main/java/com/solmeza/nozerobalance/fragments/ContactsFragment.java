/*
 * Base for the contact list tabs: it holds the contact copy, the adapter and the host callback.
 * filterContacts keeps the contacts for which the subclass's isContactFiltered returns true, then
 * calls the subclass's showContacts to rebuild the view. search forwards text to the adapter's
 * filter. buildTextWithHref turns an HTML string resource into text carrying a clickable span.
 */
package com.solmeza.nozerobalance.fragments;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solmeza.nozerobalance.activities.view.ContactsTabView;
import com.solmeza.nozerobalance.activities.view.ContactsView;
import com.solmeza.nozerobalance.controllers.CustomAdapter;
import com.solmeza.nozerobalance.model.PhoneBookContact;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactsFragment extends Fragment implements ContactsView {

    /**
     * Stored by filterContacts for subclasses to pass on to their adapters.
     */
    protected int mInstallationPrice;

    /**
     * Set on attach and cleared on detach, so callbacks that run after detach see null.
     */
    protected ContactsTabView mListener;

    /**
     * Null until the first filterContacts call; showContacts in the subclasses checks for that.
     */
    protected List<PhoneBookContact> mContacts;
    protected CustomAdapter<PhoneBookContact> adapter;

    protected TextView tvSubtitle;
    protected ListView mLvContacts;
    protected SwipeRefreshLayout mRefreshLayout;

    /**
     * Does nothing before an adapter has been built.
     */
    @Override
    public void search(String filter) {
        if (adapter != null) {
            adapter.getFilter().filter(filter);
        }
    }

    /**
     * Builds a new list on each call, replacing the previous one, and keeps only contacts that
     * pass isContactFiltered. A null input gives an empty list.
     */
    @Override
    public void filterContacts(List<PhoneBookContact> contacts, int installationPrice) {
        mInstallationPrice = installationPrice;
        mContacts = new ArrayList<>();

        if (contacts != null) {
            for (PhoneBookContact contact : contacts) {
                if (isContactFiltered(contact)) {
                    mContacts.add(new PhoneBookContact(contact));
                }
            }
        }
        showContacts();
    }

    protected abstract boolean isContactFiltered(PhoneBookContact contact);

    protected abstract void showContacts();

    @Override
    public abstract void updateContact(PhoneBookContact contact, int status);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ContactsTabView makes attaching fail with a
        // RuntimeException.
        if (!(context instanceof ContactsTabView)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

        mListener = (ContactsTabView) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The clickable span is placed at the start, end and flags of the UnderlineSpans that
     * Html.fromHtml produced. Text without underlined parts comes back with no click target.
     */
    protected SpannableStringBuilder buildTextWithHref(String text, ClickableSpan clickableSpan) {

        // Use Html.fromHtml() to convert the href HTML String to Spanned
        Spanned spanned = Html.fromHtml(text);

        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);

        int stringEnd = spanned.length();

        // In case there are multiple <a> tags
        UnderlineSpan[] spans = ssb.getSpans(0, stringEnd, UnderlineSpan.class);
        for(UnderlineSpan urlSpan : spans) {
            ssb.setSpan(clickableSpan,
                    ssb.getSpanStart(urlSpan),
                    ssb.getSpanEnd(urlSpan),
                    ssb.getSpanFlags(urlSpan));
        }

        return ssb;
    }
}
