package com.obvalin.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.R;

/**
 * Opens and closes screens with the app's slide animations.
 */
public final class Transition {

    private Transition() {
    }

    public static void startActivity(Activity activity, Class<?> target) {
        if (activity == null) return;
        activity.startActivity(new Intent(activity, target));
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Starts the target with the extras; finishes the current screen when finishCurrent is true.
     */
    public static void transit(Activity activity, Class<?> target, boolean finishCurrent, Bundle extras) {
        Intent intent = new Intent(activity, target);
        if (extras != null) intent.putExtras(extras);
        activity.startActivity(intent);
        if (finishCurrent) activity.finish();
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public static void transitForResult(Activity activity, Class<?> target, int requestCode, Bundle extras) {
        Intent intent = new Intent(activity, target);
        if (extras != null) intent.putExtras(extras);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Finishes the activity (keeping any result already set) with the backward animation.
     */
    public static void exit(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
