/*
 * Shows the phone-book contacts whose status is neither RECEIVING_ALERTS nor FULL_CONNECTION, and
 * lets the user select them and send invitations. The base class's filterContacts copies the
 * matching contacts into mContacts and calls showContacts. showContacts counts the INVITE
 * contacts, builds a ConnectsAdapter and sets the subtitle, footer and navigation panel. Later
 * status changes arrive through updateContact, and the adapter reports selection changes through
 * contactStatusChanged. showContacts is called from both onCreateView and filterContacts and does
 * nothing until both the list view and the data exist.
 */
package com.solmeza.nozerobalance.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.ConnectsAdapter;
import com.solmeza.nozerobalance.controllers.ContactStatusListener;
import com.solmeza.nozerobalance.model.PhoneBookContact;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.Comparator;
import java.util.List;

public class ConnectFragment extends ContactsFragment implements ContactStatusListener{

    /**
     * Set in onAttach only when the host context implements InvitationListener; otherwise it stays
     * null and the share button only closes the dialog.
     */
    private InvitationListener mInvitationListener;
    /**
     * Inflated by showNoContacts and null before that; removed from the list whenever contacts
     * appear.
     */
    private LinearLayout contactsFooter;

    private RelativeLayout mRlNavigation;
    private Button mBtnSelectAll;
    private Button mBtnInvite;

    /**
     * Number of contacts with INVITE status, computed in showContacts only; showNavigationPanel
     * compares the selection size against it.
     */
    private int mInviteContactsCount;

    /**
     * Implemented by the host context and called after the user confirms the share dialog.
     */
    public interface InvitationListener {
        void invite();
    }

