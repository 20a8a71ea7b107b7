/*
 * One square of the month grid, holding the date, flags and two amounts that
 * CalendarLayout.refreshCells gives it. onDraw colours the background by selection, focus or
 * press, weekend/today and month membership. It then draws the day number at the top left,
 * underlined for today, and the amounts at the bottom right. A short tap, or D-pad centre or
 * Enter, passes this cell to the DayCellClickListener, which can call getDate.
 */
package com.jaldavel.calendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.jaldavel.android.R;

import java.util.Calendar;

import unnamed.DayCellClickListener;
import unnamed.WeekDayHelper;

/**
 * The Context must be an Activity, because the constructor casts it to read the display metrics.
 */
public class DateWidgetDayCell extends View {

	private int year = 0;
	private int month = 0;
	private int day = 0;

	private DayCellClickListener itemClickListener = null;

	/**
	 * Length in milliseconds of the fade played on touch down.
	 */
	private static int ANIMATION_DURATION = 100;

	private Paint paint = new Paint();

	private RectF bounds = new RectF();

	private String text = "";

	/**
	 * The setSelected override keeps the state here and does not call super; onDraw reads this
	 * field.
	 */
	private boolean selected = false;

	private boolean inCurrentMonth = false;

	private boolean isToday = false;

	private boolean isWeekend = false;

	/**
	 * A value of exactly 0 hides that amount in onDraw.
	 */
	private double incomeValue;

	private double expenseValue;

	private Context context;

	/**
	 * True from touch down until touch up or cancel; onDraw paints it like focus.
	 */
	private boolean pressed = false;

	private float mediumTextSize;
	
	private float smallTextSize;
	
	private float largeTextSize;

	private float density = 1.0f;

