/*
 * Data flows from DatabaseManager queries in loadData into sorted rows, then into per-slice
 * sweeps, labels and snap angles, and into PieChart's static arrays. onDraw advances the fling or
 * snap by one step per frame and keeps redrawing until both stop. Touches go to PieChart's gesture
 * detector, except a press and release inside the hole of a top-level pie, which opens the sub
 * chart. The date range is fixed at construction, and loadData runs again whenever the filters or
 * the flow change.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.jaldavel.android.R;
import com.jaldavel.rpt.BarChartActivity;
import com.jaldavel.rpt.CurveChartActivity;
import com.jaldavel.rpt.PieChart;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The pie of PieChart: one slice per category over the chart's range or, on a sub chart, one per
 * subcategory of PieChart.categoryId. PieChart turns gestures into the rotation, fling and snap
 * state held here, and onDraw animates it. Angles are canvas angles (0 at 3 o'clock, clockwise);
 * slice i starts at rotation plus the sweeps of the slices before it. The slice under the pointer
 * at the bottom is the selected one, and a tap on the centre of a top-level pie opens the pie of
 * that category.
 */
public class PieChartView extends View {
	/**
	 * Canvas angle 90 points straight down, where onDraw draws the pointer. The snap angles and
	 * sliceAtPointer are both measured from it.
	 */
	static final float POINTER_ANGLE = 90;

	/**
	 * rotation is the canvas angle where slice 0 begins. It is not kept within 0 to 360 during a
	 * fling, which drawArc and normalize both tolerate. rotationAtTouch is the base that the fling
	 * formula in step adds to.
	 */
	public float rotation, rotationAtTouch;
	public boolean isFlinging, isSnapping, isDragging, forwardingTouches;
	public boolean snapForward, snapBackward;
	public float pressX, pressY;
	public float centerX, centerY;
	public double touchAngle, currentAngle, angleDelta, pivotOffset;
	public float initialSpeed;
	/** Degrees per second per second; only its size is used, the sign comes from the fling. */
	public float deceleration = 5000;
	/** Seconds since the fling started. */
	public float spinProgress;
	/**
	 * Matches the length of every per-slice array that loadData rebuilds. 0 means an empty pie,
	 * and the drawing and touch code check it before indexing.
	 */
	public int sliceCount;
	public String[] sliceAmounts = new String[0];
	public String totalAmount = "0";
	/** The rotation that puts the middle of slice i under the pointer. */
	public float[] sliceStartAngles = new float[0];
	/**
	 * The rotation that the snap eases toward, taken from sliceStartAngles.
	 */
	public float targetAngle;
	public int selectedSlice;

	private float downX, downY, recentX, recentY;
	private long lastTouchTime;

