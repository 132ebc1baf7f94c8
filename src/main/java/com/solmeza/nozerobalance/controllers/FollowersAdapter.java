package com.solmeza.nozerobalance.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.view.ContactsTabView;
import com.solmeza.nozerobalance.model.PhoneBookContact;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Rows for followers, the contacts that receive the user's balance alerts (ALERTING,
 * PENDING_SUBSCRIBE, FULL_CONNECTION, ALERTING_DECLINE, ALERTING_BLOCK): name, first phone number,
 * a button that stops sharing the balance with the contact, and a button for the user's own
 * request to follow the contact back. Confirmed actions notify every registered
 * ContactStatusListener.
 */
public class FollowersAdapter extends CustomAdapter<PhoneBookContact> {
    private Utils mUtils;
    private List<ContactStatusListener> mContactListeners = new ArrayList<>();
    private Context mContext;

    public FollowersAdapter(Context context, List<PhoneBookContact> contacts, ContactsTabView listener) {
        super(context, R.layout.following_contact_item, contacts);
        // Sorted once here by PhoneBookContact.compareTo; the fragment re-sorts after its updates.
        sort(new Comparator<PhoneBookContact>() {
            @Override
            public int compare(PhoneBookContact o1, PhoneBookContact o2) {
                return o1.compareTo(o2);
            }
        });

        mContactListeners.add(listener);
        mUtils = Utils.getInstance(context);
        mContext = context;
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvPhone;
        Button btnAction;
        Button btnExtraAction;
    }

    @NonNull
    @Override
    public View getView(int position, View inputConvertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        View convertView = inputConvertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.following_contact_item, parent, false);
            viewHolder = setViewHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final PhoneBookContact contact = getItem(position);
        if (contact != null) {
            viewHolder.tvName.setText(contact.getDisplayName());
            // Each contact has at least one number; ContactsHandler keeps no contact without one.
            viewHolder.tvPhone.setText(mUtils.convertPhoneNumber(contact.getNumbers().get(0)));

            viewHolder.btnAction.setText(R.string.remove);
            changeExtraActionStatus(viewHolder.btnExtraAction, contact);

            // Rebuilt on every bind, so a recycled row acts on the contact now at this position.
            viewHolder.btnAction.setOnClickListener(buildClickListener(contact));
            viewHolder.btnExtraAction.setOnClickListener(buildExtraActionListener(contact));
        }