	/**
	 * width and height are in pixels and become LinearLayout parameters, so the cell must be
	 * placed in a LinearLayout row.
	 */
	public DateWidgetDayCell(Context context, int width, int height) {
		super(context);
		incomeValue = 0;
		expenseValue = 0;

		this.context = context;
		DisplayMetrics metrics = new DisplayMetrics();

		((Activity) this.context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		this.density = metrics.density;
	
		largeTextSize = this.getResources().getDimensionPixelSize(R.dimen.fontSize18sp);
		mediumTextSize = this.getResources().getDimensionPixelSize(R.dimen.fontSize14sp);
		smallTextSize = this.getResources().getDimensionPixelSize(R.dimen.fontSize10sp);
		
		// Focusable so D-pad keys reach onKeyDown and CalendarLayout can request focus on the
		// selected cell.
		this.setFocusable(true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		this.setLayoutParams(params);
	}

	/**
	 * Invalidates only when the value changes, which avoids redraws when refreshCells passes the
	 * same state again.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (this.selected != selected) {
			this.selected = selected;
			this.invalidate();
		}
	}

	/**
	 * Does not invalidate; refreshCells invalidates each cell after setting its date.
	 */
	public void setValue(double income, double expense) {
		this.incomeValue = income;
		this.expenseValue = expense;
	}

	public void setData(int year, int month, int day, boolean isToday,
			boolean isWeekend, int nMonth) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.text = Integer.toString(this.day);
		// Compares the month only, so in a January view the leading December cells are marked as
		// outside the month and drawn dimmed.
		this.inCurrentMonth = (this.month == nMonth);
		this.isToday = isToday;
		this.isWeekend = isWeekend;
	}

	public void setItemClick(DayCellClickListener aListener) {
		this.itemClickListener = aListener;
	}

	/**
	 * ascent() is negative, so this gives the full line height at the paint's current text size.
	 */
	private int getTextHeight() {
		return (int) ((-paint.ascent()) + paint.descent());
	}

	/**
	 * Runs the superclass handling first, fires the click for D-pad centre or Enter, and returns
	 * the superclass result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		final boolean bRet = super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			notifyItemClick();
		}
		return bRet;
	};

	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	};

	private void notifyItemClick() {
		if (this.itemClickListener != null) {
			this.itemClickListener.onDayCellClick(this);
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		this.invalidate();
	}

	public final Calendar getDate() {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the time fields, so the returned Calendar is midnight of the cell's date.
		cal.clear();
		cal.set(Calendar.YEAR, this.year);
		cal.set(Calendar.MONTH, this.month);
		cal.set(Calendar.DAY_OF_MONTH, this.day);
		return cal;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		this.bounds.set(0, 0, this.getWidth(), this.getHeight());
		// The 1 px inset leaves a gap between neighbouring cells that shows the row background.
		this.bounds.inset(1, 1);

		boolean isFocused = (this.isFocused() || pressed);

		if (this.selected || isFocused) {
			Shader backgroundShader = null;
			if (isFocused) {
				backgroundShader = new LinearGradient(this.bounds.left, 0,
						this.bounds.right, 0, 0xFFFFDDBB, 0xFFFFDDBB,
						Shader.TileMode.CLAMP);
			}
			// Assigned after the focus shader, so a cell that is both selected and focused gets
			// the selected fill; each gradient has equal end colours and paints a flat fill.
			if (this.selected) {
				backgroundShader = new LinearGradient(this.bounds.left, 0,
						this.bounds.right, 0, 0xFFBBDDFF, 0xFFBBDDFF,
						Shader.TileMode.CLAMP);
			}

			if (null != backgroundShader) {
				this.paint.setShader(backgroundShader);
				canvas.drawRect(this.bounds, this.paint);
			}

			// Cleared so the shader does not affect the text drawn later with the same paint.
			this.paint.setShader(null);
		}

		else {

			// Paint 를 설정하면서 설정한 색상 등을 배경으로 이용
			this.paint.setColor(WeekDayHelper.getCellBackgroundColor(isWeekend, isToday));
			if (!inCurrentMonth)
				this.paint.setAlpha(0x88);
			canvas.drawRect(this.bounds, this.paint);

		}

		this.paint.setTypeface(null);

		this.paint.setAntiAlias(true);

		this.paint.setShader(null);

		this.paint.setTextSize(this.largeTextSize);

		this.paint.setUnderlineText(false);
		
		
		int fillX = (int) (this.bounds.right );
		int fillY = (int) this.bounds.bottom;
		int textWidth = (int) this.paint.measureText(this.text);
		int lessBy = 1;
		int textHeight = (int) this.paint.ascent();
		 
		
		 textHeight = getTextHeight();

		 lessBy = (int) this.bounds.width();
		 textWidth = (int)this.paint.measureText(this.text);
		 lessBy -= textWidth;
		 lessBy = lessBy >> 1;

		 lessBy = (int) this.bounds.height();
		 textHeight = getTextHeight();
		 lessBy -= textHeight;
		 lessBy = lessBy >> 1;
		

		if (!selected && !isFocused) {
			this.paint.setColor(WeekDayHelper.getCellTextColor(isWeekend, !inCurrentMonth));
		} else {
			if (selected) {
				this.paint.setColor(0xFF001122);
			}
			// Unlike the background, focus wins over selection for the text colour, because it is
			// set last.
			if (isFocused) {
				this.paint.setColor(0xFF221100);
			}

		}
		
		
		// setColor also resets alpha, so the dimming for out-of-month days must be applied again
		// here.
		if (!inCurrentMonth)this.paint.setAlpha(0x88);
		// The amounts are right-aligned 3 dp from the right edge and 3 dp above the bottom edge.
		int startPoint = (int) (this.bounds.right - 3*density);
		int baseLine = (int) (this.bounds.bottom - 3*density);
		 this.paint.setTextSize(this.smallTextSize);
		 this.paint.setTextAlign(Align.RIGHT); 
		 // Draws with a copy so the red colour does not carry into the paint used later for the
		 // day number.
		 Paint divid = new Paint(this.paint); 
		 divid.setColor(0xFFFF0000);
		 // Adds 0.5, negates and truncates: 12.3 becomes -12 and 12.6 becomes -13.
		 if (this.expenseValue != 0)
			canvas.drawText(Integer.toString((int)(((this.expenseValue+0.5) * -1))), startPoint,
					baseLine+1, divid);
		 
		 divid = new Paint(this.paint); 
		 divid .setColor(this.context.getResources().getColor(R.drawable.billgreen));
		 // Income is rounded the same way without negation (12.6 becomes 13) and drawn 12 dp above
		 // the expense line.
		 if (this.incomeValue != 0)
			canvas.drawText(Integer.toString((int)((this.incomeValue+0.5))), startPoint,
					baseLine - (12*density)+1, divid);
		 
		 startPoint = (int) (0+( 3*density));
		 // getTextHeight measures at the small size still set on the paint, because the medium
		 // size is applied on the next lines.
		 baseLine = (int) (0 +( 3* density)+ getTextHeight());
		 this.paint.setTextAlign(Align.LEFT);
		 this.paint.setTextSize(this.mediumTextSize);

		 if(isToday)
			 this.paint.setUnderlineText(true);
		 
		 canvas.drawText(this.text, startPoint, baseLine+1, this.paint);
		 
		 this.paint.setUnderlineText(false);

	}// onDraw

	/**
	 * Down records the position, marks the cell pressed and fades it from 0.5 to full opacity. Up
	 * clears the press and fires the click only if the finger moved less than 30 raw pixels. For
	 * example, a move of (18, 24) is exactly 30 and does not count as a click.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean retValue = false;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			pressed = true;
			this.invalidate();

			retValue = true;
			AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
			animation.setDuration(ANIMATION_DURATION);
			animation.startNow();
			this.startAnimation(animation);
		}

		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			pressed = false;
			this.invalidate();
			retValue = true;
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			pressed = false;
			this.invalidate();

			retValue = true;

			double upX = event.getX();
			double upY = event.getY();
			double deltaX = upX - downX;
			double deltaY = upY - downY;

			double dist = Math.sqrt(deltaX * deltaX + deltaY * deltaY);

			if (dist < 30.0) {
				notifyItemClick();
			}
		}

		return retValue;
	}

	/**
	 * Set on ACTION_DOWN and read on ACTION_UP to measure how far the touch moved.
	 */
	private double downX;
	private double downY;

}
