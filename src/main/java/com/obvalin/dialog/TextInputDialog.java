/*
 * Inflates a layout with one EditText, sets its hint, and places it in an androidx alert dialog
 * with two buttons that back and outside touches cannot close. On either tap, the current text is
 * copied into a new Bundle and reported with purpose 0. The listener tells the two outcomes apart
 * only by which of its methods is called.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * A text field with a positive and a negative button. Either button closes the dialog; the
 * listener receives the typed text in the backpack under KEY_INPUTTED_TEXT.
 */
public class TextInputDialog {

    public static final String KEY_INPUTTED_TEXT = "inputted_text";

    public interface Listener {
        void performPositiveAction(int purpose, Bundle backpack);

        void performNegativeAction(int purpose, Bundle backpack);
    }

    private final Activity activity;
    private final androidx.appcompat.app.AlertDialog dialog;

    private TextInputDialog(Builder builder) {
        activity = builder.activity;
        final Listener listener = builder.listener;
        // The parent is null because the view is attached by the dialog later, so layout params on
        // the XML root are not applied.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_text_input, null);
        // dialog_text_input must contain etDialogInput; otherwise findViewById returns null and
        // setHint throws.
        final EditText etInput = view.findViewById(R.id.etDialogInput);
        etInput.setHint(builder.hint);
        dialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(builder.positiveButton, (dialogInterface, which) -> {
                    // The text is read at the moment of the tap, not when the dialog is built.
                    if (listener != null) listener.performPositiveAction(0, backpack(etInput));
                })
                .setNegativeButton(builder.negativeButton, (dialogInterface, which) -> {
                    if (listener != null) listener.performNegativeAction(0, backpack(etInput));
                })
                .setCancelable(false)
                .create();
    }

    private static Bundle backpack(EditText etInput) {
        Bundle backpack = new Bundle();
        // An untouched field gives an empty string here rather than null.
        backpack.putString(KEY_INPUTTED_TEXT, etInput.getText().toString());
        return backpack;
    }

    public void show() {
        // Does nothing while the activity is finishing, so no window is added to a closing screen.
        if (!activity.isFinishing()) dialog.show();
    }

    public static class Builder {
        private final Activity activity;
        private String hint;
        private String positiveButton;
        private String negativeButton;
        private Listener listener;

        /**
         * Without button texts the dialog shows OK and Cancel.
         */
        public Builder(Activity activity) {
            this.activity = activity;
            positiveButton = Restring.getString(activity, R.string.ui_ok_text);
            negativeButton = Restring.getString(activity, R.string.cancel_text);
        }

        /**
         * A null hint leaves the field without hint text.
         */
        public Builder hint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder positiveButton(String text) {
            positiveButton = text;
            return this;
        }

        public Builder negativeButton(String text) {
            negativeButton = text;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public TextInputDialog build() {
            return new TextInputDialog(this);
        }
    }
}
