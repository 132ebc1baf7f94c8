/*
 * Declares twenty-one constants with no fields, constructors or methods, so each carries only its
 * name and an ordinal that follows declaration order.
 */
package com.solmeza.nozerobalance.model;

public enum ApiFunctions {
    GET_TICKET,
    SET_INFO,
    SET_CONTACTS,
    SET_BALANCE,
    LOG,
    SET_TRANSFERS,
    GET_INVITES,
    CHECK_EMAIL_CONFIRMATION,
    REQUEST_EMAIL_CONFIRMATION,
    SET_CONTACT_ALERT,
    SET_CONTACT_SUBSCRIBE,
    SET_CONTACT_BLOCK,
    GET_TEMPLATES,
    TOP_UP,
    SET_LOW_BALANCE,
    SET_ERROR,
    CONFIRM_EMAIL,
    SET_USSD_RESPONSE,
    SET_USSD,
    GET_TOPUP_INFO,
    DELETE_ACCOUNT
}
