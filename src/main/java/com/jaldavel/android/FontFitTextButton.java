/*
 * Shrinks a one-line button's text until it fits the width inside the padding, refitting whenever
 * the text or the width changes. initPaint keeps a separate Paint for measuring trial sizes, and
 * fitText steps the size down 1 sp at a time, never going below minTextSize.
 */
package com.jaldavel.android;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import unnamed.AppUtils;

/**
 * This widget can auto fit a one line text view.
 */
public class FontFitTextButton extends AppCompatButton {


    /**
     * A floor in sp, compared directly with the sp values tried in fitText.
     */
    private float minTextSize;
    private Paint paint;
    /**
     * In pixels, as returned by getTextSize, and converted by AppUtils.pxToDp before use.
     */
    private float maxTextSize;


    public FontFitTextButton(Context context) {
        super(context);
        // In the layout editor no paint is created, and the callbacks below return early there
        // too.
        if (isInEditMode()) {
            return;
        }

        initPaint();
    }

    public FontFitTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        initPaint();
    }

    public FontFitTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        // A copy, so measuring trial sizes does not change the size the button draws with.
        paint.set(getPaint());
        //max size defaults to the initially specified text size unless it is too small
        maxTextSize = getTextSize();
        // A starting size below 11 px is replaced by 16.
        if (maxTextSize < 11) {
            maxTextSize = 16;
        }
        minTextSize = 8;
        setTypeface(null, Typeface.NORMAL);
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        if (isInEditMode()) {
            return;
        }
        // While the superclass constructor sets the first text, paint is still null, but the width
        // is 0, so fitText returns before using it.
        fitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (isInEditMode()) {
            return;
        }
        // Only width changes can change the fit, so a change in height alone does nothing.
        if (w != oldw) {
            fitText(this.getText().toString(), w);
        }
    }

    private void fitText(String text, int viewWidth) {
        if (viewWidth <= 0) {
            return;
        }
        int availableWidth = viewWidth - this.getPaddingLeft()
                - this.getPaddingRight();
        // Trial sizes run from this value down to minTextSize. For example, if 14 and 13 are too
        // wide and 12 fits, the loop stops at 12. If even 9 is too wide, the size is set to 8
        // whether or not the text fits.
        float targetTextSize = AppUtils.pxToDp(maxTextSize, getContext());
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                targetTextSize, getResources().getDisplayMetrics()));
        // reduce the target text size until the text fits the available width
        while (targetTextSize > minTextSize
                && paint.measureText(text) > availableWidth) {
            targetTextSize -= 1;
            if (targetTextSize <= minTextSize) {
                targetTextSize = minTextSize;
                break;
            }
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    targetTextSize, getResources().getDisplayMetrics()));
        }
        // adjustment is good - update the size
        this.setTextSize(targetTextSize);
    }

}
