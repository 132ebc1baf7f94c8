/*
 * Callback with one method that receives phone-book contacts in a map keyed by Long.
 */
package com.solmeza.nozerobalance.model;

import java.util.Map;

public interface AsyncContactsResponse {
    void processGettingContactsFinish(Map<Long, PhoneBookContact> phoneBookContacts);
}
