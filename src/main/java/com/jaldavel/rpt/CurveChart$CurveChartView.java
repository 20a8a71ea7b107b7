/*
 * Draws an income and expense trend screen with four parts: a line chart of one or both series
 * over a date range, a compressed copy of the whole range below it, a draggable window on that
 * copy that picks which points the main chart shows, and a draggable marker whose tooltip shows
 * one point. initChart reads the range from the launching intent and calls loadData, which fills
 * daily, weekly and monthly amount tables from the database. It then calls setDateMode, which
 * picks one table, scales it to pixels and builds the paths. Touch handlers move the marker and
 * window, switch modes, shift the period or open other charts, and each change ends in invalidate
 * so onDraw repaints from the shared fields. Several fields are static, so their values outlive a
 * single view instance.
 */
package com.jaldavel.rpt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.jaldavel.android.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.MoneyUtils;
import unnamed.CurveChartRangeListener;
import unnamed.MoneyUtils.DateRange;
import unnamed.StringPair2;
import unnamed.DatabaseManager;

/**
 * 利用Attr產生曲線圖。
 */
public class CurveChart$CurveChartView extends View {

    /**
     * Used for database date ranges, dialogs and intents; initChart and openPieChart cast it to
     * Activity, so the view must be created with an Activity.
     */
    private Context context = null;
    /**
     * Set through setActivity; openBarChart and the handle release start activities through it, so
     * setActivity must run before either can happen.
     */
    private Activity activity = null;

    // 資料來源
    private static String[][] seriesLabels;
    // 縮小至下方圖表的折線
    private static float[][] normalizedSeries;
    // 收支時間單位(日、週、月)
    private static String[][] periodAmounts, weekAmounts, monthAmounts;

    // 時間軸標記(日、週、月)
    private String[] dailyLabels, weeklyLabels, monthlyLabels;

    // 收支單位
    private String currencyLabel;
    // 折線圖表标题
    private String legendTitle;
    // 折線顏色
    private int[] seriesColors;
    // 根據amount產生的點
    private static float[][] dataPoints = { { 134.0F, 55.0F, 45.0F, 85.0F, 66.0F, 44.0F, 22.0F, 11.0F, 15.0F, 12.0F, 110.0F,
            180.0F, 192.0F, 200.0F, 150.0F, 85.0F, 66.0F, 44.0F, 22.0F, 11.0F, 15.0F, 12.0F, 134.0F, 55.0F, 45.0F,
            110.0F, 200.0F, 150.0F, 200.0F, 110.0F, 85.0F, 66.0F, 44.0F, 22.0F, 85.0F, 66.0F, 44.0F, 22.0F, 11.0F,
            15.0F, 12.0F, 110.0F, 188.0F, 76.0F } };
    // 根據amount產生的直線
    private Path[] seriesLines, seriesFills, referenceLines, referenceFills;
    // 漸層
    private Shader[] gradients;
    /**
     * Per-series paints built in initChart; drawSeries draws every line with strokePaints[0],
     * recoloured for each series, while fillPaints[i] carries series i's vertical gradient.
     */
    private Paint[] strokePaints, fillPaints;
    // 網格線
    private float[] horizontalGrid, gridPoints, barGridLines;
    // 滑窗外框
    private Path gridPath;

    /**
     * Screen x,y pairs per series, two floats per data point: buildSeriesPath writes them, and the
     * tooltip dot and the marker snap read them at selectedIndex.
     */
    private float[][] seriesPositions;
    // 曲線標記
    private float[] selectionLine = null;
    // 標記文字區(需要和用戶交互)
    private RectF tooltipRect = null;
    // 滑窗大小(proceeding and lagging index)
    private float[] sliderBounds = null;

    // 标题边框、画笔、各颜色常量定义
    private static final int leftMargin = (int) (55 * CurveChart.density);
    /**
     * Like the other static sizes here, computed once when the class is initialized, from
     * CurveChart.density, so the activity must store the display metrics before this class is
     * first used.
     */
    private static final int topMargin = (int) (130 * CurveChart.density);
    private static final int gapSize = (int) (60 * CurveChart.density);
    private static final int rightMargin = (int) (15 * CurveChart.density);
    private static final int padding = (int) (2 * CurveChart.density);
    /**
     * The tooltip box is twice this wide and tooltipHeight tall; drawTooltip centres it on the
     * marker line.
     */
    private static final int tooltipHalfWidth = (int) (50 * CurveChart.density);
    private static final int tooltipHeight = (int) (40 * CurveChart.density);
    // 實際繪圖區大小
    private final int plotWidth = CurveChart.screenWidth - leftMargin - rightMargin;
    /**
     * 68% of the height left after the top margin and the gap; e.g. 800 px usable at density 1:
     * (800 - 130 - 60) × 0.68 = 414.8, rounded to 415.
     */
    private final int plotHeight = Math.round((CurveChart.screenHeight - topMargin - gapSize) * 0.68f);
    private final int barAreaWidth = plotWidth;
    /**
     * The overview strip is a quarter of the plot height and sits gapSize below the plot; e.g. 415
     * / 4 = 103.75, rounded to 104.
     */
    private final int barAreaHeight = Math.round(plotHeight / 4.0f);
    // Y-軸最大值
    private float maxValue = 8 * 1e4f;
    // 預設應該秀出來之資料筆數
    private static int visibleCount = 10;
    /**
     * First data index shown in the main chart, set by updateScrollWindow from the slider's left
     * edge.
     */
    private int startIndex = 0;
    /**
     * Data index under the marker, recomputed by updateSelectedIndex; it indexes the current
     * labels, the amount tables and seriesPositions.
     */
    private int selectedIndex = 0;
    /**
     * Drag flags set on ACTION_DOWN and cleared on ACTION_UP; while markerTouched is true, onDraw
     * leaves out the handle button.
     */
    private static boolean markerTouched = false;
    private static boolean sliderTouched = false;
    /**
     * Distance from the finger to the slider's left edge and to the marker line at touch-down, so
     * ACTION_MOVE keeps that distance while dragging.
     */
    private static double sliderOffset = 0;
    private static double markerOffset = 0;
    /**
     * Resting colour of buttons; the touch handlers compare stored colours with pressedColor to
     * tell which control was pressed when the finger lifts.
     */
    private int defaultColor = 0xFF484848;
    /**
     * Red fill paint for the marker line and tooltip box; drawTooltip switches it to
     * tooltipFillColor for the box and back afterwards.
     */
    private Paint tooltipPaint;
    // 點線顏色
    private int gridColor = Color.rgb(74, 74, 76);
    // Y軸文字顏色
    private int axisTextColor = getResources().getColor(R.drawable.ltgray);
    // 時間軸標記
    private String[] currentLabels;
    // 用以記錄起始/結束日期button顏色
    private int startButtonColor = defaultColor, endButtonColor = defaultColor;
    // 標記文字边框顏色
    private int tooltipFillColor = 0xffff0000;
    /**
     * Resting colour of both arrows; tryAdvanceDate restores it after a press.
     */
    private int accentColor = getResources().getColor(R.drawable.billgreen);
    /**
     * This arrow is drawn at the right screen edge with its tip pointing right; releasing it moves
     * the range forward through shiftDate(1).
     */
    private int leftArrowColor = accentColor;
    /**
     * This arrow is drawn at the left screen edge with its tip pointing left; releasing it moves
     * the range back through shiftDate(-1).
     */
    private int rightArrowColor = accentColor;
    /**
     * Both arrows span arrowTop to arrowTop + 2 × arrowHeight vertically, and ACTION_DOWN
     * hit-tests the same band.
     */
    private int arrowTop = (int) (45 * CurveChart.density);
    private int arrowHeight = (int) (15 * CurveChart.density);
    private int edgeMargin = (int) (10 * CurveChart.density);
    private int arrowMargin = (int) (10 * CurveChart.density);
    /**
     * Length of the rectangular tail behind each arrow tip; it also widens the arrow's touch area.
     */
    private int arrowWidth = (int) (35 * CurveChart.density);
    // 用以記錄tooltip按鈕顏色(可移動)
    private int handleColor = defaultColor;
    // 用以記錄時間按鈕顏色(月、週、日)
    private int monthTabColor = defaultColor, weekTabColor = defaultColor, dayTabColor = defaultColor;
    /**
     * Translucent grey used as the pressed mark; ACTION_UP compares the stored button colours with
     * it to decide what to do.
     */
    private final int pressedColor = Color.argb(0xCC, 0xCC, 0xCC, 0xCC);
    /**
     * Image drawn inside handleRect beside the tooltip; releasing it opens the bar chart's detail
     * view for the selected period.
     */
    private Bitmap handleBitmap;
    private int dateMode = 0; // 0: daily 1: weekly 2:monthly
    private int tabTextSize = getResources().getDimensionPixelSize(R.dimen.fontSize16sp);
    /**
     * Arrow points are in screen coordinates because the arrows are drawn before the canvas is
     * translated: tail end at screenWidth - edgeMargin - arrowMargin, tip at screenWidth -
     * edgeMargin, tip height arrowTop + arrowHeight.
     */
    private Point leftArrowTop = new Point(CurveChart.screenWidth - edgeMargin - arrowMargin, arrowTop);
    private Point leftArrowTip = new Point(CurveChart.screenWidth - edgeMargin, arrowTop + arrowHeight);
    private Point leftArrowBottom = new Point(CurveChart.screenWidth - edgeMargin - arrowMargin, arrowTop + arrowHeight + arrowHeight);
    /**
     * Mirror image at the left edge, with the tip at x = edgeMargin.
     */
    private Point rightArrowTop = new Point(edgeMargin + arrowMargin, arrowTop);
    private Point rightArrowTip = new Point(edgeMargin, arrowTop + arrowHeight);
    private Point rightArrowBottom = new Point(edgeMargin + arrowMargin, arrowTop + arrowHeight + arrowHeight);
    /**
     * Tab and handle rects are laid out in onDraw after canvas.translate, so they hold plot
     * coordinates; touch code subtracts leftMargin and topMargin before testing them.
     */
    private RectF weekTabRect = new RectF();
    private RectF monthTabRect = new RectF();
    private RectF dayTabRect = new RectF();
    private RectF handleRect = new RectF();
    /**
     * Pads month and day to two digits, e.g. 9 → 09, when onDraw builds yyyymmdd strings.
     */
    private DecimalFormat twoDigitFormat = new DecimalFormat("00");
    private String startDateText, endDateText;
    /**
     * Screen-coordinate boxes: the upper one shows the legend title and opens the bar chart when
     * tapped, the lower one shows the date range and opens a range picker.
     */
    private RectF startDateRect, endDateRect;
    private int dateTextSize = getResources().getDimensionPixelSize(R.dimen.fontSize15sp);
    private int labelTextSize = getResources().getDimensionPixelSize(R.dimen.fontSize12sp);
    // 以下定義日週月之起始時間
    private String[] weekStartDates, weekEndDates, monthStartDates, monthEndDates;
    /**
     * Number of valid entries in the daily, weekly and monthly tables; every table is sized for
     * the daily count, so only the first weekCount or monthCount slots are filled.
     */
    private static int periodCount, weekCount, monthCount;
    // 以下定義起始/結束日期(int)
    public int startYear, startMonth, startDay, endYear, endMonth, endDay;

