/*
 * Declares what a contacts presenter offers: loading contacts, saved credits and invitation
 * statistics, changing or updating a contact's invitation status, sharing an invitation, and
 * resending a request with its parameters.
 */
package com.solmeza.nozerobalance.controllers.presenter;

import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.PhoneBookContact;

import java.util.Map;

public interface ContactsPresenter {

    void loadData();

    void onContactStatusChanged(PhoneBookContact contact, PhoneBookContact.Action action);

    void updateContactStatus(long contactId, int invitationType, boolean isLowBalance, double balance);

    void shareInvitation();

    void loadInvitationStatistics();

    void resendRequest(ApiFunctions apiFunction, Map<String, Object> param);

    void loadSavedCredits();
}
