/*
 * A vertical scroll view that hands each scroll change, with the new and old offsets, to one
 * optional listener after the base class has processed it.
 */
package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Reports every scroll change to its listener, so another scroll view can follow it.
 */
public class ScrollViewForCalander extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollViewForCalander view, int x, int y, int oldX, int oldY);
    }

    private OnScrollChangedListener onScrollChangedListener;

    public ScrollViewForCalander(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds a single listener; a later call replaces it, and null stops the callbacks.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        this.onScrollChangedListener = onScrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The super call comes first, so the listener sees the position already applied.
        super.onScrollChanged(x, y, oldX, oldY);
        if (onScrollChangedListener != null) onScrollChangedListener.onScrollChanged(this, x, y, oldX, oldY);
    }
}
