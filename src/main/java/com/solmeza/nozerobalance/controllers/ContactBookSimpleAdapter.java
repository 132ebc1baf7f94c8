/*
 * Renders phone-book contacts as list rows whose icon, background and action button are chosen
 * from each contact's status, and turns button taps into status changes reported to the registered
 * ContactStatusListener objects. getView fills a cached ViewHolder, changeContactStatus styles the
 * row, and buildClickListener attaches a handler matched to the status at bind time. INVITE rows
 * toggle membership of the shared mSelectedItems ID set, which getView reads on every redraw. The
 * dialogs instead rewrite the contact's status, notify every listener and call
 * notifyDataSetChanged so the rows are rebuilt. Selection is keyed by contact ID rather than
 * position, and remove keeps it in step with the list.
 */
package com.solmeza.nozerobalance.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.model.PhoneBookContact;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists contacts with a row action button that depends on each contact's status. Only INVITE
 * contacts can be selected, and selections are tracked by contact ID.
 */
public class ContactBookSimpleAdapter extends CustomAdapter<PhoneBookContact> {
    /**
     * Listeners are notified in insertion order on every status change; the constructor adds the
     * first one, and duplicates are not filtered, so a listener added twice is called twice.
     */
    private List<ContactStatusListener> mContactListeners;
    /**
     * Holds the IDs of selected INVITE contacts; a HashSet makes toggling and lookups independent
     * of list position. getSelectedItems returns this set itself, so callers see later changes.
     */
    private Set<Long> mSelectedItems;
    private Utils mUtils;
    private Context mContext;
    /**
     * Credit cost written into every INVITE button label; it is set once in the constructor and
     * has no setter.
     */
    private int mInvitationCost;

    public ContactBookSimpleAdapter(Context context,
                                    List<PhoneBookContact> contactList,
                                    ContactStatusListener listener,
                                    int invitationCost) {
        super(context, R.layout.cont_book_simple_item, contactList);
        mContactListeners = new ArrayList<>();
        mSelectedItems = new HashSet<>();
        // The list is sorted here, once, by PhoneBookContact's own compareTo, before any row is
        // drawn.
        sort(new Comparator<PhoneBookContact>() {
            @Override
            public int compare(PhoneBookContact o1, PhoneBookContact o2) {
                return o1.compareTo(o2);
            }
        });
        // The constructor's listener becomes the first entry, ahead of any added through
        // addContactStatusListener.
        mContactListeners.add(listener);
        // Utils supplies the phone number formatting used in getView and the debug logging in the
        // click handlers.
        this.mUtils = Utils.getInstance(context);
        this.mContext = context;
        this.mInvitationCost = invitationCost;
    }

    public void addContactStatusListener(ContactStatusListener listener) {
        mContactListeners.add(listener);
    }

    /**
     * Toggles the selection of the contact at position, but only for INVITE contacts; a null item
     * or any other status does nothing, with no redraw and no listener call. Both selecting and
     * deselecting report Action.INVITE, so a listener must read getSelectedItems to tell which
     * happened. Example: a contact with ID 42001 not yet in the set is added, the list is
     * refreshed and listeners get INVITE; a second tap removes 42001 and sends INVITE again.
     */
    public void selectItem(int position) {
        PhoneBookContact item = getItem(position);
        if (item != null) {
            if (item.getStatus().equals(PhoneBookContact.Type.INVITE)) {
                if (mSelectedItems.contains(item.getID()))
                    deselectItem(item.getID());
                else {
                    mSelectedItems.add(item.getID());
                }
                // Refreshes the list so the tapped row picks up the checked icon, highlight and
                // button colours from changeContactStatus.
                notifyDataSetChanged();
                for (ContactStatusListener listener: mContactListeners)
                    listener.contactStatusChanged(item, PhoneBookContact.Action.INVITE);
            }
        }
    }

    /**
     * Drops the contact's ID from the selection before removing it, so getSelectedItems never
     * keeps the ID of a contact that is no longer listed.
     */
    @Override
    public void remove(PhoneBookContact contact) {
        mSelectedItems.remove(contact.getID());
        super.remove(contact);
    }

