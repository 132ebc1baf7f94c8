/*
 * Obtains one device location through the Google Play services fused location provider and reports
 * it to the server. initSendLocation builds a GoogleApiClient and connects it; onConnected
 * requests low-power updates; onLocationChanged stores the fix, sends its longitude and latitude
 * with the stored ticket through the API client's setInfo call, removes the update request and
 * disconnects. Each server outcome the response listener overrides also disconnects, and a ticket
 * timeout resends the last stored location when the ticket has changed in the meantime.
 */
package com.solmeza.nozerobalance.controllers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = LocationManager.class.getSimpleName();
    private GoogleApiClient mGoogleApiClient;
    private Context mContext;
    private Utils mUtils;
    /**
     * Ticket read for the most recent send; the timeout callback compares it with the current
     * ticket to decide whether to resend.
     */
    private String mTicket;
    /**
     * Latest fix from onLocationChanged, reused when a send is retried after a ticket timeout.
     */
    private Location mLocation;

    /**
     * Registers this object for connection, failure and location callbacks, so nothing arrives
     * until connect is called in initSendLocation.
     */
    private synchronized void buildGoogleApiClient(Context context) {
        mUtils.d(TAG + " buildGoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    public LocationManager(Context context) {
        mContext = context;
        mUtils = Utils.getInstance(context);
    }

    /**
     * Each call builds a fresh client that replaces any earlier one held in mGoogleApiClient; the
     * outcome arrives asynchronously in onConnected or onConnectionFailed.
     */
    public void initSendLocation() {
        buildGoogleApiClient(mContext);
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    private void sendSetInfo(Location loc) {
        // The ticket is re-read on every send, so a retry picks up a ticket that was refreshed
        // elsewhere.
        mTicket = (String) DataProvider.getInstance(mContext).getParam(DataProvider.Params.TICKET);
        // Nothing is sent without a location or with an empty ticket.
        if (loc == null || mTicket.isEmpty()) {
            return;
        }
        // Coordinates are narrowed to float, so precision beyond about seven significant digits is
        // lost.
        Map<String, Object> data = new LinkedHashMap<>(2);
        data.put("longitude", (float) loc.getLongitude());
        data.put("latitude", (float) loc.getLatitude());

        APIClientBuilder.build(mContext).setInfo(mTicket, data, new OnResponseListenerImpl() {
            @Override
            public void onResponse(ApiFunctions function, StandardResponse response) {
                disconnect();
            }

            @Override
            public void onNoConnection(ApiFunctions api, Map<String, Object> params) {
                disconnect();
            }

            @Override
            public void onTicketTimeout(ApiFunctions function, Map<String, Object> oldParams) {
                // A resend is attempted only when the stored ticket differs from the current one,
                // so a retry with the same expired ticket is not repeated.
                if (!mTicket.equals(DataProvider.getInstance(mContext).getParam(DataProvider.Params.TICKET))) {
                    sendSetInfo(mLocation);
                }
                disconnect();
            }

            @Override
            public void onUpdateApp(ApiFunctions function) {
                disconnect();
            }

            @Override
            public void onBlacklist(ApiFunctions api) {
                disconnect();
            }

            @Override
            public void onServerError(ApiFunctions function, Map<String, Object> oldParams) {
                disconnect();
            }

            @Override
            public void onUnsupportedOperator(ApiFunctions function, StandardResponse response) {
                disconnect();
            }
        });
    }

    /**
     * The null check covers a failure callback arriving before a client exists; this is reached
     * from several paths, including after onLocationChanged has already disconnected.
     */
    private void disconnect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    public void onConnected(@Nullable Bundle connectionHint) throws SecurityException {

        // The last known location is only logged; the value sent always comes from
        // onLocationChanged.
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        mUtils.d(TAG + " onConnected location = " + location);

        startLocationUpdates();
    }

    private void startLocationUpdates() throws SecurityException {
        // Low-power priority asks for coarse fixes; only the first delivered fix is used while
        // connected, because onLocationChanged removes the request.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(2000);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    public void onConnectionSuspended(int cause) {
        mUtils.d(TAG + " onConnectionSuspended");
    }

    public void onConnectionFailed(@NonNull ConnectionResult result) {
        mUtils.d(TAG + " onConnectionFailed");
        disconnect();
    }

    public void onLocationChanged(Location location) {
        mLocation = location;
        mUtils.d(TAG + " onLocationChanged location = " + location);
        // Only a connected client sends and removes updates; in every case the client is
        // disconnected afterwards, so at most one fix is handled per connection.
        if (mGoogleApiClient.isConnected()) {
            sendSetInfo(location);
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        disconnect();
    }
}
