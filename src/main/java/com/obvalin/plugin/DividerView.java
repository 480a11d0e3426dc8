/*
 * Draws one centred line whose direction follows the view's shape: views that are square or taller
 * than wide get a vertical line, and wider views a horizontal one. The paint is set up once in the
 * constructor and reused on every draw.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.obvalin.R;

/**
 * The connector line between task points: a line through the middle of the view, along its
 * longer side.
 */
public class DividerView extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DividerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(ContextCompat.getColor(context, R.color.black_30));
        // The 2 dp stroke is converted to pixels: at density 3 the line is 6 px wide.
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // For example, a 4×40 px view draws from (2,0) to (2,40), and a 40×4 view from (0,2) to
        // (40,2).
        if (getHeight() >= getWidth()) {
            canvas.drawLine(centerX, 0, centerX, getHeight(), linePaint);
        } else {
            canvas.drawLine(0, centerY, getWidth(), centerY, linePaint);
        }
    }
}