    /**
     * Removes the ID without refreshing the list or notifying listeners; callers other than
     * selectItem must call notifyDataSetChanged themselves. An ID that is not selected is ignored.
     */
    public void deselectItem(long id) {
        mSelectedItems.remove(id);
    }

    /**
     * Returns the live set rather than a copy, so adding or removing IDs here changes which rows
     * are drawn as selected.
     */
    public Set<Long> getSelectedItems() {
        return mSelectedItems;
    }

    /**
     * Adds every INVITE contact now in the adapter to the selection, keeping earlier selections,
     * then refreshes the list. Returns true if at least one INVITE contact exists, even if all
     * were already selected, so false means nothing in the list can be selected. Unlike
     * selectItem, no listener is notified.
     */
    public boolean selectAll() {
        PhoneBookContact item;
        boolean hasItems = false;
        for (int i = 0; i < getCount(); i++) {
            item = getItem(i);
            if (item != null && item.getStatus().equals(PhoneBookContact.Type.INVITE)) {
                mSelectedItems.add(item.getID());
                hasItems = true;
            }
        }
        notifyDataSetChanged();
        return hasItems;
    }

    /**
     * Empties the selection and refreshes every row; listeners are not notified.
     */
    public void deselectAll() {
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cont_book_simple_item, parent, false);
            viewHolder = setViewHolder(convertView);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final PhoneBookContact contact = getItem(position);
        if (contact != null) {
            boolean contactSelected = mSelectedItems.contains(contact.getID());
            viewHolder.tvName.setText(contact.getDisplayName());
            // Shows the first stored number, formatted by Utils; contacts built by ContactsHandler
            // hold exactly one number.
            viewHolder.tvPhone.setText(mUtils.convertPhoneNumber(contact.getNumbers().get(0)));
            changeContactStatus(viewHolder, contact, contactSelected);
            // A new listener is built on each bind so it captures the current contact and
            // position. For a status with no case in buildClickListener the listener is null,
            // which also clears a handler left from a recycled row.
            viewHolder.btnAction.setOnClickListener(buildClickListener(contact, position));
        }
        return convertView;
    }

    /**
     * Only a selected INVITE row gets the highlight colour; every other case sets the background
     * to null so a recycled row never keeps a highlight it no longer has.
     */
    private void changeContactStatus(ViewHolder viewHolder, final PhoneBookContact contact, boolean isSelected) {
        changeIcon(viewHolder.ivIcon, contact.getStatus(), isSelected);
        changeActionStatus(viewHolder.btnAction, contact, isSelected);
        if (contact.getStatus().equals(PhoneBookContact.Type.INVITE)) {
            if (isSelected) {
                viewHolder.rlContainer.setBackgroundResource(R.color.list_item_selected);
            } else
                viewHolder.rlContainer.setBackground(null);
        }
        else
            viewHolder.rlContainer.setBackground(null);
    }

    /**
     * Each listed status shows an icon, with INVITE switching between checked and plain images by
     * selection; any status not listed leaves the icon exactly as it was, including a recycled
     * row's image.
     */
    private void changeIcon(ImageView ivIcon, PhoneBookContact.Type status, boolean isSelected) {
        switch (status) {
            case ALERTING:
            case ALERT:
            case RECEIVING_ALERTS:
            case PENDING:
            case BLOCKED:
            case DECLINE_ALERTING:
            case REQUEST_CONFIRMATION:
            case IGNORE_ALERTING:
                ivIcon.setVisibility(View.VISIBLE);
                ivIcon.setImageResource(R.drawable.ic_nzb_contact );
                break;
            case INVITE:
                ivIcon.setVisibility(View.VISIBLE);
                if (isSelected)
                    ivIcon.setImageResource(R.drawable.ic_checked_contact);
                else
                    ivIcon.setImageResource(R.drawable.ic_simple_contact);
                break;
            default:
                break;
        }
    }

    /**
     * Sets label, background, enabled state and text colour for each status. PENDING shows a
     * disabled button, so such rows cannot be tapped; IGNORE_ALERTING clears text and background
     * and disables the button but leaves the text colour unchanged. A status with no case leaves
     * the button as it was.
     */
    private void changeActionStatus(TextView btnAction, PhoneBookContact contact, boolean isSelected) {
        switch (contact.getStatus()) {
            case ALERT:
                btnAction.setText(R.string.alert_action);
                btnAction.setEnabled(true);
                btnAction.setBackgroundResource(R.drawable.button_invite_background);
                btnAction.setTextColor(ContextCompat.getColor(mContext, R.color.alert_status));
                break;
            case RECEIVING_ALERTS:
                btnAction.setText(R.string.alerting_action);
                btnAction.setBackgroundResource(R.drawable.connection_background);
                btnAction.setEnabled(true);
                btnAction.setTextColor(ContextCompat.getColor(mContext, R.color.connected_status));
                break;
            case ALERTING:
                btnAction.setText(R.string.receiving_alerts_action);
                btnAction.setBackgroundResource(R.drawable.connection_background);
                btnAction.setEnabled(true);
                btnAction.setTextColor(ContextCompat.getColor(mContext, R.color.connected_status));
                break;
            case PENDING:
                btnAction.setBackgroundResource(R.drawable.follow_background);
                btnAction.setText(R.string.request_sent_action);
                btnAction.setEnabled(false);
                btnAction.setTextColor(ContextCompat.getColor(mContext, R.color.pending_status));
                break;
            case DECLINE_ALERTING:
                btnAction.setText(R.string.request_sent_action);
                btnAction.setBackgroundResource(R.drawable.canceled_background);
                btnAction.setEnabled(true);
                btnAction.setTextColor(ContextCompat.getColor(mContext, R.color.decline_alerting_status));
                break;
            case REQUEST_CONFIRMATION:
                btnAction.setText(R.string.request_confirmation_action);
                btnAction.setBackgroundResource(R.drawable.button_invite_background);
                btnAction.setEnabled(true);
                btnAction.setTextColor(ContextCompat.getColor(mContext, R.color.approve_status));
                break;
            case BLOCKED:
                btnAction.setText(R.string.blocked_action);
                btnAction.setBackgroundResource(R.drawable.blocked_background);
                btnAction.setEnabled(true);
                btnAction.setTextColor(ContextCompat.getColor(mContext, R.color.blocked_status));
                break;
            case IGNORE_ALERTING:
                btnAction.setText("");
                btnAction.setBackground(null);
                btnAction.setEnabled(false);
                break;
            case INVITE:
                // The format receives mInvitationCost first and the credits currency string
                // second, so the invite_action resource must take its arguments in that order.
                btnAction.setText(String.format(mContext.getString(R.string.invite_action), mInvitationCost, mContext.getString(R.string.credits_currency)));
                btnAction.setEnabled(true);
                // A selected INVITE row swaps to the checked colour and connection background,
                // matching the checked icon set by changeIcon.
                if (isSelected) {
                    btnAction.setTextColor(ContextCompat.getColor(mContext, R.color.checked_status));
                    btnAction.setBackgroundResource(R.drawable.connection_background);
                }
                else {
                    btnAction.setTextColor(ContextCompat.getColor(mContext, R.color.invite_status));
                    btnAction.setBackgroundResource(R.drawable.follow_background);
                }
                break;
        }
    }

    /**
     * Picks a handler from the contact's status when the row is bound. PENDING, IGNORE_ALERTING
     * and any status without a case get null, leaving the button with no handler.
     */
    private View.OnClickListener buildClickListener(final PhoneBookContact contact, final int position) {
        View.OnClickListener clickListener = null;
        switch (contact.getStatus()) {
            case ALERT:
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUtils.d("Contact click, status: " + contact.getStatus().name()
                                + ", contact: " + contact.toString());
                        // Marks the contact as PENDING locally through the enum's position value,
                        // then tells listeners to send a request. Only the tapped button is
                        // restyled, without a list refresh, and its PENDING styling disables it,
                        // so this ALERT handler cannot fire again before the row is rebound.
                        contact.setStatus(PhoneBookContact.Type.PENDING.getPosition());
                        for (ContactStatusListener listener : mContactListeners) {
                            listener.contactStatusChanged(contact, PhoneBookContact.Action.SEND_REQUEST);
                        }
                        changeActionStatus((TextView) v, contact, false);
                    }
                };
                break;
            case ALERTING:
            case RECEIVING_ALERTS:
            case DECLINE_ALERTING:
            case BLOCKED:
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUtils.d("Contact click, status: " + contact.getStatus().name()
                                + ", contact: " + contact.toString());
                        // Passes the status as it is at tap time; showCancelDialog chooses its
                        // text and outcome from it.
                        showCancelDialog(contact.getStatus(), contact);
                    }
                };
                break;
            case INVITE:
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUtils.d("Contact click, status: " + contact.getStatus().name()
                                + ", contact: " + contact.toString());
                        // Delegates to selectItem with the position captured at bind time.
                        selectItem(position);
                    }
                };
                break;
            case REQUEST_CONFIRMATION:
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUtils.d("Contact click, status: " + contact.getStatus().name()
                                + ", contact: " + contact.toString());
                        showConfirmationDialog(contact);
                    }
                };
                break;
        }
        return clickListener;
    }

    /**
     * Shows a dialog for an incoming request that cannot be dismissed by tapping outside or
     * pressing back, so one of the three buttons must be chosen. Hide sets ALERT and reports
     * DECLINE_REQUEST, Accept sets RECEIVING_ALERTS and reports ACCEPT_REQUEST, and Block sets
     * BLOCKED and reports IGNORE_REQUEST. Each choice dismisses the dialog, updates the contact,
     * notifies every listener, then refreshes the list.
     */
    private void showConfirmationDialog(final PhoneBookContact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_name);
        // The message is padded with a newline on each side.
        builder.setMessage( "\n" +
                String.format(mContext.getString(R.string.popup_request_confirmation),
                        contact.getDisplayName())
                + "\n");

        builder.setNegativeButton(R.string.hide, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contact.setStatus(PhoneBookContact.Type.ALERT.getPosition());
                for (ContactStatusListener listener : mContactListeners) {
                    listener.contactStatusChanged(contact, PhoneBookContact.Action.DECLINE_REQUEST);
                }
                notifyDataSetChanged();
            }
        });

        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contact.setStatus(PhoneBookContact.Type.RECEIVING_ALERTS.getPosition());
                for (ContactStatusListener listener : mContactListeners) {
                    listener.contactStatusChanged(contact, PhoneBookContact.Action.ACCEPT_REQUEST);
                }
                notifyDataSetChanged();
            }
        });

        builder.setNeutralButton(R.string.block, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contact.setStatus(PhoneBookContact.Type.BLOCKED.getPosition());
                for (ContactStatusListener listener : mContactListeners) {
                    listener.contactStatusChanged(contact, PhoneBookContact.Action.IGNORE_REQUEST);
                }
                notifyDataSetChanged();
            }
        });

        // Buttons are recoloured after show(), because AlertDialog.getButton only returns buttons
        // once the dialog has been created; the null checks cover a button that is not there.
        AlertDialog dialog = builder.create();
        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null)
            positiveButton.setTextColor(ContextCompat.getColor(mContext, R.color.button_text));
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null)
            negativeButton.setTextColor(ContextCompat.getColor(mContext, R.color.button_text));
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // The Block button uses the same colour as the BLOCKED status button in the rows.
        if (neutralButton != null)
            neutralButton.setTextColor(ContextCompat.getColor(mContext, R.color.blocked_status));
    }

    /**
     * Builds a dialog for undoing an existing link. Each known status supplies the message, the
     * positive label and a handler that returns the contact to ALERT while reporting its own
     * action: ALERTING and DECLINE_ALERTING send CANCEL_ALERTING, RECEIVING_ALERTS sends
     * CANCEL_RECEIVING, and BLOCKED sends UNBLOCK. The negative button only closes the dialog.
     */
    private void showCancelDialog(PhoneBookContact.Type type, final PhoneBookContact contact) {
        String body = "";
        DialogInterface.OnClickListener actionListener = null;
        int negativeTextId = R.string.cancel;
        int positiveTextId = R.string.yes;

        switch (type) {
            case ALERTING:
                body = String.format(mContext.getString(R.string.cancel_alerting), contact.getDisplayName());
                positiveTextId = R.string.unfollow;
                actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        contact.setStatus(PhoneBookContact.Type.ALERT.getPosition());
                        for (ContactStatusListener listener : mContactListeners) {
                            listener.contactStatusChanged(contact, PhoneBookContact.Action.CANCEL_ALERTING);
                        }
                        notifyDataSetChanged();
                    }
                };
                break;
            case RECEIVING_ALERTS:
                body = String.format(mContext.getString(R.string.cancel_receiving_alerts), contact.getDisplayName());
                positiveTextId = R.string.remove;
                actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        contact.setStatus(PhoneBookContact.Type.ALERT.getPosition());
                        for (ContactStatusListener listener : mContactListeners) {
                            listener.contactStatusChanged(contact, PhoneBookContact.Action.CANCEL_RECEIVING);
                        }
                        notifyDataSetChanged();
                    }
                };
                break;
            case DECLINE_ALERTING:
                body = String.format(mContext.getString(R.string.cancel_request_sent), contact.getDisplayName());
                actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        contact.setStatus(PhoneBookContact.Type.ALERT.getPosition());
                        for (ContactStatusListener listener : mContactListeners) {
                            listener.contactStatusChanged(contact, PhoneBookContact.Action.CANCEL_ALERTING);
                        }
                        notifyDataSetChanged();
                    }
                };
                // DECLINE_ALERTING keeps the default yes label for the positive button and pairs
                // it with no.
                negativeTextId = R.string.no;
                break;
            case BLOCKED:
                body = String.format(mContext.getString(R.string.unblock_contact), contact.getDisplayName());
                positiveTextId = R.string.unblock;
                actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        contact.setStatus(PhoneBookContact.Type.ALERT.getPosition());
                        for (ContactStatusListener listener : mContactListeners) {
                            listener.contactStatusChanged(contact, PhoneBookContact.Action.UNBLOCK);
                        }
                        notifyDataSetChanged();
                    }
                };
                break;
            // Any other status leaves the body empty and actionListener null, so the positive
            // button changes nothing when pressed.
            default:
                negativeTextId = R.string.no;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.permission_dialog_title);
        builder.setMessage("\n"+ body+ "\n");

        builder.setNegativeButton(negativeTextId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(positiveTextId, actionListener);
        AlertDialog dialog = builder.create();
        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null)
            positiveButton.setTextColor(ContextCompat.getColor(mContext, R.color.button_text));
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null)
            negativeButton.setTextColor(ContextCompat.getColor(mContext, R.color.button_text));
    }

    /**
     * Caches the row's child views so that findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        TextView tvName;
        TextView tvPhone;
        Button btnAction;
        ImageView ivIcon;
        LinearLayout rlContainer;
    }

    /**
     * Looks up each child view once and stores the holder as the row's tag, which getView reads
     * back when the row is recycled.
     */
    private ViewHolder setViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.tvName = convertView.findViewById(R.id.tvName);
        viewHolder.tvPhone = convertView.findViewById(R.id.tvPhone);
        viewHolder.btnAction = convertView.findViewById(R.id.btnAction);
        viewHolder.ivIcon = convertView.findViewById(R.id.ivIcon);
        viewHolder.rlContainer = convertView.findViewById(R.id.rlContactRow);
        convertView.setTag(viewHolder);
        return viewHolder;
    }
}
