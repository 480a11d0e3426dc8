/*
 * Wraps an androidx alert dialog that back and outside touches cannot close, built by a fluent
 * Builder with a message and two buttons. The purpose and backpack set on the Builder are captured
 * when the dialog is built. They go unchanged to whichever listener method matches the tapped
 * button, so one screen can route several dialogs through one listener. Texts can be given as
 * strings or as resource ids resolved through Restring.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.os.Bundle;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * A message with a positive and a negative button. Either button closes the dialog and reports
 * the purpose and the backpack to the listener; the backpack is never null.
 */
public class OptionsDialog {

    public interface Listener {
        void performPositiveAction(int purpose, Bundle backpack);

        void performNegativeAction(int purpose, Bundle backpack);
    }

    private final Activity activity;
    private final androidx.appcompat.app.AlertDialog dialog;

    private OptionsDialog(Builder builder) {
        activity = builder.activity;
        final Listener listener = builder.listener;
        // Copied into finals at build time for the click lambdas; later changes to the Builder do
        // not reach this dialog.
        final int purpose = builder.purpose;
        final Bundle backpack = builder.backpack;
        dialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setMessage(builder.message)
                .setPositiveButton(builder.positiveButton, (dialogInterface, which) -> {
                    // With no listener set, either button only closes the dialog.
                    if (listener != null) listener.performPositiveAction(purpose, backpack);
                })
                .setNegativeButton(builder.negativeButton, (dialogInterface, which) -> {
                    if (listener != null) listener.performNegativeAction(purpose, backpack);
                })
                .setCancelable(false)
                .create();
    }

    public void show() {
        // Does nothing while the activity is finishing, so no dialog window is added to a closing
        // screen.
        if (!activity.isFinishing()) dialog.show();
    }

    public static class Builder {
        private final Activity activity;
        private String message;
        private String positiveButton;
        private String negativeButton;
        /**
         * Stays 0 unless purpose(...) is called.
         */
        private int purpose;
        private Bundle backpack = new Bundle();
        private Listener listener;

        /**
         * Without button texts the dialog shows OK and Cancel.
         */
        public Builder(Activity activity) {
            this.activity = activity;
            positiveButton = Restring.getString(activity, R.string.ui_ok_text);
            negativeButton = Restring.getString(activity, R.string.cancel_text);
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * The id is resolved immediately, in the language Restring has loaded at this call.
         */
        public Builder message(int messageId) {
            return message(Restring.getString(activity, messageId));
        }

        public Builder positiveButton(String text) {
            positiveButton = text;
            return this;
        }

        public Builder positiveButton(int textId) {
            return positiveButton(Restring.getString(activity, textId));
        }

        public Builder negativeButton(String text) {
            negativeButton = text;
            return this;
        }

        public Builder negativeButton(int textId) {
            return negativeButton(Restring.getString(activity, textId));
        }

        public Builder purpose(int purpose) {
            this.purpose = purpose;
            return this;
        }

        /**
         * A null backpack keeps the empty one, so listeners always receive a Bundle.
         */
        public Builder backpack(Bundle backpack) {
            if (backpack != null) this.backpack = backpack;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each build makes a new dialog. Dialogs built from the same Builder share one backpack
         * Bundle instance.
         */
        public OptionsDialog build() {
            return new OptionsDialog(this);
        }
    }
}
