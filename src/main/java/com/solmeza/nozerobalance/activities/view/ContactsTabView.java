/*
 * Callbacks a contacts tab implements so its logic can toggle loading, search and contact
 * refreshes, show credit balance, dialogs and pages, and report failed server calls. Through
 * ContactStatusListener it also receives contact status updates.
 */
package com.solmeza.nozerobalance.activities.view;

import com.solmeza.nozerobalance.controllers.ContactStatusListener;
import com.solmeza.nozerobalance.model.ApiFunctions;

import java.util.Map;

public interface ContactsTabView extends ContactStatusListener {
    void showLoadingProgress();
    void hideLoadingProgress();
    void collapseSearch();
    void refreshContacts();
    void showCreditBalance(int balance);
    void addPhoneNumber();
    void showLowBalanceDialog();
    void showConnects();
    /**
     * Both error callbacks receive the failed ApiFunctions value and its parameter map, so the
     * handler knows which call failed and with what arguments.
     */
    void showNoInternetError(ApiFunctions apiFunction, Map<String, Object> params);
    void showServerError(ApiFunctions apiFunction, Map<String, Object> params);
    void showTopUpPage();
    void showShareInvitation(String message, String signature);
}
