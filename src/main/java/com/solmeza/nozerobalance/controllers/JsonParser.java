/*
 * Turns a JSON reply from the server into the response class that belongs to the API function
 * called, through one shared Gson instance. A caller passes the ApiFunctions value and the raw
 * string, gets back a StandardResponse and casts it to the class that matches that function.
 * Functions not listed in the switch are read as a plain StandardResponse.
 */
package com.solmeza.nozerobalance.controllers;

import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Responses.CheckEmailConfirmationResponse;
import com.solmeza.nozerobalance.model.Responses.GetDeleteAccountResponse;
import com.solmeza.nozerobalance.model.Responses.GetInvitesResponse;
import com.solmeza.nozerobalance.model.Responses.GetTemplatesResponse;
import com.solmeza.nozerobalance.model.Responses.GetTicketResponse;
import com.solmeza.nozerobalance.model.Responses.GetTopupInfoResponse;
import com.solmeza.nozerobalance.model.Responses.LogResponse;
import com.solmeza.nozerobalance.model.Responses.RequestEmailConfirmationResponse;
import com.solmeza.nozerobalance.model.Responses.SetBalanceResponse;
import com.solmeza.nozerobalance.model.Responses.SetContactsResponse;
import com.solmeza.nozerobalance.model.Responses.SetInfoResponse;
import com.solmeza.nozerobalance.model.Responses.SetTransfersResponse;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.google.gson.Gson;

/**
 * Class for getting objects from json string
 */
public class JsonParser {
    private Gson gson;
    private static JsonParser sInstance;

    private JsonParser() {
        gson = new Gson();
    }

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static JsonParser getInstance() {
        if (sInstance == null) {
            sInstance = new JsonParser();
        }

        return sInstance;
    }

    /**
     * Returns null when the JSON cannot be parsed, because any exception is caught and response
     * keeps its starting value; a null json string also gives null from Gson.
     */
    public StandardResponse restoreObject(ApiFunctions func, String json) {
        StandardResponse response = null;
        try {
            switch (func) {
                case GET_TICKET:
                    response = gson.fromJson(json, GetTicketResponse.class);
                    break;
                case SET_INFO:
                    response = gson.fromJson(json, SetInfoResponse.class);
                    break;
                case SET_CONTACTS:
                    response = gson.fromJson(json, SetContactsResponse.class);
                    break;
                case SET_BALANCE:
                    response = gson.fromJson(json, SetBalanceResponse.class);
                    break;
                case SET_TRANSFERS:
                    response = gson.fromJson(json, SetTransfersResponse.class);
                    break;
                case LOG:
                    response = gson.fromJson(json, LogResponse.class);
                    break;
                case GET_INVITES:
                    response = gson.fromJson(json, GetInvitesResponse.class);
                    break;
                case CHECK_EMAIL_CONFIRMATION:
                    response = gson.fromJson(json, CheckEmailConfirmationResponse.class);
                    break;
                case REQUEST_EMAIL_CONFIRMATION:
                    response = gson.fromJson(json, RequestEmailConfirmationResponse.class);
                    break;
                case GET_TEMPLATES:
                    response = gson.fromJson(json, GetTemplatesResponse.class);
                    break;
                case GET_TOPUP_INFO:
                    response = gson.fromJson(json, GetTopupInfoResponse.class);
                    break;
                case DELETE_ACCOUNT:
                    response = gson.fromJson(json, GetDeleteAccountResponse.class);
                    break;
                default:
                    response = gson.fromJson(json, StandardResponse.class);
            }
        } catch (Exception e) {
        }

        return response;
    }
}
