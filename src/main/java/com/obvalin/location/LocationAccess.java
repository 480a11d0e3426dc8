package com.obvalin.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * Asks the user to turn location on.
 */
public final class LocationAccess {

    /** The location settings screen is opened with this request code. */
    public static final int REQUEST_LOCATION_SETTINGS = 502;

    private LocationAccess() {
    }

    /**
     * A dialog whose positive button opens the location settings for result (request code 502);
     * its negative button hands the activity a declined (RESULT_CANCELED) result for that request.
     * While one shows on the activity, no second one is added.
     */
    public static void showImproveAccuracyDialog(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Object shown = window.getTag(R.id.util_location_dialog);
        if (shown instanceof AlertDialog && ((AlertDialog) shown).isShowing()) return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(Restring.getString(activity, R.string.util_turn_on_location_text))
                .setPositiveButton(Restring.getString(activity, R.string.util_turn_on_text), (dialogInterface, which) ->
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS))
                .setNegativeButton(Restring.getString(activity, R.string.cancel_text), (dialogInterface, which) -> {
                    try {
                        activity.createPendingResult(REQUEST_LOCATION_SETTINGS, new Intent(), PendingIntent.FLAG_ONE_SHOT)
                                .send(Activity.RESULT_CANCELED);
                    } catch (PendingIntent.CanceledException ignored) {
                        // The activity is gone, so nobody waits for the answer.
                    }
                })
                .setCancelable(false)
                .show();
        window.setTag(R.id.util_location_dialog, dialog);
    }
}
