package com.solmeza.nozerobalance.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.NotificationActivity;
import com.solmeza.nozerobalance.activities.PreloaderActivity;
import com.solmeza.nozerobalance.controllers.ContactsHandler;
import com.solmeza.nozerobalance.model.NotificationData;
import com.solmeza.nozerobalance.model.PhoneBookContact;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the server's push messages. Each one is shown as a notification, one per contact
 * (getNotificationsId), and sent on as a REFRESH_CONTACTS broadcast so an open contacts screen
 * updates the contact. The types NotificationActivity has a dialog for open it; the others open
 * the app. New tokens are handled as FcmIDListenerService does, since FCM hands both to the one
 * service that declares MESSAGING_EVENT.
 */
public class FcmMessageListenerService extends FcmIDListenerService {

    private static final String CHANNEL_ID = "push_channel_id_01";

    /**
     * Notification id for a key, the contact id as a string, so a later message about the same
     * contact replaces the earlier one and acting on the contact can cancel it.
     */
    public static int getNotificationsId(String key) {
        return key.hashCode();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The sender is not read anywhere, so none is kept.
        NotificationData data = new NotificationData(null, remoteMessage.getData());
        Utils.getInstance(this).d("onMessageReceived: " + data);

        showNotification(data, getContactName(data));
        sendRefreshBroadcast(data);
    }

    /**
     * The server knows contacts only by the ids of the uploaded phone book, so the name is looked
     * up there. Without a contact, or for one no longer in the phone book, the phone is used.
     */
    private String getContactName(NotificationData data) {
        if (data.getContactId() != -1) {
            PhoneBookContact contact = new ContactsHandler(this).getContactList().get(data.getContactId());
            if (contact != null) {
                return contact.getDisplayName();
            }
        }
        return data.getPhone();
    }

    private void showNotification(NotificationData data, String name) {
        int notificationId = getNotificationsId(String.valueOf(data.getContactId()));

        Intent intent;
        NotificationData.NotificationsTypes type = NotificationData.NotificationsTypes.getTypeById(data.getType());
        if (type == NotificationData.NotificationsTypes.low_balance_notification
                || type == NotificationData.NotificationsTypes.request_confirmation
                || type == NotificationData.NotificationsTypes.contact_installed_app
                || type == NotificationData.NotificationsTypes.not_in_contacts_action
                || type == NotificationData.NotificationsTypes.update_notification) {
            intent = new Intent(this, NotificationActivity.class);
            // NotificationActivity reads 0 as "no contact".
            intent.putExtra("contact_id", data.getContactId() == -1 ? 0 : data.getContactId());
            intent.putExtra("contact_name", name);
            intent.putExtra("phone", data.getPhone());
            intent.putExtra("type", data.getType());
            intent.putExtra("balance", data.getBalance());
        } else {
            intent = new Intent(this, PreloaderActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id as request code keeps one PendingIntent, with its own extras, per
        // contact.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = TextUtils.isEmpty(data.getTitle()) ? getString(R.string.app_name) : data.getTitle();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_nzb_contact)
                .setContentTitle(title)
                .setContentText(data.getDescription())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        nm.notify(notificationId, builder.build());
    }

    /**
     * The status is the change the message reports, as a PhoneBookContact.Type position from the
     * user's side; ContactsPresenterImpl.updateContactStatus combines it with the contact's
     * current status. -1 leaves the contact as it is.
     */
    private void sendRefreshBroadcast(NotificationData data) {
        int status = -1;
        boolean userJoined = false;
        boolean isLowBalance = false;

        NotificationData.NotificationsTypes type = NotificationData.NotificationsTypes.getTypeById(data.getType());
        if (type != null) {
            switch (type) {
                case contact_installed_app:
                    // The contact is an app user now, and an invitation may have earned credits.
                    status = PhoneBookContact.Type.ALERT.getPosition();
                    userJoined = true;
                    break;
                case receiving_reward_for_invites:
                    userJoined = true;
                    break;
                case request_confirmation:
                    status = PhoneBookContact.Type.REQUEST_CONFIRMATION.getPosition();
                    break;
                case undo_low_notif_contact:
                case unblock:
                    status = PhoneBookContact.Type.ALERT.getPosition();
                    break;
                case low_balance_notification:
                    // RECEIVING_ALERTS is the status under which the presenter takes the balance.
                    status = PhoneBookContact.Type.RECEIVING_ALERTS.getPosition();
                    isLowBalance = true;
                    break;
                case get_low_balance_notif:
                case confirm_low_balance_notif:
                    status = PhoneBookContact.Type.RECEIVING_ALERTS.getPosition();
                    break;
                case cancel_low_balance_notif:
                    // The contact stopped sending alerts to the user.
                    status = PhoneBookContact.Type.CANCEL_RECEIVING.getPosition();
                    break;
                case cancel_low_balance_subscribe:
                    // The contact stopped receiving the user's alerts.
                    status = PhoneBookContact.Type.CANCEL_ALERTING.getPosition();
                    break;
                case decline_low_balance_notif:
                    status = PhoneBookContact.Type.DECLINE_ALERTING.getPosition();
                    break;
                case block:
                    status = PhoneBookContact.Type.IGNORE_ALERTING.getPosition();
                    break;
                default:
                    break;
            }
        }

        Intent refreshIntent = new Intent("REFRESH_CONTACTS");
        refreshIntent.putExtra("contact_id", data.getContactId());
        refreshIntent.putExtra("status", status);
        refreshIntent.putExtra("user_joined", userJoined);
        refreshIntent.putExtra("is_low_balance", isLowBalance);
        refreshIntent.putExtra("balance", data.getBalance());
        sendBroadcast(refreshIntent);
    }
}
