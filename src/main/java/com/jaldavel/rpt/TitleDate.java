/*
 * Draws a two-row header: a title row and a date-range row between left and right arrow shapes,
 * and turns taps on them into range changes. Geometry is computed lazily on the first draw from
 * the view width and display density, and onMeasure fixes the height from the same density-scaled
 * row sizes. A touch-down records which element was hit by switching its colour to pressedColor,
 * and the matching touch-up finds that element again by checking for that colour. On release, the
 * arrows move the range through MoneyUtils, the title row notifies the listener, and the date row
 * opens a two-picker dialog that writes the range back. Months are held zero-based throughout.
 */
package com.jaldavel.rpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.jaldavel.android.R;

import java.text.DecimalFormat;

import unnamed.MoneyUtils;

public class TitleDate extends View {

	/**
	 * Callbacks for the host. onDatesChanged fires after an arrow shift or an accepted dialog,
	 * with zero-based months; setDate does not fire it.
	 */
	public interface DateChangeListener {
		void onTitleClicked();
		void onDatesChanged(int y1, int m1, int d1, int y2, int m2, int d2);
	}
	
	/**
	 * Static, so every instance shares it, and each readDisplayDensity call overwrites it. Field
	 * initializers below read it before the constructor refreshes it, so they may use the value
	 * left by an earlier instance (or 1); updateDimensions then recomputes them.
	 */
	public static float density = 1;
		
	public void setTitle(String s) {
		title = s;
		invalidate();
	}
	
	public void setListener(DateChangeListener l) {
		listener = l;
	}
	
	/**
	 * Months are zero-based (0 is January), matching DatePicker; the values are stored as given
	 * without checking.
	 */
	public void setDate(int y1, int m1, int d1, int y2, int m2, int d2) {
		fromYear = y1;
		fromMonth = m1;
		fromDay = d1;
		
		toYear = y2;
		toMonth = m2;
		toDay = d2;
		
		invalidate();
	}
	
	
	public TitleDate(Context context) {
		super(context);
		// context is assigned before readDisplayDensity because that method casts it to Activity,
		// so the view must be created with an Activity context or the cast throws.
		this.context = context;
		readDisplayDensity();
		updateDimensions();
	}
	
	public TitleDate(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		readDisplayDensity();
		updateDimensions();
	}
	
	DateChangeListener listener = null;
	
	String title = "";
	boolean layoutDone = false;
	
	RectF titleRect;
	RectF dateRect;	
	/**
	 * Density-scaled sizes in pixels; the arrow hit test in pressArrow and the fixed height in
	 * onMeasure both derive from rowTop and rowHeight.
	 */
	private int textPadding = (int) (2 * density);
	
	int rowTop = (int) (45 * density);
	int rowHeight = (int) (15 * density);
	int sideMargin = (int) (10 * density);
	int gapWidth = (int) (10 * density);
	int arrowWidth = (int) (35 * density);
	Context context = null;
	boolean busy = false;
	int fromMonth = 0, fromYear = 2011, fromDay = 1;
	int toMonth = 11, toDay = 31, toYear = 2011;
	
	
	DecimalFormat twoDigitFormat = new DecimalFormat("00");
	
	/**
	 * getResources works in a field initializer because the View superclass constructor has
	 * already run.
	 */
	int defaultBgColor = getResources().getColor(R.drawable.BAR_BG);
	int titleBgColor = defaultBgColor;
	int dateBgColor = defaultBgColor;
	
			
	float centerX;
	
	final int billColor = getResources().getColor(R.drawable.billgreen_free);
	int rightButtonColor = billColor;
	int leftButtonColor = billColor;
		
	Point rightArrowTop, rightArrowTip, rightArrowBottom;
	Point leftArrowTop, leftArrowTip, leftArrowBottom;
	
	int viewWidth = 0;
	
	private MaskFilter embossFilter;
	/**
	 * Serves both as the pressed highlight and as the marker the release handlers test to tell
	 * which element was pressed.
	 */
	private final int pressedColor = Color.argb(204, 204, 204, 204);
	
