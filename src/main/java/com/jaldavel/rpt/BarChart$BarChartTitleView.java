package com.jaldavel.rpt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.jaldavel.android.R;

/**
 * Fixed two-row header above the bars, with a 45dp label column on the left, a 55dp percent column
 * on the right, and the cost column between them.
 */
public class BarChart$BarChartTitleView extends View  {

		/**
		 * These statics are computed once, when the class is first used, from BarChart.density.
		 * The activity therefore sets density before inflating the layout.
		 */
		private static final int rowHeight = (int) (20 * BarChart.density);
		private static float labelColumnWidth = 45 * BarChart.density;
		private static int valueColumnWidth = (int) (55 * BarChart.density);
		private int firstColor, secondColor, thirdColor, textColor;
		private int textSize = (int) (getResources().getDimensionPixelSize(R.dimen.fontSize15sp));
		
		public BarChart$BarChartTitleView(Context context) {
			super(context);
			loadColors(context);
		}

		public BarChart$BarChartTitleView(Context context, AttributeSet attrs) {
			super(context, attrs);
			loadColors(context);
		}

		private void loadColors(Context context) {
			this.firstColor = context.getResources().getColor(
					R.drawable.BAR_TITLE01);
			this.secondColor = context.getResources().getColor(
					R.drawable.BAR_TITLE02);
			this.thirdColor = context.getResources().getColor(
					R.drawable.BAR_TITLE03);
			this.textColor = context.getResources().getColor(
					R.drawable.BAR_TITLE_STR);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
			final float margin = 10 * BarChart.density;

			pt.setColor(firstColor);
			Rect r = new Rect();
			// firstColor fills the whole header. The cells below are drawn 1dp smaller, so it
			// shows through as grid lines.
			r.set(0, 0, BarChart.screenWidth, rowHeight * 2);
			canvas.drawRect(r, pt);

			pt.setColor(secondColor);
			r.set(0, (int) (1 * BarChart.density), (int) labelColumnWidth
					- (int) (1 * BarChart.density),
					rowHeight);
			canvas.drawRect(r, pt);

			pt.setColor(thirdColor);
			r.set(0, rowHeight, (int) labelColumnWidth
					- (int) (1 * BarChart.density), rowHeight * 2
					- (int) (1 * BarChart.density));
			canvas.drawRect(r, pt);

			pt.setColor(secondColor);
			r.set((int) labelColumnWidth, (int) (1 * BarChart.density),
					BarChart.screenWidth - valueColumnWidth - (int) (1 * BarChart.density),
					rowHeight);
			canvas.drawRect(r, pt);

			pt.setColor(thirdColor);
			r.set((int) labelColumnWidth, rowHeight, BarChart.screenWidth
					- valueColumnWidth - (int) (1 * BarChart.density), rowHeight * 2
					- (int) (1 * BarChart.density));
			canvas.drawRect(r, pt);

			pt.setColor(secondColor);
			r.set(BarChart.screenWidth - valueColumnWidth,
					(int) (1 * BarChart.density), BarChart.screenWidth,
					rowHeight);
			canvas.drawRect(r, pt);

			pt.setColor(thirdColor);
			r.set(BarChart.screenWidth - valueColumnWidth, rowHeight,
					BarChart.screenWidth, rowHeight * 2 - (int) (1 * BarChart.density));
			canvas.drawRect(r, pt);

			pt.setColor(textColor);
			pt.setTypeface(Typeface.SERIF);
			pt.setTextAlign(Paint.Align.CENTER);
			Typeface bold = Typeface.create("BOLD", Typeface.BOLD);
			pt.setTextSize(textSize);
			pt.setTypeface(bold);
			
			String s1 = getContext().getResources().getText(R.string.item)
					.toString();
			String s2 = getContext().getResources().getText(R.string.cost)
					.toString() + "(" + BarChart.currencySymbol + ")";
			String s3 = "%";
			String strings[] = new String[] { s1, s2, s3 };

			// The text baseline sits at rowHeight + margin/2 to center it across both rows. At
			// density 2 that is 40 + 10 = 50px.
			canvas.drawText(strings[0], (int) (labelColumnWidth / 2),
					rowHeight + margin / 2, pt);
			canvas.drawText(strings[1], (int) ((labelColumnWidth + BarChart.screenWidth
					- valueColumnWidth - (int) (1 * BarChart.density)) / 2),
					rowHeight + margin / 2, pt);
			canvas.drawText(strings[2],
					(int) ((BarChart.screenWidth - valueColumnWidth + BarChart.screenWidth) / 2),
					rowHeight + margin / 2, pt);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The height is always two rows, whatever spec the parent passes.
			setMeasuredDimension(widthMeasureSpec, rowHeight * 2);
		}
	}