    /**
     * Wires refresh, row taps, the two buttons and the header, then calls showContacts in case
     * filterContacts has already delivered data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_connect, container, false);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshContacts);
        // The spinner is cleared after a fixed 500 ms, whether or not refreshContacts has
        // finished.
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

        // Passes the row id l rather than the position i, because i also counts the header row
        // added below.
        mLvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((ConnectsAdapter)adapter).selectItem((int)l);
            }
        });

        mRlNavigation = (RelativeLayout) rootView.findViewById(R.id.rlNavigationPanel);

        mBtnSelectAll = (Button) rootView.findViewById(R.id.btnSelect);
        mBtnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The buttons switch only when selectAll reports success; otherwise the select-all
                // button stays.
                if (adapter != null && ((ConnectsAdapter)adapter).selectAll()) {
                    mBtnSelectAll.setVisibility(View.GONE);
                    mBtnInvite.setVisibility(View.VISIBLE);
                }
            }
        });

        mBtnInvite = (Button) rootView.findViewById(R.id.btnSendInvitation);
        mBtnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareDialog();
            }
        });

        // The header is added as not selectable, so tapping it never reaches the item click
        // listener.
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.contacts_header, mLvContacts, false);
        tvSubtitle = (TextView) header.findViewById(R.id.tvSubtitle);
        mLvContacts.addHeaderView(header, null, false);

        showContacts();

        return rootView;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not an InvitationListener is only logged, so attaching still succeeds.
        try {
            mInvitationListener = (InvitationListener) context;
        } catch (ClassCastException e) {
            Utils.getInstance(context).d(e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        mInvitationListener = null;
        super.onDetach();
    }

    @Override
    protected boolean isContactFiltered(PhoneBookContact contact) {
        // Returns true for contacts to keep: any status other than RECEIVING_ALERTS and
        // FULL_CONNECTION.
        return !contact.getStatus().equals(PhoneBookContact.Type.RECEIVING_ALERTS) && !contact.getStatus().equals(PhoneBookContact.Type.FULL_CONNECTION);
    }

    /**
     * The filter check uses the contact's status before the update; a contact that is currently
     * receiving alerts or fully connected is just removed, whatever the new status. The status
     * number is turned into a Type, and the matching group of cases re-adds and re-sorts the
     * contact.
     */
    @Override
    public void updateContact(final PhoneBookContact contact, int status) {
        if (adapter != null) {
            if (isContactFiltered(contact)) {
                // An unknown status number gives null, and then nothing changes, not even the
                // contact's status.
                PhoneBookContact.Type statusType = PhoneBookContact.Type.getByPosition(status);

                if (statusType != null) {
                    switch (statusType) {
                        case FULL_BLOCKED:
                        case BLOCK_ALERTING:
                        case ALERTING_BLOCK:
                        case ALERTING_DECLINE:
                        case ALERT:
                        case ALERTING:
                        case PENDING_ALERT:
                        case PENDING_SUBSCRIBE:{

                            // Position is looked up before the status changes; -1 means the
                            // adapter does not hold this contact yet.
                            int position = adapter.getPosition(contact);
                            contact.setStatus(status);

                            if (position == -1) {
                                // The list may have been empty before this add, so the navigation
                                // panel, subtitle and no-contacts footer are refreshed after
                                // sorting by PhoneBookContact.compareTo.
                                adapter.add(new PhoneBookContact(contact));
                                adapter.sort(new Comparator<PhoneBookContact>() {
                                    @Override
                                    public int compare(PhoneBookContact contact, PhoneBookContact nextContact) {
                                        return contact.compareTo(nextContact);
                                    }
                                });
                                showNavigationPanel();

                                fillSubtitle();
                                mLvContacts.removeFooterView(contactsFooter);
                            } else {
                                // Removing and then adding again moves the row to its sorted place
                                // for the new status.
                                adapter.remove(contact);
                                adapter.add(new PhoneBookContact(contact));
                                adapter.sort(new Comparator<PhoneBookContact>() {
                                    @Override
                                    public int compare(PhoneBookContact contact, PhoneBookContact nextContact) {
                                        return contact.compareTo(nextContact);
                                    }
                                });
                                showNavigationPanel();
                            }
                            break;
                        }

                        // These statuses re-add and re-sort the row but leave the navigation panel
                        // and subtitle as they are.
                        case DECLINE_ALERTING:
                        case REQUEST_CONFIRMATION:
                        case BLOCKED:
                        case IGNORE_ALERTING: {
                            contact.setStatus(status);
                            adapter.remove(contact);
                            adapter.add(new PhoneBookContact(contact));
                            adapter.sort(new Comparator<PhoneBookContact>() {
                                @Override
                                public int compare(PhoneBookContact contact, PhoneBookContact nextContact) {
                                    return contact.compareTo(nextContact);
                                }
                            });
                            break;
                        }

                        // PENDING takes the same path as the case above.
                        case PENDING: {
                            contact.setStatus(status);
                            adapter.remove(contact);
                            adapter.add(new PhoneBookContact(contact));
                            adapter.sort(new Comparator<PhoneBookContact>() {
                                @Override
                                public int compare(PhoneBookContact contact, PhoneBookContact nextContact) {
                                    return contact.compareTo(nextContact);
                                }
                            });
                            break;
                        }

                        // Any other status is ignored, and the contact keeps its old status value.
                        default: {
                            break;
                        }
                    }
                }
            } else {
                // A contact whose current status is excluded by isContactFiltered leaves the list.
                adapter.remove(contact);
            }
        }

    }

    @Override
    protected void showContacts() {
        // Needs the context, the list view from onCreateView and data from filterContacts; any one
        // missing makes this a no-op.
        if(getContext() != null && mLvContacts != null && mContacts != null) {
            mInviteContactsCount = getInviteContactsCount(mContacts);
            // Each call builds a new adapter, so any selection held by the previous adapter is
            // dropped.
            adapter = new ConnectsAdapter(getContext(), mContacts, mListener, mInstallationPrice);
            ((ConnectsAdapter) adapter).addContactStatusListener(this);

            // A non-empty list gets the link subtitle and loses the footer; an empty one gets the
            // no-contacts text and the add-number footer.
            if (!mContacts.isEmpty()) {
                showNavigationPanel();
                fillSubtitle();
                mLvContacts.removeFooterView(contactsFooter);
            } else {
                showNoContacts();
            }

            mLvContacts.setAdapter(adapter);
        }
    }

