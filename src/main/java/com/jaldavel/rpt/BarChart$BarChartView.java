/*
 * Draws a scrollable list of horizontal bars, one row per category and subcategory total for
 * expense and income, and opens a record list for the row the user taps. loadRecords fills the
 * parallel arrays (categoryNames, subcategoryNames, spendValues, types, icons, categoryIds,
 * subcategoryIds) from DatabaseManager. populateItems then turns them into amounts, itemLabels and
 * the running sums, and onDraw and onMeasure lay rows out from those. All the parallel arrays
 * share one row index, which is the index handleTouch selects, so they must stay the same length
 * and order. BarChart.flipChart calls loadRecords, then populateItems, then invalidate, while
 * clearData empties the page that is leaving.
 */
package com.jaldavel.rpt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.jaldavel.android.R;
import com.jaldavel.android.RecordListReport;

import java.text.DecimalFormat;
import java.util.HashMap;

import unnamed.MoneyUtils;
import unnamed.CategoryItem;
import unnamed.DatabaseManager;

public class BarChart$BarChartView extends View {

		/**
		 * Starting rows; BarChart.onCreate calls clearData on the visible page right after
		 * inflation, and populateItems replaces both arrays.
		 */
		String[] amounts = { "90", "100", "85", "86", "87", "60", "30", "48",
				"44", "37", "55", "68", "77", "20", "5", "80", "70", "60",
				"50", "58", "77", "85" };
		String[] itemLabels = { "AAA", "BBB", "CCC", "AAA", "BBB", "CCC",
				"AAA", "BBB", "CCC", "AAA", "BBB", "CCC", "AAA", "BBB", "TTT",
				"ZZZ", "XABC", "AAA", "BBB", "CCC", "AAA", "BBB", "TTT", "ZZZ",
				"XABC" };

		/**
		 * Nine fill colours, picked per row as i % 9, so colours repeat every nine rows.
		 */
		private Paint[] barPaints;
		private Paint labelPaint;
		private Paint sumPaint;
		/**
		 * These initializers read BarChart.density when the view is built, so the activity sets
		 * density before setContentView inflates it.
		 */
		private int padding = (int) (5 * BarChart.density);
		private float labelWidth = 45 * BarChart.density;
		private int rightMargin = (int) (55 * BarChart.density);
		private String maxValue = "100";
		private Paint fillPaint;
		
		/**
		 * Signed net: type 10 amounts are added and all others subtracted; otherTypeSum and
		 * typeTenSum hold the two unsigned totals.
		 */
		String totalAmount = "0";
		private String otherTypeSum = "0";
		private String typeTenSum = "0";
		private int lineColor = getResources().getColor(R.drawable.ltltgray);

		private int textColor;

		/**
		 * Toggled between 7 and 25 by a tap on the label column.
		 */
		private int visibleRows = 7;
		final private int barHeight = (int) (42 * BarChart.density);
		final private int barTopInset = (int) (12 * BarChart.density);
		private Context context = null;

		/**
		 * Row data from loadRecords; entry i of each array describes the same row.
		 */
		private String[] categoryNames = { "1", "2", "1", "2", "1", "2", "1",
				"2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1",
				"2", "1", "2", "1", "2", };
		private String[] subcategoryNames = { "1", "2", "1", "2", "1", "2",
				"1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2",
				"1", "2", "1", "2", "1", "2", };
		private String[] spendValues = { "300", "200", "350", "400", "500",
				"800", "70", "80", "350", "400", "500", "800", "70", "80",
				"350", "400", "500", "800", "70", "80", "350", "400", "500",
				"800", "70", "80", };
		private int[] types = { 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2,
				1, 2, 1, 2, 1, 2, 1, 2,};
		private String[] icons = { "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", };

		private int[] categoryIds = new int[24];
		private int[] subcategoryIds = new int[24];

