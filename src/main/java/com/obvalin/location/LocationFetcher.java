package com.obvalin.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Location updates from the device's GPS and network providers, delivered on the main thread.
 * Updates start on construction; {@link #destroy()} stops them and {@link #connect()} starts them
 * again.
 */
public class LocationFetcher {

    private final LocationManager locationManager;
    private final Context context;
    private final long intervalMillis;
    private final int type;
    private final OnLocationChangedListener listener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location, type);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * @param type handed back with every location, so the listener knows which fetcher sent it
     */
    public LocationFetcher(Context context, long intervalMillis, int type, OnLocationChangedListener listener) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.intervalMillis = intervalMillis;
        this.type = type;
        this.listener = listener;
        connect();
    }

    /**
     * Starts (or restarts) updates; does nothing without a location permission. GPS needs the fine
     * location permission, the network provider either one.
     */
    public void connect() {
        boolean fine = isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!fine && !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) return;
        locationManager.removeUpdates(locationListener);
        List<String> providers = locationManager.getAllProviders();
        if (fine && providers.contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, 0f, locationListener, Looper.getMainLooper());
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMillis, 0f, locationListener, Looper.getMainLooper());
        }
    }

    public void destroy() {
        locationManager.removeUpdates(locationListener);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public interface OnLocationChangedListener {
        void onLocationChanged(Location location, int type);
    }
}