    /**
     * Asks for confirmation before handing the invitation off to the host.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);

        builder.setTitle(R.string.invite_title);
        // The message is padded with a newline before and after.
        builder.setMessage("\n" + getString(R.string.invite_dialog_message) + "\n");

        builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Without a host listener nothing is deselected and no invitation is sent.
                if(mInvitationListener != null) {
                    deselectContacts();
                    mInvitationListener.invite();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        // Buttons exist only after show(), so they are recoloured after it.
        Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
        }

        Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
        }
    }

    /**
     * Clears the adapter's selection and resets the buttons to the empty-selection state.
     */
    private void deselectContacts() {
        if (adapter != null) {
            ((ConnectsAdapter) adapter).deselectAll();
            mBtnSelectAll.setVisibility(View.VISIBLE);
            mBtnSelectAll.setText(getString(R.string.btn_select_all));
            mBtnInvite.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns 0 for a null or empty list; for example, three contacts of which two are INVITE give
     * 2.
     */
    private int getInviteContactsCount(List<PhoneBookContact> contacts) {
        int count = 0;
        if (contacts != null && !contacts.isEmpty()) {
            for (PhoneBookContact contact : contacts) {
                if (contact.getStatus().equals(PhoneBookContact.Type.INVITE)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * With invitable contacts, the selection size picks the buttons. For example, with a count of
     * 2: two selected shows only Invite, none selected shows only Select all, and one selected
     * shows both.
     */
    private void showNavigationPanel() {
        if (mInviteContactsCount > 0) {
            mRlNavigation.setVisibility(View.VISIBLE);
            mBtnSelectAll.setVisibility(View.VISIBLE);
            mBtnSelectAll.setText(getString(R.string.btn_select_all));
            mBtnInvite.setVisibility(View.INVISIBLE);

            if (adapter != null) {
                if (((ConnectsAdapter)adapter).getSelectedItems().size() == mInviteContactsCount) {
                    mBtnSelectAll.setVisibility(View.GONE);
                    mBtnInvite.setVisibility(View.VISIBLE);
                } else if (((ConnectsAdapter)adapter).getSelectedItems().size() == 0) {
                    mBtnSelectAll.setVisibility(View.VISIBLE);
                    mBtnInvite.setVisibility(View.INVISIBLE);
                } else {
                    mBtnSelectAll.setVisibility(View.VISIBLE);
                    mBtnInvite.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // With no INVITE contacts the whole panel is hidden.
            mRlNavigation.setVisibility(View.GONE);
            mBtnSelectAll.setVisibility(View.GONE);
            mBtnInvite.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The underlined part of the invitation text opens the top-up page through the host.
     */
    private void fillSubtitle() {
        //Change layout
        tvSubtitle.setBackgroundResource(R.color.white);
        tvSubtitle.setVisibility(View.VISIBLE);

        SpannableStringBuilder ssb = buildTextWithHref(getString(R.string.invitation_title), new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                mListener.showTopUpPage();
            }
        });

        // Set the text from build-in string resource
        tvSubtitle.setText(ssb);

        // This line is necessary for the click event to work
        tvSubtitle.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The old footer is removed before a new one is inflated, so repeated calls never stack
     * footers.
     */
    private void showNoContacts() {
        tvSubtitle.setVisibility(View.VISIBLE);
        tvSubtitle.setText(R.string.phone_book_non_contacts);

        mLvContacts.removeFooterView(contactsFooter);
        // The footer's button asks the host to add a phone number.
        contactsFooter = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.contacts_footer, mLvContacts, false);
        Button addPhoneBook = (Button) contactsFooter.findViewById(R.id.btnPhoneBook);
        addPhoneBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.addPhoneNumber();
            }
        });
        mLvContacts.addFooterView(contactsFooter, null, false);

        // An empty list has nothing to invite, so the panel is hidden.
        mRlNavigation.setVisibility(View.GONE);
    }

    /**
     * Only the INVITE action changes the buttons; every other action is ignored here.
     */
    @Override
    public void contactStatusChanged(PhoneBookContact contact, PhoneBookContact.Action action) {

        switch (action) {

            case INVITE: {
                showNavigationPanel();
                break;
            }

            default: {
                break;
            }

        }
    }
}
