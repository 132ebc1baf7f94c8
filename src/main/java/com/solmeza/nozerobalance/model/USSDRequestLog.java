package com.solmeza.nozerobalance.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One dialled USSD code and what came back, kept in the ussd_request_log table and uploaded with
 * set_ussd_response. Only the @Expose fields are uploaded, as
 * {"code": String, "response": String, "success": boolean, "type": int, "date": long ms};
 * type is the ordinal of the TypeRequest that dialled it. The local id stays on the device.
 */
public class USSDRequestLog {

    private long id;

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("response")
    private String response;

    @Expose
    @SerializedName("success")
    private boolean success;

    @Expose
    @SerializedName("type")
    private int type;

    @Expose
    @SerializedName("date")
    private long date;

    /**
     * A request being dialled now: no response yet, not successful.
     */
    public USSDRequestLog(String code, int type) {
        this(code, null, false, type, System.currentTimeMillis());
    }

    public USSDRequestLog(String code, String response, boolean success, int type, long date) {
        this.code = code;
        this.response = response;
        this.success = success;
        this.type = type;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }
}
