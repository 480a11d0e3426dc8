/*
 * Wraps an androidx alert dialog built once from a Builder, with a message, a single button (OK by
 * default) and an optional listener. Back and outside touches do not close it. A tap on the button
 * reports purpose 0 and a newly created empty Bundle.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.os.Bundle;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * A message with a single button. The button closes the dialog and then calls the listener.
 */
public class AlertDialog {

    public interface Listener {
        void performPostAlertAction(int purpose, Bundle backpack);
    }

    private final Activity activity;
    private final androidx.appcompat.app.AlertDialog dialog;

    private AlertDialog(Builder builder) {
        activity = builder.activity;
        final Listener listener = builder.listener;
        dialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setMessage(builder.message)
                .setPositiveButton(builder.button, (dialogInterface, which) -> {
                    // Purpose and Bundle are the same on every tap, so a listener shared by
                    // several alerts cannot tell them apart by these arguments.
                    if (listener != null) listener.performPostAlertAction(0, new Bundle());
                })
                .setCancelable(false)
                .create();
    }

    public void show() {
        // Nothing is shown while the activity is finishing, so no dialog window is added to a
        // screen that is closing.
        if (!activity.isFinishing()) dialog.show();
    }

    public static class Builder {
        private final Activity activity;
        private String message;
        private String button;
        private Listener listener;

        /**
         * Without a button text the button reads OK.
         */
        public Builder(Activity activity) {
            this.activity = activity;
            // The default text is resolved through Restring when the Builder is created; calling
            // button(...) later replaces it.
            button = Restring.getString(activity, R.string.ui_ok_text);
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder button(String text) {
            button = text;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public AlertDialog build() {
            return new AlertDialog(this);
        }
    }
}
