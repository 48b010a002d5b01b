package com.melrodex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

/**
 * A text box that draws a fixed prefix (such as a currency code) before what is typed. The
 * prefix is not part of getText().
 */
public class PrefixEditText extends TextInputEditText {

    private String prefix;
    private int basePaddingLeft;

    public PrefixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaddingLeft = getPaddingLeft();
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        int width = prefix == null ? 0 : (int) Math.ceil(getPaint().measureText(prefix));
        setPadding(basePaddingLeft + width, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (prefix != null) {
            canvas.drawText(prefix, basePaddingLeft + getScrollX(), getLineBounds(0, null), getPaint());
        }
    }
}
