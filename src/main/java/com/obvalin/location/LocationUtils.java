package com.obvalin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.utility.Prefs;

/**
 * The device's last position: kept in {@link #LATITUDE} / {@link #LONGITUDE} and stored, so it
 * survives a restart. 0, 0 means none yet.
 */
public final class LocationUtils {

    private static final String LAST_LATITUDE = "location_last_latitude";
    private static final String LAST_LONGITUDE = "location_last_longitude";
    private static final String GOOD_LATITUDE = "location_good_latitude";
    private static final String GOOD_LONGITUDE = "location_good_longitude";
    /** A fix at least this accurate (metres) counts as good. */
    private static final float GOOD_ACCURACY_METRES = 50f;

    public static double LATITUDE = 0.0;
    public static double LONGITUDE = 0.0;

    private LocationUtils() {
    }

    /**
     * Loads the stored last position into LATITUDE / LONGITUDE.
     */
    public static void init(Context context) {
        LatLng last = getLastLatLng(context);
        LATITUDE = last.latitude;
        LONGITUDE = last.longitude;
    }

    public static void saveLocation(Context context, Location location) {
        LATITUDE = location.getLatitude();
        LONGITUDE = location.getLongitude();
        save(context, LAST_LATITUDE, LAST_LONGITUDE, location);
    }

    /**
     * Stores the fix as the last good one when its accuracy is unknown or within 50 metres.
     */
    public static void saveGoodLocation(Context context, Location location) {
        if (location.hasAccuracy() && location.getAccuracy() > GOOD_ACCURACY_METRES) return;
        save(context, GOOD_LATITUDE, GOOD_LONGITUDE, location);
    }

    /**
     * The stored last position, (0, 0) when there is none.
     */
    public static LatLng getLastLatLng(Context context) {
        Prefs prefs = Prefs.with(context);
        return new LatLng(Double.parseDouble(prefs.getString(LAST_LATITUDE, "0")),
                Double.parseDouble(prefs.getString(LAST_LONGITUDE, "0")));
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True for a fix that a mock-location app made.
     */
    public static boolean isMockLocation(Context context, Location location) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
    }

    private static void save(Context context, String latitudeKey, String longitudeKey, Location location) {
        Prefs prefs = Prefs.with(context);
        prefs.save(latitudeKey, Double.toString(location.getLatitude()));
        prefs.save(longitudeKey, Double.toString(location.getLongitude()));
    }
}