		private Paint highlightPaint;
		/**
		 * -1 means no row is selected; downX and downY keep the ACTION_DOWN point so that later
		 * events can tell a tap from a drag.
		 */
		private int selectedIndex = -1;
		private double downX = 0, downY = 0;
		/**
		 * Bitmaps keyed by icon filename, so each asset is loaded once per view.
		 */
		private HashMap<String, Bitmap> iconCache = new HashMap<String,Bitmap>();

		public BarChart$BarChartView(Context c) {
			super(c);
			final int red1 = getResources().getColor(R.drawable.BAR1);
			final int green = getResources().getColor(R.drawable.BAR2);
			final int blue = getResources().getColor(R.drawable.BAR3);
			final int yellow = getResources().getColor(R.drawable.BAR4);
			final DecimalFormat formatter = new DecimalFormat("0.0");
			this.context = c;
			setupPaints(c);
		}

		public BarChart$BarChartView(Context c, AttributeSet attrs) {
			super(c, attrs);
			final int red = getResources().getColor(R.drawable.BAR1);
			final int green = getResources().getColor(R.drawable.BAR2);
			final int blue = getResources().getColor(R.drawable.BAR3);
			final int yellow = getResources().getColor(R.drawable.BAR4);
			final DecimalFormat formatter = new DecimalFormat("0.0");
			this.context = c;
			setupPaints(c);
		}

		/**
		 * Builds every Paint and computes the sums for the starting amounts; types is indexed by
		 * the amounts position.
		 */
		private void setupPaints(Context c) {
			this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.fillPaint.setStyle(Paint.Style.FILL);
			
			this.highlightPaint = new Paint();
			this.highlightPaint.setStyle(Paint.Style.STROKE);
			this.highlightPaint.setStrokeWidth(2 * BarChart.density);
			this.highlightPaint
					.setColor(getResources().getColor(R.drawable.color3));

			// Example: amounts "90" and "100" with types 1 and 2 give otherTypeSum 190, typeTenSum
			// 0 and totalAmount -190.
			for (int i = 0; i < amounts.length; i++) {
				// type 10 is income, everything else counts as expense
				if (types[i] == 10) {
					typeTenSum = MoneyUtils.addDecimal(typeTenSum, amounts[i]);
					totalAmount = MoneyUtils.addDecimal(totalAmount, amounts[i]);
				} else {
					otherTypeSum = MoneyUtils.addDecimal(otherTypeSum, amounts[i]);
					totalAmount = MoneyUtils.subtractDecimal(totalAmount,
							amounts[i]);
				}
			}

			int textSize1 = getResources().getDimensionPixelSize(
					R.dimen.fontSize15sp);
			int textSize2 = getResources().getDimensionPixelSize(
					R.dimen.fontSize20sp);
			Typeface bold = Typeface.create("BOLD", Typeface.BOLD);

			labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			labelPaint.setTextSize(textSize1);
			labelPaint.setTypeface(bold);
			textColor = getResources().getColor(R.drawable.BAR_STR);
			labelPaint.setColor(textColor);

			sumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			sumPaint.setTextSize(textSize1);
			sumPaint.setTypeface(bold);
			sumPaint.setTextAlign(Paint.Align.CENTER);
			sumPaint.setColor(textColor);

			barPaints = new Paint[9];

			barPaints[0] = new Paint();
			barPaints[0].setAntiAlias(true);
			barPaints[0].setStyle(Paint.Style.FILL);
			barPaints[0].setColor(getResources().getColor(R.drawable.color1));
			barPaints[0].setTextSize(textSize2);
			barPaints[0].setTextAlign(Paint.Align.CENTER);
			barPaints[0].setAntiAlias(true);

			// Each copy of barPaints[0] keeps its style, text size and centre alignment, and only
			// the colour is changed.
			barPaints[1] = new Paint(barPaints[0]);
			barPaints[1].setColor(getResources().getColor(R.drawable.color2));

			barPaints[2] = new Paint(barPaints[0]);
			barPaints[2].setColor(getResources().getColor(R.drawable.color3));

			barPaints[3] = new Paint(barPaints[0]);
			barPaints[3].setColor(getResources().getColor(R.drawable.color4));

			barPaints[4] = new Paint(barPaints[0]);
			barPaints[4].setColor(getResources().getColor(R.drawable.color5));

			barPaints[5] = new Paint(barPaints[0]);
			barPaints[5].setColor(getResources().getColor(R.drawable.color6));

			barPaints[6] = new Paint(barPaints[0]);
			barPaints[6].setColor(getResources().getColor(R.drawable.color7));

			barPaints[7] = new Paint(barPaints[0]);
			barPaints[7].setColor(getResources().getColor(R.drawable.color8));

			barPaints[8] = new Paint(barPaints[0]);
			barPaints[8].setColor(getResources().getColor(R.drawable.color9));

		}

