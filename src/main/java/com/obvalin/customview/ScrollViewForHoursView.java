/*
 * A vertical scroll view that reports every scroll change and its old and new offsets to one
 * optional listener, once the base class has handled it.
 */
package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Reports every scroll change to its listener, so another scroll view can follow it.
 */
public class ScrollViewForHoursView extends ScrollView {

    public interface OnScrollChangedListener {
        /**
         * The view is typed as plain ScrollView, not this class, so the listener sees only the
         * base type.
         */
        void onScrollChanged(ScrollView view, int x, int y, int oldX, int oldY);
    }

    private OnScrollChangedListener onScrollChangedListener;

    public ScrollViewForHoursView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        this.onScrollChangedListener = onScrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // Base handling first, then the listener, and only when one is set.
        super.onScrollChanged(x, y, oldX, oldY);
        if (onScrollChangedListener != null) onScrollChangedListener.onScrollChanged(this, x, y, oldX, oldY);
    }
}
