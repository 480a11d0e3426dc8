package com.obvalin.metering.utils;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.R;
import com.obvalin.utility.apis.ApiCallBack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MapUtils {

    private MapUtils() {
    }

    /**
     * Looks up the address of the position with the device's geocoder on a background thread and
     * hands it (its lines joined with ", ") or a failure message to the callback on the main thread.
     */
    public static void getGAPIAddress(Activity activity, LatLng latLng, ApiCallBack<String> callBack) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        String notFound = activity.getString(R.string.util_address_not_found_text);
        if (latLng == null || !Geocoder.isPresent()) {
            mainThread.post(() -> callBack.onFailure(notFound));
            return;
        }
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        new Thread(() -> {
            Runnable delivery;
            try {
                String address = addressText(geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1));
                delivery = address.isEmpty() ? () -> callBack.onFailure(notFound) : () -> callBack.onDataObtained(address);
            } catch (IOException | IllegalArgumentException e) {
                delivery = () -> callBack.onFailure(notFound);
            }
            mainThread.post(delivery);
        }).start();
    }

    /**
     * The first address's lines joined with ", "; "" when there is none.
     */
    private static String addressText(List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) return "";
        Address address = addresses.get(0);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (!TextUtils.isEmpty(address.getAddressLine(i))) lines.add(address.getAddressLine(i));
        }
        return TextUtils.join(", ", lines);
    }
}
