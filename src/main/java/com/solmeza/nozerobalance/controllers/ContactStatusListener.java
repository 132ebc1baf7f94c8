/*
 * Callback the contact adapter uses to report a contact and its action.
 */
package com.solmeza.nozerobalance.controllers;

import com.solmeza.nozerobalance.model.PhoneBookContact;

public interface ContactStatusListener {
    void contactStatusChanged(PhoneBookContact contact, PhoneBookContact.Action status);
}
