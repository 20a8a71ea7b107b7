/*
 * Image view that keeps itself square: after the normal measure pass, its measured height is
 * replaced by its measured width, whatever height the layout asked for.
 */
package com.jaldavel.barcodereader;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AutoSquareByWidthImageView extends AppCompatImageView {
    public AutoSquareByWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = width;
        setMeasuredDimension(width, height);
    }
}
