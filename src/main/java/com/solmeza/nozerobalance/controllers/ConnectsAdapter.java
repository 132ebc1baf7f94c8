/*
 * Displays phone-book contacts in a list where each row's action button takes its label, colours,
 * enabled state and click handler from the contact's status. Contacts in the INVITE status can be
 * selected, and the selection is kept as a set of contact IDs rather than row positions. When a
 * click toggles a selection or changes a status, the adapter mutates the contact, reports the
 * change and an Action to every registered ContactStatusListener, then redraws. Blocking,
 * unblocking, accepting and cancelling go through AlertDialogs built here. selectAll and
 * deselectAll only redraw and never notify listeners.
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

public class ConnectsAdapter extends CustomAdapter<PhoneBookContact>{

    /**
     * Listeners are notified in the order they were added, and the constructor supplies the first
     * one. Duplicates are not filtered, so a listener added twice hears each change twice.
     */
    private List<ContactStatusListener> mContactListeners = new ArrayList<>();
    private Utils mUtils;
    /**
     * Holds IDs rather than positions, so a selection stays attached to the same contact after
     * sorting or row recycling. IDs are only added for INVITE contacts, but they are not dropped
     * when a contact's status later changes, except through remove.
     */
    private Set<Long> mSelectedItems = new HashSet<>();
    /**
     * Credit cost shown in the invite button label, together with the currency string.
     */
    private int mInvitationCost;

    /**
     * Items are sorted once here by PhoneBookContact's own compareTo, so the order the caller
     * passes in is not kept.
     */
    public ConnectsAdapter(Context context, List<PhoneBookContact> objects, ContactStatusListener contactListener, int invitationCost) {
        super(context, R.layout.cont_book_simple_item, objects);
        sort(new Comparator<PhoneBookContact>() {
            @Override
            public int compare(PhoneBookContact lhs, PhoneBookContact rhs) {
                return lhs.compareTo(rhs);
            }
        });
        mContactListeners.add(contactListener);
        mUtils = Utils.getInstance(context);
        mInvitationCost = invitationCost;
    }

    public  void addContactStatusListener(ContactStatusListener listener) {
        mContactListeners.add(listener);
    }

    /**
     * Toggles the selection of the contact at this position, and only for INVITE contacts; any
     * other status does nothing at all. Listeners get Action.INVITE on both select and deselect,
     * so they must read getSelectedItems to know which happened. For example, tapping an
     * unselected INVITE row adds its ID, and tapping it again removes that ID; both taps send the
     * same INVITE action.
     */
    public void selectItem(int index) {
        PhoneBookContact contact = getItem(index);
        if(contact != null && contact.getStatus().equals(PhoneBookContact.Type.INVITE)) {
            if(mSelectedItems.contains(contact.getID())) {
                deselectItem(contact.getID());
            }
            else {
                mSelectedItems.add(contact.getID());
            }

            notifyDataSetChanged();
            for(ContactStatusListener listener : mContactListeners) {
                listener.contactStatusChanged(contact, PhoneBookContact.Action.INVITE);
            }
        }
    }

    /**
     * The ID is dropped before the item is removed, so the selection set never holds the ID of a
     * contact that is no longer in the adapter.
     */
    @Override
    public void remove(PhoneBookContact object) {
        mSelectedItems.remove(object.getID());
        super.remove(object);
    }

    /**
     * Neither redraws nor notifies listeners, so a caller that needs the row updated must call
     * notifyDataSetChanged itself.
     */
    public void deselectItem(long id) {
        mSelectedItems.remove(id);
    }

    /**
     * Returns the live field, not a copy, so a caller that edits it changes what getView
     * highlights.
     */
    public Set<Long> getSelectedItems() {
        return mSelectedItems;
    }

    /**
     * Returns true when at least one INVITE contact exists, even if every one was already
     * selected. A list with no INVITE contacts returns false but is still redrawn. Listeners are
     * not told.
     */
    public boolean selectAll() {
        boolean isSelected = false;
        for(int i = 0; i < getCount(); i++) {
            PhoneBookContact contact = getItem(i);
            if(contact != null && contact.getStatus().equals(PhoneBookContact.Type.INVITE)) {
                mSelectedItems.add(contact.getID());
                isSelected = true;
            }
        }
        notifyDataSetChanged();
        return isSelected;
    }

    public void deselectAll() {
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Rows are recycled, so every visual property that varies by contact must be set again on each
     * bind. That is why changeContactStatus clears the background in every branch where no
     * highlight is wanted.
     */
    @Override
    public @NonNull View getView(final int index, View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.cont_book_simple_item, parent, false);

            holder = setViewHolder(convertView);
        } else
            holder = (ViewHolder) convertView.getTag();

        final PhoneBookContact contact = getItem(index);

        if(contact != null) {
            boolean isSelected = mSelectedItems.contains(contact.getID());
            holder.tvName.setText(contact.getDisplayName());
            // Only the first stored number is shown, so a contact is expected to carry at least
            // one number.
            holder.tvPhone.setText(mUtils.convertPhoneNumber(contact.getNumbers().get(0)));
            changeContactStatus(holder, contact, isSelected);

            // The listener is rebuilt on every bind because the status may have changed.
            // buildClickListener can return null, which clears any handler a recycled row
            // inherited from another contact.
            holder.btnAction.setOnClickListener(buildClickListener(contact, index));
        }

        return convertView;
    }

    /**
     * Only a selected INVITE contact gets the highlight colour. Every other case sets the
     * background to null so a recycled row does not keep a previous row's highlight.
     */
    private void changeContactStatus(ViewHolder holder, PhoneBookContact contact, boolean isSelected) {
        changeIcon(holder.ivIcon, contact.getStatus(), isSelected);
        changeActionStatus(holder.btnAction, contact, isSelected);
        if(contact.getStatus().equals(PhoneBookContact.Type.INVITE)) {
            if(isSelected) {
                holder.rlContainer.setBackgroundResource(R.color.list_item_selected);
            }
            else {
                holder.rlContainer.setBackground(null);
            }
        }
        else {
            holder.rlContainer.setBackground(null);
        }
    }

    /**
     * INVITE contacts show a checked or plain icon depending on selection, and every other status
     * shares one icon.
     */
    private void changeIcon(ImageView ivIcon, PhoneBookContact.Type status, boolean isSelected) {

        switch (status) {
            case INVITE:
                if(isSelected)
                    ivIcon.setImageResource(R.drawable.ic_checked_contact);
                else
                    ivIcon.setImageResource(R.drawable.ic_simple_contact);
                break;
            default:
                ivIcon.setImageResource(R.drawable.ic_nzb_contact);
                break;
        }
    }

    /**
     * Groups the statuses into button styles. Statuses not listed here fall to the default branch
     * and leave the button exactly as it was.
     */
    private void changeActionStatus(TextView btnAction, PhoneBookContact contact, boolean isSelected) {

        switch (contact.getStatus()) {
            case INVITE:

                // The invite_action format is filled with the cost, then the currency string. For
                // example, a cost of 5 puts 5 and the credits currency text into that template.
                btnAction.setText(String.format(getContext().getString(R.string.invite_action), mInvitationCost, getContext().getString(R.string.credits_currency)));
                btnAction.setEnabled(true);

                if(isSelected) {
                    btnAction.setTextColor(ContextCompat.getColor(getContext(), R.color.checked_status));
                    btnAction.setBackgroundResource(R.drawable.connection_background);
                }
                else {
                    btnAction.setTextColor(ContextCompat.getColor(getContext(), R.color.invite_status));
                    btnAction.setBackgroundResource(R.drawable.follow_background);
                }

                break;
            case PENDING:
            case PENDING_SUBSCRIBE:
                btnAction.setBackgroundResource(R.drawable.follow_background);
                btnAction.setText(R.string.request_sent_action);
                btnAction.setEnabled(false);
                btnAction.setTextColor(ContextCompat.getColor(getContext(), R.color.pending_status));
                break;
            case REQUEST_CONFIRMATION:
            case PENDING_ALERT:
                btnAction.setText(R.string.request_confirmation_action);
                btnAction.setBackgroundResource(R.drawable.button_invite_background);
                btnAction.setEnabled(true);
                btnAction.setTextColor(ContextCompat.getColor(getContext(), R.color.approve_status));
                break;
            case ALERTING:
            case ALERT:
            case CANCEL_ALERTING:
            case CANCEL_RECEIVING:
                btnAction.setText(R.string.alert_action);
                btnAction.setEnabled(true);
                btnAction.setBackgroundResource(R.drawable.button_invite_background);
                btnAction.setTextColor(ContextCompat.getColor(getContext(), R.color.alert_status));
                break;
            case DECLINE_ALERTING:
            case ALERTING_DECLINE:
                // Uses the same text as the pending case, but the button stays enabled with the
                // canceled background so the sent request can be cancelled from the dialog.
                btnAction.setText(R.string.request_sent_action);
                btnAction.setBackgroundResource(R.drawable.canceled_background);
                btnAction.setEnabled(true);
                btnAction.setTextColor(ContextCompat.getColor(getContext(), R.color.decline_alerting_status));
                break;
            case BLOCK_ALERTING:
            case BLOCKED:
            case FULL_BLOCKED:
                btnAction.setText(R.string.blocked_action);
                btnAction.setBackgroundResource(R.drawable.blocked_background);
                btnAction.setEnabled(true);
                btnAction.setTextColor(ContextCompat.getColor(getContext(), R.color.blocked_status));
                break;
            case ALERTING_BLOCK:
            case IGNORE_ALERTING:
                // These statuses show an empty, backgroundless, disabled button;
                // buildClickListener also gives them no handler.
                btnAction.setText("");
                btnAction.setBackground(null);
                btnAction.setEnabled(false);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for PENDING, PENDING_SUBSCRIBE, ALERTING_BLOCK, IGNORE_ALERTING and any status
     * not in the switch. The listeners capture the contact and index at bind time.
     */
    private View.OnClickListener buildClickListener(final PhoneBookContact contact, final int index) {
        View.OnClickListener listener = null;

        switch (contact.getStatus()) {
            case INVITE:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUtils.d("Contact click, status: " + contact.getStatus().name() + ", contact: " + contact.toString());
                        // The index is the one captured at bind time, and selectItem looks the
                        // contact up again through getItem(index).
                        selectItem(index);
                    }
                };
                break;
            case PENDING:
            case PENDING_SUBSCRIBE:
                break;
            case PENDING_ALERT:
            case REQUEST_CONFIRMATION:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUtils.d("Contact click, status: " + contact.getStatus().name() + ", contact: " + contact.toString());
                        showConfirmationDialog(contact);
                    }
                };
                break;
            case ALERTING:
            case ALERT:
            case CANCEL_ALERTING:
            case CANCEL_RECEIVING:

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUtils.d("Contact click, status: " + contact.getStatus().name() + ", contact: " + contact.toString());
                        // The status becomes PENDING before listeners run, so they see the new
                        // status with the SEND_REQUEST action. The list is not redrawn; only the
                        // tapped button is restyled.
                        contact.setStatus(PhoneBookContact.Type.PENDING.getPosition());
                        for(ContactStatusListener listener : mContactListeners) {
                            listener.contactStatusChanged(contact, PhoneBookContact.Action.SEND_REQUEST);
                        }

                        // v is the btnAction Button, which is a TextView, so the cast holds. The
                        // PENDING style disables the button, so the handler attached at bind time
                        // cannot fire again before the next getView.
                        changeActionStatus((TextView)v, contact, false);
                    }
                };

                break;
            case DECLINE_ALERTING:
            case ALERTING_DECLINE:

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUtils.d("Contact click, status: " + contact.getStatus().name() + ", contact: " + contact.toString());
                        showCancelDialog(contact.getStatus(), contact);
                    }
                };

                break;
            case BLOCK_ALERTING:
            case BLOCKED:
            case FULL_BLOCKED:
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mUtils.d("Contact click, status: " + contact.getStatus().name() + ", contact: " + contact.toString());
                    showCancelDialog(contact.getStatus(), contact);
                }
            };

            break;
        }

        return listener;
    }

    /**
     * Offers three choices. Accept sets ALERTING with ACCEPT_REQUEST, Hide sets ALERT with
     * DECLINE_REQUEST, and Block sets BLOCKED with IGNORE_REQUEST. Dismissing by back press or an
     * outside tap changes nothing.
     */
    private void showConfirmationDialog(final PhoneBookContact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle(R.string.app_name);
        builder.setMessage("\n" + String.format(getContext().getString(R.string.popup_request_confirmation), contact.getDisplayName()) + "\n");

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {

                // One listener serves all three buttons and tells them apart by the button
                // constant. The status is always set before listeners are called, and the list is
                // redrawn afterwards.
                switch (button){
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialog.dismiss();
                        contact.setStatus(PhoneBookContact.Type.BLOCKED.getPosition());
                        for(ContactStatusListener listener : mContactListeners) {
                            listener.contactStatusChanged(contact, PhoneBookContact.Action.IGNORE_REQUEST);
                        }

                        notifyDataSetChanged();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        contact.setStatus(PhoneBookContact.Type.ALERTING.getPosition());
                        for(ContactStatusListener listener : mContactListeners) {
                            listener.contactStatusChanged(contact, PhoneBookContact.Action.ACCEPT_REQUEST);
                        }

                        notifyDataSetChanged();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        contact.setStatus(PhoneBookContact.Type.ALERT.getPosition());
                        for(ContactStatusListener listener : mContactListeners) {
                            listener.contactStatusChanged(contact, PhoneBookContact.Action.DECLINE_REQUEST);
                        }

                        notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        };

        builder.setNegativeButton(R.string.hide, dialogClickListener);
        builder.setPositiveButton(R.string.accept, dialogClickListener);
        builder.setNeutralButton(R.string.block, dialogClickListener);

        AlertDialog alert = builder.create();
        alert.show();

        // Dialog buttons are only available after show(), so they are coloured here and
        // null-checked in case one is absent.
        Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
        }
        Button negative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
        }
        Button neutral = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
        if(neutral != null) {
            // The Block button is coloured with the blocked status colour to set it apart from the
            // other two.
            neutral.setTextColor(ContextCompat.getColor(getContext(), R.color.blocked_status));
        }
    }

    /**
     * Only the positive button changes anything; the negative button just closes. DECLINE_ALERTING
     * and ALERTING_DECLINE get Yes/No labels and cancel the sent request. The blocked statuses
     * keep the Cancel/Unblock defaults.
     */
    private void showCancelDialog(final PhoneBookContact.Type type, final PhoneBookContact contact) {
        String message = "";
        int negativeResourceId = R.string.cancel;
        int positiveResourceId = R.string.unblock;
        DialogInterface.OnClickListener dialogClickListener = null;

        switch (type) {
            case DECLINE_ALERTING:
            case ALERTING_DECLINE:
                message = String.format(getContext().getString(R.string.cancel_request_sent), contact.getDisplayName());
                dialogClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling the request returns the contact to ALERT, so its button
                        // offers the alert action again after the redraw.
                        contact.setStatus(PhoneBookContact.Type.ALERT.getPosition());
                        for(ContactStatusListener listener : mContactListeners) {
                            listener.contactStatusChanged(contact, PhoneBookContact.Action.CANCEL_ALERTING);
                        }
                        notifyDataSetChanged();
                    }
                };
                positiveResourceId = R.string.yes;
                negativeResourceId = R.string.no;
                break;
            case BLOCKED:
            case BLOCK_ALERTING:
            message = String.format(getContext().getString(R.string.unblock_contact), contact.getDisplayName());
            dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Unblocking a BLOCKED or BLOCK_ALERTING contact returns it to ALERT, reported
                    // as UNBLOCK.
                    contact.setStatus(PhoneBookContact.Type.ALERT.getPosition());
                    for(ContactStatusListener listener : mContactListeners) {
                        listener.contactStatusChanged(contact, PhoneBookContact.Action.UNBLOCK);
                    }

                    notifyDataSetChanged();
                }
            };
            break;
            case FULL_BLOCKED:
            message = String.format(getContext().getString(R.string.unblock_contact), contact.getDisplayName());
            dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // A FULL_BLOCKED contact is unblocked to IGNORE_ALERTING instead, which
                    // renders as an empty disabled button with no click handler.
                    contact.setStatus(PhoneBookContact.Type.IGNORE_ALERTING.getPosition());
                    for(ContactStatusListener listener : mContactListeners) {
                        listener.contactStatusChanged(contact, PhoneBookContact.Action.UNBLOCK);
                    }

                    notifyDataSetChanged();
                }
            };
            break;
            // Any other status gets an empty message and a positive button with no handler, which
            // only closes the dialog.
            default:
                dialogClickListener = null;
                negativeResourceId = R.string.no;
                positiveResourceId = R.string.yes;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle(R.string.permission_dialog_title);
        builder.setMessage("\n" + message + "\n");
        // The negative button always only closes, whatever the case.
        builder.setNegativeButton(negativeResourceId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(positiveResourceId, dialogClickListener);


        AlertDialog alert = builder.create();
        alert.show();

        Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
        }
        Button negative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
        }
    }

    /**
     * Looks up the row's child views once and stores them as the view's tag, so getView can read
     * them back from recycled rows without searching again.
     */
    private ViewHolder setViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.tvName = (TextView) view.findViewById(R.id.tvName);
        holder.tvPhone = (TextView) view.findViewById(R.id.tvPhone);
        holder.btnAction = (Button) view.findViewById(R.id.btnAction);
        holder.ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
        holder.rlContainer = (LinearLayout) view.findViewById(R.id.rlContactRow);
        view.setTag(holder);

        return holder;
    }

    /**
     * Caches one row's child views. An instance is created only in setViewHolder and attached to
     * its row through setTag.
     */
    private class ViewHolder {
        protected TextView tvName;
        protected TextView tvPhone;
        protected Button btnAction;
        protected ImageView ivIcon;
        protected LinearLayout rlContainer;
    }
}
