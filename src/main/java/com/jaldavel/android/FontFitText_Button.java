/*
 * Button that lowers its text size one unit at a time until the text fits the width between its
 * paddings. It starts from a maximum taken from the initial text size and stops at a floor of 8.
 * init copies the button's paint into a private Paint that is used only for measuring, so trial
 * sizes never change the drawn text until the final setTextSize. A refit runs on every text change
 * and on every width change. getWidth is 0 before layout, so text set during construction, before
 * init has run, is never measured.
 */
package com.jaldavel.android;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import unnamed.AppUtils;

public class FontFitText_Button extends android.widget.Button {
	// Attributes

	private Paint paint;
	private float minTextSize;
	private float maxTextSize;

	public FontFitText_Button(Context context) {
		super(context);

		// Skip setup in the layout editor preview.
		if (isInEditMode()) {
			return;
		}
		init();
	}

	public FontFitText_Button(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Skip setup in the layout editor preview.
		if (isInEditMode()) {
			return;
		}
		// Set up the paint with the target text size.

		init();
	}

	public FontFitText_Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Skip setup in the layout editor preview.
		if (isInEditMode()) {
			return;
		}
		init();
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		refitText(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			refitText(this.getText().toString(), w);
		}
	}

	private void init() {
		paint = new Paint();
		paint.set(this.getPaint());

		maxTextSize = this.getTextSize();

		// Any starting size under 11 is replaced with 16; refitText converts the value with
		// AppUtils.pxToDp before using it.
		if (maxTextSize < 11)
			maxTextSize = 16;
		minTextSize = 8; // Set the minimum text size to 8 sp.

		setTypeface(null, Typeface.NORMAL);
	}

	private void refitText(String text, int textWidth) {
		if (textWidth > 0) {
			int availableWidth = textWidth - this.getPaddingLeft()
					- this.getPaddingRight();
			float trySize = maxTextSize;
			trySize = AppUtils.pxToDp(trySize, this.getContext());
			float scale = this.getResources().getDisplayMetrics().scaledDensity;
			// setTextSize(float) takes sp, so each trial size is multiplied by scaledDensity to
			// measure it in pixels.
			paint.setTextSize(trySize * scale);

			// With a maximum of 16, the loop tries 15, 14 and so on while the text is too wide.
			// Any step that reaches 8 or below is clamped to 8 and stops without being measured,
			// and fractional starts such as 12.5 descend the same way.
			while ((trySize > minTextSize)
					&& (paint.measureText(text) > availableWidth)) {
				trySize -= 1;
				if (trySize <= minTextSize) {
					trySize = minTextSize;
					break;
				}
				paint.setTextSize(trySize * scale);
			}

			this.setTextSize(trySize);
		}
	}

	/**
	 * Takes effect at the next refit and goes through the same pxToDp conversion as the value set
	 * in init.
	 */
	public void setMaxTextSize(int size) {

		maxTextSize = size;
	}
}
