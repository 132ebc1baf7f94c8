/*
 * Shows each followed contact as a row with its name, first phone number and a balance button
 * coloured by whether the balance is low, and handles two actions from that row. The row's action
 * button opens a confirmation dialog that marks the contact as no longer received, tells every
 * registered ContactStatusListener about the change and redraws the list. The balance button opens
 * a dialog with the amount enlarged, and on confirmation asks the listeners to start a transfer.
 * Recycled row views carry a ViewHolder in their tag, so lookups by id happen once per inflated
 * row.
 */
package com.solmeza.nozerobalance.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.model.PhoneBookContact;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FollowingAdapter extends CustomAdapter<PhoneBookContact> {
    private Utils mUtils;
    /**
     * Starts with the single listener given to the constructor and is walked in order whenever a
     * dialog is confirmed.
     */
    private List<ContactStatusListener> mContactListeners = new ArrayList<>();
    private Context mContext;

    public FollowingAdapter(Context context, List<PhoneBookContact> contacts, ContactStatusListener listener) {
        super(context, R.layout.following_contact_item, contacts);
        // Orders the rows once, when the adapter is built, by the contacts' own compareTo.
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

    /**
     * Cached child views of one row, stored as the row view's tag by setViewHolder and read back
     * when the row is recycled.
     */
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
        // A fresh row is inflated and its holder created; a recycled row already holds one in its
        // tag.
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
            // Only the first number is shown, so each contact must have at least one number or
            // get(0) throws.
            viewHolder.tvPhone.setText(mUtils.convertPhoneNumber(contact.getNumbers().get(0)));

            changeContactStatus(viewHolder, contact);

            // Listeners are set again on every bind because a recycled row may have shown another
            // contact before.
            viewHolder.btnAction.setOnClickListener(buildClickListener(contact));
            viewHolder.btnExtraAction.setOnClickListener(buildExtraActionListener(contact));
        }

        return convertView;
    }

    private void changeContactStatus(ViewHolder viewHolder, PhoneBookContact contact) {
        changeExtraActionStatus(viewHolder.btnExtraAction, contact);
    }

    private void changeExtraActionStatus(TextView tvView, PhoneBookContact contact) {
        // The balance and currency are formatted through the balance string resource, then every
        // comma becomes a dot, so an amount formatted as 12,50 is shown as 12.50.
        tvView.setText((mContext.getString(R.string.balance, contact.getBalance(), contact.getCurrency())).replaceAll(",", "."));

        // Low balances get the blocked colour and background; every other balance gets the
        // canceled background with the alerting text colour.
        if (contact.isLowBalance()) {
            tvView.setTextColor(ContextCompat.getColor(mContext, R.color.blocked_status));
            tvView.setBackgroundResource(R.drawable.blocked_background);
        } else {
            tvView.setBackgroundResource(R.drawable.canceled_background);
            tvView.setTextColor(ContextCompat.getColor(mContext, R.color.decline_alerting_status));
        }
    }

    private android.view.View.OnClickListener buildClickListener(final PhoneBookContact c) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUtils.d("Contact click, status: " + c.getStatus().name() + ", contact: " + c.toString());

                showCancelDialog(c.getStatus(), c);
            }
        };
    }

    private android.view.View.OnClickListener buildExtraActionListener(final PhoneBookContact c) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUtils.d("Contact click, status: " + c.getStatus().name() + ", contact: " + c.toString());

                showTransferDialog(c);
            }
        };
    }

    private void showTransferDialog(final PhoneBookContact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setTitle(R.string.app_name);

        // Builds the amount text that the span below searches for, so it must match how the
        // balance resource prints the amount in msg, to two decimals in the default locale.
        String balanceString = String.format(Locale.getDefault(), "%1$.2f", contact.getBalance());
        String currencyString = contact.getCurrency();
        String balance = String.format(getContext().getString(R.string.balance), contact.getBalance(), currencyString);
        String msg = "\n" + mContext.getString(R.string.popup_low_balance,
                contact.getDisplayName(), balance) + "\n";

        // Enlarge the amount and highlight the currency in the message
        Spannable spanRefs = new SpannableString(msg);
        // Without a currency only the amount is enlarged to twice the size; with one, the first
        // occurrence of the currency text in msg is also made bold at 1.1 times the size.
        if (TextUtils.isEmpty(currencyString)) {
            spanRefs.setSpan(new RelativeSizeSpan(2.0f),
                    msg.indexOf(balanceString), msg.indexOf(balanceString) + balanceString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spanRefs.setSpan(new RelativeSizeSpan(2.0f),
                    msg.indexOf(balanceString), msg.indexOf(balanceString) + balanceString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanRefs.setSpan(new RelativeSizeSpan(1.1f),
                    msg.indexOf(currencyString), msg.indexOf(currencyString) + currencyString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanRefs.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), msg.indexOf(currencyString),
                    msg.indexOf(currencyString) + currencyString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });

        // Confirming does not change the contact; it only hands it to the listeners with the
        // TRANSFER action.
        builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                dialog.dismiss();
                for (ContactStatusListener listener : mContactListeners) {
                    listener.contactStatusChanged(contact, PhoneBookContact.Action.TRANSFER);
                }
            }
        });

        builder.setMessage(spanRefs);

        AlertDialog dialog = builder.create();
        dialog.show();

        // The buttons are looked up after show() because AlertDialog creates them only when it is
        // shown; the null checks cover a dialog without that button.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (b != null) {
            b.setTextColor(ContextCompat.getColor(mContext, R.color.button_text));
        }
        b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (b != null) {
            b.setTextColor(ContextCompat.getColor(mContext, R.color.button_text));
        }
    }

    private void showCancelDialog(PhoneBookContact.Type type, final PhoneBookContact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        String result = String.format(mContext.getString(R.string.cancel_alerting), contact.getDisplayName());

        builder.setCancelable(true);
        builder.setTitle(R.string.permission_dialog_title);
        builder.setMessage("\n" + result + "\n");
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.unfollow, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                // The status is changed before the listeners are called, so they receive the
                // contact already marked as canceled, and notifyDataSetChanged then redraws the
                // rows.
                contact.setStatus(PhoneBookContact.Type.CANCEL_RECEIVING.getPosition());
                for (ContactStatusListener listener : mContactListeners) {
                    listener.contactStatusChanged(contact, PhoneBookContact.Action.CANCEL_ALERTING);
                }

                notifyDataSetChanged();
            }
        });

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
     * Finds the four child views once and stores the holder in the view's tag, which getView later
     * reads back for recycled rows.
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