	private final PieChart host;
	private final DatabaseManager db;
	private final String startDate, endDate;
	private final String currency;
	/**
	 * Nine colours used in turn: slice i gets colors[i % 9], so slices 0 and 9 share a colour.
	 */
	private final int[] colors;
	private final RectF pieBounds = new RectF();
	/**
	 * Degrees per slice in sorted order. They add up to 360 when the total is non-zero and are all
	 * 0 otherwise.
	 */
	private float[] sweeps = new float[0];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PieChartView(PieChart host, DatabaseManager db) {
		super(host);
		this.host = host;
		this.db = db;
		int[] ids = {R.drawable.color1, R.drawable.color2, R.drawable.color3, R.drawable.color4,
				R.drawable.color5, R.drawable.color6, R.drawable.color7, R.drawable.color8,
				R.drawable.color9};
		colors = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			colors[i] = getResources().getColor(ids[i]);
		}
		currency = MoneyUtils.getCurrencySymbolFromDb(db.getDatabase());
		// A sub chart takes its range from PieChart's static dates as digit strings; the top-level
		// chart builds its range from the intent.
		if (PieChart.subPieChartFlag) {
			startDate = "" + PieChart.startDate;
			endDate = "" + PieChart.endDate;
		} else {
			// The top-level range comes as mStYear..mEnDay with 0-based months; without extras it
			// is the first of this month to today.
			Calendar today = Calendar.getInstance();
			Bundle b = host.getIntent().getExtras();
			// Only mStYear is checked. When it is present, the other five keys are read too, and
			// getInt gives 0 for a missing one.
			boolean given = b != null && b.containsKey("mStYear");
			startDate = yyyyMMdd(given ? b.getInt("mStYear") : today.get(Calendar.YEAR),
					given ? b.getInt("mStMonth") : today.get(Calendar.MONTH),
					given ? b.getInt("mStDay") : 1);
			endDate = yyyyMMdd(given ? b.getInt("mEnYear") : today.get(Calendar.YEAR),
					given ? b.getInt("mEnMonth") : today.get(Calendar.MONTH),
					given ? b.getInt("mEnDay") : today.get(Calendar.DAY_OF_MONTH));
		}
		loadData();
	}

	private static String yyyyMMdd(int year, int month0, int day) {
		// The eight digits come from arithmetic rather than formatting. Month0 2 and day 5 add 300
		// and 5, so the string ends in 0305. The month arrives 0-based and is made 1-based here,
		// and the year must have four digits.
		return "" + (year * 10000 + (month0 + 1) * 100 + day);
	}

	/**
	 * Reads the totals again with the flow selection and the chart filters now in force.
	 */
	public void loadData() {
		List<InvoiceRecord> rows = new ArrayList<InvoiceRecord>();
		if (PieChart.subPieChartFlag) {
			rows.addAll(Arrays.asList(db.getSubcategorySummaries(startDate, endDate,
					PieChart.categoryId, PieChart.chartType, CurveChartActivity.filterAccountIds, null,
					CurveChartActivity.filterCategoryIds, CurveChartActivity.filterKeyword,
					CurveChartActivity.filterProjectIds, CurveChartActivity.filterPayeeIds,
					CurveChartActivity.reservedOption, CurveChartActivity.reservedSetting)));
		} else {
			// The top-level rows combine the first query when sliceSelected[0] is on and the
			// second when sliceSelected[1] is on; title() calls these expense and income. With
			// both off, the pie is empty.
			if (PieChart.sliceSelected[0]) {
				rows.addAll(Arrays.asList(db.getCategoryTotals(startDate, endDate,
						CurveChartActivity.includeZero, CurveChartActivity.filterAccountIds, null,
						CurveChartActivity.filterCategoryIds, CurveChartActivity.filterKeyword,
						CurveChartActivity.filterProjectIds, CurveChartActivity.filterPayeeIds,
						CurveChartActivity.reservedOption, CurveChartActivity.reservedSetting)));
			}
			if (PieChart.sliceSelected[1]) {
				rows.addAll(Arrays.asList(db.getCategoryTotals2(startDate, endDate,
						CurveChartActivity.includeZero, CurveChartActivity.filterAccountIds, null,
						CurveChartActivity.filterCategoryIds, CurveChartActivity.filterKeyword,
						CurveChartActivity.filterProjectIds, CurveChartActivity.filterPayeeIds,
						CurveChartActivity.reservedOption, CurveChartActivity.reservedSetting)));
			}
		}
		// Sorted largest amount first, parsed from each row's code, so slice 0 is the biggest.
		Collections.sort(rows, new Comparator<InvoiceRecord>() {
			public int compare(InvoiceRecord a, InvoiceRecord b) {
				return Double.compare(MoneyUtils.parseDoubleSafe(b.getCode()),
						MoneyUtils.parseDoubleSafe(a.getCode()));
			}
		});

		sliceCount = rows.size();
		// PieChart's static arrays are replaced in the same sorted order as this view's arrays, so
		// index i refers to the same slice everywhere.
		PieChart.sliceItems = rows.toArray(new InvoiceRecord[sliceCount]);
		PieChart.sliceNames = new String[sliceCount];
		PieChart.sliceLabels = new String[sliceCount];
		sliceAmounts = new String[sliceCount];
		sliceStartAngles = new float[sliceCount];
		sweeps = new float[sliceCount];
		double total = 0;
		for (int i = 0; i < sliceCount; i++) {
			sliceAmounts[i] = rows.get(i).getCode();
			total += MoneyUtils.parseDoubleSafe(sliceAmounts[i]);
		}
		totalAmount = "" + total;
		DecimalFormat percent = new DecimalFormat("0.0");
		float start = 0;
		for (int i = 0; i < sliceCount; i++) {
			double amount = MoneyUtils.parseDoubleSafe(sliceAmounts[i]);
			// For example, amounts 300 and 100 give a total of 400 and sweeps of 270 and 90. With
			// a zero total, every sweep is 0.
			sweeps[i] = total != 0 ? (float) (amount * 360 / total) : 0;
			// Slice i's middle lies start plus half its sweep past rotation, so centring it on the
			// pointer needs rotation 90 minus start minus half the sweep. The example gives 315
			// and 135, and the first label ends in (75.0%).
			sliceStartAngles[i] = normalize(POINTER_ANGLE - start - sweeps[i] / 2);
			start += sweeps[i];
			PieChart.sliceNames[i] = rows.get(i).getTitle();
			PieChart.sliceLabels[i] = PieChart.sliceNames[i] + "  " + currency
					+ AppUtils.formatCurrency(sliceAmounts[i]) + "  ("
					+ percent.format(total != 0 ? amount * 100 / total : 0) + "%)";
		}
		// Every reload selects the largest slice, turns it under the pointer at once and ends any
		// animation.
		selectedSlice = 0;
		rotation = sliceCount > 0 ? sliceStartAngles[0] : 0;
		isFlinging = isSnapping = false;
		invalidate();
	}

	private static float normalize(float angle) {
		// Java's % keeps the sign, so -45 % 360 is -45; adding 360 and taking % again gives 315.
		return ((angle % 360) + 360) % 360;
	}

	/**
	 * Walks the cumulative sweeps to find which arc holds the pointer. With rotation 315 and
	 * sweeps of 270 and 90, the pointer lies 135 past the start, which is before 270, so the
	 * result is slice 0. With rotation 135 it lies 315 past, giving slice 1. An angle past every
	 * sweep, as when all are 0, gives the last slice; an empty pie gives 0.
	 */
	int sliceAtPointer() {
		float angle = normalize(POINTER_ANGLE - rotation);
		float start = 0;
		for (int i = 0; i < sliceCount; i++) {
			start += sweeps[i];
			if (angle < start) {
				return i;
			}
		}
		return Math.max(0, sliceCount - 1);
	}

	/**
	 * Needs sliceCount > 0, which its callers check, because it indexes sliceStartAngles.
	 */
	void snapToPointer() {
		selectedSlice = sliceAtPointer();
		targetAngle = sliceStartAngles[selectedSlice];
		isSnapping = true;
	}

	private void step() {
		if (isFlinging) {
			// Time advances a fixed 1/60 s per drawn frame, not by the clock.
			spinProgress += 1 / 60f;
			float speed = Math.abs(initialSpeed);
			float decel = Math.abs(deceleration);
			// The fling stops when the speed would reach zero. At 1000 degrees per second and 5000
			// deceleration, that is after 0.2 s, or 12 frames, having turned 1000·0.2 −
			// 5000·0.04/2 = 100 degrees.
			if (speed - decel * spinProgress <= 0) {
				isFlinging = false;
				if (sliceCount > 0) {
					snapToPointer();
				}
			} else {
				rotation = rotationAtTouch + Math.signum(initialSpeed)
						* (speed * spinProgress - decel * spinProgress * spinProgress / 2);
			}
		} else if (isSnapping) {
			// Gives the signed shortest way to the target, within -180 to 180. Target 315 from
			// rotation 10 gives -55, so the pie turns back 55 degrees rather than forward 305.
			float diff = normalize(targetAngle - rotation + 180) - 180;
			// Each frame covers a quarter of the remaining angle. Within 2 degrees the rotation
			// jumps to the target, the snap ends and the selected slice is read again.
			if (Math.abs(diff) <= 2) {
				rotation = normalize(targetAngle);
				isSnapping = snapForward = snapBackward = false;
				selectedSlice = sliceAtPointer();
			} else {
				rotation += diff / 4;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		// The state advances before drawing, and the invalidate at the end keeps frames coming
		// while a fling or snap runs.
		step();
		float radius = Math.min(getWidth(), getHeight()) * 0.33f;
		centerX = getWidth() / 2f;
		centerY = getHeight() * 0.45f;
		// The centre and bounds are set only here, so inHole and getSpinDirection use the values
		// from the last frame.
		pieBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(16 * density);
		paint.setColor(Color.BLACK);
		canvas.drawText(title(), centerX, 24 * density, paint);
		canvas.drawText(MoneyUtils.formatDateString(startDate) + " ～ "
				+ MoneyUtils.formatDateString(endDate), centerX, 46 * density, paint);

		paint.setStyle(Paint.Style.FILL);
		float start = rotation;
		for (int i = 0; i < sliceCount; i++) {
			paint.setColor(colors[i % colors.length]);
			canvas.drawArc(pieBounds, start, sweeps[i], true, paint);
			start += sweeps[i];
		}
		paint.setColor(Color.WHITE);
		// This white disc, at 45% of the radius, is the hole that inHole tests and that the
		// selected name is drawn inside.
		canvas.drawCircle(centerX, centerY, radius * 0.45f, paint);

		// The pointer under the pie marks the selected slice.
		Path pointer = new Path();
		pointer.moveTo(centerX, centerY + radius + 2 * density);
		pointer.lineTo(centerX - 8 * density, centerY + radius + 14 * density);
		pointer.lineTo(centerX + 8 * density, centerY + radius + 14 * density);
		pointer.close();
		paint.setColor(Color.DKGRAY);
		canvas.drawPath(pointer, paint);

		float textY = centerY + radius + 40 * density;
		if (sliceCount > 0) {
			paint.setColor(colors[selectedSlice % colors.length]);
			canvas.drawText(PieChart.sliceNames[selectedSlice], centerX, centerY + 6 * density, paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(PieChart.sliceLabels[selectedSlice], centerX, textY, paint);
		}
		paint.setColor(Color.GRAY);
		canvas.drawText(getResources().getText(R.string.total) + " " + currency
				+ AppUtils.formatCurrency(totalAmount), centerX, textY + 24 * density, paint);

		if (isFlinging || isSnapping) {
			invalidate();
		}
	}

	private String title() {
		if (PieChart.subPieChartFlag) {
			return PieChart.category;
		}
		String expense = getResources().getText(R.string.expense).toString();
		String income = getResources().getText(R.string.income).toString();
		// When sliceSelected[0] is off, the title names income alone, whatever sliceSelected[1]
		// holds.
		String flows = PieChart.sliceSelected[0]
				? (PieChart.sliceSelected[1] ? expense + "&" + income : expense) : income;
		return flows + " " + getResources().getText(R.string.pie_chart_title);
	}

	private boolean inHole(float x, float y) {
		float dx = x - centerX, dy = y - centerY;
		float hole = pieBounds.width() / 2 * 0.45f;
		return dx * dx + dy * dy <= hole * hole;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			isSnapping = false;
			// A press can open the sub chart only on a non-empty, top-level pie that is not
			// flinging, and only if it starts in the hole. Any press stops a snap in progress.
			forwardingTouches = !isFlinging && !PieChart.subPieChartFlag && sliceCount > 0
					&& inHole(event.getX(), event.getY());
		} else if (action == MotionEvent.ACTION_UP && forwardingTouches
				&& inHole(event.getX(), event.getY())) {
			forwardingTouches = false;
			openSubChart();
			return true;
		}
		PieChart.getGestureDetector().onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			isDragging = false;
			// A release that starts no fling snaps the slice under the pointer into place.
			if (!isFlinging && !isSnapping && sliceCount > 0) {
				snapToPointer();
			}
			invalidate();
		}
		return true;
	}

	/**
	 * Opens the pie of the selected category's subcategories for the same range.
	 */
	void openSubChart() {
		// sliceItems shares the slices' order, so this is the selected category. The dates are
		// passed as yyyyMMdd integers, and subPieChartFlag makes the new chart a sub chart.
		InvoiceRecord item = PieChart.sliceItems[selectedSlice];
		Intent intent = new Intent(host, PieChart.class);
		intent.putExtra("startDate", MoneyUtils.parseIntSafe(startDate));
		intent.putExtra("endDate", MoneyUtils.parseIntSafe(endDate));
		intent.putExtra("category", item.getTitle());
		intent.putExtra("categoryId", item.getSerial());
		intent.putExtra("icon", item.getDescription());
		intent.putExtra("type", item.getQuantity());
		intent.putExtra("subPieChartFlag", true);
		intent.putExtra("mFlowType", PieChart.getSelectedSlice());
		host.startActivity(intent);
	}

	public void openCurveChart() {
		host.startActivity(rangeIntent(CurveChartActivity.class));
	}

	public void openBarChart() {
		host.startActivity(rangeIntent(BarChartActivity.class));
	}

	/**
	 * Splits the yyyyMMdd strings back into year, 0-based month and day under the keys the
	 * constructor reads, so month digits 03 become 2. Both strings must have eight characters, or
	 * substring throws.
	 */
	private Intent rangeIntent(Class<?> chart) {
		Intent intent = new Intent(host, chart);
		intent.putExtra("mStYear", MoneyUtils.parseIntSafe(startDate.substring(0, 4)));
		intent.putExtra("mStMonth", MoneyUtils.parseIntSafe(startDate.substring(4, 6)) - 1);
		intent.putExtra("mStDay", MoneyUtils.parseIntSafe(startDate.substring(6, 8)));
		intent.putExtra("mEnYear", MoneyUtils.parseIntSafe(endDate.substring(0, 4)));
		intent.putExtra("mEnMonth", MoneyUtils.parseIntSafe(endDate.substring(4, 6)) - 1);
		intent.putExtra("mEnDay", MoneyUtils.parseIntSafe(endDate.substring(6, 8)));
		intent.putExtra("mFlowType", PieChart.getSelectedSlice());
		intent.putExtra("mDateType", 2);
		return intent;
	}

	/**
	 * These static accessors let other classes read and write this view's private fields; each
	 * acts only on the view passed in.
	 */
	public static RectF getPieBounds(PieChartView view) {
		return view.pieBounds;
	}

	public static void setDownX(PieChartView view, float x) {
		view.downX = x;
	}

	public static void setDownY(PieChartView view, float y) {
		view.downY = y;
	}

	public static float getDownX(PieChartView view) {
		return view.downX;
	}

	public static float getDownY(PieChartView view) {
		return view.downY;
	}

	public static void setRecentX(PieChartView view, float x) {
		view.recentX = x;
	}

	public static void setRecentY(PieChartView view, float y) {
		view.recentY = y;
	}

	public static void setLastTouchTime(PieChartView view, long time) {
		view.lastTouchTime = time;
	}

	/**
	 * 1 when the fling turns the pie clockwise (growing canvas angles), else -1: the sign of the
	 * cross product of the radius to the first touch and the fling velocity.
	 */
	public static int getSpinDirection(PieChartView view, MotionEvent e1, float v1, float v2,
			float absV1, float absV2) {
		float rx = e1.getX() - view.centerX;
		float ry = e1.getY() - view.centerY;
		// With y growing downward, a positive value means clockwise on screen. A touch right of
		// centre (rx > 0, ry = 0) flung downward (v2 > 0) gives rx·v2 > 0, so the result is 1. A
		// zero product also counts as clockwise.
		return rx * v2 - ry * v1 >= 0 ? 1 : -1;
	}
}
