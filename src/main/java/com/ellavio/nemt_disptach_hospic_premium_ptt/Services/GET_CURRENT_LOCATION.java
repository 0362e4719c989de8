/*
 * Takes a one-time snapshot of the last known position when constructed, preferring GPS and
 * falling back to the network provider; it never asks for updates. If neither provider has a fix,
 * both coordinates stay at 0.0.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GET_CURRENT_LOCATION {

    private double latitude;
    private double longitude;

    /**
     * The annotation only silences lint. Without location permission granted, getLastKnownLocation
     * throws a SecurityException.
     */
    @SuppressLint("MissingPermission")
    public GET_CURRENT_LOCATION(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
