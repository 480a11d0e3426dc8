/*
 * Draws a label at the top of the edit text in onDraw. The constructor adds one label line to the
 * top padding so the typed text sits below the label, and setFloatingLabelText triggers a redraw.
 * The label takes the current hint colour and three quarters of the text size.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit text with a floating label: a small line of text drawn above the field, with room for
 * it kept in the top padding.
 */
public class MaterialEditText extends AppCompatEditText {

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence floatingLabelText;

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Label size and padding are fixed at construction, so a later text size change resizes
        // neither.
        labelPaint.setTextSize(getTextSize() * 0.75f);
        int labelHeight = (int) Math.ceil(labelPaint.getFontSpacing());
        setPadding(getPaddingLeft(), getPaddingTop() + labelHeight, getPaddingRight(), getPaddingBottom());
    }

    public CharSequence getFloatingLabelText() {
        return floatingLabelText;
    }

    public void setFloatingLabelText(CharSequence floatingLabelText) {
        this.floatingLabelText = floatingLabelText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no label nothing is drawn, but the padding stays reserved.
        if (floatingLabelText == null || floatingLabelText.length() == 0) return;
        labelPaint.setColor(getCurrentHintTextColor());
        // Adding getScrollY pins the label to the view's top while the content scrolls; one font
        // spacing down minus the descent keeps the descenders inside the reserved padding.
        float baseline = getScrollY() + labelPaint.getFontSpacing() - labelPaint.descent();
        canvas.drawText(floatingLabelText, 0, floatingLabelText.length(), getScrollX() + getPaddingLeft(), baseline, labelPaint);
    }
}
