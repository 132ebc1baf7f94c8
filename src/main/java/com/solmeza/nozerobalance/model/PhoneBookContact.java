/*
 * Holds one phone-book contact with its numbers, emails, balance fields and a relationship status,
 * and orders contacts for display. The status is kept in one of two ways: an explicit value set
 * through setStatus, or a pending pair of relation codes that getStatus turns into a Type the next
 * time it is read. Gson annotations map the id, balance, currency and low-balance flag to JSON
 * keys. compareTo reads getStatus on both sides, so sorting also resolves any pending pair and
 * fills in missing names.
 */
package com.solmeza.nozerobalance.model;

import androidx.annotation.NonNull;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.MainApplication;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PhoneBookContact implements Comparable<PhoneBookContact> {
    @SerializedName("id")
    @Expose
    private long id;
    private String DISPLAY_NAME;

    @Expose
    private List<String> NUMBERS = new ArrayList<>();
    private List<String> EMAILS =  new ArrayList<>();
    private String contact_phone;

     /**
      * Starts as ALERT and stays the answer of getStatus until a complete relation pair or
      * setStatus replaces it.
      */
     private Type status = Type.ALERT;
     /**
      * -1 means no pending pair. Because contact_relation starts at 3, calling setRelation alone
      * is enough for getStatus to derive a status: setRelation(0) followed by getStatus gives
      * ALERTING.
      */
     private int relation  = -1;
    private int contact_relation = 3;

    public PhoneBookContact() {

    }

    @SerializedName("has_low_balance")
    private boolean isLowBalance = false;
    @SerializedName("balance")
    private double balance = 0;
    @SerializedName("currency")
    private String currency = "";

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public boolean isLowBalance() {
        return isLowBalance;
    }

    public void setLowBalance(boolean lowBalance) {
        isLowBalance = lowBalance;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public int getContact_relation() {
        return contact_relation;
    }

    public void setContact_relation(int contact_relation) {
        this.contact_relation = contact_relation;
    }

    /**
     * Keeps the caller's lists themselves rather than copies, so addNumber and addEmail change
     * those lists too.
     */
    public PhoneBookContact(long id, String DISPLAY_NAME, List<String> numbers, List<String> emails) {
        this.id = id;
        this.DISPLAY_NAME = DISPLAY_NAME;
        this.NUMBERS = numbers;
        this.EMAILS = emails;
    }

    /**
     * Copies field by field, but the number and email lists are shared rather than copied. The
     * relation pair is not carried over. pb.getStatus() resolves any pending pair on pb, clears it
     * there, and the result is stored here. The copy keeps relation at -1, so it returns that
     * status unchanged.
     */
    public PhoneBookContact(@NonNull PhoneBookContact pb) {
        this.id = pb.getID();
        this.DISPLAY_NAME = pb.getDisplayName();
        this.NUMBERS = pb.getNumbers();
        this.EMAILS = pb.getEmails();
        this.contact_phone = pb.getContactPhone();
        this.balance = pb.getBalance();
        this.isLowBalance = pb.isLowBalance;
        this.status = pb.getStatus();
        this.currency = pb.getCurrency();
    }

    public long getID() {
        return id;
    }

    public void setID(long ID) {
        id = ID;
    }

    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    public void setDisplayName(String DISPLAY_NAME) {
        this.DISPLAY_NAME = DISPLAY_NAME;
    }

    /**
     * Returns the live list, so changes made through it show up in this contact.
     */
    public List<String> getNumbers() {
        return NUMBERS;
    }

    public void addNumber(String number) {
        NUMBERS.add(number);
    }

    /**
     * Unlike the constructor, this takes a copy, so later changes to mNumbers don't reach this
     * contact.
     */
    public void setNumbers(List<String> mNumbers) {
        NUMBERS = new ArrayList<>(mNumbers);
    }


    public List<String> getEmails() {
        return EMAILS;
    }

    public void addEmail(String email) {
        EMAILS.add(email);
    }

    public String getContactPhone() {
        return contact_phone;
    }

    public void setContactPhone(String contact_phone) {
        this.contact_phone = contact_phone;
    }


    /**
     * Clears both relation codes first so that the next getStatus does not overwrite the explicit
     * value. An index outside 0 to 17 stores null, because getByPosition returns null for it.
     */
    public void setStatus(int i) {
        relation = -1;
        contact_relation = -1;
        status = Type.getByPosition(i);
    }

    // Derives the status from the pending relation pair once, then clears the pair.
    public Type getStatus() {
        // Both codes must be set. A pair with no matching case, such as relation 7 with
        // contact_relation 6, leaves the earlier status in place but is still cleared.
        if (relation != -1 && contact_relation != -1){
            // relation picks the outer case and contact_relation the inner one. Relation 3 with
            // contact_relation 7 gives PENDING; the reverse, 7 with 3, gives REQUEST_CONFIRMATION.
            switch (relation){
                case 7: {
                    switch (contact_relation){
                        case 0:{
                            status = Type.PENDING_ALERT;
                            break;
                        }
                        case 3:{
                            status = Type.REQUEST_CONFIRMATION;
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    switch (contact_relation){
                        case 0:{
                            status = Type.RECEIVING_ALERTS;
                            break;
                        }
                        case 3:{
                            status = Type.ALERT;
                            break;
                        }
                        case 6:{
                            status = Type.FULL_BLOCKED;
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    switch (contact_relation){
                        case 7:{
                            status = Type.PENDING;
                            break;
                        }
                        case 0:{
                            status = Type.RECEIVING_ALERTS;
                            break;
                        }
                        case 3:{
                            status = Type.ALERT;
                            break;
                        }
                        case 6:{
                            status = Type.DECLINE_ALERTING;
                            break;
                        }
                        case 2:{
                            status = Type.IGNORE_ALERTING;
                            break;
                        }
                    }
                    break;
                }
                case 0: {
                    switch (contact_relation){
                        case 7:{
                            status = Type.PENDING_SUBSCRIBE;
                            break;
                        }
                        case 0:{
                            status = Type.FULL_CONNECTION;
                            break;
                        }
                        case 3:{
                            status = Type.ALERTING;
                            break;
                        }
                        case 6:{
                            status = Type.ALERTING_DECLINE;
                            break;
                        }
                        case 2:{
                            status = Type.ALERTING_BLOCK;
                            break;
                        }
                    }
                    break;
                }
                // A contact_relation of 3 and one of 2 both give BLOCKED here.
                case 2:{
                    switch (contact_relation){
                        case 0:{
                            status = Type.BLOCK_ALERTING;
                            break;
                        }
                        case 3:{
                            status = Type.BLOCKED;
                            break;
                        }
                        case 2:{
                            status = Type.BLOCKED;
                            break;
                        }
                    }
                    break;
                }
            }
            // Once both are -1, a new derivation needs both setters called again, because
            // contact_relation no longer falls back to 3.
            contact_relation = -1;
            relation = -1;
        }

        return status;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof PhoneBookContact)) {
            return false;
        }
        PhoneBookContact phoneBookContact = (PhoneBookContact) obj;
        // Equality rests on name and id only; numbers, emails and status are ignored. Two contacts
        // with null names and the same id are equal.
        boolean isEqual = Objects.equals(getDisplayName(), phoneBookContact.getDisplayName())&&(getID() == phoneBookContact.getID());
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal contacts hash alike.
        return Objects.hash(getDisplayName(), getID());
    }

    @Override
    public String toString() {
        String name = DISPLAY_NAME;
            // Appends each number after a space: the name "Home" with numbers 111 and 222 gives
            // "Home 111 222". A null name prints as "null".
            for (String phone : NUMBERS) name += " " + phone;

        return name;
    }

    @Override
    public int compareTo(@NonNull PhoneBookContact phoneBookContact) {
        // A missing name is replaced on both objects, and for good: the placeholder string is
        // stored through setDisplayName.
        if (getDisplayName() == null) setDisplayName(MainApplication.getInstance().getApplicationContext().getResources().getString(R.string.no_name_contact));
        if (phoneBookContact.getDisplayName() == null) phoneBookContact.setDisplayName(MainApplication.getInstance().getApplicationContext().getResources().getString(R.string.no_name_contact));
        // The base order is by name and is case-sensitive, because String.compareTo compares char
        // values.
        int result = getDisplayName().compareTo(phoneBookContact.getDisplayName());
        // INVITE contacts sort after all others. A pair of INVITE contacts, or a pair of
        // non-INVITE contacts, falls back to name order. For example, an INVITE contact named A
        // still sorts after a non-INVITE contact named Z. Id plays no part in the ordering.
        if (getStatus().equals(Type.INVITE) || phoneBookContact.getStatus().equals(Type.INVITE)){
            if(getStatus().equals(Type.INVITE) && !phoneBookContact.getStatus().equals(Type.INVITE)){
                return 1;
            }else if (!getStatus().equals(Type.INVITE) && phoneBookContact.getStatus().equals(Type.INVITE)){
                return -1;
            }else return result;
        } else return result;
    }

    /**
     * Each constant's position equals its declaration index, and getByPosition maps 0 to 17 back
     * to the constants. Adding a constant needs a matching case there.
     */
    public enum Type implements Serializable {
        INVITE(0), ALERT(1), PENDING(2), ALERTING(3), DECLINE_ALERTING(4), IGNORE_ALERTING(5), REQUEST_CONFIRMATION(6), RECEIVING_ALERTS(7), BLOCKED(8), PENDING_ALERT(9), PENDING_SUBSCRIBE(10), FULL_CONNECTION(11), ALERTING_DECLINE(12), ALERTING_BLOCK(13), BLOCK_ALERTING(14), CANCEL_ALERTING(15), CANCEL_RECEIVING(16), FULL_BLOCKED(17);
        private int position;

        Type(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        /**
         * Returns null for any number outside 0 to 17.
         */
        public static Type getByPosition(int i) {
            switch (i) {
                case 0: return INVITE;
                case 1: return ALERT;
                case 2: return PENDING;
                case 3: return ALERTING;
                case 4: return DECLINE_ALERTING;
                case 5: return IGNORE_ALERTING;
                case 6: return REQUEST_CONFIRMATION;
                case 7: return RECEIVING_ALERTS;
                case 8: return BLOCKED;
                case 9: return PENDING_ALERT;
                case 10: return PENDING_SUBSCRIBE;
                case 11: return FULL_CONNECTION;
                case 12: return ALERTING_DECLINE;
                case 13: return ALERTING_BLOCK;
                case 14: return BLOCK_ALERTING;
                case 15: return CANCEL_ALERTING;
                case 16: return CANCEL_RECEIVING;
                case 17: return FULL_BLOCKED;
            }
            return null;
        }
        /**
         * Returns the constant's name, for example "FULL_BLOCKED".
         */
        public String getStatus(){
            return name();
        }
    }

    public enum Action {INVITE, SEND_REQUEST, ACCEPT_REQUEST, DECLINE_REQUEST, IGNORE_REQUEST, CANCEL_ALERTING, CANCEL_RECEIVING, UNBLOCK, TRANSFER}
}
