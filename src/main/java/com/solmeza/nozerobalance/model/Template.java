package com.solmeza.nozerobalance.model;

import com.google.gson.annotations.SerializedName;

/**
 * A message template the server sends with the ticket and on request. type 1 is the SMS
 * invitation, whose message is a format string taking the user's number and then the install
 * reference.
 */
public class Template {

    /**
     * Bare language code, e.g. "en".
     */
    @SerializedName("language")
    private String language;

    @SerializedName("type")
    private int type;

    @SerializedName("message")
    private String message;

    public String getLanguage() {
        return language;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "language: " + language + ", type: " + type + ", message: " + message;
    }
}
