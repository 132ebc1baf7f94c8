/*
 * Turns a push message's sender and string key-value payload into typed fields in one constructor
 * pass. A missing contact_id or type becomes -1, and any other missing key becomes an empty
 * string. The nested enum translates the numeric type field to a named kind and back through two
 * switches that must stay exact inverses.
 */
package com.solmeza.nozerobalance.model;

import android.text.TextUtils;

import java.util.Map;

/**
 * Data of push notification from server
 */
public class NotificationData {
    private String from;
    private long contactId;
    private String description;
    private String phone;
    /**
     * credits and balance stay as the raw payload text; nothing here parses them as numbers.
     */
    private String credits;
    private String balance;
    private String mTitle;
    private int type;

    /**
     * data must be non-null; each key is looked up with get, so extra keys in the payload are
     * ignored.
     */
    public NotificationData(String from, Map<String, String> data) {
        this.from = from;

        String temp = data.get("contact_id");
        if (temp == null) {
            contactId = -1;
        } else {
            // Long.parseLong throws NumberFormatException for a value that is present but not
            // numeric, such as abc or an empty string, and it escapes the constructor; only an
            // absent key gets -1.
            contactId = Long.parseLong(temp);
        }

        temp = data.get("contact_phone");
        if (temp == null) {
            phone = "";
        } else {
            phone = temp;
        }

        temp = data.get("description");
        if (temp == null) {
            description = "";
        } else {
            description = temp;
        }

        temp = data.get("credits");
        if (temp == null) {
            credits = "";
        } else {
            credits = temp;
        }

        temp = data.get("balance");
        if (temp == null) {
            balance = "";
        } else {
            balance = temp;
        }

        temp = data.get("type");
        if (temp == null) {
            type = -1;
        } else {
            // Same rule as contact_id: an absent key gives -1, which getTypeById maps to null, and
            // non-numeric text throws NumberFormatException.
            type = Integer.parseInt(temp);
        }
        temp = data.get("title");
        // Unlike the checks on the other keys, this test also catches an empty string, though both
        // branches then yield an empty title.
        if(TextUtils.isEmpty(temp)){
            mTitle = "";
        }else{
            mTitle = temp;
        }


    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contact_id) {
        this.contactId = contact_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String contact_phone) {
        this.phone = contact_phone;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    /**
     * @return service data to string
     */
    @Override
    public String toString() {
        // Lists every field except from, one per line.
        return "Notification: \nType: " + type + "\nContactId: "
                + contactId + "\nDescription: " + description + "\nContact_phone: " + phone + "\n" +
                "\u0421redits: " + credits + "\nBalance: " + balance + "\nTitle: " + mTitle;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * Declaration order differs from the numeric ids: request_confirmation is declared eighth but
     * has id 2, so ordinal() must not stand in for an id.
     */
    public enum NotificationsTypes {
        contact_installed_app, undo_low_notif_contact, low_balance_notification, get_low_balance_notif,
        cancel_low_balance_notif, not_in_contacts_action, receiving_reward_for_invites, request_confirmation,
        cancel_low_balance_subscribe, confirm_low_balance_notif, unblock, block,
        decline_low_balance_notif, update_notification, advert_notification;

        /**
         * Maps ids 1 through 15 to constants, so 4 gives low_balance_notification; any other id,
         * including the -1 used for a missing type, returns null, so callers must check the result
         * before switching on it.
         */
        public static NotificationsTypes getTypeById(int id) {
            switch (id) {
                case 1:
                    return contact_installed_app;
                case 2:
                    return request_confirmation;
                case 3:
                    return undo_low_notif_contact;
                case 4:
                    return low_balance_notification;
                case 5:
                    return get_low_balance_notif;
                case 6:
                    return cancel_low_balance_notif;
                case 7:
                    return not_in_contacts_action;
                case 8:
                    return receiving_reward_for_invites;
                case 9:
                    return cancel_low_balance_subscribe;
                case 10:
                    return block;
                case 11:
                    return confirm_low_balance_notif;
                case 12:
                    return decline_low_balance_notif;
                case 13:
                    return unblock;
                case 14:
                    return update_notification;
                case 15:
                    return advert_notification;
            }
            return null;
        }

        /**
         * Inverse of getTypeById: each of the fifteen constants has a case, so block gives 10; a
         * null argument throws NullPointerException when the switch reads it.
         */
        public static int getId(NotificationsTypes type) {
            switch (type) {
                case contact_installed_app:
                    return 1;
                case request_confirmation:
                    return 2;
                case undo_low_notif_contact:
                    return 3;
                case low_balance_notification:
                    return 4;
                case get_low_balance_notif:
                    return 5;
                case cancel_low_balance_notif:
                    return 6;
                case not_in_contacts_action:
                    return 7;
                case receiving_reward_for_invites:
                    return 8;
                case cancel_low_balance_subscribe:
                    return 9;
                case block:
                    return 10;
                case confirm_low_balance_notif:
                    return 11;
                case decline_low_balance_notif:
                    return 12;
                case unblock:
                    return 13;
                case update_notification:
                    return 14;
                case advert_notification:
                    return 15;
            }
            // Reached only by a constant with no case above, so a new constant needs a case here
            // and in getTypeById to round-trip.
            return -1;
        }
    }
}