        return convertView;
    }

    /**
     * Shows the state of the user's own side of the relation, as the Connect tab does for the same
     * statuses. Every branch sets text, background and enabled state, since rows are recycled.
     */
    private void changeExtraActionStatus(TextView btnExtraAction, PhoneBookContact contact) {
        switch (contact.getStatus()) {
            case ALERTING:
                btnExtraAction.setText(R.string.alert_action);
                btnExtraAction.setEnabled(true);
                btnExtraAction.setBackgroundResource(R.drawable.button_invite_background);
                btnExtraAction.setTextColor(ContextCompat.getColor(mContext, R.color.alert_status));
                break;
            case PENDING:
            case PENDING_SUBSCRIBE:
                btnExtraAction.setText(R.string.request_sent_action);
                btnExtraAction.setEnabled(false);
                btnExtraAction.setBackgroundResource(R.drawable.follow_background);
                btnExtraAction.setTextColor(ContextCompat.getColor(mContext, R.color.pending_status));
                break;
            case FULL_CONNECTION:
                btnExtraAction.setText(R.string.alerting_action);
                btnExtraAction.setEnabled(false);
                btnExtraAction.setBackgroundResource(R.drawable.connection_background);
                btnExtraAction.setTextColor(ContextCompat.getColor(mContext, R.color.connected_status));
                break;
            case ALERTING_DECLINE:
                btnExtraAction.setText(R.string.request_sent_action);
                btnExtraAction.setEnabled(true);
                btnExtraAction.setBackgroundResource(R.drawable.canceled_background);
                btnExtraAction.setTextColor(ContextCompat.getColor(mContext, R.color.decline_alerting_status));
                break;
            default:
                // ALERTING_BLOCK: the contact blocked the user, so no request can be sent.
                btnExtraAction.setText("");
                btnExtraAction.setEnabled(false);
                btnExtraAction.setBackground(null);
                break;
        }
    }

    private View.OnClickListener buildClickListener(final PhoneBookContact c) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUtils.d("Contact click, status: " + c.getStatus().name() + ", contact: " + c.toString());

                showRemoveDialog(c);
            }
        };
    }

    /**
     * Returns null for statuses without an action, which also clears a listener left on a
     * recycled row.
     */
    private View.OnClickListener buildExtraActionListener(final PhoneBookContact c) {
        View.OnClickListener listener = null;
        switch (c.getStatus()) {
            case ALERTING:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUtils.d("Contact click, status: " + c.getStatus().name() + ", contact: " + c.toString());
                        // PENDING is set before the listeners run; the presenter turns it into
                        // PENDING_SUBSCRIBE for a follower.
                        c.setStatus(PhoneBookContact.Type.PENDING.getPosition());
                        for (ContactStatusListener listener : mContactListeners) {
                            listener.contactStatusChanged(c, PhoneBookContact.Action.SEND_REQUEST);
                        }
                        changeExtraActionStatus((TextView) v, c);
                    }
                };
                break;
            case ALERTING_DECLINE:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUtils.d("Contact click, status: " + c.getStatus().name() + ", contact: " + c.toString());
                        showCancelRequestDialog(c);
                    }
                };
                break;
            default:
                break;
        }
        return listener;
    }

    /**
     * Confirming stops the user's alerts to the contact: CANCEL_RECEIVING goes to the listeners
     * with the contact set to CANCEL_ALERTING, which the presenter resolves from the old status.
     */
    private void showRemoveDialog(final PhoneBookContact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        String result = String.format(mContext.getString(R.string.cancel_receiving_alerts), contact.getDisplayName());

        builder.setCancelable(true);
        builder.setTitle(R.string.permission_dialog_title);
        builder.setMessage("\n" + result + "\n");
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                contact.setStatus(PhoneBookContact.Type.CANCEL_ALERTING.getPosition());
                for (ContactStatusListener listener : mContactListeners) {
                    listener.contactStatusChanged(contact, PhoneBookContact.Action.CANCEL_RECEIVING);
                }

                notifyDataSetChanged();
            }
        });

        showColoredDialog(builder);
    }

    /**
     * The contact declined the user's request; confirming withdraws it (CANCEL_ALERTING), as the
     * Connect tab does.
     */
    private void showCancelRequestDialog(final PhoneBookContact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        String result = String.format(mContext.getString(R.string.cancel_request_sent), contact.getDisplayName());

        builder.setCancelable(true);
        builder.setTitle(R.string.permission_dialog_title);
        builder.setMessage("\n" + result + "\n");
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                contact.setStatus(PhoneBookContact.Type.ALERT.getPosition());
                for (ContactStatusListener listener : mContactListeners) {
                    listener.contactStatusChanged(contact, PhoneBookContact.Action.CANCEL_ALERTING);
                }

                notifyDataSetChanged();
            }
        });

        showColoredDialog(builder);
    }

    /**
     * Dialog buttons exist only after show(), so their colours are set afterwards.
     */
    private void showColoredDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();

        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (b != null) {
            b.setTextColor(ContextCompat.getColor(mContext, R.color.button_text));
        }
        b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (b != null) {
            b.setTextColor(ContextCompat.getColor(mContext, R.color.button_text));
        }
    }

    /**
     * Looks up the row's views once and stores the holder as the view tag for reuse in getView.
     */
    private ViewHolder setViewHolder(View v) {
        ViewHolder vh = new ViewHolder();

        vh.tvName = (TextView) v.findViewById(R.id.tvName);
        vh.tvPhone = (TextView) v.findViewById(R.id.tvPhone);
        vh.btnAction = (Button) v.findViewById(R.id.btnAction);
        vh.btnExtraAction = (Button) v.findViewById(R.id.btnExtraAction);

        v.setTag(vh);
        return vh;
    }
}