		/**
		 * With both arrays empty, onDraw draws no rows, only a summary with count 0, and onMeasure
		 * sizes the view to a single row.
		 */
		final void clearData() {
			amounts = (new String[] {});
			itemLabels = (new String[] {});
			totalAmount = "0";
			otherTypeSum = "0";
			typeTenSum = "0";
			maxValue = "0";
		}

		/**
		 * amounts becomes the spendValues array itself, not a copy, so the drawn rows follow
		 * loadRecords' ordering. The sums and maxValue are reset first because this can run many
		 * times on one view.
		 */
		final void populateItems() {
			amounts = spendValues;
			itemLabels = new String[amounts.length];
			totalAmount = "0";
			otherTypeSum = "0";
			typeTenSum = "0";
			maxValue = "0";
			for (int i = 0; i < amounts.length; i++) {
				// Label is the category and subcategory name separated by two spaces.
				itemLabels[i] = categoryNames[i] + "  " + subcategoryNames[i];
				if (types[i] == 10) {
					typeTenSum = MoneyUtils.addDecimal(typeTenSum, amounts[i]);
					totalAmount = MoneyUtils.addDecimal(totalAmount, amounts[i]);
				} else {
					otherTypeSum = MoneyUtils.addDecimal(otherTypeSum, amounts[i]);
					totalAmount = MoneyUtils.subtractDecimal(totalAmount,
							amounts[i]);
				}

				// maxValue takes amounts[i] whenever compareDecimal returns -1 for the current
				// maximum against it.
				if (MoneyUtils.compareDecimal(maxValue, amounts[i]) == -1) {
					maxValue = amounts[i];
				}
			}
		}