    /**
     * Static accessor used by CurveChart.refreshChart to reapply the current mode after a reload.
     */
    public static int getDateMode(CurveChart$CurveChartView curveChartView) {
        return curveChartView.dateMode;
    }

    final void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The focus flags let the view receive key events such as onKeyDown; chart state is built
     * later by initChart, which must run before the first draw or touch.
     */
    public CurveChart$CurveChartView(Context context) {
        super(context);
        Color.rgb(50, 124, 255);
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    // 取得期間收支 dateFrom and dateTo need string , such as "20121001"
    public final void loadData() {

        // Reads two daily total series for the current range and derives weekly and monthly sums
        // from them; the results go into the period, week and month fields that setDateMode reads.
        DatabaseManager db = DatabaseManager.getInstance();

        // Dates are packed as yyyymmdd with the 0-based month shifted to 1-based, e.g. 2012, month
        // 9, day 1 → 20121001.
        int nStart = startYear * 10000 + (startMonth + 1) * 100 + startDay;
        int nEnd = endYear * 10000 + (endMonth + 1) * 100 + endDay;
        StringPair2[][] values = new StringPair2[2][];

        // Series 1 takes the query with type 10 and series 0 the one with type 20;
        // updateLegendTitle and drawTooltip label index 0 as expense and index 1 as income.
        values[1] = db.getDailyTotals(Integer.toString(nStart), Integer.toString(nEnd), 10, CurveChart.filterFlag, CurveChart.accountIds, null,
                CurveChart.categoryIds, CurveChart.keyword, CurveChart.subAccountIds, CurveChart.tagIds);
        values[0] = db.getDailyTotals(Integer.toString(nStart), Integer.toString(nEnd), 20, CurveChart.filterFlag, CurveChart.accountIds, null,
                CurveChart.categoryIds, CurveChart.keyword, CurveChart.subAccountIds, CurveChart.tagIds);

        // All tables are sized from series 0, and the loop below reads series 1 with the same
        // indices, so both queries are expected to return the same days.
        int totalPeriod = values[0].length;

        // With no rows nothing is rebuilt and the tables keep their earlier contents.
        if (totalPeriod > 0) {
            // 預設從起始日開始
            periodAmounts = new String[2][totalPeriod];
            dailyLabels = new String[totalPeriod];
            // Weekly and monthly tables get one slot per day, the most they could need; the counts
            // record how many are used.
            weekAmounts = new String[2][totalPeriod]; // 需至少佔滿1格
            weeklyLabels = new String[totalPeriod];
            monthAmounts = new String[2][totalPeriod]; // 需至少佔滿一格
            monthlyLabels = new String[totalPeriod];

            weekStartDates = new String[totalPeriod];
            weekEndDates = new String[totalPeriod];
            monthStartDates = new String[totalPeriod];
            monthEndDates = new String[totalPeriod];

            // 逐筆累加日週月
            for (int index_0 = 0; index_0 < 2; index_0++) {
                // daily aggregation
                periodCount = totalPeriod;
                // Counters restart for each series; after the loop the static counts hold the
                // values from series 1, and the label and boundary arrays have been rewritten by
                // the second pass.
                monthCount = 0;
                weekCount = 0;

                String tmpMonth = null;
                for (int index_1 = 0; index_1 < totalPeriod; index_1++) {
                    // Each row's key is a yyyymmdd date string and its value an amount string.
                    String aString = values[index_0][index_1].value;
                    String dString = values[index_0][index_1].key; // retrieves date

                    // assigns amounts and dates
                    periodAmounts[index_0][index_1] = aString;
                    dailyLabels[index_1] = dString;

                    // Day of month from the yyyymmdd key, e.g. 20121015 → 15.
                    int day = Integer.parseInt(dString) % 100;

                    // 設定labels文字
                    tmpMonth = dString.substring(4, 6);
                    // monthly aggregation
                    monthAmounts[index_0][monthCount] = MoneyUtils.addDecimal(monthAmounts[index_0][monthCount], aString);
                    // weekly aggregation
                    weekAmounts[index_0][weekCount] = MoneyUtils.addDecimal(weekAmounts[index_0][weekCount], aString);
                    // set up start and end day of the week
                    if (index_1 == totalPeriod - 1 || (index_1 + 1) % 7 == 0) // 滿一週
                    {
                        // Weeks close every 7 rows counted from the range start, not by calendar
                        // week; the label numbers the week by the day it ends on, e.g. day 15 →
                        // ceil(15 / 7.0) = 3 → 2012-10-3w.
                        int weekIndex = (int) Math.ceil(day / 7.0);

                        weeklyLabels[weekCount] = dString.substring(0, 4) + "-" + dString.substring(4, 6) + "-" + weekIndex + "w";

                        // The first week starts at the first row; each later start is written when
                        // the previous week closes.
                        if (weekCount == 0) {
                            weekStartDates[weekCount] = values[index_0][0].key; // first day of the first period
                        }
                        weekEndDates[weekCount] = values[index_0][index_1].key; // stores last day of the week

                        weekCount++;
                        // Skipped on the last row so no slot past the final week is written.
                        if (index_1 < totalPeriod - 1) {
                            weekStartDates[weekCount] = values[index_0][index_1 + 1].key;
                        }
                    }
                    // for month related
                    if (index_1 == totalPeriod - 1 || // end of index
                            Integer.parseInt(values[index_0][index_1].key) / 100 != Integer.parseInt(values[index_0][index_1 + 1].key) / 100) {
                        // boundary of month
                        monthlyLabels[monthCount] = dString.substring(0, 4) + "-" + tmpMonth;

                        // A month closes when the next key's yyyymm (key / 100) differs, e.g.
                        // 201210 for 20121031 against 201211 for 20121101; the last-row test comes
                        // first, so index_1 + 1 is never read past the end.
                        if (monthCount == 0) {
                            monthStartDates[monthCount] = values[index_0][0].key;
                        }
                        monthEndDates[monthCount] = values[index_0][index_1].key;

                        monthCount++;

                        // Skipped on the last row for the same reason as the weekly start.
                        if (index_1 < totalPeriod - 1) {
                            monthStartDates[monthCount] = values[index_0][index_1 + 1].key;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds paints, paths and grid geometry, reads the date range and flow type from the
     * launching intent, then loads data and applies the current mode; it must run once before the
     * view is drawn or touched.
     */
    final void initChart() {
        // Base RGB per series: series 0 is (0, 128, 0) and series 1 is (50, 124, 255).
        int r[] = { 0, 50 };
        int g[] = { 128, 124 };
        int b[] = { 0, 255 };
        final int lighten = 50;

        gradients = new Shader[2]; // gradient of incomes and expenses
        strokePaints = new Paint[2];
        fillPaints = new Paint[2];
        seriesLines = new Path[2];
        seriesFills = new Path[2];
        referenceLines = new Path[2];
        referenceFills = new Path[2];
        seriesColors = new int[2];

        for (int i = 0; i < 2; i++) {
            int red = i < r.length ? r[i] : 0xff;
            int gre = i < g.length ? g[i] : 0xff;
            int blu = i < b.length ? b[i] : 0xff;
            // Lightened colour, capped at 255 per channel: series 0 becomes (50, 178, 50) and
            // series 1 (100, 174, 255); used for lines when both series show and for the income
            // and expense text.
            red = (red + lighten) > 0xff ? 0xff : (red + lighten);
            gre = (gre + lighten) > 0xff ? 0xff : (gre + lighten);
            blu = (blu + lighten) > 0xff ? 0xff : (blu + lighten);
            seriesColors[i] = Color.rgb(red, gre, blu);

            // Alpha steps from opaque down to 0x70, so the fills fade toward the bottom of the
            // plot.
            int[] tmpColors = new int[] { // 逐步減少alpha
            Color.argb(0xff, r[i], g[i], b[i]), Color.argb(0xff, r[i], g[i], b[i]), Color.argb(0xcc, r[i], g[i], b[i]),
                    Color.argb(0x70, r[i], g[i], b[i]) };

            // The gradient runs from y = 0 to plotHeight in the translated canvas, matching the
            // main plot.
            gradients[i] = new LinearGradient(0, 0, 0, plotHeight, tmpColors, null, Shader.TileMode.CLAMP);
            strokePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaints[i].setStyle(Paint.Style.STROKE);
            strokePaints[i].setStrokeWidth(2 * CurveChart.density); // 線寬
            strokePaints[i].setColor(Color.rgb(r[i], g[i], b[i]));

            fillPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaints[i].setStyle(Paint.Style.FILL);
            fillPaints[i].setShader(gradients[i]);

            seriesLines[i] = new Path();
            seriesFills[i] = new Path();

            referenceLines[i] = new Path();
            referenceFills[i] = new Path();
        }
        // 設定tooltipImage
        handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.detail);
        // 當前資料點標記線
        selectionLine = new float[4];
        // The marker line runs vertically from 10 dp above the plot top to the plot bottom; its x
        // is filled in later.
        selectionLine[1] = -10 * CurveChart.density;
        selectionLine[3] = plotHeight;

        float[] direction = new float[] { 1, 1, 1 };
        float light = 0.6f;
        float specular = 8f;
        float blur = 3.5f;
        new EmbossMaskFilter(direction, light, specular, blur);

        gridPath = new Path();
        // 滑窗大小(proceeding and lagging index)
        sliderBounds = new float[4];
        // 8 lines × 4 floats: 4 horizontal rows plus 4 vertical columns; gridPoints holds 8 x,y
        // anchors for axis labels.
        horizontalGrid = new float[8 * 4];
        gridPoints = new float[8 * 2];

        fillGridLines(plotWidth, plotHeight, 4, 4, horizontalGrid, gridPoints, true);
        // Bar chart
        barGridLines = new float[10 * 2];

        // One row plus four columns gives 5 lines, 20 floats, which fills barGridLines exactly.
        fillGridLines(barAreaWidth, barAreaHeight, 4, 1, barGridLines, null, false);

        // 位移至曲線圖下方
        shiftValues(0, plotHeight + gapSize, barGridLines, barGridLines.length);
        tooltipRect = new RectF();
        tooltipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tooltipPaint.setStyle(Paint.Style.FILL);
        tooltipPaint.setColor(0xffff0000);
        tooltipPaint.setStrokeWidth(4 * CurveChart.density);
        // Y軸文字單位(幣別)
        currencyLabel = MoneyUtils.getCurrencySymbolFromDb(DatabaseManager.getInstance().getDatabase());
        // 設定DateLabel長方型大小
        int leftPadding = (int) (CurveChart.screenWidth / 2.0f);
        float dateRectWidth = 102f * CurveChart.density; // 日期欄位半寬
        startDateRect = new RectF(leftPadding - dateRectWidth, 10f * CurveChart.density, leftPadding + dateRectWidth, 40
                * CurveChart.density);
        endDateRect = new RectF(leftPadding - dateRectWidth, 45 * CurveChart.density, leftPadding + dateRectWidth, 75
                * CurveChart.density);

        // 計算起始/結束日期
        try {
            // With no extras the bundle is null, so the getInt calls throw and the catch falls
            // back to the current month, from day 1 to today.
            Intent intent = ((Activity) context).getIntent();
            Bundle bundle = intent.getExtras();
            startYear = bundle.getInt("mStYear"); // 進入者會攜帶此訊息
            startMonth = bundle.getInt("mStMonth");
            startDay = bundle.getInt("mStDay");
            endYear = bundle.getInt("mEnYear");
            endMonth = bundle.getInt("mEnMonth");
            endDay = bundle.getInt("mEnDay");
        } catch (Exception exception) {
            // Fallback range: the first of this month to today, with the month kept 0-based as
            // Calendar returns it.
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            calendar.setTime(new Date());
            startYear = endYear = calendar.get(Calendar.YEAR);
            startMonth = endMonth = calendar.get(Calendar.MONTH);
            startDay = 1;
            endDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // The flow type from the intent picks the shown series; any failure leaves
        // CurveChart.selectedFlags as they were.
        try {
            Intent intent = ((Activity) context).getIntent();
            Bundle bundle = intent.getExtras();
            CurveChart.setSelectedIndex(bundle.getInt("mFlowType"));
        } catch (Exception exception) {
        }

        // Order matters: loadData reads the start and end fields set above, and setDateMode reads
        // the tables loadData filled.
        updateLegendTitle();

        loadData();

        setDateMode(dateMode);
    }

    /**
     * Builds the heading: if every series is selected it joins the first three characters of each
     * flow name with &, otherwise it concatenates the selected names; the curve chart title string
     * is appended after a space.
     */
    public final void updateLegendTitle() {
        String[] flows = new String[] { getResources().getText(R.string.expense).toString(), getResources().getText(R.string.income).toString() };
        legendTitle = "";

        String str1 = null;
        boolean flag = true;
        for (int i = 0; i < flows.length && i < CurveChart.selectedFlags.length; i++) {
            if (CurveChart.selectedFlags[i]) {
                legendTitle = legendTitle + flows[i];
                // Up to three characters, so names shorter than that are taken whole.
                int count = Math.min(flows[i].length(), 3);
                String str2 = flows[i].substring(0, count);
                if (str1 != null) {
                    str1 += "&" + str2;
                } else {
                    str1 = str2;
                }
            } else {
                flag = false;
            }
        }

        if (flag) {
            legendTitle = str1;
        }

        legendTitle += " " + getResources().getText(R.string.curve_chart_title).toString();
    }

    /**
     * Writes line segments as x0,y0,x1,y1 quadruples for canvas.drawLines: rowCount horizontal
     * lines at y = h/rows, 2h/rows, up to h (the last on the bottom edge, none on the top), then
     * four vertical lines at x = 0, w/4, w/2 and 3w/4. fArray_1 needs 4 × (rowCount + 4) floats.
     * With fillAxisPoints it also writes label anchors into fArray_2, which needs 2 × (rowCount +
     * 4) floats: four along the bottom, then rowCount down the left edge from y = 0.
     */
    private static void fillGridLines(int width, int height, int columnCount, int rowCount, float[] fArray_1, float[] fArray_2,
            boolean fillAxisPoints) {
        int nStartX = 0;
        int nStartY = 0;
        int nEndX = nStartX + width;
        int nEndY = nStartY + 0;

        // 繪制橫線
        int nIncrementY = height / rowCount;

        // Integer step: e.g. height 415 and 4 rows → step 103, lines at 103, 206, 309 and 412.
        for (int index_1 = 0; index_1 < rowCount; index_1++) {
            fArray_1[4 * index_1 + 0] = nStartX;
            fArray_1[4 * index_1 + 1] = nStartY + nIncrementY;

            fArray_1[4 * index_1 + 0 + 2] = nEndX;
            fArray_1[4 * index_1 + 1 + 2] = nStartY + nIncrementY;
            nStartY = nStartY + nIncrementY;
        }
        // 繪制直線
        nStartX = 0;
        nStartY = 0;
        nEndX = nStartX + 0;
        nEndY = nStartY + height;
        // Column spacing is width / 4 here, giving four vertical lines.
        int nIncrementX = width / 4;

        for (int index_2 = rowCount; index_2 < rowCount + 4; index_2++) {
            fArray_1[4 * index_2 + 0] = nStartX;
            fArray_1[4 * index_2 + 1] = nStartY;

            fArray_1[4 * index_2 + 0 + 2] = nStartX;
            fArray_1[4 * index_2 + 1 + 2] = nEndY;
            nStartX = nStartX + nIncrementX;
        }

        // 座標軸文字位置
        if (fillAxisPoints) {
            int currentX = 0;

            // Bottom anchors at x = 0, w/4, w/2 and 3w/4; drawYAxisLabels puts the zero label at
            // point 0, the bottom-left corner.
            for (int i = 0; i < 4; ++i) {
                fArray_2[i * 2 + 0] = currentX;
                fArray_2[i * 2 + 1] = height;

                currentX += nIncrementX;
            }
            nIncrementY = height / rowCount;

            int currentY = 0;

            // Left-edge anchors from the top down, so point 4 is the top-left corner.
            for (int i = 4; i < rowCount + 4; ++i) {
                fArray_2[i * 2 + 0] = 0;
                fArray_2[i * 2 + 1] = currentY;
                currentY += nIncrementY;
            }
        }
    }

    /**
     * Places the overview slider at x in plot coordinates, clamps it inside the strip and maps its
     * left edge to startIndex, then rebuilds the main paths from startIndex on. sliderBounds[1]
     * and [3] must already have been set by setDateMode.
     */
    private void updateScrollWindow(int x, int width, int dataCount) {
        // 滑窗寬度
        int sliderWidth = (int) (width * (visibleCount - 1) / (float) (dataCount - 1));
        if (x < 0) {
            x = 0;
        }
        // 有可能越界
        if (x + sliderWidth > width) {
            // Keeps the right edge inside the strip, e.g. x 250 with a 90-wide slider on a 300
            // strip → 210.
            x = width - sliderWidth;
        }

        sliderBounds[0] = x;
        sliderBounds[2] = sliderBounds[0] + sliderWidth;
        // 更新slider path
        gridPath.reset();
        // Outline of the slider rectangle; onDraw fills it with a translucent grey.
        gridPath.moveTo(sliderBounds[0], sliderBounds[1]);
        gridPath.lineTo(sliderBounds[2], sliderBounds[1]);
        gridPath.lineTo(sliderBounds[2], sliderBounds[3]);
        gridPath.lineTo(sliderBounds[0], sliderBounds[3]);
        gridPath.moveTo(sliderBounds[0], sliderBounds[1]);
        // Left edge to first index: e.g. x 150 of 300 with 31 points → round(0.5 × 30) = 15.
        startIndex = Math.round(x / (float) (width) * (dataCount - 1));

        for (int index = 0; index < dataPoints.length; index++) {
            // 避免超出資料尾端
            if (startIndex + visibleCount >= dataPoints[index].length) {
                // Pulls the window back so it ends on the last point: 31 points, 10 visible, start
                // 25 → 21.
                startIndex = dataPoints[index].length - visibleCount;
            }
            // Positions are written only for the window's indices, with x measured from the window
            // start.
            buildSeriesPath(seriesLines[index], seriesFills[index], dataPoints[index], startIndex, visibleCount, 0, 0, plotWidth, plotHeight,
                    seriesPositions[index]);
        }
    }

    /**
     * Draws the label anchor dots, then the value labels: 0 at the bottom-left, the currency
     * symbol at the top-left, and three values down the left edge at quarter steps below maxValue.
     */
    private void drawYAxisLabels(Canvas canvas, Paint paint) {
        // draw grid points
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(4f * CurveChart.density);
        canvas.drawPoints(gridPoints, paint);

        float yBase = 5 * CurveChart.density;

        // 顯示Y軸文字
        int increment = (int) (maxValue / 4); // 間隔

        // e.g. maxValue 8000 → step 2000, giving 6000 at h/4, 4000 at h/2 and 2000 at 3h/4.
        float newValue = maxValue - increment;
        paint.setColor(axisTextColor);
        paint.setTextAlign(Paint.Align.RIGHT);
        // draw 0
        canvas.drawText("0", gridPoints[0] - padding * 3, gridPoints[1] + yBase, paint);
        // gridPoints[8] and [9] are anchor 4, the top-left corner, which carries the currency
        // symbol instead of a number.
        canvas.drawText(currencyLabel, gridPoints[8] - padding * 5, gridPoints[9] + yBase, paint);
        // 越大的數字在畫面上越接近上面
        for (int index = 5; index < 8; index++) {
            float tmpX = gridPoints[2 * index + 0] - padding * 3;
            float tmpY = gridPoints[2 * index + 1] + yBase;
            paint.setTextAlign(Paint.Align.RIGHT);
            String value = Integer.toString((int) newValue);

            // Values of seven or more characters (1000000 and up) are left-aligned from the
            // frame's left edge instead of right-aligned against the axis.
            if (value.length() >= 7) {
                paint.setTextAlign(Paint.Align.LEFT);
                tmpX = -leftMargin + padding * 2;
            }
            canvas.drawText(value, tmpX, tmpY, paint);
            newValue = newValue - increment;
        }
    }

    /**
     * With exactly one series selected (selected index 0 or 1) it paints the gradient fills under
     * both the main and the overview path and draws the lines in white; with both selected (index
     * 2) it draws only the lines, each in its lightened colour.
     */
    private void drawSeries(Canvas canvas) {
        // 根據選擇的資料線目前顯示
        Paint tmpPaint;
        int index = CurveChart.getSelectedIndex();
        tmpPaint = strokePaints[0];

        for (int i = 0; i < CurveChart.selectedFlags.length; i++) {
            if (CurveChart.selectedFlags[i]) {
                tmpPaint.setColor(seriesColors[i]); // 線顏色
                if (index >= 0 && index < CurveChart.selectedFlags.length) { // 當只顯示某個科目
                    canvas.drawPath(seriesFills[i], fillPaints[i]);
                    canvas.drawPath(referenceFills[i], fillPaints[i]);
                    tmpPaint.setColor(Color.WHITE); // 線顏色
                }

                canvas.drawPath(seriesLines[i], tmpPaint);
                canvas.drawPath(referenceLines[i], tmpPaint);
            }
        }
    }

    // 依標記線位置更新選取的資料索引
    private void updateSelectedIndex() {
        // The marker x is mapped linearly across the visible points, then clamped to a valid
        // index: startIndex 5, 10 visible, marker at half the plot width → 5 + round(4.5) = 10.
        selectedIndex = startIndex;
        selectedIndex += Math.round((visibleCount - 1) * (selectionLine[0] / plotWidth));
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex >= dataPoints[0].length) {
            selectedIndex = dataPoints[0].length - 1;
        }
    }

    // 更新日/週/月data&標籤
    public final void setDateMode(final int mode) {
        String[][] values = new String[][] { { "100", "200", "500", "150" } };
        int length = 4;
        String[] amounts = new String[] { "2010-01-01", "2010-01-02", "2010-01-03", "2010-01-04", "2010-01-05" };
        // Modes 0, 1 and 2 select the daily, weekly and monthly tables; the table's count, not its
        // array length, bounds every loop below.
        dateMode = mode;

        // set data
        if (dateMode == 0) {
            values = periodAmounts;
            amounts = dailyLabels;
            length = periodCount;
        }
        if (dateMode == 1) {
            values = weekAmounts;
            amounts = weeklyLabels;
            length = weekCount;
        }
        if (dateMode == 2) {
            values = monthAmounts;
            amounts = monthlyLabels;
            length = monthCount;
        }
        seriesLabels = values;
        currentLabels = amounts;
        dataPoints = new float[values.length][length];
        // 探測y-軸最大值
        String maxValueString = "0";

        // The maximum is taken only over selected series, comparing the amount strings with
        // MoneyUtils.compareDecimal.
        for (int i = 0; i < values.length; i++) {
            if (i < CurveChart.selectedFlags.length && CurveChart.selectedFlags[i]) {
                for (int j = 0; j < length; j++) {
                    if (MoneyUtils.compareDecimal(maxValueString, values[i][j]) == -1) {
                        maxValueString = values[i][j];
                    }
                }
            }
        }
        maxValue = Float.parseFloat(maxValueString); // 欲被求取之最大值

        // Rounds the maximum up to a multiple of 2 × 10^(digits − 1): 3456 gives power 4 and
        // divisor 1000, and ceil(3456 / 2000) = 2 → 4000; 80 gives power 2 and divisor 10 → 80.
        int power = 0;
        while (maxValue > 1) {
            maxValue /= 10;
            power++;
        }

        float devisor = 1;
        for (int loop1 = 0; loop1 < power - 1; loop1++) {
            devisor *= 10;
        }
        double tmpDevisor = (devisor * Math.ceil(Float.parseFloat(maxValueString) / (2 * devisor))) * 2;
        maxValue = (float) (tmpDevisor);

        // A floor of 80 keeps the axis from collapsing when amounts are small or zero.
        if (maxValue < 8 * 1e1f) { // Y-軸最小值為80
            maxValue = 8 * 1e1f;
        }
        // 縮放比例轉換
        for (int index_1 = 0; index_1 < values.length; index_1++) {
            for (int index_2 = 0; index_2 < length; index_2++) {
                // Amount to pixel y with 0 at the bottom: plotHeight 400 and max 4000 put 1000 at
                // y = 300.
                dataPoints[index_1][index_2] = plotHeight - (Float.parseFloat(values[index_1][index_2]) / maxValue * plotHeight);
            }
        }
        // 設定滑窗大小
        visibleCount = length / 4;

        // A quarter of the points, clamped to between 10 and length: 31 days → 7 → 10; 3 months →
        // 10 → 3.
        if (visibleCount < 10) { // 至少10筆
            visibleCount = 10;
        }

        if (visibleCount > length) { // 不能大於最大筆數
            visibleCount = length;
        }

        seriesPositions = new float[values.length][2 * length];

        // 計算位置
        sliderBounds[1] = plotHeight + gapSize; // 螢幕y軸
        // The slider's vertical extent matches the overview strip.
        sliderBounds[3] = plotHeight + gapSize + barAreaHeight; // 向下偏移固定間距

        normalizedSeries = new float[values.length][length];

        for (int i = 0; i < values.length; i++) {
            final float[] inputs = dataPoints[i];
            // Scales main-chart y values by barAreaHeight / plotHeight so they fit the strip.
            float _ratio = (barAreaHeight / (float) plotHeight);
            float[] resultArr = new float[inputs.length];
            for (int index = 0; index < resultArr.length; index++) {
                resultArr[index] = inputs[index] * _ratio;
            }
            normalizedSeries[i] = resultArr;
            // The overview path covers every point; it runs first and the main path second, so for
            // indices 0 to visibleCount − 1 seriesPositions ends up holding main-chart
            // coordinates.
            buildSeriesPath(referenceLines[i], referenceFills[i], normalizedSeries[i], 0, normalizedSeries[i].length, 0, plotHeight +
                    gapSize, barAreaWidth, barAreaHeight, seriesPositions[i]);

            buildSeriesPath(seriesLines[i], seriesFills[i], dataPoints[i], 0, visibleCount, 0, 0, plotWidth, plotHeight, seriesPositions[i]);
        }
        // The marker starts at x = 100, is mapped to a data index and then snapped to that point's
        // x.
        selectionLine[2] = selectionLine[0] = 100;
        updateSelectedIndex();
        // 更新標記線至選取資料之位置
        selectionLine[0] = selectionLine[2] = seriesPositions[0][selectedIndex * 2];
        // Repositions the slider at the strip's start and rebuilds the main paths for the new
        // data.
        updateScrollWindow(padding, barAreaWidth, length);
    }

    /**
     * Draws the marker line and a red box above the plot centred on it, pinned to the right edge
     * if it would overflow. Inside the box go the selected label and net amount, and each selected
     * series gets a dot at the selected point. With both series selected it also writes the income
     * and expense figures at the top-left. Exceptions, such as a label index outside the current
     * table, are logged and end the drawing.
     */
    private void drawTooltip(Canvas canvas, Paint paint) {
        // 繪制曲線標記線
        canvas.drawLines(selectionLine, tooltipPaint);

        // The box fits if its right edge stays within plotWidth + padding; otherwise it is moved
        // left so it ends there.
        if (selectionLine[0] + tooltipHalfWidth < plotWidth + padding) {
            int x1, x2, y1, y2;
            x1 = (int) (selectionLine[0] - tooltipHalfWidth);
            x2 = (int) (selectionLine[0] + tooltipHalfWidth);
            y1 = (int) (selectionLine[1] - tooltipHeight);
            y2 = (int) (selectionLine[1]);
            tooltipRect.set(x1, y1, x2, y2);
        }
        else {
            int x1, x2, y1, y2;
            x1 = plotWidth + padding - tooltipHalfWidth * 2;
            x2 = plotWidth + padding;
            y1 = (int) (selectionLine[1] - tooltipHeight);
            y2 = (int) (selectionLine[1]);
            tooltipRect.set(x1, y1, x2, y2);
        }

        tooltipPaint.setColor(tooltipFillColor);
        canvas.drawRect(tooltipRect, tooltipPaint);
        tooltipPaint.setColor(0xffff0000);

        // 顯示資料
        float baseY = 5f * CurveChart.density;
        float gap = 10f * CurveChart.density;

        paint.setTextAlign(Paint.Align.CENTER);
        float x = (tooltipRect.left + tooltipRect.right) / 2.0f;
        paint.setColor(Color.WHITE);
        // Recomputed every frame so the label follows the marker while it is dragged.
        updateSelectedIndex();

        try {
            String dateStr = currentLabels[selectedIndex];

            if (dateStr != null) {
                if (dateMode == 0) {
                    // Only daily labels are yyyymmdd keys; weekly and monthly labels are drawn as
                    // stored.
                    dateStr = MoneyUtils.formatDateString(dateStr);
                }
                canvas.drawText(dateStr, x, selectionLine[1] - gap - gap - baseY, paint);
            }

            // Net amount: series 1 is added and series 0 subtracted, e.g. income 500 and expense
            // 200 → 300; with one series the result is its value or its negation.
            String amount = "0";
            int index = CurveChart.getSelectedIndex();
            for (int i = 0; i < CurveChart.selectedFlags.length; i++) {
                if (CurveChart.selectedFlags[i]) {
                    paint.setColor(seriesColors[i]); // 線顏色
                    if (index >= 0 && index < CurveChart.selectedFlags.length) {
                        paint.setColor(Color.WHITE); // 線顏色
                    }
                    // The dot sits at the point's stored screen position.
                    canvas.drawCircle(seriesPositions[i][2 * selectedIndex + 0], seriesPositions[i][2 * selectedIndex + 1], 5.0f *
                            CurveChart.density, paint);
                    if (i == 1) {
                        amount = MoneyUtils.addDecimal(amount, seriesLabels[i][selectedIndex]);
                    }
                    else {
                        amount = MoneyUtils.subtractDecimal(amount, seriesLabels[i][selectedIndex]);
                    }
                }
            }
            // With both series shown, income and expense go at the top-left, expense negated, and
            // the net is recomputed from the two labels.
            if (index < 0 || index >= CurveChart.selectedFlags.length) {
                String income = getResources().getText(R.string.income).toString();
                String expense = getResources().getText(R.string.expense).toString();
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(seriesColors[1]);
                canvas.drawText(income + ": ", padding, gap + padding, paint);
                paint.setColor(seriesColors[0]);
                canvas.drawText(expense + ": ", padding, 2 * gap + padding * 5, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setColor(seriesColors[1]);
                float offsetX = padding + 135f * CurveChart.density;
                canvas.drawText(MoneyUtils.formatAmount(seriesLabels[1][selectedIndex]), offsetX, gap + padding, paint);
                paint.setColor(seriesColors[0]);
                canvas.drawText(MoneyUtils.formatAmount(MoneyUtils.subtractDecimal("0", seriesLabels[0][selectedIndex])), offsetX, 2 * gap + padding * 5, paint);
                amount = MoneyUtils.subtractDecimal(seriesLabels[1][selectedIndex], seriesLabels[0][selectedIndex]);
            }

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.WHITE);
            canvas.drawText(currencyLabel + " " + MoneyUtils.formatAmount(amount), x, selectionLine[1] - gap, paint);

        } catch (Exception e) {
            Log.d("CurveChart Drawbar Exception", e.toString());
        }
    }

    /**
     * Adds the x and y offsets to the first nLength / 2 x,y pairs in place; initChart uses it to
     * move the overview grid below the main plot.
     */
    private static void shiftValues(int xIncrement, int yIncrement, float[] fArr, int nLength) {
        for (int index = 0; index < nLength / 2; index++) {
            fArr[2 * index + 0] += xIncrement;
            fArr[2 * index + 1] += yIncrement;
        }
    }

    /**
     * Paints the date boxes, arrows, title and range text in screen coordinates, then translates
     * the canvas by the margins. After that it draws the chart frames, grids, axis labels, series,
     * tooltip, handle, mode tabs and slider in plot coordinates. Any exception is logged and
     * leaves the rest of the frame undrawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        try {

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            int index = (int) ((double) selectionLine[0] / plotWidth * dataPoints[0].length) - 1;

            if (index < 0) {
                index = 0;
            }

            if (index >= dataPoints[0].length) {
                index = dataPoints[0].length;
            }

            textPaint.setMaskFilter(null);
            textPaint.setColor(Color.WHITE);

            // Stored months are 0-based; adding 1 and padding to two digits gives yyyymmdd, e.g.
            // 2012, 9, 1 → 20121001.
            int tmpStartMonth = startMonth + 1;
            int tmpEndMonth = endMonth + 1;
            startDateText = MoneyUtils.formatDateString(startYear + twoDigitFormat.format(tmpStartMonth) + twoDigitFormat.format(startDay));
            endDateText = MoneyUtils.formatDateString(endYear + twoDigitFormat.format(tmpEndMonth) + twoDigitFormat.format(endDay));
            textPaint.setTextSize(dateTextSize);
            textPaint.setAntiAlias(true);

            // 標示時間區間文字
            String intervalText = startDateText + " ～ " + endDateText;

            textPaint.setTextAlign(Paint.Align.CENTER); // 設定文字置中

            // 繪制起始日期框
            textPaint.setColor(startButtonColor);

            textPaint.setColor(startButtonColor);
            canvas.drawRoundRect(startDateRect, 5, 5, textPaint);

            // 結束日期框
            textPaint.setColor(endButtonColor);
            canvas.drawRoundRect(endDateRect, 5, 5, textPaint);

            // 繪制右側箭頭
            Path arrowPath = new Path();
            // Arrow with its tip at the right screen edge: a tail of arrowWidth, then a point at
            // leftArrowTip.
            textPaint.setColor(leftArrowColor);
            arrowPath.moveTo(leftArrowTop.x - arrowWidth, leftArrowTop.y);
            arrowPath.lineTo(leftArrowTop.x, leftArrowTop.y);
            arrowPath.lineTo(leftArrowTip.x, leftArrowTip.y);
            arrowPath.lineTo(leftArrowBottom.x, leftArrowBottom.y);
            arrowPath.lineTo(leftArrowBottom.x - arrowWidth, leftArrowBottom.y);
            arrowPath.lineTo(leftArrowTop.x - arrowWidth, leftArrowTop.y);
            canvas.drawPath(arrowPath, textPaint);

            // 繪制左側箭頭
            textPaint.setColor(rightArrowColor);
            // Mirror arrow pointing left, with its tip at edgeMargin.
            arrowPath.reset();
            arrowPath.moveTo(rightArrowTop.x + arrowWidth, rightArrowTop.y);
            arrowPath.lineTo(rightArrowTop.x, rightArrowTop.y);
            arrowPath.lineTo(rightArrowTip.x, rightArrowTip.y);
            arrowPath.lineTo(rightArrowBottom.x, rightArrowBottom.y);
            arrowPath.lineTo(rightArrowBottom.x + arrowWidth, rightArrowBottom.y);
            arrowPath.lineTo(rightArrowTop.x + arrowWidth, rightArrowTop.y);
            canvas.drawPath(arrowPath, textPaint);

            textPaint.setMaskFilter(null);
            // 繪制曲線圖表標題(例如支出&收入 趨勢圖表)
            Typeface font;
            font = Typeface.create("BOLD", Typeface.BOLD);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(font);
            float yDateStart = startDateRect.centerY() + padding * 2;
            float yDateEnd = endDateRect.centerY() + padding * 2;
            // The upper box shows the legend title and the lower one the date range, both centred
            // horizontally and lowered by 2 × padding from the box centre.
            canvas.drawText(legendTitle, startDateRect.centerX(), yDateStart, textPaint); // 標題(Income&Expense)文字置中
            canvas.drawText(intervalText, endDateRect.centerX(), yDateEnd, textPaint); // 日期區間文字置中
            // 縮小字體
            textPaint.setTextSize(labelTextSize);

            // From here every coordinate is relative to the plot's top-left corner; touch code
            // subtracts the same margins.
            canvas.translate(leftMargin, topMargin);

            // 繪制曲線圖背景框
            textPaint.setColor(defaultColor);

            // The frame starts 2 × padding from the screen's left edge and ends 2 × padding from
            // its right, enclosing the axis labels.
            RectF chartFrameRect = new RectF(-leftMargin + padding * 2, -padding * 5, CurveChart.screenWidth - leftMargin - padding * 2,
                    plotHeight + padding * 5);
            canvas.drawRoundRect(chartFrameRect, 5, 5, textPaint);

            // 繪制折線部分底色
            textPaint.setColor(Color.BLACK);
            chartFrameRect.set(0, 0, plotWidth, plotHeight);
            canvas.drawRect(chartFrameRect, textPaint);

            // Y軸點線與文字顯示
            textPaint.setColor(gridColor);
            textPaint.setStrokeWidth(2 * CurveChart.density);
            canvas.drawLines(horizontalGrid, textPaint);
            drawYAxisLabels(canvas, textPaint);
            textPaint.setColor(defaultColor);
            // 繪制bar chart背景框
            int yEndPos = plotHeight + gapSize;
            chartFrameRect.set(-leftMargin + padding * 2, yEndPos - padding * 5, CurveChart.screenWidth - leftMargin - padding * 2, yEndPos +
                    barAreaHeight + padding * 5);
            canvas.drawRoundRect(chartFrameRect, 5, 5, textPaint);
            textPaint.setColor(Color.BLACK);
            // 繪制底色畫面
            chartFrameRect.set(0, yEndPos, plotWidth, yEndPos + barAreaHeight);
            canvas.drawRoundRect(chartFrameRect, 5, 5, textPaint);

            // bar chart graph control
            textPaint.setColor(gridColor);
            textPaint.setStrokeWidth(2 * CurveChart.density);
            canvas.drawLines(barGridLines, textPaint);
            // 繪制折線
            drawSeries(canvas);
            // 繪制標籤
            drawTooltip(canvas, textPaint);
            // 繪制tooltip控制按鈕
            if (!markerTouched) {
                // The handle is a square slightly shorter than the tooltip, placed 5 dp beside it:
                // to the right when the tooltip centre is in the left half of the screen,
                // otherwise to the left.
                float shiftX = 5 * CurveChart.density;
                float radius = tooltipRect.height() - shiftX;
                float halfRadius = radius / 2.0f;
                if ((tooltipRect.centerX() + leftMargin) < CurveChart.screenWidth / 2) {
                    handleRect.set(tooltipRect.right + shiftX, tooltipRect.centerY() - halfRadius, tooltipRect.right + shiftX + radius,
                            tooltipRect.centerY() + halfRadius);
                }
                else {
                    shiftX *= -1;
                    handleRect.set(tooltipRect.left + shiftX - radius, tooltipRect.centerY() - halfRadius, tooltipRect.left + shiftX,
                            tooltipRect.centerY() + halfRadius);
                }
                // image
                textPaint.setColor(handleColor);
                canvas.drawBitmap(handleBitmap, null, handleRect, null);
                textPaint.setStyle(Paint.Style.STROKE);
                // A resting handle gets a white circle, a pressed one a rounded outline in
                // pressedColor.
                if (handleColor == defaultColor) {
                    textPaint.setColor(Color.WHITE);
                    canvas.drawCircle(handleRect.centerX(), handleRect.centerY(), handleRect.width() / 2.0f - padding, textPaint);
                }
                else {
                    textPaint.setColor(pressedColor);
                    canvas.drawRoundRect(handleRect, 5, 5, textPaint);
                }
                textPaint.setStyle(Paint.Style.FILL);
            }
            // 按鈕長度
            float yPos = gapSize - padding * 12;
            // Tab height is gapSize − 12 × padding (36 dp with the constants above) and each tab
            // is twice that wide; the three tabs, month, week and day, sit with 10-px gaps in the
            // gap below the plot.
            float lengthX = (int) (yPos * 2); // 長度為寬度的2倍

            float shiftX = yPos / 2.0f;
            float tmpX = (CurveChart.screenWidth - leftMargin) / 2 - 3.0f * shiftX - 10; // 為了讓三個按鈕置中，所以留上下間隔
            float tmpY = plotHeight + gapSize / 2;

            monthTabRect.set(tmpX + 10 - lengthX, tmpY - shiftX, tmpX + 10, tmpY + shiftX);
            weekTabRect.set(monthTabRect.right + 10, monthTabRect.centerY() - shiftX, monthTabRect.right + 10 + lengthX, monthTabRect
                    .centerY() + shiftX);
            dayTabRect.set(weekTabRect.right + 10, weekTabRect.centerY() - shiftX, weekTabRect.right + 10 + lengthX, weekTabRect.centerY() +
                    shiftX);

            // Tab colours are rebuilt from dateMode on every draw: the active tab gets the
            // highlight fill and black text, the others the default fill and grey text.
            dayTabColor = defaultColor;
            weekTabColor = defaultColor;
            monthTabColor = defaultColor;

            if (dateMode == 0) {
                dayTabColor = 0xffdddd00;
            }
            if (dateMode == 2) {
                monthTabColor = 0xffdddd00;
            }
            if (dateMode == 1) {
                weekTabColor = 0xffdddd00;
            }
            textPaint.setColor(monthTabColor);
            canvas.drawRoundRect(monthTabRect, 5, 5, textPaint);
            textPaint.setColor(weekTabColor);
            canvas.drawRoundRect(weekTabRect, 5, 5, textPaint);
            textPaint.setColor(dayTabColor);
            canvas.drawRoundRect(dayTabRect, 5, 5, textPaint);

            textPaint.setColor(0xffcccccc); // 設定為gray
            textPaint.setTextSize(tabTextSize);
            textPaint.setTypeface(Typeface.SERIF);
            dayTabColor = 0xffcccccc;
            weekTabColor = 0xffcccccc;
            monthTabColor = 0xffcccccc;
            if (dateMode == 0) {
                dayTabColor = 0xff000000;
            }
            if (dateMode == 2) {
                monthTabColor = 0xff000000;
            }
            if (dateMode == 1) {
                weekTabColor = 0xff000000;
            }

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(monthTabColor);
            canvas.drawText(getResources().getText(R.string.month).toString(), monthTabRect.centerX(), monthTabRect.centerY() + padding * 3,
                    textPaint);
            textPaint.setColor(weekTabColor);
            canvas.drawText(getResources().getText(R.string.week).toString(), weekTabRect.centerX(), weekTabRect.centerY() + padding * 3,
                    textPaint);
            textPaint.setColor(dayTabColor);
            canvas.drawText(getResources().getText(R.string.day).toString(), dayTabRect.centerX(), dayTabRect.centerY() + padding * 3,
                    textPaint);
            // 選取區域的控制bar
            textPaint.setColor(0x80cccccc);
            // The slider is drawn last, on top of the overview strip.
            canvas.drawPath(gridPath, textPaint);
        } catch (Exception e) {
            Log.d("CurveChart Ondraw()", e.toString());
        }
    }

    /**
     * The centre D-pad key is swallowed with no action; other keys go to View's default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                break;
            default:
                processed = super.onKeyDown(keyCode, event);
                break;
        }
        return processed;
    }

    /**
     * Builds a polyline through copyCount values starting at sourceStart into fromPath, plus a
     * copy closed along the bottom in toPath for filling. Points are spaced evenly so the first
     * lands at x = 0 and the last at x = width; y is the value plus print_y − padding. Each
     * point's x,y is also stored at positions[2i] and [2i + 1], so positions needs room for every
     * index used. Empty or out-of-range requests return before anything is changed.
     */
    private static void buildSeriesPath(Path fromPath, Path toPath, float[] coordinates, int sourceStart, int copyCount, int print_x, int print_y,
            int width, int height, float[] positions) {
        // if the amount to be copied <= 0 or the start is beyond the data, return
        if (copyCount <= 0 || sourceStart >= coordinates.length) {
            return;
        }
        if (sourceStart < 0) {
            return;
        }

        fromPath.reset();
        toPath.reset();
        float unitX = 0;

        if (copyCount <= 1) {
            unitX = width;
        }
        else {
            // e.g. width 300 and 10 points → 33.3 px apart; a single point uses the whole width as
            // its step.
            unitX = width / (float) (copyCount - 1); // 去頭去尾
        }
        // denote start position
        int begin_x = 0;
        // 设置曲线Y原点
        int originY = print_y - padding;

        // x counts from the window start, so index sourceStart always sits at x = 0.
        positions[2 * sourceStart + 0] = begin_x;
        positions[2 * sourceStart + 1] = coordinates[sourceStart] + originY;
        fromPath.moveTo(positions[2 * sourceStart + 0], positions[2 * sourceStart + 1]); // 起始點

        int i = sourceStart + 1; // 畫到定點

        // Stops at the end of the data even if copyCount reaches past it.
        for (; i < sourceStart + copyCount && i < coordinates.length; i++) {
            positions[2 * i + 0] = begin_x + unitX * (i - sourceStart);
            positions[2 * i + 1] = coordinates[i] + originY;
            fromPath.lineTo(positions[2 * i + 0], positions[2 * i + 1]);
        }
        // Fill path: the same polyline, then down to the baseline at the last point's x and back
        // to x = 0; the fill style closes it along the bottom.
        toPath.set(fromPath);

        // 最後再画到底线
        toPath.lineTo(begin_x + unitX * (i - sourceStart - 1), height + originY);
        // 回到起點
        toPath.lineTo(begin_x, height + originY);
    }

    /**
     * Moves one day before the start (negative offset) or one day after the end (positive offset),
     * then takes the range MoneyUtils.getMonthRangeByStartDay gives for that day. Offset 0 changes nothing. The
     * result is parsed from yyyymmdd, with the month stored 0-based.
     */
    private void shiftDate(int offset) {
        int _start = startYear * 10000 + (startMonth + 1) * 100 + startDay;
        int _end = endYear * 10000 + (endMonth + 1) * 100 + endDay;
        DateRange newRange = null;
        if (offset < 0) {
            int dateStart = MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(_start, offset));
            newRange = MoneyUtils.getMonthRangeByStartDay(dateStart, context);
        }
        else if (offset > 0) {
            int dateStart = MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(_end, offset));
            newRange = MoneyUtils.getMonthRangeByStartDay(dateStart, context);
        }
        else {
            return;
        }

        // The range dates are yyyymmdd strings, e.g. 20121101 → year 2012, month 10, day 1.
        String from = newRange.startDate;
        startYear = MoneyUtils.parseIntSafe(from.substring(0, 4));
        startMonth = MoneyUtils.parseIntSafe(from.substring(4, 6)) - 1;
        startDay = MoneyUtils.parseIntSafe(from.substring(6, 8));
        String to = newRange.endDate;
        endYear = MoneyUtils.parseIntSafe(to.substring(0, 4));
        endMonth = MoneyUtils.parseIntSafe(to.substring(4, 6)) - 1;
        endDay = MoneyUtils.parseIntSafe(to.substring(6, 8));
    }

    /**
     * Runs on ACTION_UP: if an arrow is still in its pressed colour, it restores the colour,
     * shifts the range, reloads, reapplies the current mode and redraws. shiftDate must come
     * before loadData, which reads the date fields, and setDateMode after it. Returns false when
     * neither arrow was pressed.
     */
    private boolean tryAdvanceDate() {
        if (leftArrowColor == pressedColor) {
            leftArrowColor = accentColor;
            shiftDate(1);
            loadData();
            setDateMode(dateMode);
            invalidate();
            return true;
        }

        if (rightArrowColor == pressedColor) {
            rightArrowColor = accentColor;
            shiftDate(-1);
            loadData();
            setDateMode(dateMode);
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Starts the bar chart with the current range (months 0-based, as initChart reads them), the
     * flow type from CurveChart and date type 2. It goes through activity, so setActivity must
     * have run; callers finish this screen themselves.
     */
    final void openBarChart() {
        Intent intent = new Intent();
        intent.setClass(context, BarChart.class);
        // 先攜帶目前的起始/結束日期
        intent.putExtra("mStYear", startYear);
        intent.putExtra("mStMonth", startMonth);
        intent.putExtra("mStDay", startDay);
        intent.putExtra("mEnYear", endYear);
        intent.putExtra("mEnMonth", endMonth);
        intent.putExtra("mEnDay", endDay);
        intent.putExtra("mFlowType", CurveChart.getSelectedIndex());
        intent.putExtra("mDateType", 2);
        activity.startActivity(intent);
    }

    /**
     * Starts the pie chart through context with the same range and flow type, marked as a
     * top-level chart, then finishes the hosting Activity.
     */
    final void openPieChart() {
        // 產生Intent物件
        Intent intent = new Intent();
        intent.setClass(context, PieChart.class);
        // 先攜帶目前的起始/結束日期
        intent.putExtra("mStYear", startYear);
        intent.putExtra("mStMonth", startMonth);
        intent.putExtra("mStDay", startDay);
        intent.putExtra("mEnYear", endYear);
        intent.putExtra("mEnMonth", endMonth);
        intent.putExtra("mEnDay", endDay);
        intent.putExtra("subPieChartFlag", false); // 非子分類圖
        intent.putExtra("mFlowType", CurveChart.getSelectedIndex());
        int _startYear = startYear;
        int _startMonth = startMonth;
        int _startDay = startDay;
        int _endYear = endYear;
        int _endMonth = endMonth;
        int _endDay = endDay;
        context.startActivity(intent);
        // 結束CurveChart
        ((Activity) context).finish();
    }

    /**
     * Returns true for every event so the view keeps the whole gesture. ACTION_DOWN marks at most
     * one control as pressed or grabbed, testing in order: arrows, date boxes, marker area,
     * handle, mode tabs, slider strip. ACTION_UP acts on whatever was marked, and ACTION_MOVE
     * drags the marker or slider.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double x, y;
        x = event.getX();
        y = event.getY();
        switch (event.getAction()) {
            // Pressed
            case MotionEvent.ACTION_DOWN: {
                boolean consumed = false;
                // The arrow band uses screen coordinates, as the arrows are drawn.
                if (consumed == false && y >= arrowTop && y <= arrowTop + arrowHeight * 2) {
                    // Left-edge arrow, from edgeMargin to the end of its tail.
                    if (x >= edgeMargin && x <= (edgeMargin + arrowMargin + arrowWidth)) {
                        rightArrowColor = pressedColor;
                        invalidate();
                        consumed = true;
                    }
                    else if (x >= CurveChart.screenWidth - edgeMargin - arrowMargin - arrowWidth && x <= (CurveChart.screenWidth - edgeMargin)) {
                        leftArrowColor = pressedColor;
                        invalidate();
                        consumed = true;
                    }
                }

                if (consumed == false && startDateRect.contains((float) x, (float) y)) {
                    startButtonColor = pressedColor;
                    invalidate();
                    consumed = true;
                }

                if (consumed == false && endDateRect.contains((float) x, (float) y)) {
                    endButtonColor = pressedColor;
                    invalidate();
                    consumed = true;
                }
                // (x1 <= x <= x2 and y1 <= y <= y2) point in Rect
                if (consumed == false && ((x >= leftMargin + padding && x <= plotWidth - padding * 2 + leftMargin && y >= topMargin +
                        selectionLine[1] && y <= selectionLine[3] + topMargin) ||
                        tooltipRect.contains((int) x - leftMargin, (int) y - topMargin))) {
                    // A touch inside the plot within the marker line's vertical span, or on the
                    // tooltip box, moves the marker straight to the finger's plot x and starts a
                    // drag.
                    float tmpCircleX = (int) (x - leftMargin - padding); // left offset
                    selectionLine[2] = selectionLine[0] = tmpCircleX;
                    markerTouched = true;
                    // This equals leftMargin + padding plus rounding, so ACTION_MOVE's x −
                    // markerOffset gives the plot x again.
                    markerOffset = x - selectionLine[0];
                    invalidate();
                    consumed = true;
                }
                // tooltip control
                if (consumed == false && handleRect.contains((int) x - leftMargin, (int) y - topMargin)) {
                    // The handle and tabs are hit-tested in plot coordinates by subtracting the
                    // margins.
                    handleColor = pressedColor;
                    invalidate();
                    consumed = true;
                }
                // dateTab control
                if (consumed == false && monthTabRect.contains((int) x - leftMargin, (int) y - topMargin)) {
                    // The mode changes on touch-down, not on release.
                    setDateMode(2);
                    invalidate();

                    consumed = true;
                }
                else if (consumed == false && weekTabRect.contains((int) x - leftMargin, (int) y - topMargin)) {
                    setDateMode(1);
                    invalidate();
                    consumed = true;
                }
                else if (consumed == false && dayTabRect.contains((int) x - leftMargin, (int) y - topMargin)) {
                    setDateMode(0);
                    invalidate();
                    consumed = true;
                }

                if (consumed == false && x >= leftMargin && x <= barAreaWidth + leftMargin && y >= sliderBounds[1] + topMargin && y <= sliderBounds[3] +
                        topMargin) {
                    // Half the slider width, so the slider is re-centred under the finger.
                    int sliderX = Math.round((sliderBounds[2] - sliderBounds[0]) / 2.0f);
                    int newLeft = (int) (x - leftMargin - sliderX); // touch的位置把bar移過去
                    updateScrollWindow(newLeft, barAreaWidth, dataPoints[0].length);
                    sliderTouched = true;
                    // Taken after the move, so dragging keeps the finger at the same point of the
                    // slider.
                    sliderOffset = x - sliderBounds[0];
                    invalidate();
                    consumed = true;
                }
            }
                break;
            // 鬆開手
            case MotionEvent.ACTION_UP: {
                boolean consumed = false;

                // tooltip control
                if (handleColor == pressedColor) {
                    // Releasing the handle opens the bar chart's detail view for the selected
                    // period: a day uses its own key for both ends, a week or month its recorded
                    // start and end keys.
                    handleColor = defaultColor;
                    invalidate();
                    Intent intent = new Intent();
                    String dateFrom = "";
                    String dateTo = "";
                    intent.setClass(context, BarChart.class);
                    if (dateMode == 0) {
                        // Daily labels are the yyyymmdd keys, so these pieces rebuild the same
                        // eight-character date.
                        dateFrom = dateTo = dailyLabels[selectedIndex].substring(0, 4) + dailyLabels[selectedIndex].substring(4, 6) +
                                dailyLabels[selectedIndex].substring(6, 8);
                    }
                    if (dateMode == 1) {
                        dateFrom = weekStartDates[selectedIndex];
                        dateTo = weekEndDates[selectedIndex];
                    }
                    if (dateMode == 2) {
                        dateFrom = monthStartDates[selectedIndex];
                        dateTo = monthEndDates[selectedIndex];
                    }
                    // 開啟選取期間的明細
                    intent.putExtra("mStYear", MoneyUtils.parseIntSafe(dateFrom.substring(0, 4)));
                    // Months go out 0-based, matching the startMonth and endMonth fields.
                    intent.putExtra("mStMonth", MoneyUtils.parseIntSafe(dateFrom.substring(4, 6)) - 1);
                    intent.putExtra("mStDay", MoneyUtils.parseIntSafe(dateFrom.substring(6, 8)));
                    intent.putExtra("mEnYear", MoneyUtils.parseIntSafe(dateTo.substring(0, 4)));
                    intent.putExtra("mEnMonth", MoneyUtils.parseIntSafe(dateTo.substring(4, 6)) - 1);
                    intent.putExtra("mEnDay", MoneyUtils.parseIntSafe(dateTo.substring(6, 8)));
                    intent.putExtra("mDetail", 1);
                    intent.putExtra("mFlowType", CurveChart.getSelectedIndex());
                    intent.putExtra("mDateType", dateMode);
                    activity.startActivity(intent);
                    consumed = true;
                }
                // for changing date mode( Month Week Day )
                if (consumed == false && monthTabColor == pressedColor) {
                    monthTabColor = defaultColor;
                    invalidate();

                    consumed = true;
                }
                else if (consumed == false && weekTabColor == pressedColor) {
                    weekTabColor = defaultColor;
                    invalidate();
                    consumed = true;
                }
                else if (consumed == false && dayTabColor == pressedColor) {
                    dayTabColor = defaultColor;
                    invalidate();
                    consumed = true;
                }

                if (consumed == false && sliderTouched == true) {
                    // Releasing the slider only ends the drag; the window already moved during the
                    // gesture.
                    sliderTouched = false;
                    consumed = true;
                }

                if (consumed == false && markerTouched == true) {
                    markerTouched = false;
                    // The marker snaps to the x of the point it was released over.
                    selectionLine[2] = selectionLine[0] = seriesPositions[0][2 * selectedIndex];
                    invalidate();

                    consumed = true;
                }
                // Arrow releases shift the period and reload.
                if (consumed == false && tryAdvanceDate()) {
                    consumed = true;
                }
                // open BarChart
                if (consumed == false && startButtonColor == pressedColor) {
                    // The upper date box, showing the title, opens the bar chart and finishes this
                    // activity.
                    startButtonColor = defaultColor;
                    invalidate();
                    openBarChart();
                    ((Activity) context).finish();

                    consumed = true;
                }
                // open DatePickerDialog
                if (consumed == false && endButtonColor == pressedColor) {
                    endButtonColor = defaultColor;
                    invalidate();
                    // The lower date box opens a range picker preloaded with the current dates;
                    // CurveChartRangeListener is given this view to receive the chosen range.
                    TitleDate rangePicker = new TitleDate(context);
                    rangePicker.setDate(startYear, startMonth, startDay, endYear, endMonth, endDay);
                    rangePicker.showDatePicker();
                    rangePicker.setListener(new CurveChartRangeListener(CurveChart$CurveChartView.this));

                    consumed = true;
                }
            }
                break;
            // 移动
            case MotionEvent.ACTION_MOVE: {
                boolean consumed = false;

                // for marker - when marker is on window
                if (consumed == false && markerTouched == true) {
                    // Keeps the grab offset and clamps the marker to between 0 and plotWidth.
                    selectionLine[2] = selectionLine[0] = (int) (x - markerOffset);
                    if (selectionLine[0] <= 0) {
                        selectionLine[2] = selectionLine[0] = 0;
                    }
                    if (selectionLine[0] >= plotWidth) {
                        selectionLine[2] = selectionLine[0] = plotWidth;
                    }
                    invalidate();

                    consumed = true;
                }
                // for move slider
                if (consumed == false && sliderTouched == true) {
                    // The slider follows the finger minus the grab offset; updateScrollWindow
                    // clamps it and rebuilds the main paths.
                    int new_X = (int) (x - sliderOffset);
                    updateScrollWindow(new_X, barAreaWidth, dataPoints[0].length);
                    invalidate();
                    consumed = true;
                }
            }
                break;
        }
        return true;
    }
}
