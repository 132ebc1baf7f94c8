/*
 * Retrofit endpoint that POSTs a parameter map as the body to /ussd_api and returns the raw body.
 */
package com.solmeza.nozerobalance.controllers;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface APIService {
    @POST("/ussd_api")
    Call<ResponseBody> execute(@Body Map<String, Object> params);
}