		/**
		 * Gathers rows into 2000-slot scratch arrays, expense rows first (type 20, when
		 * selectedFlags[0]), then income rows (type 10, when selectedFlags[1]). Each top-level
		 * category contributes one row per subcategory total, with the category's icon and id
		 * copied onto each of its rows. The sections are sorted separately, and the result is
		 * copied into exact-length arrays that replace the fields.
		 */
		final void loadRecords(String startDate, String endDate) {
			DatabaseManager syncHelper = DatabaseManager.getInstance();
			String[] al = new String[2000];
			String[] il = new String[2000];
			String[] cl = new String[2000];
			int[] ty = new int[2000];
			String[] ico = new String[2000];
			int[] cid = new int[2000];
			int[] sid = new int[2000];

			int index = 0;
			// The filter flag goes only to the top-level total queries; the subcategory queries
			// get the same id, keyword and tag filters without it.
			boolean filterFlag = CurveChart.filterFlag;

			int size1 = 0;
			if (CurveChart.selectedFlags[0]) {
				CategoryItem[] results = syncHelper.getExpenseTotals(startDate,
						endDate, filterFlag, CurveChart.accountIds, null,
						CurveChart.categoryIds, CurveChart.keyword,
						CurveChart.subAccountIds, CurveChart.tagIds);
				for (int i = 0; i < results.length; i++) {
					String category = results[i].name;
					CategoryItem[] subResults = syncHelper
							.getSubcategoryTotals(startDate, endDate,
									results[i].id, 20, CurveChart.accountIds, null,
									CurveChart.categoryIds, CurveChart.keyword,
									CurveChart.subAccountIds,
									CurveChart.tagIds);

					for (int j = 0; j < subResults.length; j++) {
						cl[index + j] = category;
						il[index + j] = subResults[j].name;
						al[index + j] = subResults[j].code;
						ty[index + j] = 20;
						ico[index + j] = results[i].iconPath;
						cid[index + j] = results[i].id;
						sid[index + j] = subResults[j].id;
					}
					index += subResults.length;
				}

				// size1 marks where income rows will begin, so the second sort can leave the
				// expense rows alone.
				size1 = index;
				// sort the expense rows by amount, largest first
				if (index > 1) {
					for (int i = 0; i < index - 1; i++) {
						for (int j = 0; j < index - i - 1; j++) {
							if (MoneyUtils.parseDoubleSafe(al[j]) < MoneyUtils
									.parseDoubleSafe(al[j + 1])) {
								String s = cl[j];
								String t = il[j];
								String u = al[j];
								int v = ty[j];
								String w = ico[j];
								int y = cid[j];
								int z = sid[j];

								cl[j] = cl[j + 1];
								il[j] = il[j + 1];
								al[j] = al[j + 1];
								ty[j] = ty[j + 1];
								ico[j] = ico[j + 1];
								cid[j] = cid[j + 1];
								sid[j] = sid[j + 1];

								cl[j + 1] = s;
								il[j + 1] = t;
								al[j + 1] = u;
								ty[j + 1] = v;
								ico[j + 1] = w;
								cid[j + 1] = y;
								sid[j + 1] = z;
							}
						}
					}
				}

			}

			if (CurveChart.selectedFlags[1]) {
				CategoryItem[] results = syncHelper.getIncomeTotals(startDate,
						endDate, filterFlag, CurveChart.accountIds, null,
						CurveChart.categoryIds, CurveChart.keyword,
						CurveChart.subAccountIds, CurveChart.tagIds);
				for (int i = 0; i < results.length; i++) {
					String category = results[i].name;
					CategoryItem[] subResults = syncHelper
							.getSubcategoryTotals(startDate, endDate,
									results[i].id, 10, CurveChart.accountIds, null,
									CurveChart.categoryIds, CurveChart.keyword,
									CurveChart.subAccountIds,
									CurveChart.tagIds);
					for (int j = 0; j < subResults.length; j++) {
						cl[index + j] = category;
						il[index + j] = subResults[j].name;
						al[index + j] = subResults[j].code;
						ty[index + j] = 10;
						ico[index + j] = results[i].iconPath;
						cid[index + j] = results[i].id;
						sid[index + j] = subResults[j].id;
					}
					index += subResults.length;
				}

				// sort the income rows (after the expense rows) by amount, largest first
				if (index > 1) {
					// Both loops start at size1; the inner limit index - (i - size1) - 1 shrinks
					// from the end of the income section. Example: with size1 2 and index 5, the
					// passes compare j = 2..3 and then j = 2 only.
					for (int i = size1; i < index - 1; i++) {
						for (int j = size1; j < index - (i - size1) - 1; j++) {
							if (MoneyUtils.parseDoubleSafe(al[j]) < MoneyUtils
									.parseDoubleSafe(al[j + 1])) {
								String s = cl[j];
								String t = il[j];
								String u = al[j];
								int v = ty[j];
								String w = ico[j];
								int y = cid[j];
								int z = sid[j];

								cl[j] = cl[j + 1];
								il[j] = il[j + 1];
								al[j] = al[j + 1];
								ty[j] = ty[j + 1];
								ico[j] = ico[j + 1];
								cid[j] = cid[j + 1];
								sid[j] = sid[j + 1];

								cl[j + 1] = s;
								il[j + 1] = t;
								al[j + 1] = u;
								ty[j + 1] = v;
								ico[j + 1] = w;
								cid[j + 1] = y;
								sid[j + 1] = z;
							}
						}
					}
				}
			}

			// Replaces each field with an array of exactly index entries, so their lengths match
			// the row count that the drawing and touch code rely on.
			categoryNames = new String[index];
			subcategoryNames = new String[index];
			spendValues = new String[index];
			types = new int[index];
			icons = new String[index];
			categoryIds = new int[index];
			subcategoryIds = new int[index];

			for (int i = 0; i < index; i++) {
				categoryNames[i] = cl[i];
				subcategoryNames[i] = il[i];
				spendValues[i] = al[i];
				types[i] = ty[i];
				icons[i] = ico[i];
				categoryIds[i] = cid[i];
				subcategoryIds[i] = sid[i];
			}
		}

