/*
 * Static helpers that apply one Android view call to every non-null entry of a varargs array, so a
 * caller can change visibility, focus, compound drawables or input type of many views in one line.
 * The private constructor keeps the class from being instantiated.
 */
package com.obvalin.utility;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Applies one view setting to several views at once; null views are skipped.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Drawable resource ids for each side; 0 means none.
     */
    public static void setCompoundDrawables(int left, int top, int right, int bottom, TextView... views) {
        for (TextView view : views) {
            if (view != null) view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    /**
     * GONE also gives up the view's layout space, unlike INVISIBLE.
     */
    public static void hide(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(View.GONE);
        }
    }

    public static void show(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(View.VISIBLE);
        }
    }

    public static void setFocusableInTouchMode(boolean focusable, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setFocusable(focusable);
                view.setFocusableInTouchMode(focusable);
            }
        }
    }

    public static void setInputType(int inputType, EditText... editTexts) {
        for (EditText editText : editTexts) {
            if (editText != null) editText.setInputType(inputType);
        }
    }
}
