package com.solmeza.nozerobalance.controllers;

import android.os.AsyncTask;

import com.solmeza.nozerobalance.fragments.SearchMenuListener;
import com.solmeza.nozerobalance.model.PhoneBookContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Merges the phone book with the server's answer to the contacts upload, off the main thread,
 * and hands the list to the listener on the main thread together with the invitation price.
 * Members (app users) keep their name and numbers from the phone book and take the relation,
 * balance and currency the server sent; not-invited contacts become INVITE entries. Phone book
 * entries in neither list (already invited) are left out.
 */
public class FillInvitationContacts extends AsyncTask<Void, Void, List<PhoneBookContact>> {

    private SearchMenuListener mListener;
    private Map<Long, PhoneBookContact> mPhoneBook;
    private List<PhoneBookContact> mMembers;
    private List<PhoneBookContact> mNotInvited;
    private int mPrice;

    public FillInvitationContacts(SearchMenuListener listener, Map<Long, PhoneBookContact> phoneBook,
                                  List<PhoneBookContact> members, List<PhoneBookContact> notInvited,
                                  int price) {
        mListener = listener;
        mPhoneBook = phoneBook;
        mMembers = members;
        mNotInvited = notInvited;
        mPrice = price;
    }

    @Override
    protected List<PhoneBookContact> doInBackground(Void... params) {
        List<PhoneBookContact> contacts = new ArrayList<>();

        // The server answers with the ids of the uploaded map, so each one is looked up there.
        if (mMembers != null) {
            for (PhoneBookContact member : mMembers) {
                PhoneBookContact pbContact = mPhoneBook.get(member.getID());
                if (pbContact != null) {
                    PhoneBookContact contact = new PhoneBookContact(pbContact);
                    // getStatus derives the status from the relation pair the server sent.
                    contact.setStatus(member.getStatus().getPosition());
                    contact.setBalance(member.getBalance());
                    contact.setLowBalance(member.isLowBalance());
                    contact.setCurrency(member.getCurrency());
                    contacts.add(contact);
                }
            }
        }

        if (mNotInvited != null) {
            for (PhoneBookContact notInvited : mNotInvited) {
                PhoneBookContact pbContact = mPhoneBook.get(notInvited.getID());
                if (pbContact != null) {
                    PhoneBookContact contact = new PhoneBookContact(pbContact);
                    contact.setStatus(PhoneBookContact.Type.INVITE.getPosition());
                    contacts.add(contact);
                }
            }
        }

        return contacts;
    }

    @Override
    protected void onPostExecute(List<PhoneBookContact> contacts) {
        mListener.showContacts(contacts, mPrice);
    }
}