		/**
		 * Receives every event inside the scroll view from BarChart.dispatchTouchEvent and always
		 * returns false. Event coordinates are in the activity's window, so the row is found by
		 * subtracting the scroll view's top and adding its scroll offset.
		 */
		public final boolean handleTouch(MotionEvent event, ScrollView scroll,
				BarChart parent) {
			double x = event.getX();
			double y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (x > this.labelWidth) {

					int sy = scroll.getScrollY();
					Rect rect = new Rect();
					scroll.getGlobalVisibleRect(rect);

					// Integer division by the row pitch. Example at density 1 (pitch 47): scrollY
					// 100, y 300 and top 150 give 250 / 47 = row 5.
					int by = (int) (sy + y - rect.top)
							/ (this.barHeight + padding);

					// A touch below the last row clears any selection and stores no down point.
					if (by >= this.subcategoryNames.length) {
						selectedIndex = -1;
					} else {
						selectedIndex = by;
						downX = x;
						downY = y;
						invalidate();
					}
				} else {
					// A touch on the label column toggles visibleRows rather than selecting a row.
					if (this.visibleRows == 7) {
						visibleRows = 25;
					} else {
						visibleRows = 7;
					}
					invalidate();
				}
				break;

			// The record list opens only if a row is selected and the finger moved no more than 15
			// dp on either axis since ACTION_DOWN. The selection is cleared afterwards in every
			// case.
			case MotionEvent.ACTION_UP:
				double touchThreshold = 15 * BarChart.density;
				int sy = scroll.getScrollY();
				if (!(selectedIndex < 0)
						&& !(Math.abs(x - downX) > touchThreshold)
						&& !(Math.abs(y - downY) > touchThreshold)) {
					Intent intent = new Intent();
					intent.putExtra("mStDate", parent.startDate);
					intent.putExtra("mEnDate", parent.endDate);
					intent.putExtra("mIcon", icons[selectedIndex]);
					intent.putExtra("mType", types[selectedIndex]);
					intent.putExtra("mCategoryId", categoryIds[selectedIndex]);
					intent.putExtra("mSubcategoryId",
							subcategoryIds[selectedIndex]);
					intent.putExtra("mCategory",
							categoryNames[selectedIndex]);
					intent.putExtra("mSubcategory",
							subcategoryNames[selectedIndex]);
					intent.putExtra("mSpend", spendValues[selectedIndex]);
					intent.setClass(this.context, RecordListReport.class);
					context.startActivity(intent);
				}

				selectedIndex = -1;
				invalidate();
				break;

			// A drag past 15 dp on either axis cancels the selection, so a scroll cannot open a
			// row.
			case MotionEvent.ACTION_MOVE:
				if (selectedIndex >= 0) {
					touchThreshold = 15 * BarChart.density;
					if ((Math.abs(x - downX) > touchThreshold)
							|| (Math.abs(y - downY) > touchThreshold)) {
						selectedIndex = -1;
						invalidate();
					}
				}
				break;
			}
			return false;
		}

		/**
		 * Each row's bar length is its share of the combined unsigned total. Example at density 1
		 * with a 480 px screen: the space is 480 - 45 - 55 - 10 = 370 px, and a value of 200 out
		 * of otherTypeSum + typeTenSum = 1000 gives rate 0.2, a 74 px bar and the label "20%".
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillPaint.setColor(0xffffffff);

			// Bounded by both arrays, so mismatched lengths draw only the shorter count.
			for (int i = 0; i < amounts.length && i < itemLabels.length; i++) {
				String itemLabel = itemLabels[i];
				float value = Float.parseFloat(amounts[i]);

				float labelWidth = this.labelWidth;
				float rowY = (barHeight + padding) * i + padding;
				float rate = Math
						.abs(value
								/ Float.parseFloat(MoneyUtils.addDecimal(
										otherTypeSum, typeTenSum)));

				Rect r = new Rect();

				float barLength = (BarChart.screenWidth - labelWidth - rightMargin
						- padding * 2)
						* rate;

				// The bar runs from the label column edge plus padding, in a band that ends
				// barTopInset above the row's bottom padding.
				r.set((int) labelWidth + padding, (int) rowY + barHeight
						- barTopInset - padding, (int) (labelWidth + barLength),
						(int) (barHeight + rowY - padding));
				canvas.drawRect(r, barPaints[i % barPaints.length]);

				labelPaint.setColor(textColor);
				labelPaint.setTextAlign(Paint.Align.LEFT);
				// Rows whose type is not 10 show their value negated.
				canvas.drawText(itemLabel + " "
						+ ((types[i] != 10) ? -value : value), labelWidth
						+ padding, rowY + barHeight - barTopInset - padding * 2,
						labelPaint);

				labelPaint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(((int) (rate * 100)) + "%", BarChart.screenWidth
						- padding * 5, rowY + barHeight - padding, labelPaint);

				// labelPaint is recoloured here for the divider, which is why its text colour is
				// set again at the start of each row.
				labelPaint.setColor(lineColor);
				canvas.drawLine(padding, rowY + barHeight, BarChart.screenWidth
						- padding, rowY + barHeight, labelPaint);

				// Outlines the whole selected row, from 4 dp above its top down to the row's
				// bottom.
				if (i == selectedIndex) {
					r.set((int) (2 * BarChart.density), (int) rowY
							- (int) (4 * BarChart.density), BarChart.screenWidth
							- (int) (20 * BarChart.density), (int) (barHeight + rowY));
					canvas.drawRect(r, highlightPaint);
				}

				// Any exception while loading or drawing the icon skips the icon for that row
				// without stopping the rest of the drawing.
				int iconSize = (int) (36 * BarChart.density);
				r.set(padding, (int) rowY + padding, padding + iconSize,
						(int) rowY + padding + iconSize);
				try {
					String iconFilename = icons[i];
					Bitmap bitmap = iconCache.get(iconFilename);
					if (bitmap == null) {
						bitmap = MoneyUtils.loadAssetBitmap(context, iconFilename);
						iconCache.put(iconFilename, bitmap);
					}
					canvas.drawBitmap(bitmap, null, r, null);
				} catch (Exception e) {

				}
			}

			// The summary goes one row below the last bar and uses the shorter of the two arrays
			// as its count, matching the row loop.
			if ((this.itemLabels != null) && (this.amounts != null)) {
				int summaryCount = 0;
				if (this.itemLabels.length > this.amounts.length) {
					summaryCount = this.amounts.length;
				} else {
					summaryCount = this.itemLabels.length;
				}
				float x = BarChart.screenWidth / 2.0f;
				float y = (barHeight + padding) * summaryCount + padding;

				canvas.drawText(getResources().getText(R.string.sum) + " "
						+ summaryCount + " "
						+ getResources().getText(R.string.classes2) + " "
						+ BarChart.currencySymbol + " "
						+ MoneyUtils.formatAmount(this.totalAmount), x, barHeight
						+ y - padding, this.sumPaint);
			}

		}

		/**
		 * Height reserves one extra row for the summary. Example at density 1 with 24 rows: 25 *
		 * 47 + 5 = 1180 px.
		 */
		@Override
		protected void onMeasure(int width, int height) {
			setMeasuredDimension(width, (amounts.length + 1)
					* (barHeight + padding) + padding);
		}
	}