	void readDisplayDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
	}
	
	void updateDimensions() {
		textPadding = (int) (2 * density);
		rowTop = (int) (45	 * density);
		rowHeight = (int) (15 * density);
		sideMargin = (int) (10 * density);
		gapWidth = (int) (10 * density);
		arrowWidth = (int) (35 * density);
	}
	  
	/**
	 * Runs once, on the first draw, since layoutDone is never cleared, so all positions use the
	 * width at that moment. Both rectangles are 204dp wide and centred; the title spans 10 to 40dp
	 * vertically and the dates span 45 to 75dp.
	 */
	void layout() {
		viewWidth = getWidth();
		readDisplayDensity();
		updateDimensions();
		centerX = viewWidth / 2;
		
		float titleRectWidth = 102 * density;
		titleRect = new RectF((int)centerX - titleRectWidth, 10 * density, (int)centerX + titleRectWidth, 40 * density);
		dateRect = new RectF((int)centerX - titleRectWidth, 45 * density, (int)centerX + titleRectWidth, 75 * density);
		
		embossFilter = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.6f, 8,	3.5f);
		
		// Each arrow tip sits sideMargin in from its edge at mid-row height; its top and bottom
		// corners sit gapWidth further in, and drawArrows adds arrowWidth more for the shaft. At
		// density 1 the left arrow spans x 10 to 55, matching the pressArrow hit box.
		rightArrowTop = new Point(viewWidth - sideMargin - gapWidth, rowTop);
		rightArrowTip = new Point(viewWidth - sideMargin, rowTop + rowHeight);
		rightArrowBottom = new Point(viewWidth - sideMargin - gapWidth, rowTop + rowHeight + rowHeight);
		
		leftArrowTop = new Point(sideMargin + gapWidth, rowTop);	
		leftArrowTip = new Point(sideMargin, rowTop + rowHeight);
		leftArrowBottom = new Point(sideMargin + gapWidth, rowTop + rowHeight + rowHeight);
		
		layoutDone = true;
	}
	
	final int cornerWidth = 5;
	private int textSize = getResources().getDimensionPixelSize(R.dimen.fontSize15sp);
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!layoutDone) {
			layout();
		}
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		drawDateRows(canvas, paint);
		drawArrows(canvas, paint);
	}
	
	/**
	 * Both rows are drawn before the text so the text lands on top of the rounded backgrounds.
	 */
	private void drawDateRows(Canvas canvas, Paint paint) {
		paint.setTextAlign(Paint.Align.CENTER);
		
		paint.setColor(titleBgColor);
		canvas.drawRoundRect(titleRect, 5, 5, paint);
		
		paint.setColor(dateBgColor);
		canvas.drawRoundRect(dateRect, 5, 5, paint);
				
		int fm = fromMonth + 1;
		int tm = toMonth + 1;

		// Builds a yyyyMMdd string before formatting, converting the zero-based month and
		// zero-padding with "00"; year 2011, month index 0, day 1 gives "20110101".
		String date1text = fromYear + twoDigitFormat.format(fm) + twoDigitFormat.format(fromDay);
		date1text = MoneyUtils.formatDateString(date1text);
		
		String date2text = toYear + twoDigitFormat.format(tm) + twoDigitFormat.format(toDay);
		date2text = MoneyUtils.formatDateString(date2text);
		
		
		float title1y = titleRect.centerY();
		// The baseline sits 2 * textPadding (4dp) below the row centre, so the text appears
		// roughly vertically centred.
		float ty = title1y + textPadding * 2;
		
		float title21y = dateRect.centerY();
		float ty2 = title21y + textPadding * 2;
				
		/**
		 * 顯示日期
		 */
		paint.setColor(Color.WHITE);
		paint.setMaskFilter(null);
		paint.setTextSize(textSize);
		
		// A null title falls back to the text built from resources by getTitle.
		String t1 = (title == null) ? getTitle() : title;
		
		Typeface font = null;

		font = Typeface.create("BOLD", Typeface.BOLD);		
		paint.setColor(Color.WHITE);
		
		paint.setTypeface(font);
		
		canvas.drawText(t1, centerX, ty, paint);
		canvas.drawText(date1text + " ～ " + date2text, centerX, ty2, paint);
	}
		
	/**
	 * With both flags fixed to true, the result is the expense and income strings joined directly,
	 * then a space and the chart suffix. The "&"-joined three-character abbreviations are returned
	 * only when some flag is false.
	 */
	public String getTitle() {
		String[] tags = new String[] {
				getResources().getText(R.string.expense).toString(), // 支出
				getResources().getText(R.string.income).toString()}; // 收入
 
		String title = "";
		String depTitle = null;
		
		boolean[] selected = new boolean[] {true, true};		
		boolean allIsSelected = true;
		
		for (int i = 0; i < tags.length && i < selected.length; ++i) {
			if (selected[i]) {
				title = title + tags[i];
				final int LEN = 3;
				int len = tags[i].length();
				len = Math.min(len, LEN);
				
				depTitle = depTitle == null
						? tags[i].substring(0, len)
						: depTitle + "&" + tags[i].substring(0, len);
			}
			else {
				allIsSelected = false;
			}
		}

		String title_suffix = getResources().getText(R.string.pie_chart_title).toString();
		String r = (allIsSelected) ? title : depTitle;
		
		return r + " " + title_suffix;
	}
	
	/**
	 * One Path is reused for both arrows; reset clears the right arrow's outline so it is not
	 * filled again in the left arrow's colour.
	 */
	void drawArrows(Canvas canvas, Paint paint) {
		Path bigArrow = new Path();
		
		// 畫右箭頭
		paint.setColor(rightButtonColor);	
		bigArrow.moveTo(rightArrowTop.x - arrowWidth, rightArrowTop.y);
		bigArrow.lineTo(rightArrowTop.x, rightArrowTop.y);
		bigArrow.lineTo(rightArrowTip.x, rightArrowTip.y);
		bigArrow.lineTo(rightArrowBottom.x, rightArrowBottom.y);
		bigArrow.lineTo(rightArrowBottom.x - arrowWidth, rightArrowBottom.y);
		bigArrow.lineTo(rightArrowTop.x - arrowWidth, rightArrowTop.y);
		canvas.drawPath(bigArrow, paint);

		// 畫左箭頭
		paint.setColor(leftButtonColor);	
		bigArrow.reset();
		bigArrow.moveTo(leftArrowTop.x + arrowWidth, leftArrowTop.y);
		bigArrow.lineTo(leftArrowTop.x, leftArrowTop.y);
		bigArrow.lineTo(leftArrowTip.x, leftArrowTip.y);
		bigArrow.lineTo(leftArrowBottom.x, leftArrowBottom.y);
		bigArrow.lineTo(leftArrowBottom.x + arrowWidth, leftArrowBottom.y);
		bigArrow.lineTo(leftArrowTop.x + arrowWidth, leftArrowTop.y);
		canvas.drawPath(bigArrow, paint);
		
		paint.setMaskFilter(null);
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		double x = event.getX();
		double y = event.getY();

		Boolean processed = false;
		
		switch(event.getAction()) {
		// 按下螢幕時		
		case MotionEvent.ACTION_DOWN:
			if (pressArrow(x, y)) {
				processed = true;
			}
			else if (pressTitleRow(x, y)) {
				processed = true;
			}
			else if (pressDateRow(x, y)) {
				processed = true;
			}
			break;
				
		case MotionEvent.ACTION_UP:
			if (onArrowReleased()) {
				processed = true;
			}
			else if (onTitleReleased()) {
				processed = true;
			}
			else if (onDateReleased()) {
				processed = true;
			}
			 
			break;
		}
		
		
		return true;
	}

	/**
	 * 按下月份箭頭
	 * @param x
	 * @param y
	 * @return
	 */
	boolean pressArrow(double x, double y) {
		Boolean processed = false;
		
		// The vertical band is rowTop to rowTop + 2 * rowHeight, which is 45 to 75dp, the full
		// height of the arrow shapes.
		if (y >= rowTop && y <= rowTop + rowHeight * 2) {
			// 操作左箭頭
			if ((x >= sideMargin && x <= sideMargin + gapWidth + arrowWidth)) {
				leftButtonColor = pressedColor;
				invalidate();
				processed = true;
			}
			// 操作右箭頭
			else if (x >= viewWidth - sideMargin - gapWidth - arrowWidth && x <= viewWidth - sideMargin) {
				rightButtonColor = pressedColor;
				invalidate();
				processed = true;
			}
		}
		
		return processed;
	}
	
	
	/**
	 * 按下日期列
	 * @param x
	 * @param y
	 * @return
	 */
	boolean pressDateRow(double x, double y) {
		Boolean processed = false;
		
		// The null check covers touches that arrive before the first draw has built the
		// rectangles.
		if (this.dateRect != null && this.dateRect.contains((float) x, (float) y)) {
			dateBgColor = pressedColor;
			invalidate();
			processed = true;			
		}

		return processed;
	}
	
	/**
	 * 按下標題列
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	boolean pressTitleRow(double x, double y) {
		Boolean processed = false;
		
		if (this.titleRect != null && this.titleRect.contains((float) x, (float) y)) {
			titleBgColor = pressedColor;
			invalidate();
			processed = true;			
		}

		return processed;
	}
	
		
	/**
	 * 月份左右箭頭移動二個日期
	 * 
	 * @param direct
	 */
	void shiftDate(int direct) {
		// Packs each date as yyyyMMdd in an int; year 2011, month index 11, day 31 gives 20111231.
		int start = (fromYear * 10000) + (fromMonth + 1) * 100 + fromDay;
		int end = (toYear * 10000) + (toMonth + 1) * 100 + toDay;
		
		MoneyUtils.DateRange range;
		String result;
		
		// Moving back shifts the start date by direct days and moving forward shifts the end date,
		// so the anchor date lies outside the current range. MoneyUtils then expands that anchor
		// to a month range; a zero direct leaves the range unchanged.
		if (direct < 0) {
			result = MoneyUtils.shiftDays(start, direct);
			range = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(result), context);
		}
		else if (direct > 0) {
			result = MoneyUtils.shiftDays(end, direct);
			range = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(result), context);
		}
		else {
			return;
		}
				
		// The range strings are sliced at fixed offsets, so they must begin with eight yyyyMMdd
		// digits; one is subtracted to restore the zero-based month.
		result = range.startDate;
		this.fromYear = MoneyUtils.parseIntSafe(result.substring(0, 4));
		this.fromMonth = MoneyUtils.parseIntSafe(result.substring(4, 6)) - 1;
		this.fromDay = MoneyUtils.parseIntSafe(result.substring(6, 8));
		
		result = range.endDate;
		this.toYear = MoneyUtils.parseIntSafe(result.substring(0, 4));
		this.toMonth = MoneyUtils.parseIntSafe(result.substring(4, 6)) - 1;
		this.toDay = MoneyUtils.parseIntSafe(result.substring(6, 8));
	}
	
	/**
	 * 遊動左右箭頭
	 * @return
	 */
	boolean onArrowReleased() {
		boolean processed = false;
		
		// The right arrow is checked first. Its colour is restored before shifting, so the next
		// release is not treated as another press.
		if (rightButtonColor == pressedColor) {
			rightButtonColor = billColor;
			shiftDate(1);
			if (listener != null) {
				listener.onDatesChanged(fromYear, fromMonth, fromDay, toYear, toMonth, toDay);
			}
			invalidate();
			processed = true;
		}
		else if (leftButtonColor == pressedColor) {
			leftButtonColor = billColor;
			shiftDate(-1);
			if (listener != null) {
				listener.onDatesChanged(fromYear, fromMonth, fromDay, toYear, toMonth, toDay);
			}
			invalidate();
			processed = true;
		}
		
		return processed;
	}
	
	/**
	 * 取消文件被點的顏色
	 * @return
	 */
	boolean onTitleReleased() {
		boolean processed = false;
		
		// Restores the colour before calling the listener, so the redraw shows the row unpressed
		// whatever the listener does.
		if (titleBgColor == pressedColor) {
			titleBgColor = defaultBgColor;
			invalidate();
			if (listener != null) {
				listener.onTitleClicked();
			}
			processed = true;
		}
		
		return processed;
	}
	
	/**
	 * 取消日期被點的顏色
	 * @return
	 */
	boolean onDateReleased() {
		// Any exception from building or showing the dialog is logged and dropped, leaving the row
		// unpressed. The result is always false, but this is the last handler that onTouchEvent
		// checks.
		boolean processed = false;
		
		try {
			if (dateBgColor == pressedColor) {
				dateBgColor = defaultBgColor;
				invalidate();
				showDatePicker();
				processed = true;
			}
		}
		catch (Exception e) {
			Log.d("HelloXXXXXXXXXXXXXXXXXX", e.toString());
		}
		
		return false;
	}
	
	
	public void showDatePicker() {
		LayoutInflater factory = LayoutInflater.from(context);
		
		// The date_picker layout must contain the from, to, title_text, cancel and ok views; the
		// casts and calls that follow assume all five exist.
		final View DateDialogView = factory.inflate(R.layout.date_picker, null);
		
		final DatePicker picker = (DatePicker) DateDialogView.findViewById(R.id.from);
		final DatePicker toPicker = (DatePicker) DateDialogView.findViewById(R.id.to);
		
		picker.updateDate(fromYear, fromMonth, fromDay);
		toPicker.updateDate(toYear, toMonth, toDay);
				
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(DateDialogView).create();
		
		final TextView titleText = (TextView) DateDialogView.findViewById(R.id.title_text);
		final Button cancelButton = (Button) DateDialogView.findViewById(R.id.cancel);
		final Button okBut = (Button) DateDialogView.findViewById(R.id.ok);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
					
		okBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int y1 = picker.getYear();
				int m1 = picker.getMonth();
				int d1 = picker.getDayOfMonth();
				
				int y2 = toPicker.getYear();
				int m2 = toPicker.getMonth();
				int d2 = toPicker.getDayOfMonth();
				
				// 20120203 19990809  
				int startDate = y1 * 10000 + m1 * 100 + d1;
				int endDate = y2 * 10000 + m2 * 100 + d2;
				
				// Both packed values keep the picker's zero-based month: year 2012, month index 1,
				// day 3 gives 20120103. Since month * 100 + day stays below 10000, comparing the
				// ints still orders the dates. An inverted range shows an error alert and leaves
				// the picker dialog open.
				if (endDate < startDate) {
					// 日期格式不對，請確認日期修正
					String dateFormatErr = TitleDate.this.getResources().getText(R.string.dateFormatErr).toString();
					String date = TitleDate.this.getResources().getText(R.string.date).toString();
							
					new AlertDialog.Builder(TitleDate.this.context).setTitle(date).setMessage(dateFormatErr).setPositiveButton(R.string.OK, 
						new DialogInterface.OnClickListener() {						

						public void onClick(DialogInterface dialog, int which) {							
						}
					}).show();
				}
				else {
					// Changes are committed only here, so cancelling or dismissing the dialog
					// leaves the previous range in place.
					TitleDate.this.fromYear = y1;
					TitleDate.this.fromMonth = m1;
					TitleDate.this.fromDay = d1;
					
					TitleDate.this.toYear = y2;
					TitleDate.this.toMonth = m2;
					TitleDate.this.toDay = d2;					
	
					if (listener != null) {
						listener.onDatesChanged(fromYear, fromMonth, fromDay, toYear, toMonth, toDay);
					}
					invalidate();
					dialog.dismiss();
				}
			}
		});
			
		titleText.setText(this.getResources().getText(R.string.date).toString());
		dialog.show();	
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		readDisplayDensity();
		updateDimensions();
		
		float borderThickness = 5 * density;
		int mainPartHeight = (int) (rowTop + rowHeight * 2 + borderThickness);
				
		int contentWidth, contentHeight;
		
		int tempWidth = MeasureSpec.getSize(widthMeasureSpec);
		int tempHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		contentWidth = tempWidth;		
		contentHeight = mainPartHeight;	
		
		setMeasuredDimension(contentWidth, contentHeight);		
	}
	
}
