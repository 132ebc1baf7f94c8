/*
 * Callback receiving either a message text or an error text.
 */
package com.solmeza.nozerobalance.model;

public interface UssdMessageListener {
    void onMessageReceive(String message);

    void onErrorReceive(String message);
}
