package com.obvalin.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;

import java.io.File;
import java.util.Locale;

/**
 * Text, field, keyboard, message and device helpers. Null views are skipped.
 */
public final class Utils {

    /** snackBar types */
    private static final int ERROR = 0;
    private static final int SUCCESS = 1;
    private static final int INFO = 2;

    /** Taps closer together than this are ignored by {@link #isClickable()}. */
    private static final long CLICK_INTERVAL_MILLIS = 500;
    private static long lastClickTime = -CLICK_INTERVAL_MILLIS;

    private Utils() {
    }

    /**
     * Shows the message at the bottom of the view's screen: type 0 error (red), 1 success (green),
     * 2 information (default colours).
     */
    public static void snackBar(Activity activity, String message, View view, int type) {
        if (activity == null) return;
        if (view == null) view = activity.findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(view, message == null ? "" : message, Snackbar.LENGTH_LONG);
        if (type == ERROR) {
            snackbar.setBackgroundTint(ContextCompat.getColor(activity, R.color.snackbar_bg_color_error));
        } else if (type == SUCCESS) {
            snackbar.setBackgroundTint(ContextCompat.getColor(activity, R.color.snackbar_bg_color_success));
        }
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        if (textView != null) textView.setMaxLines(3);
        snackbar.show();
    }

    /**
     * Shows the message on the activity's root view (rlParent).
     */
    public static void snackBar(Activity activity, String message, int type) {
        if (activity == null) return;
        snackBar(activity, message, activity.findViewById(R.id.rlParent), type);
    }

    public static void snackBar(Activity activity, String message) {
        snackBar(activity, message, INFO);
    }

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    public static boolean isEmpty(EditText editText) {
        return get(editText).isEmpty();
    }

    /**
     * When the field is empty, shows the error on it and returns true.
     */
    public static boolean isEmpty(EditText editText, String errorMessage) {
        if (!isEmpty(editText)) return false;
        setErrorOn(editText, errorMessage);
        return true;
    }

    /**
     * True when any field is empty; each empty field is marked as required.
     */
    public static boolean areEmpty(EditText... editTexts) {
        boolean anyEmpty = false;
        // Marked from the last to the first, so the first empty field ends up focused.
        for (int i = editTexts.length - 1; i >= 0; i--) {
            EditText editText = editTexts[i];
            if (editText != null && isEmpty(editText, Restring.getString(editText.getContext(), R.string.required))) {
                anyEmpty = true;
            }
        }
        return anyEmpty;
    }

    /**
     * The field's text as it is (not trimmed), "" for a null field.
     */
    public static String get(EditText editText) {
        if (editText == null || editText.getText() == null) return "";
        return editText.getText().toString();
    }

    public static String assign(String value) {
        return value == null ? "" : value;
    }

    /**
     * The value when it has text, otherwise the alternative ("" when both are null).
     */
    public static String assign(String value, String alternative) {
        return isEmpty(value) ? assign(alternative) : value;
    }

    /**
     * The value (of any type) read as a whole number, or the default when it is null or not one.
     */
    public static int toInt(Object value, int defaultValue) {
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) view.setOnClickListener(listener);
        }
    }

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(visibility);
        }
    }

    /**
     * Hides the keyboard from the given views, or from the focused view when none are given.
     */
    public static void hideSoftKeyboard(Activity activity, View... views) {
        if (activity == null) return;
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (views.length == 0) {
            View focused = activity.getCurrentFocus();
            if (focused == null) focused = activity.getWindow().getDecorView();
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        for (View view : views) {
            if (view != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Activity activity, EditText editText) {
        if (activity == null || editText == null) return;
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * A field that gains focus drops the error it showed.
     */
    public static void bindFocusChangeListener(EditText... editTexts) {
        for (EditText editText : editTexts) {
            if (editText == null) continue;
            editText.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) ((EditText) view).setError(null);
            });
        }
    }

    /**
     * Keeps emoji and other pictographs out of the field.
     */
    public static void blockCharacter(EditText editText) {
        InputFilter emojiFilter = (CharSequence source, int start, int end, Spanned destination, int destinationStart, int destinationEnd) -> {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char character = source.charAt(i);
                int type = Character.getType(character);
                if (type != Character.SURROGATE && type != Character.OTHER_SYMBOL) kept.append(character);
            }
            return kept.length() == end - start ? null : kept.toString();
        };
        InputFilter[] filters = editText.getFilters();
        InputFilter[] withEmojiFilter = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, withEmojiFilter, 0, filters.length);
        withEmojiFilter[filters.length] = emojiFilter;
        editText.setFilters(withEmojiFilter);
    }

    /**
     * False for a tap that comes within {@link #CLICK_INTERVAL_MILLIS} of the last accepted one.
     */
    public static boolean isClickable() {
        long now = SystemClock.elapsedRealtime();
        long sinceLastClick = now - lastClickTime;
        // The clock never goes back on a device; a test host that resets it counts as a new start.
        if (sinceLastClick >= 0 && sinceLastClick < CLICK_INTERVAL_MILLIS) return false;
        lastClickTime = now;
        return true;
    }

    public static void adjustCursor(EditText editText) {
        editText.setSelection(get(editText).length());
    }

    public static void setErrorOn(EditText editText, String errorMessage) {
        editText.setError(errorMessage);
        editText.requestFocus();
    }

    public static boolean isEmailValid(String email) {
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A phone number of 7 to 15 digits (the longest international number), e.g. "447700900123".
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        return phoneNumber.matches("\\d{7,15}");
    }

    /**
     * Splits at the first occurrence of the separator: "Ann Lee Smith" gives ["Ann", "Lee Smith"];
     * text without it gives one part.
     */
    public static String[] splitViaFirstCharacter(String text, char separator) {
        int index = text.indexOf(separator);
        if (index < 0) return new String[]{text};
        return new String[]{text.substring(0, index), text.substring(index + 1)};
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The battery charge in percent, -1 when the device does not report it.
     */
    public static int getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /**
     * "12.5" gives "12.50"; a value that is not a number is returned as it is.
     */
    public static String convertToTwoDecimal(String value) {
        try {
            return String.format(Locale.US, "%.2f", Double.parseDouble(value));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * The folder on the shared storage that holds the files of that type (e.g. obvalin/log_file).
     */
    public static File getDirectory(Constants.FileType fileType) {
        return new File(Environment.getExternalStorageDirectory(),
                "obvalin" + File.separator + fileType.name().toLowerCase(Locale.ROOT));
    }
}
