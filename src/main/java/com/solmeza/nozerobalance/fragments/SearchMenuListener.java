package com.solmeza.nozerobalance.fragments;

import com.solmeza.nozerobalance.model.PhoneBookContact;

import java.util.List;

/**
 * Search menu interface
 */
public interface SearchMenuListener {
    public void open();

    public void close();

    public void textChanged(String text);

    /**
     * Hands over a contact list to display, together with the installation price.
     */
    void showContacts(List<PhoneBookContact> contacts, int installationPrice);
}
