/*
 * Contact-list callbacks: run a search, filter contacts with an installation price, and refresh
 * one contact at its list position.
 */
package com.solmeza.nozerobalance.activities.view;

import com.solmeza.nozerobalance.model.PhoneBookContact;

import java.util.List;

public interface ContactsView {
    void search(String query);
    void filterContacts(List<PhoneBookContact> contacts, int installationPrice);
    void updateContact(PhoneBookContact contact, int contactPosition);
}
