/*
 * One weekday label above the grid. setData takes a Calendar DAY_OF_WEEK value and marks Saturday
 * and Sunday as weekend. onDraw draws nothing until that is set, then fills a background and draws
 * the localized name from WeekDayHelper, bold and centred, with weekend-dependent colours.
 */
package com.jaldavel.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import com.jaldavel.android.R;

import java.util.Calendar;

import unnamed.WeekDayHelper;

public class DateWidgetDayHeader extends View {

	private int textSize = 12;

	private Paint paint = new Paint();
	private RectF bounds = new RectF();

	private int dayOfWeek = -1;
	private boolean isWeekend = false;

	public DateWidgetDayHeader(Context context, int width, int height) {
		super(context);
		this.textSize = this.getResources().getDimensionPixelSize(R.dimen.fontSize12sp);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,height);

		this.setLayoutParams(lp);
	}

	public void setData(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;

		isWeekend = false;
		if(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY){
			isWeekend = true;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		this.bounds.set(0, 0, this.getWidth(), this.getHeight());
		this.bounds.inset(1, 1);

		if (this.dayOfWeek != -1) {
			paint.setColor(WeekDayHelper.getDimTextColor(isWeekend));
			canvas.drawRect(this.bounds, this.paint);
			this.paint.setTypeface(null);
			
			this.paint.setTextSize(this.textSize);
			
			this.paint.setAntiAlias(true);
			this.paint.setFakeBoldText(true);

            paint.setColor(WeekDayHelper.getBrightTextColor(isWeekend));
            
            // The baseline is the top edge plus one line height plus 2 px, so the name sits near
            // the top of the cell.
            float lessBy = bounds.top;
			int textHeight = (int) this.paint.ascent();
			textHeight = (int) ((-paint.ascent()) + paint.descent());			
			lessBy += textHeight;
			String text = WeekDayHelper.getWeekDayName(this.dayOfWeek, this.getContext());
			// Centres the text by subtracting half its measured width from the horizontal middle
			// of the bounds.
			canvas.drawText(text, (int)bounds.left + ((int)bounds.width() >> 1) - ((int)paint.measureText(text) >>1), lessBy + 2, paint);
		}

	}
}
