package com.solmeza.nozerobalance.model.Responses;

import com.google.gson.annotations.SerializedName;

/**
 * Base of every server reply: the status code, "0" on success or a ConnectionError code such as
 * "M000". A reply for a function without its own class is parsed into this class itself.
 */
public class StandardResponse {

    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "status: " + status;
    }

    /**
     * A reply without a status counts as no reply.
     */
    public boolean isEmpty() {
        return status == null || status.isEmpty();
    }
}
