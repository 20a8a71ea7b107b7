/*
 * Draws a finance curve chart of expense and income over a date range, grouped by day, week or
 * month, with a scrollable overview strip, a draggable marker with a value tooltip, and buttons
 * that move or pick the range or open other charts. The activity measures the screen into static
 * fields, builds one CurveChartView, and wires the menu and the filter dialog to it. Data goes
 * from loadData, which queries daily totals and groups them into buckets, through setChartMode and
 * setChartData, which turn one grouping into pixel paths, and on to onDraw. For the arrow, title,
 * date and detail-icon controls, a press only recolors the control, and the matching release acts
 * on that color. Flow choice and filters sit in static fields, so they persist across activity
 * instances in one process.
 */
package com.jaldavel.rpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.jaldavel.android.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.KeyValuePair;
import unnamed.MoneyUtils;
import unnamed.TransactionFilterDialog;

/**
 * 收支曲线图：按天、周、月显示收入与支出
 */
public class CurveChartActivity extends AppCompatActivity {
    /**
     * Filled in onCreate before the chart view is built; screenHeight has the action-bar height
     * taken off, and the view's margins and per-instance sizes are computed from these values.
     */
    public static int screenWidth, screenHeight;
    /**
     * Pixels per dp; CurveChartView's static final margins multiply by it once, when that class is
     * first initialized, so it must be set before the first view is constructed.
     */
    public static float density = 1.0f;

    //收支选择：0为支出，1为收入
    static boolean[] flowSelected = {true, false};


    /**
     * Passed to both getDailyTotals calls in loadData.
     */
    public static boolean includeZero = false;
    /**
     * Replaced by applyFilterDialog; loadData reads only the account, category, project and payee
     * id lists plus filterKeyword.
     */
    public static List<Boolean> filterAccountChecked = null;
    public static List<Boolean> filterProjectChecked = null;
    public static List<Boolean> filterPayeeChecked = null;
    public static List<Integer> filterAccountIds = null;
    public static List<Integer> filterProjectIds = null;
    public static List<Integer> filterPayeeIds = null;
    public static List<Integer> filterIncomeCategoryIds = null;
    public static List<Integer> filterExpenseCategoryIds = null;
    public static List<Integer> filterTransferCategoryIds = null;
    public static List<Integer> filterCategoryIds = null;

    public static String filterKeyword = null;
    public static boolean reservedOption = false;
    public static boolean reservedSetting = false;
    /**
     * One static dialog whose fields applyFilterDialog copies into the filters below.
     */
    public static TransactionFilterDialog filterDialog = new TransactionFilterDialog();

    private CurveChartView chartView;

    //示例数据
    public int[] dataValues =
            {134, 55, 45, 85, 200, 400, 200, 110, 315, 12,
                    110, 180, 192, 200, 150,
                    85, 66, 44, 22, 11,
                    15, 12, 134, 200, 210,
                    11, 15, 12, 110, 188};

    /**
     * Same length as dataValues with every entry null; both are handed to initChart in onCreate.
     */
    public String[] dataLabels =new String[dataValues.length];
    //menu id
    final int barChartMenuId = 15;//菜单项:柱状图
    /**
     * Ids matched in onOptionsItemSelected; as switch case labels they must differ from each other
     * and from android.R.id.home.
     */
    final int settingsMenuId = 1;
    final int filterMenuId = 3;
    final int pieChartMenuId = 0;
    final int unusedMenuId = 2;


    /**
     * Runs at the end of onCreate; getSupportActionBar is dereferenced without a check, so the
     * theme must supply an action bar.
     */
    void initActionBar() {
        MoneyUtils.applyActionBarColor(this);
        String title = this.getResources().getString(R.string.curve_chart_title);
        ActionBar actionBar = getSupportActionBar(); //appcompact

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(title);
        actionBar.setIcon(R.drawable.line_chart);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String pieChartMenuTitle = this.getResources().getText(R.string.pie_chart_title).toString();
        String barChartMenuTitle = this.getResources().getText(R.string.bar_chart_title).toString();
        String settingsMenuTitle = this.getResources().getText(R.string.setting).toString();
        String shareMenuTitle = this.getResources().getText(R.string.facebook).toString();

        // All items share order value 0, so they appear in the order they are added.
        menu.add(0, pieChartMenuId, 0, pieChartMenuTitle).setIcon(R.drawable.ic_menu_piechart);
        menu.add(0, barChartMenuId, 0, barChartMenuTitle).setIcon(R.drawable.statistics);
        menu.add(0, settingsMenuId, 0, settingsMenuTitle).setIcon(R.drawable.ic_menu_settings);
        menu.add(0, filterMenuId, 0, R.string.filter).setIcon(R.drawable.filter2);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings and filter stay on this screen; the two chart items open the other chart and
        // then close this activity; home closes it and returns true at once, while the other cases
        // return the superclass result.
        switch (item.getItemId()) {
            case settingsMenuId:
                showFlowTypeDialog();
                break;
            case pieChartMenuId:
                chartView.openPieChart();
                finish();
                break;
            case barChartMenuId:
                chartView.openBarChart();
                finish();
                break;

            case filterMenuId:
                showFilterDialog();
                break;
            case android.R.id.home:
                // If the back button is clicked in action bar, will go back to
                // first activity.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 选择收支计算方式：支出、收入或收入&支出
     */
    protected void showFlowTypeDialog() {
        String incomeText = this.getResources().getText(R.string.income).toString();
        String expenseText = this.getResources().getText(R.string.expense).toString();
        String okText = this.getResources().getText(R.string.OK).toString();
        String cancelText = this.getResources().getText(R.string.CANCEL).toString();
        // Item positions match getFlowType and setFlowType: 0 is expense only, 1 income only, 2
        // both.
        final String[] items = new String[]{expenseText, incomeText, incomeText + "&" + expenseText};
        int initialSelection = getFlowType();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getText(R.string.curve_setting).toString());

        builder.setSingleChoiceItems(items, initialSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The flow choice decides which series set the y-axis maximum and the title, so
                // data is reloaded, the title rebuilt and setChartMode reapplied to recompute the
                // axis and paths before the redraw.
                setFlowType(item);
                chartView.loadData();
                // 更新标题Title
                chartView.updateChartTitle();
                chartView.setChartMode(chartView.chartMode);
                chartView.invalidate();
                // 关闭界面
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * loadData alone only refills the bucket arrays; setChartMode is what turns them into the
     * paths that get drawn.
     */
    void refreshChart() {
        chartView.loadData();
        chartView.setChartMode(chartView.chartMode);
        chartView.invalidate();
    }

    /**
     * Copies the filter dialog's selections into the static filters that loadData passes to
     * every query. The pie chart and Statistic use it too.
     */
    public static void applyFilterDialog() {
        filterAccountChecked = filterDialog.accountChecked;
        filterAccountIds = filterDialog.accountIds;
        filterExpenseCategoryIds = filterDialog.expenseCategoryIds;
        filterIncomeCategoryIds = filterDialog.incomeCategoryIds;
        filterTransferCategoryIds = filterDialog.transferCategoryIds;
        filterCategoryIds = filterDialog.categoryIds;
        filterKeyword = filterDialog.filterRemark;
        filterProjectChecked = filterDialog.projectChecked;
        filterPayeeChecked = filterDialog.payeeChecked;
        filterProjectIds = filterDialog.projectIds;
        filterPayeeIds = filterDialog.payeeIds;
    }

    protected void showFilterDialog() {

        // onOK applies the dialog's choices before reloading; cancelling leaves the static filters
        // as they were.
        TransactionFilterDialog.FilterListener fl = new TransactionFilterDialog.FilterListener() {
            @Override
            public void onOK() {
                applyFilterDialog();
                refreshChart();
            }

            @Override
            public void onCancel() {
            }
        };

        filterDialog.showFilterDialog(this, fl);
    }

    /**
     * Encodes flowSelected as one int: the index of the single selected flow, or
     * flowSelected.length when all are on. {true,false} gives 0, {false,true} gives 1, {true,true}
     * gives 2; with none selected the loop leaves flow at 0.
     */
    static int getFlowType() {
        boolean all = true;
        int flow = 0;
        for (int i = 0; i < flowSelected.length; ++i) {
            if (flowSelected[i]) {
                flow = i;
            } else {
                all = false;
            }
        }
        if (all) {
            flow = flowSelected.length;
        }
        return flow;
    }

    /**
     * Inverse of getFlowType: clears every flag, then sets only the given index, or every flag
     * when flow is out of range, so both 2 and -1 select expense and income.
     */
    static void setFlowType(int flow) {
        for (int i = 0; i < flowSelected.length; ++i) {
            flowSelected[i] = false;
        }
        if (flow >= 0 && flow < flowSelected.length) {
            flowSelected[flow] = true;
        } else {
            for (int i = 0; i < flowSelected.length; ++i) {
                flowSelected[i] = true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Measured before the view exists because CurveChartView's sizes and static margins read
        // these statics.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;

        int h0 = 0;
        TypedValue tv = new TypedValue();
        // When the theme resolves actionBarSize, its pixel height is taken off so screenHeight is
        // the space below the action bar; otherwise nothing is taken off.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            h0 = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        screenHeight = screenHeight - h0;

        // The first construction in a process runs the nested class's static initialization, using
        // the density stored just above.
        chartView = new CurveChartView(this);

        int[][] dataToDraw = {dataValues, dataValues};
        // initChart reads dates and flow type from this activity's intent, queries the data and
        // builds the first mode's paths; setHostActivity must run before any button opens another
        // chart.
        chartView.initChart(dataToDraw, dataLabels, dataValues.length);
        chartView.setHostActivity(this);
        setContentView(chartView);

        initActionBar();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds all chart state and draws it in onDraw from precomputed paths and arrays; most changes
     * follow the sequence loadData, setChartMode, invalidate. Several arrays, counts and flags are
     * static, so every instance shares them and they survive between launches in one process.
     */
    static class CurveChartView extends View {
        /**
         * Range ends with zero-based months, as Calendar.MONTH gives them; month+1 is used
         * wherever a yyyymmdd value is built for a query or an intent.
         */
        int mStYear, mStMonth, mStDay;
        int mEnYear, mEnMonth, mEnDay;
        private String chartTitle;
        /**
         * Icon drawn beside the tooltip box by drawDetailIcon.
         */
        private Bitmap bitmapHandle;
        /**
         * startDateRect shows the chart title and opens the bar chart on release; endDateRect
         * shows the date range and opens the date picker.
         */
        RectF startDateRect, endDateRect;

        //日期部分属性
        String mStDate, mEnDate;

        /**
         * Overview-strip heights: yCoords scaled by barHeight/chartHeight, one row per series.
         */
        private static float[][] scaledPoints; //缩放点

        /**
         * Amount strings of the current mode indexed [series][bucket], series 0 expense and 1
         * income; the tooltip sums read them.
         */
        private static String[][] valueStrings; //曲线值

        /**
         * One path per series for the main curve, its filled area, and the same two shapes in the
         * overview strip.
         */
        private Path[] curvePaths, curveFillPaths,
                barPaths, barFillPaths; //曲线路径

        //tips数据
        private String[] pointLabels; //数据标签

        /**
         * Amount strings indexed [series][bucket]: dayKeys has one entry per day, weekKeys and
         * monthKeys running sums per bucket; the matching *Labels arrays hold the axis text.
         */
        private static String[][] dayKeys;
        private static String[][] weekKeys;
        private static String[][] monthKeys;
        private String[] dayLabels;
        private String[] weekLabels;
        private String[] monthLabels;
        /**
         * First and last yyyymmdd keys of each week and month bucket, passed on by
         * openDetailActivity.
         */
        private String[] weekStarts, weekEnds;
        private String[] monthStarts, monthEnds;
        /**
         * Bucket counts from the last loadData; the bucket arrays are all sized by the day count,
         * so only the first weekCount or monthCount entries are filled.
         */
        private static int dayCount;
        private static int weekCount;
        private static int monthCount;

        /**
         * Set by a press that grabs the marker or the overview window and cleared on release;
         * while sliderDragging is set the detail icon is hidden.
         */
        private static boolean sliderDragging = false, barDragging = false;  //判断是否拖动
        /**
         * Gap between the touch x and the grabbed element's position, kept so dragging does not
         * jump the element to the finger.
         */
        private static double barDragOffset = 0,  //标志拖动偏移
                sliderDragOffset = 0;

        /**
         * Pixel layout fixed at class initialization; onDraw translates the canvas by leftMargin
         * and topMargin, so most drawing and hit tests work in chart coordinates.
         */
        private static final int leftMargin = (int) (55 * density),  //左边距
                topMargin = (int) (130 * density),  //上边距
                bottomGap = (int) (60 * density),  //内边距
                rightMargin = (int) (15 * density),  //右边距
                smallPad = (int) (2 * density);      //小内边距

        /**
         * The tooltip box is labelHalfWidth*2 wide and labelHalfHeight tall.
         */
        private static final int labelHalfWidth = (int) (50 * density), labelHalfHeight = (int) (40 * density);  //文本框尺寸

        /**
         * Buckets shown at once in the main chart; setChartData sets it to count/4, at least 10
         * and at most count.
         */
        private static int visibleCount = 10;         //可见项的数量


        /**
         * Main-chart y pixel per bucket, one row per series; setChartData replaces the whole array
         * on every call.
         */
        private static float[][] yCoords = //曲线y坐标
                {{134, 55, 45, 85, 66, 44, 22, 11, 15, 12,
                        110, 180, 192, 200, 150,
                        85, 66, 44, 22, 11,
                        15, 12, 134, 55, 45,
                        110, 200, 150, 200, 110,
                        85, 66, 44, 22,
                        85, 66, 44, 22, 11,
                        15, 12,
                        110, 188, 76,}};


        private Paint[] linePaints, fillPaints;
        private Shader[] gradientShaders;
        private int[] seriesColors;

        /**
         * Draws the 4dp marker line and, switched to tooltipColor, the tooltip box; drawTooltip
         * sets it back to red after the box.
         */
        private Paint barPaint;      //悬停点颜色和伸缩条出现动画画笔
        private MaskFilter embossFilter;    //颜色渐变滤镜
        private Path highlightPath;      //强调路径
        /**
         * gridLines holds 8 segments of 4 floats for the main chart; axisPoints holds 8 points,
         * the bottom row first and then the left column.
         */
        private float[] gridLines,          //网格线
                axisPoints;         //轴点
        /**
         * x,y pairs at every bucket's index per series; buildCurvePath writes the overview strip
         * first and the main curve after, so entries in the visible window hold main-chart
         * positions while others may hold either.
         */
        private float[][] seriesPoints;     //系列点
        /**
         * Overview-strip grid: one horizontal line at its bottom and four verticals, shifted below
         * the main chart.
         */
        private float[] barGridLines;      //柱状网格线
        /**
         * Marker as x0,y0,x1,y1 for drawLines; every write sets x0 and x1 together, and y runs
         * from 10dp above the plot down to chartHeight.
         */
        private float[] sliderPos = null;  //滑块位置
        /**
         * Tooltip box above the marker, recomputed each frame and also a grab area for the marker.
         */
        private RectF sliderRect = null;   //滑块矩形
        /**
         * Overview window as left, top, right, bottom; top and bottom come from setChartData, left
         * and right from setHighlightRange.
         */
        private float[] highlightPos = null; //强调位置
        /**
         * Fixed per instance from the statics at construction. Example at density 1 with 360x640
         * after the action bar: chartWidth 360-55-15 = 290, chartHeight round((640-130-60)*0.68) =
         * 306, barHeight round(306/4) = 77.
         */
        private final int chartWidth = screenWidth - leftMargin - rightMargin,
                chartHeight = Math.round((screenHeight - topMargin - bottomGap) * 0.68f),
                barWidth = chartWidth,
                barHeight = Math.round(chartHeight / 4f);

        /**
         * Value at the top of the y-axis; setChartData rounds the largest selected amount up and
         * never lets it fall below 80.
         */
        private float axisMax = 80000;
        private String currencyLabel;
        /**
         * 0 day, 1 week, 2 month; picks which bucket arrays setChartMode feeds to setChartData.
         */
        private int chartMode = 0;
        /**
         * scrollIndex is the first bucket in the main chart's window; selectedIndex is the bucket
         * under the marker, counted over all buckets.
         */
        int scrollIndex = 0;
        int selectedIndex = 0;

        //页面效果：设置变色
        int defaultColor = -12040120;
        int grayColor = this.getResources().getColor(R.drawable.ltgray);

        final int greenColor = this.getResources().getColor(R.drawable.billgreen_free);
        /**
         * Arrow fills; a press sets pressedColor, and releaseArrowButtons acts only while that
         * color is set, then restores greenColor.
         */
        int leftArrowColor = greenColor;
        int rightArrowColor = greenColor;

        final int arrowTop = (int) (45 * density);
        final int arrowHeight = (int) (15 * density);
        final int arrowLeft = (int) (10 * density);
        final int arrowRight = (int) (10 * density);
        final int arrowWidth = (int) (35 * density);
        /**
         * Each arrow is a box arrowWidth wide plus a point arrowRight wide, 2*arrowHeight tall
         * from arrowTop. The leftArrow points sit at the right screen edge with the tip pointing
         * right; rightArrow mirrors them at the left edge. At density 1 with screenWidth 360 the
         * leftArrow points are (340,45), (350,60), (340,75) and its box starts at x 305.
         */
        Point leftArrowTop = new Point(screenWidth - arrowLeft - arrowRight, arrowTop);
        Point leftArrowTip = new Point(screenWidth - arrowLeft, arrowTop + arrowHeight);
        Point leftArrowBottom = new Point(screenWidth - arrowLeft - arrowRight, arrowTop + arrowHeight + arrowHeight);

        Point rightArrowTop = new Point(arrowLeft + arrowRight, arrowTop);
        Point rightArrowTip = new Point(arrowLeft, arrowTop + arrowHeight);
        Point rightArrowBottom = new Point(arrowLeft + arrowRight, arrowTop + arrowHeight + arrowHeight);
        /**
         * Detail-icon and tab bounds are set while drawing and read by the touch handlers, so hit
         * areas follow the last frame.
         */
        RectF detailIconRect = new RectF();

        RectF weekTabRect = new RectF();   //周切换tab
        RectF monthTabRect = new RectF();  //月切换tab
        RectF dayTabRect = new RectF();

        final int axisColor = Color.rgb(74, 74, 76);
        final int accentColor = Color.rgb(50, 124, 255);
        final int cornerRadius = 5;
        /**
         * Fills of the two top buttons; pressedColor marks a press that the release handlers then
         * act on.
         */
        int startButtonColor = defaultColor;
        int endButtonColor = defaultColor;
        Context context = null;

        private int tooltipColor = 0xFFFF0000;
        /**
         * The detail color doubles as its press state; drawModeTabs rewrites the three tab colors,
         * first with fill colors and then with text colors.
         */
        private int detailButtonColor = defaultColor;
        private int monthTabColor = defaultColor;
        private int weekTabColor = defaultColor;
        private int dayTabColor = defaultColor;
        //按下状态颜色
        private final int pressedColor = Color.argb(204, 204, 204, 204);

        int labelTextSize = getResources().getDimensionPixelSize(R.dimen.fontSize16sp);
        DecimalFormat twoDigitFormat = new DecimalFormat("00");
        int titleTextSize = getResources().getDimensionPixelSize(R.dimen.fontSize15sp);
        int smallTextSize = getResources().getDimensionPixelSize(R.dimen.fontSize12sp);
        /**
         * Starts the bar and detail charts; set by setHostActivity after construction.
         */
        Activity hostActivity = null;

        void setHostActivity(Activity a) {
            hostActivity = a;
        }

        /**
         * Focusable so that onKeyDown receives key events.
         */
        public CurveChartView(Context context) {
            super(context);
            this.context = context;
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        /**
         * With no extras the call throws inside the try and flowSelected keeps its value; extras
         * lacking the key give getInt's 0, expense only.
         */
        public void restoreFlowType() {
            try {
                Intent intent = ((Activity) context).getIntent();
                Bundle b = intent.getExtras();
                setFlowType(b.getInt("mFlowType"));
            } catch (Exception e) {
            }
        }

        /**
         * With no extras the null bundle throws and the catch uses the current month from day 1 to
         * today; extras lacking a key give 0 for it rather than that fallback.
         */
        public void loadDateRange() {
            try {
                Intent intent = ((Activity) context).getIntent();
                Bundle b = intent.getExtras();
                mStYear = b.getInt("mStYear");
                mStMonth = b.getInt("mStMonth");
                mStDay = b.getInt("mStDay");

                mEnYear = b.getInt("mEnYear");
                mEnMonth = b.getInt("mEnMonth");
                mEnDay = b.getInt("mEnDay");
            } catch (Exception e) {
                Calendar calendar = Calendar.getInstance(Locale.CHINA);

                Date date = new Date();
                calendar.setTime(date);
                mStYear = mEnYear = calendar.get(Calendar.YEAR);
                mStMonth = mEnMonth = calendar.get(Calendar.MONTH);
                mStDay = 1;
                mEnDay = calendar.get(Calendar.DATE);
            }
        }

        /**
         * Queries daily totals for the range and groups them into day, week and month buckets for
         * both series. Dates go out as yyyymmdd: year*10000 + (month+1)*100 + day, so zero-based
         * month 2 with day 5 ends in 0305. No path or axis changes here; setChartMode must follow
         * for the chart to show it.
         */
        void loadData() {
            KeyValuePair[][] dailyPairs = new KeyValuePair[2][];

            DatabaseManager asmm = DatabaseManager.getInstance();
            int sd = mStYear * 10000 + (mStMonth + 1) * 100 + mStDay;
            int ed = mEnYear * 10000 + (mEnMonth + 1) * 100 + mEnDay;
            // Both queries share dates and filters; slot 1 uses code 10 and slot 0 code 20, the
            // slots matching flowSelected's income index 1 and expense index 0.
            boolean includeZero = CurveChartActivity.includeZero;
            // 计算收支合计
            dailyPairs[1] = asmm.getDailyTotals(Integer.toString(sd), Integer.toString(ed), 10,
                    includeZero, filterAccountIds, null, filterCategoryIds, filterKeyword, filterProjectIds, filterPayeeIds);
            dailyPairs[0] = asmm.getDailyTotals(Integer.toString(sd), Integer.toString(ed), 20,
                    includeZero, filterAccountIds, null, filterCategoryIds, filterKeyword, filterProjectIds, filterPayeeIds);



            //输入天明细数据
            int daysCount;
            // Counts come from slot 0 and slot 1 is read with the same indices, so both queries
            // must return the same days in the same order. With no days, the arrays and counts
            // from the previous load stay in place.
            daysCount = dailyPairs[0].length;

            if (daysCount > 0) {
                //分别设置天、周、月明细数据
                dayKeys = new String[2][daysCount];
                dayLabels = new String[daysCount];
                weekKeys = new String[2][daysCount];
                weekLabels = new String[daysCount];
                monthKeys = new String[2][daysCount];
                monthLabels = new String[daysCount];

                weekStarts = new String[daysCount];
                weekEnds = new String[daysCount];
                monthStarts = new String[daysCount];
                monthEnds = new String[daysCount];

                // Counts restart for each series, and the shared label and start/end arrays are
                // written again on the second pass from slot 1's keys.
                for (int j = 0; j < 2; ++j) {
                    dayCount = daysCount;
                    monthCount = 0;
                    weekCount = 0;
                    for (int i = 0; i < daysCount; i++) {

                        //输入日明细
                        String day = dailyPairs[j][i].getValue();
                        // Keys are yyyymmdd date strings and values amount strings; dayKeys stores
                        // the value and dayLabels the key.
                        String date = dailyPairs[j][i].getKey();
                        dayKeys[j][i] = day;
                        dayLabels[i] = date;

                        // Each day is added into the open month and week bucket; the first add for
                        // a bucket gets the null entry of the freshly allocated array.
                        monthKeys[j][monthCount] = MoneyUtils.addDecimal(monthKeys[j][monthCount], day);
                        weekKeys[j][weekCount] = MoneyUtils.addDecimal(weekKeys[j][weekCount], day);

                        // Day of month from the key's last two digits.
                        int currentDay = Integer.parseInt(date) % 100;
                        // Weeks are runs of seven returned days counted from the range start, not
                        // calendar weeks; the last day closes a shorter final run. For 10 days,
                        // week 0 covers indices 0-6 and week 1 covers 7-9.
                        if (i == daysCount - 1 || (i + 1) % 7 == 0) {

                            // The suffix is the closing day's week of the month, ceil(day/7): day
                            // 14 gives 2w, day 15 gives 3w.
                            int currentWeeks = (int) Math.ceil(currentDay / 7.0);
                            weekLabels[weekCount] = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + currentWeeks + "w";

                            if (weekCount == 0) {
                                weekStarts[weekCount] = dailyPairs[j][0].getKey();
                            }

                            weekEnds[weekCount] = dailyPairs[j][i].getKey();
                            weekCount++;

                            // Opens the next bucket at the following day; skipped on the last day
                            // so nothing past the end is written.
                            if (i < daysCount - 1) {
                                weekStarts[weekCount] = dailyPairs[j][i + 1].getKey();
                            }

                        }

                        // On the last day the first test short-circuits, so i+1 is read only when
                        // it exists; otherwise a month closes when yyyymm, the key divided by 100,
                        // changes between neighbours.
                        if (i == daysCount - 1
                                || Integer.parseInt(dailyPairs[j][i].getKey()) / 100
                                != Integer.parseInt(dailyPairs[j][i + 1].getKey()) / 100) {

                            monthLabels[monthCount] = date.substring(0, 4) + "-" + date.substring(4, 6);

                            if (monthCount == 0) {
                                monthStarts[monthCount] = dailyPairs[j][0].getKey();
                            }

                            monthEnds[monthCount] = dailyPairs[j][i].getKey();
                            monthCount++;

                            if (i < daysCount - 1) {
                                monthStarts[monthCount] = dailyPairs[j][i + 1].getKey();
                            }

                        }

                    }
                }

            }

        }

        /**
         * Turns one mode's amount strings into pixels: picks a y-axis maximum from the selected
         * series, maps amounts to main and overview heights, builds every path, resets the window
         * to the left and snaps the marker to a bucket. initChart must already have allocated the
         * paths, highlightPos and sliderPos.
         */
        void setChartData(String[][] valueStrings, String[] labels, int count) {
            int groups = valueStrings.length;
            CurveChartView.valueStrings = valueStrings;
            this.pointLabels = labels;
            yCoords = new float[groups][count];
            String max = "0";
            // Only selected series set the maximum, but every series gets coordinates below.
            for (int i = 0; i < groups; ++i) {
                if (i < flowSelected.length && flowSelected[i]) {
                    for (int j = 0; j < count; ++j) {
                        // compareDecimal returning -1 is taken to mean max is below the value.
                        if (MoneyUtils.compareDecimal(max, valueStrings[i][j]) == -1) {
                            max = valueStrings[i][j];
                        }
                    }
                }
            }


            // Rounds the maximum up to a multiple of 2*10^(digits-1), digits counting divisions by
            // 10 until the value is at most 1. 3456 gives digits 4, a 1000, ceil(3456/2000)*2000 =
            // 4000; 150 gives 200; 50 gives 60, raised to 80 below; 0 gives 0, also raised to 80.
            int digits = 0;
            axisMax = Float.parseFloat(max);
            while (axisMax > 1) {
                axisMax /= 10;
                ++digits;
            }
            float a = 1;
            for (int i = 0; i < digits - 1; ++i) {
                a *= 10;
            }
            axisMax = (float) (Math.ceil(Float.parseFloat(max) / (2 * a)) * a * 2);

            if (axisMax < 80) {
                axisMax = 80;
            }
            // Amount 0 maps to y chartHeight and axisMax to y 0: with chartHeight 300 and axisMax
            // 4000, 1000 lands at y 225.
            for (int i = 0; i < groups; ++i) {

                for (int j = 0; j < count; ++j) {
                    yCoords[i][j] = chartHeight - Float.parseFloat(valueStrings[i][j]) / axisMax * chartHeight;
                }
            }

            // 30 buckets give 30/4 = 7, raised to 10; 90 give 22; 5 give 10, cut back to 5.
            visibleCount = count / 4;
            if (visibleCount < 10) {
                visibleCount = 10;
            }
            if (visibleCount > count) {
                visibleCount = count;
            }

            // Sized for every bucket because buildCurvePath writes each pair at its bucket's
            // absolute index.
            seriesPoints = new float[groups][count * 2];
            highlightPos[1] = chartHeight + bottomGap;
            highlightPos[3] = chartHeight + bottomGap + barHeight;

            scaledPoints = new float[groups][count];
            // The overview path is built over all buckets first, then the main path over the first
            // visibleCount, so those entries of seriesPoints end up holding main-chart positions.
            for (int i = 0; i < groups; ++i) {
                scaledPoints[i] = scaleValues(yCoords[i], (float) barHeight / (float) chartHeight);
                Path barPath = barPaths[i];
                Path bareFillPath = barFillPaths[i];
                buildCurvePath(barPath, bareFillPath,
                        scaledPoints[i], 0, scaledPoints[i].length, 0, chartHeight + bottomGap, barWidth, barHeight, seriesPoints[i]);

                buildCurvePath(curvePaths[i], curveFillPaths[i],
                        yCoords[i], 0, visibleCount, 0, 0, chartWidth, chartHeight, seriesPoints[i]);
            }

            // The marker is put at x 100 to choose a bucket through updateSelectedIndex, then
            // moved onto that bucket's x so it sits on a data point.
            sliderPos[0] = sliderPos[2] = 100;
            updateSelectedIndex();
            sliderPos[0] = sliderPos[2] = seriesPoints[0][selectedIndex * 2];

            // Puts the window at the left edge (offset smallPad) and rebuilds the main curves for
            // it.
            setHighlightRange(smallPad, barWidth, visibleCount, count);
        }


        /**
         * Creates paints, gradients and empty paths for two series. Base colors are (0,128,0) for
         * expense and (50,124,255) for income; seriesColors adds 50 to each channel up to 255,
         * giving (50,178,50) and (100,174,255).
         */
        void initSeriesPaints() {
            int[] r = {0, 50};
            int[] g = {128, 124};
            int[] b = {0, 255};
            final int lighten = 50;
            gradientShaders = new Shader[2];
            linePaints = new Paint[2];
            fillPaints = new Paint[2];
            curvePaths = new Path[2];
            curveFillPaths = new Path[2];
            barPaths = new Path[2];
            barFillPaths = new Path[2];
            seriesColors = new int[2];
            for (int i = 0; i < 2; i++) {
                int red = i < r.length ? r[i] : 255;
                int green = i < g.length ? g[i] : 255;
                int blue = i < b.length ? b[i] : 255;
                seriesColors[i] = Color.rgb(((red + lighten) > 255 ? 255 : (red + lighten)),
                        ((green + lighten) > 255 ? 255 : (green + lighten)),
                        ((blue + lighten) > 255 ? 255 : (blue + lighten)));
                int[] colors = {Color.argb(255, red, green, blue),
                        Color.argb(255, red, green, blue),
                        Color.argb(204, red, green, blue),
                        Color.argb(112, red, green, blue)
                };
                // Runs from opaque at y 0 to alpha 112 at chartHeight in chart coordinates; CLAMP
                // gives the overview strip, drawn below chartHeight, the last color throughout.
                gradientShaders[i] = new LinearGradient(0, 0, 0, chartHeight, colors, null, Shader.TileMode.CLAMP);


                linePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
                linePaints[i].setStyle(Paint.Style.STROKE);
                linePaints[i].setStrokeWidth(2 * density);
                linePaints[i].setColor(Color.rgb(red, green, blue));

                fillPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaints[i].setStyle(Paint.Style.FILL);
                fillPaints[i].setShader(gradientShaders[i]);

                curvePaths[i] = new Path();
                curveFillPaths[i] = new Path();
                barPaths[i] = new Path();
                barFillPaths[i] = new Path();
            }
        }
        

        /**
         * Allocates drawing state, then loads dates, flow type, title and data in that order and
         * finishes with setChartMode; sliderPos, highlightPos and the paths must exist before
         * setChartMode writes them.
         */
        void initChart(int[][] dataValues, String[] labels, int count) {
            initSeriesPaints();


            bitmapHandle = BitmapFactory.decodeResource(getResources(),
                    R.drawable.detail);
            //滑块Marker
            sliderPos = new float[4];
            // The marker runs from 10dp above the plot down to its bottom; the tooltip box hangs
            // above that top end.
            sliderPos[1] = -10 * density;
            sliderPos[3] = chartHeight;

            //设置强调路径
            embossFilter = new EmbossMaskFilter(new float[]{1f, 1f, 1f},
                    0.6f, 8, 3.5f);
            highlightPath = new Path();
            highlightPos = new float[4];

            // 4 horizontal and 4 vertical lines need 8*4 floats; 8 axis points need 16.
            gridLines = new float[32];
            axisPoints = new float[16];
            fillGridLines(chartWidth, chartHeight, 4, 4, gridLines, axisPoints, true);

            // 1 horizontal and 4 vertical lines need 5*4 floats; shiftPoints then moves them down
            // by chartHeight+bottomGap.
            barGridLines = new float[20];
            fillGridLines(barWidth, barHeight, 4, 1, barGridLines, null, false);
            shiftPoints(0, chartHeight + bottomGap, barGridLines, barGridLines.length);

            sliderRect = new RectF();
            barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            barPaint.setStyle(Paint.Style.FILL);
            barPaint.setColor(Color.RED);
            barPaint.setStrokeWidth(4 * density);

            currencyLabel = MoneyUtils.getCurrencySymbolFromDb(
                    DatabaseManager.getInstance().getDatabase());

            // Both top buttons are 204dp wide and centered on the screen, stacked at 10-40dp and
            // 45-75dp; the arrows share the lower row.
            float dateCX = screenWidth / 2f,
                    // 日期指示按钮
                    dateRectW = 102 * density;
            startDateRect = new RectF(
                    (int) dateCX - dateRectW,
                    10 * density,
                    (int) dateCX + dateRectW,
                    40 * density);
            endDateRect = new RectF(
                    (int) dateCX - dateRectW,
                    45 * density,
                    (int) dateCX + dateRectW,
                    75 * density);


            // Dates must be set before loadData queries, and the flow type before the title and
            // the y-axis maximum are computed.
            loadDateRange();

            // 设置收支选择
            restoreFlowType();

            // 更新标题Title
            updateChartTitle();

            loadData();
            setChartMode(chartMode);




        }

        /**
         * Joins the selected flow names, then a space and the chart title. One flow uses its full
         * name; both use up to three leading characters of each joined by & in expense-then-income
         * order; none leaves the title starting with the space.
         */
        void updateChartTitle() {
            String[] flowTexts = new String[]{
                    this.getResources().getText(R.string.expense).toString(),
                    this.getResources().getText(R.string.income).toString()
            };
            String titleText = "",
                    titlePrefix = null;
            boolean isGroupLengthEqual = true;
            for (int i = 0; i < flowTexts.length && i < flowSelected.length; i++) {
                if (flowSelected[i]) {
                    titleText += flowTexts[i];
                    int fl = Math.min(flowTexts[i].length(), 3);
                    titlePrefix = (titlePrefix != null) ?
                            (titlePrefix + "&" + flowTexts[i].substring(0, fl)) :
                            flowTexts[i].substring(0, fl);
                } else {
                    isGroupLengthEqual = false;
                }
            }
            if (isGroupLengthEqual) {
                // 收支全选时使用缩写标题
                titleText = titlePrefix;
            }

            titleText += " " + this.getResources().getText(R.string.curve_chart_title).toString();
            chartTitle = titleText;
        }

        /**
         * Writes mx horizontal segments at h/mx steps, the first at h/mx and the last at the
         * bottom, then my vertical ones at w/my steps from x 0, none at x w. With onLeftAndBottom
         * it adds my axis points along the bottom and mx along the left from y 0. For w 290, h
         * 306, 4 by 4: horizontals at 76, 152, 228, 304; verticals at 0, 72, 144, 216.
         */
        void fillGridLines(int w, int h, int my, int mx, float[] gridLines, float[] axisPoints, boolean onLeftAndBottom) {
            //横向网格线，mx为行数
            int offset = h / mx;
            int y = offset;
            for (int i = 0; i < mx; ++i) {
                gridLines[i * 4 + 0] = 0;
                gridLines[i * 4 + 1] = y;
                gridLines[i * 4 + 0 + 2] = w;
                gridLines[i * 4 + 1 + 2] = y;
                y += offset;
            }
            //纵向网格线，my为列数
            offset = w / my;
            int x = 0;
            for (int i = mx; i < mx + my; ++i) {
                gridLines[i * 4 + 0] = x;
                gridLines[i * 4 + 1] = 0;
                gridLines[i * 4 + 0 + 2] = x;
                gridLines[i * 4 + 1 + 2] = h;
                x += offset;
            }

            if (onLeftAndBottom) {
                //轴点：先底边，再左边
                offset = w / my;
                x = 0;
                for (int i = 0; i < my; ++i) {
                    axisPoints[i * 2 + 0] = x;
                    axisPoints[i * 2 + 1] = h;
                    x += offset;
                }
                offset = h / mx;
                y = 0;
                for (int i = my; i < my + mx; ++i) {
                    axisPoints[i * 2 + 0] = 0;
                    axisPoints[i * 2 + 1] = y;
                    y += offset;
                }
            }

        }

        /**
         * Adds dx and dy to each x,y pair within the first length floats.
         */
        void shiftPoints(int dx, int dy, float[] points, int length) {
            for (int i = 0; i < length / 2; i++) {
                points[i * 2 + 0] += dx;
                points[i * 2 + 1] += dy;
            }
        }

        float[] scaleValues(float[] values, float scale) {
            float[] scaledValues = new float[values.length];
            for (int i = 0; i < scaledValues.length; i++) {
                scaledValues[i] = values[i] * scale;
            }
            return scaledValues;
        }

        /**
         * Sizes the window to the visible share of buckets, (visibleCount-1)*w/(length-1), clamps
         * its left edge into the strip and derives scrollIndex from that edge. With w 290, 30
         * buckets and 10 visible the width is 90; offset 250 is clamped to 200, and scrollIndex is
         * round(200/290*29) = 20.
         */
        void setHighlightRange(int offset, int w, int w2, int length) {
            //length为横轴数据长度
            int els = (int) ((float) ((visibleCount - 1) * w) / (length - 1));
            offset = (offset < 0) ? 0 : offset;
            offset = (offset + els > w) ? (w - els) : offset;
            highlightPos[0] = offset;
            highlightPos[2] = els + highlightPos[0];
            highlightPath.reset();
            highlightPath.moveTo(highlightPos[0], highlightPos[1]);
            highlightPath.lineTo(highlightPos[2], highlightPos[1]);
            highlightPath.lineTo(highlightPos[2], highlightPos[3]);
            highlightPath.lineTo(highlightPos[0], highlightPos[3]);
            highlightPath.moveTo(highlightPos[0], highlightPos[1]);
            scrollIndex = Math.round((float) offset / w * (length - 1));

            // scrollIndex is capped so the window's last bucket is the last data bucket, then each
            // series' main curve is rebuilt from it.
            for (int i = 0; i < yCoords.length; i++) {
                if (scrollIndex + visibleCount >= yCoords[i].length) {
                    scrollIndex = yCoords[i].length - visibleCount;
                }
                buildCurvePath(curvePaths[i], curveFillPaths[i],
                        yCoords[i], scrollIndex, visibleCount, 0, 0, chartWidth, chartHeight, seriesPoints[i]);
            }

        }

        /**
         * Works in chart coordinates; the rounded panel reaches left into the margin to sit behind
         * the axis labels.
         */
        void drawChartFrame(Canvas cs, Paint paint) {
            //显示背景圆角矩形
            paint.setColor(defaultColor);
            RectF roundRect = new RectF(-leftMargin + smallPad * 2, -smallPad * 5,
                    screenWidth - leftMargin - smallPad * 2, chartHeight + smallPad * 5);
            cs.drawRoundRect(roundRect, 5, 5, paint);

            //黑色背景
            paint.setColor(Color.BLACK);
            roundRect.set(0, 0, chartWidth, chartHeight);
            cs.drawRect(roundRect, paint);

            //坐标轴
            paint.setColor(axisColor);
            paint.setStrokeWidth(2 * density);
            cs.drawLines(gridLines, paint);


        }

        /**
         * Labels the left axis in quarters: 0 at the bottom-left point (axisPoints 0,1), the
         * currency symbol at the top-left point (8,9), and axisMax less 1, 2 and 3 steps at points
         * 5 to 7. With axisMax 4000 that is 3000, 2000 and 1000 from top to bottom. Text size is
         * what drawDateButtons left on the shared paint.
         */
        void drawAxisLabels(Canvas cs, Paint paint) {
            //坐标点
            paint.setColor(Color.BLUE);
            paint.setStrokeWidth(4 * density);
            cs.drawPoints(axisPoints, paint);
            //轴刻度
            float yPad = 5 * density;
            int step = (int) (axisMax / 4);
            float curvalue = axisMax - step;
            paint.setColor(grayColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            cs.drawText("0", axisPoints[0] - (smallPad * 3), axisPoints[1] + yPad, paint);
            cs.drawText(currencyLabel, axisPoints[8] - smallPad * 5, axisPoints[9] + yPad, paint);

            for (int i = 1, j = 5; i < 4; ++i, ++j) {
                float x = axisPoints[j * 2 + 0] - (smallPad * 3),
                        y = axisPoints[j * 2 + 1] + yPad;
                paint.setTextAlign(Paint.Align.RIGHT);
                String valueLabel = Integer.toString((int) (curvalue));
                // Labels of seven or more characters start at the panel's left edge instead of
                // ending at the axis.
                if (valueLabel.length() >= 7) {
                    paint.setTextAlign(Paint.Align.LEFT);
                    x = (smallPad * 2) - leftMargin;
                }
                cs.drawText(valueLabel, x, y, paint);
                curvalue -= step;
            }

        }

        /**
         * With one flow selected, its gradient fills are drawn and the curve outlined in white;
         * with both, no fills are drawn and each curve uses its lighter series color. The one
         * Paint linePaints[0] is recolored for each series.
         */
        void drawSeries(Canvas cs, Paint paint) {
            int flow = getFlowType();
            Paint linePaint = linePaints[0];
            for (int i = 0; i < flowSelected.length; ++i) {
                if (flowSelected[i]) {
                    linePaint.setColor(seriesColors[i]);
                    if (flow >= 0 && flow < flowSelected.length) {
                        cs.drawPath(curveFillPaths[i], fillPaints[i]);
                        cs.drawPath(barFillPaths[i], fillPaints[i]);
                        linePaint.setColor(Color.WHITE);
                    }
                    cs.drawPath(curvePaths[i], linePaint);
                    cs.drawPath(barPaths[i], linePaint);
                }
            }
        }

        void drawHighlight(Canvas cs, Paint paint) {
            //强调区域
            paint.setColor(Color.argb(128, 204, 204, 204));
            // Drawn last in onDraw so the translucent window covers the overview curves.
            cs.drawPath(highlightPath, paint);
        }

        /**
         * Maps the marker x to a bucket: scrollIndex plus the marker's share of the plot width
         * times the visible steps, clamped to the data. scrollIndex 20, visibleCount 10,
         * chartWidth 290, x 145: round(9*0.5) = 5, so bucket 25.
         */
        void updateSelectedIndex() {
            selectedIndex = scrollIndex;
            selectedIndex = Math.round((visibleCount - 1) * (sliderPos[0] / chartWidth)) + selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            if (selectedIndex >= yCoords[0].length) {
                selectedIndex = yCoords[0].length - 1;
            }

        }

        //月、周、日切换按钮
        void drawModeTabs(Canvas canvas, Paint paint) {
            // Tabs run left to right as month, week, day, centered vertically in the gap between
            // plot and overview strip; each is h = bottomGap - 12*smallPad tall and 2h wide (the
            // variable radius), 10px apart.
            float h = (float) (bottomGap - smallPad * 12), radius = (int) (h * 2.0f);
            float cy = h / 2;
            float a0 = (screenWidth - leftMargin) / 2 - cy * 3 - 10;
            float a1 = chartHeight + bottomGap / 2;
            float d = 10, barCornerRadius = 5;
            monthTabRect.set(a0 + d - radius, a1 - cy, a0 + d, a1 + cy);
            weekTabRect.set(monthTabRect.right + d, monthTabRect.centerY() - cy, monthTabRect.right + d + radius, monthTabRect.centerY() + cy);
            dayTabRect.set(weekTabRect.right + d, weekTabRect.centerY() - cy, weekTabRect.right + d + radius, weekTabRect.centerY() + cy);

            // 根据不同的模式对按钮进行不同显示
            dayTabColor = defaultColor;
            weekTabColor = defaultColor;
            monthTabColor = defaultColor;
            // The selected tab gets a distinct fill; the rest keep defaultColor.
            if (chartMode == 0) {
                dayTabColor = -2237184;
            }
            if (chartMode == 2) {
                monthTabColor = -2237184;
            }
            if (chartMode == 1) {
                weekTabColor = -2237184;
            }

            paint.setColor(monthTabColor);
            canvas.drawRoundRect(monthTabRect, barCornerRadius, barCornerRadius, paint);
            paint.setColor(weekTabColor);
            canvas.drawRoundRect(weekTabRect, barCornerRadius, barCornerRadius, paint);
            paint.setColor(dayTabColor);
            canvas.drawRoundRect(dayTabRect, barCornerRadius, barCornerRadius, paint);

            paint.setColor(0xFFCCCCCC);
            paint.setTextSize(labelTextSize);
            paint.setTypeface(Typeface.SERIF);
            int gColor = 0xFFCCCCCC;

            // The same three fields are reused for text colors, black on the selected tab and
            // light gray elsewhere, so after drawing they hold text colors.
            dayTabColor = gColor;
            weekTabColor = gColor;
            monthTabColor = gColor;

            if (chartMode == 0) {
                dayTabColor = 0xFF000000;

            }
            if (chartMode == 2) {
                monthTabColor = 0xFF000000;

            }
            if (chartMode == 1) {
                weekTabColor = 0xFF000000;

            }
            //Tab标签
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(monthTabColor);
            canvas.drawText(
                    getResources().getText(R.string.month).toString(),
                    monthTabRect.centerX(),
                    monthTabRect.centerY() + smallPad * 3,
                    paint);

            paint.setColor(weekTabColor);
            canvas.drawText(
                    getResources().getText(R.string.week).toString(),
                    weekTabRect.centerX(),
                    weekTabRect.centerY() + smallPad * 3,
                    paint);

            paint.setColor(dayTabColor);
            canvas.drawText(
                    getResources().getText(R.string.day).toString(),
                    dayTabRect.centerX(),
                    dayTabRect.centerY() + smallPad * 3,
                    paint);
        }

        /**
         * 传递chartMode，为选中Tab状态
         *
         * @param mode 0为日，1为周，2为月
         */
        void setChartMode(int mode) {


            // Records the mode, then hands that mode's amount arrays, labels and count to
            // setChartData; a mode other than 0, 1 or 2 falls back to the literal four values and
            // five labels here.
            String[][] cur = {
                    {"100", "200", "500", "150"}};
            String[] curarrays =
                    {"2010-01-01",
                            "2010-01-02",
                            "2010-01-03",
                            "2010-01-04",
                            "2010-01-05"};
            int cout = 4;
            chartMode = mode;
            // mode，标识三种图表模式
            if (mode == 0) {
                cur = dayKeys;
                curarrays = dayLabels;
                cout = dayCount;
            }
            if (mode == 1) {
                cur = weekKeys;
                curarrays = weekLabels;
                cout = weekCount;
            }
            if (mode == 2) {
                cur = monthKeys;
                curarrays = monthLabels;
                cout = monthCount;
            }
            setChartData(cur, curarrays, cout);
        }

        //绘制详细Icon
        void drawDetailIcon(Canvas cs, Paint paint) {
            // Hidden while the marker is dragged. The icon is a square as tall as the tooltip box
            // less 5dp, centered on it, placed left of the box when the box center is at or right
            // of the screen middle and right of it otherwise. Idle, it gets a white circle
            // outline; pressed, a pressedColor rounded rectangle.
            if (!sliderDragging) {
                float margin = 5 * density;
                float mh = sliderRect.height() - margin;
                float mr = mh / 2;
                if (sliderRect.centerX() + leftMargin >= screenWidth / 2) {
                    float offset = margin * -1;
                    detailIconRect.set(sliderRect.left + offset - mh, sliderRect.centerY() - mr, offset + sliderRect.left, mr + sliderRect.centerY());
                } else {
                    detailIconRect.set(sliderRect.right + margin, sliderRect.centerY() - mr, margin + sliderRect.right + mh, sliderRect.centerY() + mr);
                }
                paint.setColor(detailButtonColor);
                cs.drawBitmap(bitmapHandle, null, detailIconRect, null);
                paint.setStyle(Paint.Style.STROKE);//为空心
                if (detailButtonColor == defaultColor) {
                    paint.setColor(0xFFFFFFFF);
                    cs.drawCircle(detailIconRect.centerX(), detailIconRect.centerY(), detailIconRect.width() / 2 - smallPad, paint);
                } else {
                    paint.setColor(pressedColor);
                    cs.drawRoundRect(detailIconRect, cornerRadius, cornerRadius, paint);
                }
                paint.setStyle(Paint.Style.FILL);//回复实心
            }
        }

        //绘画滑块及提示内容
        void drawTooltip(Canvas cs, Paint paint) {
            // Draws the marker, its box, the bucket label and net amount, a dot on each selected
            // curve and, with both flows, a two-line legend at the top-left of the plot.
            cs.drawLines(sliderPos, barPaint);
            // Centers the box on the marker unless its right side would pass chartWidth+smallPad,
            // in which case the box is pinned to that edge.
            if (sliderPos[0] + labelHalfWidth < chartWidth + smallPad) {
                sliderRect.set((int) (sliderPos[0] - labelHalfWidth),
                        (int) (sliderPos[1] - labelHalfHeight),
                        (int) (sliderPos[0] + labelHalfWidth),
                        (int) (sliderPos[1]));
            } else {
                sliderRect.set(chartWidth + smallPad - labelHalfWidth * 2,
                        (int) (sliderPos[1] - labelHalfHeight),
                        chartWidth + smallPad,
                        (int) (sliderPos[1]));
            }
            barPaint.setColor(tooltipColor);
            cs.drawRect(sliderRect, barPaint);

            // Back to red so the next frame's marker line is not drawn in the box color.
            barPaint.setColor(0xFFFF0000);
            //绘画内容
            float d = 10 * density, cy = 5 * density;
            paint.setTextAlign(Paint.Align.CENTER);
            float cx = (sliderRect.left + sliderRect.right) / 2.0f;
            paint.setColor(-1);

            // Recomputed every frame so the bucket follows the marker; releaseMarker snaps to this
            // value.
            updateSelectedIndex();
            try {
                if (pointLabels[selectedIndex] != null) {
                    String lb = pointLabels[selectedIndex];
                    // Day labels are raw yyyymmdd and need formatting; week and month labels are
                    // already built text.
                    if (chartMode == 0) {
                        // 格式化显示内容
                        lb = MoneyUtils.formatDateString(lb);
                    }
                    cs.drawText(lb, cx, sliderPos[1] - d * 2 - cy, paint);
                }

                int flow = getFlowType();
                String no = "0";
                // Net amount: income (series 1) is added and expense (series 0) subtracted, so
                // expense alone shows negative. Dots are white with one flow, matching its white
                // curve, and take the series colors with both.
                for (int i = 0; i < flowSelected.length; ++i) {
                    if (flowSelected[i]) {
                        paint.setColor(seriesColors[i]);
                        if (flow >= 0 && flow < flowSelected.length) {
                            paint.setColor(-1);
                        }
                        cs.drawCircle(seriesPoints[i][selectedIndex * 2 + 0], seriesPoints[i][selectedIndex * 2 + 1], 5 * density, paint);

                        if (i == 1) {
                            // 收入
                            no = MoneyUtils.addDecimal(no, valueStrings[i][selectedIndex]);
                        } else {
                            // 支出
                            no = MoneyUtils.subtractDecimal(no, valueStrings[i][selectedIndex]);
                        }
                    }

                }

                // Both flows: the legend shows income and the negated expense, and the net is
                // recomputed as income minus expense. Income 300 and expense 120 show 300, -120
                // and a net of 180.
                if (flow < 0 || flow >= flowSelected.length) {

                    String income = getResources().getText(R.string.income).toString();
                    String expense = getResources().getText(R.string.expense).toString();

                    paint.setTextAlign(Paint.Align.LEFT);

                    paint.setColor(seriesColors[1]);
                    cs.drawText(income + ": ", smallPad, 10 * density + smallPad, paint);

                    paint.setColor(seriesColors[0]);
                    cs.drawText(expense + ": ", smallPad, 20 * density + smallPad * 5, paint);

                    paint.setTextAlign(Paint.Align.RIGHT);

                    paint.setColor(seriesColors[1]);
                    float x = 135 * density + smallPad;
                    cs.drawText(AppUtils.formatCurrency(valueStrings[1][selectedIndex]), x,
                            10 * density + smallPad, paint);

                    paint.setColor(seriesColors[0]);
                    cs.drawText(AppUtils.formatCurrency(MoneyUtils.subtractDecimal("0", valueStrings[0][selectedIndex])), x,
                            20 * density + smallPad * 5, paint);

                    no = MoneyUtils.subtractDecimal(valueStrings[1][selectedIndex], valueStrings[0][selectedIndex]);
                }

                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(Color.WHITE);
                cs.drawText(
                        currencyLabel + " " + AppUtils.formatCurrency(no),
                        cx, sliderPos[1] - d, paint);
            } catch (Exception ex) {
                // Any failure, such as an index outside an array, ends the tooltip for this frame
                // and is only logged.
                Log.d("CurveChartActivity Drawbar Exception", ex.toString());
            }
        }

        //绘制日期指示条
        void drawDateButtons(Canvas cs, Paint paint) {
            int index = (int) (((double) sliderPos[0] / chartWidth) * yCoords[0].length) - 1;
            if (index < 0) {
                index = 0;
            }
            if (index >= yCoords[0].length) {
                index = yCoords[0].length - 1;
            }
            // Drawn before onDraw translates the canvas, so these rectangles and their touch tests
            // use screen coordinates.
            paint.setMaskFilter(null);
            paint.setColor(-1);
            int mth, eth;
            // Months are stored zero-based, so 1 is added before the two-digit yyyymmdd string is
            // formatted.
            mth = mStMonth + 1;
            eth = mEnMonth + 1;
            mStDate = MoneyUtils.formatDateString(mStYear + twoDigitFormat.format(mth) + twoDigitFormat.format(mStDay));
            mEnDate = MoneyUtils.formatDateString(mEnYear + twoDigitFormat.format(eth) + twoDigitFormat.format(mEnDay));

            //按钮Title
            paint.setTextSize(titleTextSize);
            paint.setAntiAlias(true);
            String title = mStDate + " \uff5e " + mEnDate;

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(startButtonColor);
            paint.setColor(startButtonColor);
            cs.drawRoundRect(startDateRect, 5, 5, paint);
            paint.setColor(endButtonColor);
            cs.drawRoundRect(endDateRect, 5, 5, paint);


            drawArrows(cs, paint);

            paint.setMaskFilter(null);
            Typeface tfb = Typeface.create("BOLD", Typeface.BOLD);
            paint.setColor(-1);
            paint.setTypeface(tfb);
            float yh = startDateRect.centerY() + smallPad * 2;
            float dateY = endDateRect.centerY() + smallPad * 2;
            // Upper button shows the flow title and lower one the range; text sits 2*smallPad
            // below each center as an approximate baseline.
            cs.drawText(chartTitle, startDateRect.centerX(), yh, paint);
            cs.drawText(title, endDateRect.centerX(), dateY, paint);

            // Leaves the shared paint at the small size used by the axis labels and tooltip drawn
            // next.
            paint.setTextSize(smallTextSize);

        }


        void drawArrows(Canvas cs, Paint paint) {
            // Each arrow is a five-point outline, a box arrowWidth wide joined to a point;
            // leftArrow's box extends left from its points at the right edge, rightArrow's right
            // from its points at the left edge.
            Path pathToDraw = new Path();
            paint.setColor(leftArrowColor);
            pathToDraw.moveTo(leftArrowTop.x - arrowWidth, leftArrowTop.y);
            pathToDraw.lineTo(leftArrowTop.x, leftArrowTop.y);
            pathToDraw.lineTo(leftArrowTip.x, leftArrowTip.y);
            pathToDraw.lineTo(leftArrowBottom.x, leftArrowBottom.y);
            pathToDraw.lineTo(leftArrowBottom.x - arrowWidth, leftArrowBottom.y);
            pathToDraw.lineTo(leftArrowTop.x - arrowWidth, leftArrowTop.y);
            cs.drawPath(pathToDraw, paint);

            paint.setColor(rightArrowColor);
            pathToDraw.reset();
            pathToDraw.moveTo(
                    rightArrowTop.x + arrowWidth,
                    rightArrowTop.y);
            pathToDraw.lineTo(
                    rightArrowTop.x,
                    rightArrowTop.y);
            pathToDraw.lineTo(
                    rightArrowTip.x,
                    rightArrowTip.y);
            pathToDraw.lineTo(
                    rightArrowBottom.x,
                    rightArrowBottom.y);
            pathToDraw.lineTo(
                    rightArrowBottom.x + arrowWidth,
                    rightArrowBottom.y);
            pathToDraw.lineTo(
                    rightArrowTop.x + arrowWidth,
                    rightArrowTop.y);
            cs.drawPath(pathToDraw, paint);
        }


        //绘画底部条
        void drawBottomBar(Canvas cs, Paint paint) {
            // Same panel, black area and grid as drawChartFrame, placed bottomGap below the plot
            // and barHeight tall.
            paint.setColor(defaultColor);
            int ty = chartHeight + bottomGap;
            RectF roundRect = new RectF(-leftMargin + smallPad * 2, ty - smallPad * 5,
                    screenWidth - leftMargin - smallPad * 2, barHeight + ty + smallPad * 5);
            cs.drawRoundRect(roundRect, cornerRadius, cornerRadius, paint);

            paint.setColor(Color.BLACK);
            roundRect.set(0, ty, chartWidth,
                    ty + barHeight);
            cs.drawRoundRect(roundRect, cornerRadius, cornerRadius, paint);

            paint.setColor(axisColor);
            paint.setStrokeWidth(2 * density);
            cs.drawLines(barGridLines, paint);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            try {
                // One Paint is shared by every helper, so each step inherits text size, typeface
                // and alignment from the one before. After the translate all drawing is in chart
                // coordinates; later steps paint over earlier ones, and an exception is logged and
                // leaves the rest of the frame undrawn.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                drawDateButtons(canvas, paint);

                canvas.translate(leftMargin, topMargin);

                drawChartFrame(canvas, paint);

                drawAxisLabels(canvas, paint);
                drawBottomBar(canvas, paint);
                drawSeries(canvas, paint);

                drawTooltip(canvas, paint);
                drawDetailIcon(canvas, paint);
                drawModeTabs(canvas, paint);
                drawHighlight(canvas, paint);
            } catch (Exception e) {
                Log.d("CurveChartActivity Ondraw()", e.toString());
            }

        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // D-pad center is consumed with no action; other keys go to the superclass.
            boolean consumed = false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:


                    consumed = true;

                    break;

            }

            if (!consumed) {
                consumed = super.onKeyDown(keyCode, event);
            }
            return consumed;
        }


        //由startIndex起取count个点生成曲线及填充路径，坐标写入points
        void buildCurvePath(Path path, Path fillPath, float[] values, int startIndex, int count, int left, int top, int maxWidth, int height, float[] points) {
            // Both paths stay untouched when there is nothing to draw or startIndex is outside
            // values.
            if (count <= 0 || startIndex >= values.length || startIndex < 0) {
                return;
            }
            path.reset();
            fillPath.reset();
            float xInterval;
            // Spreads count points so the first is at left and the last at left+maxWidth: 290px
            // over 10 points gives steps of about 32.2px.
            if (count > 1) {
                xInterval = (float) maxWidth / (count - 1);//x轴点距
            } else {
                xInterval = maxWidth;
            }
            // values are already y pixels within the area; baseY moves them to the area top,
            // lifted by smallPad.
            int baseY = top - smallPad;

            // Written at the bucket's absolute index, so points needs room for 2*values.length
            // floats.
            points[startIndex * 2 + 0] = left;
            points[startIndex * 2 + 1] = values[startIndex] + baseY;
            path.moveTo(points[startIndex * 2 + 0], points[startIndex * 2 + 1]);

            int i;
            // Stops early when values runs out before count points.
            for (i = startIndex + 1; i < startIndex + count && i < values.length; i++) {
                points[i * 2 + 0] = (i - startIndex) * xInterval + left;
                points[i * 2 + 1] = values[i] + baseY;
                path.lineTo(points[i * 2 + 0], points[i * 2 + 1]);

            }
            // The fill copies the curve, drops to the area bottom at the last drawn x and returns
            // to left; filling closes it back to the first point.
            fillPath.set(path);

            fillPath.lineTo(xInterval * (i - startIndex - 1) + left, height + baseY);


            fillPath.lineTo(left, height + baseY);
        }

        //移动日期，参数为天数，可正负数，作为移动参数使用
        void shiftDate(int days) {
            // Shifts the start date back by the days when negative, or the end date forward when
            // positive, working on yyyymmdd ints; getMonthRangeByStartDay then gives the new range
            // from that day and the context. Its yyyymmdd start and end are split back into year,
            // zero-based month and day; days 0 changes nothing.
            String sd, ed;
            int sdi, edi;
            MoneyUtils.DateRange range;
            sdi = mStYear * 10000 + (mStMonth + 1) * 100 + mStDay;
            edi = mEnYear * 10000 + (mEnMonth + 1) * 100 + mEnDay;
            if (days < 0) {
                // 左移
                range = MoneyUtils.getMonthRangeByStartDay(
                        MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(sdi, days)), context);
            } else if (days > 0) {
                // 右移
                range = MoneyUtils.getMonthRangeByStartDay(
                        MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(edi, days)), context);
            } else {
                return;
            }
            sd = range.startDate;
            mStYear = MoneyUtils.parseIntSafe(sd.substring(0, 4));
            mStMonth = MoneyUtils.parseIntSafe(sd.substring(4, 6)) - 1;
            mStDay = MoneyUtils.parseIntSafe(sd.substring(6, 8));

            ed = range.endDate;
            mEnYear = MoneyUtils.parseIntSafe(ed.substring(0, 4));
            mEnMonth = MoneyUtils.parseIntSafe(ed.substring(4, 6)) - 1;
            mEnDay = MoneyUtils.parseIntSafe(ed.substring(6, 8));

        }

        /**
         * Both arrows share the row from arrowTop to arrowTop+2*arrowHeight; x from arrowLeft to
         * arrowLeft+arrowRight+arrowWidth hits rightArrow at the left edge, the mirrored span at
         * the right edge hits leftArrow. A hit only recolors; releaseArrowButtons does the shift.
         */
        boolean pressArrowButtons(double x, double y) {
            boolean handled = true;
            //箭头检测
            if (y >= arrowTop && y <= arrowTop + arrowHeight * 2) {
                if (x >= arrowLeft && x <= arrowLeft + arrowRight + arrowWidth) {
                    rightArrowColor = pressedColor;
                    invalidate();
                } else if (x >= screenWidth - arrowLeft - arrowRight - arrowWidth && x <= screenWidth - arrowLeft) {
                    leftArrowColor = pressedColor;
                    invalidate();
                } else {
                    handled = false;
                }
            } else {
                handled = false;
            }

            return handled;
        }

        /**
         * The press only records itself in endButtonColor; releaseDateButton opens the picker.
         */
        boolean pressEndDate(double x, double y) {
            boolean handled = true;
            if (endDateRect.contains((float) x, (float) y)) {
                endButtonColor = pressedColor;
                invalidate();
            } else {
                handled = false;
            }
            return handled;
        }

        /**
         * The press only records itself in startButtonColor; releaseBarChartButton acts on it.
         */
        boolean pressStartDate(double x, double y) {
            boolean handled = true;
            if (startDateRect.contains((float) x, (float) y)) {
                startButtonColor = pressedColor;
                invalidate();
            } else {
                handled = false;
            }
            return handled;
        }

        //开始点击
        boolean startMarkerDrag(double x, double y) {
            // Grabs the marker when the touch is over the plot width between the marker's top and
            // bottom, or inside the tooltip box in chart coordinates. The marker jumps to the
            // finger, so sliderDragOffset is about leftMargin+smallPad. The hit range starts at
            // sliderPos[1], below the detail icon, so taps on the icon fall through to
            // pressDetailIcon.
            boolean handled = false;
            if ((x >= leftMargin + smallPad && x <= chartWidth - smallPad * 2 + leftMargin && y >= topMargin + sliderPos[1] && y <= sliderPos[3] + topMargin)
                    || sliderRect.contains((int) x - leftMargin, (int) y - topMargin)) {
                sliderPos[0] = sliderPos[2] = (int) (x - leftMargin - smallPad);
                sliderDragging = true;
                sliderDragOffset = x - sliderPos[0];
                invalidate();
                handled = true;
            }
            return handled;
        }

        boolean pressDetailIcon(double x, double y) {
            boolean handled = true;
            // The icon rect is in chart coordinates, so the touch is shifted by the margins.
            if (detailIconRect.contains((int) x - leftMargin, (int) y - topMargin)) {
                detailButtonColor = pressedColor;
                invalidate();
            } else {
                handled = false;
            }
            return handled;
        }

        /**
         * Unlike the other buttons, tabs switch mode on press, rebuilding the chart through
         * setChartMode.
         */
        boolean pressModeTab(double x, double y) {
            boolean handled = true;
            if (monthTabRect.contains((int) x - leftMargin, (int) y - topMargin)) {
                chartMode = 2;
                setChartMode(chartMode);
                invalidate();
            } else if (weekTabRect.contains((int) x - leftMargin, (int) y - topMargin)) {
                chartMode = 1;
                setChartMode(chartMode);
                invalidate();
            } else if (dayTabRect.contains((int) x - leftMargin, (int) y - topMargin)) {
                chartMode = 0;
                setChartMode(chartMode);
                invalidate();
            } else {
                handled = false;
            }

            return handled;
        }

        //拖动条形图部分
        boolean pressBarArea(double x, double y) {
            boolean handled = true;
            // A press in the strip centers the window on the finger, then records the finger's
            // distance from the window's left edge. Window 90 wide, touch at leftMargin+150: half
            // width 45, left edge 105, barDragOffset leftMargin+45.
            if (x >= leftMargin && x <= barWidth + leftMargin
                    && y >= highlightPos[1] + topMargin && y <= highlightPos[3] + topMargin) {
                int sw = Math.round((highlightPos[2] - highlightPos[0]) / 2f);
                setHighlightRange((int) x - leftMargin - sw, barWidth, visibleCount, yCoords[0].length);
                //开始点击拖动，设置偏移量
                barDragging = true;
                barDragOffset = x - highlightPos[0];
                invalidate();
            } else {
                handled = false;
            }
            return handled;
        }


        boolean releaseDetailIcon() {
            boolean handled = true;
            // Acts only while pressDetailIcon's pressed color is still set.
            if (detailButtonColor == pressedColor) {
                detailButtonColor = defaultColor;
                invalidate();



                openDetailActivity();
            } else {
                handled = false;
            }

            return handled;
        }

        boolean releaseModeTab() {
            boolean handled = true;

            if (monthTabColor == pressedColor) {
                monthTabColor = defaultColor;
                invalidate();
            } else if (weekTabColor == pressedColor) {
                weekTabColor = defaultColor;
                invalidate();
            } else if (dayTabColor == pressedColor) {
                dayTabColor = defaultColor;
                invalidate();
            } else {

                handled = false;
            }
            return handled;
        }

        //释放检测
        boolean releaseArrowButtons() {
            // leftArrow, on the right edge, moves forward with shiftDate(1); rightArrow moves back
            // with shiftDate(-1); each then reloads and rebuilds in the current mode.
            boolean handled = true;
            if (leftArrowColor == pressedColor) {
                leftArrowColor = greenColor;
                shiftDate(1);

                loadData();
                setChartMode(chartMode);
                invalidate();
            } else if (rightArrowColor == pressedColor) {
                rightArrowColor = greenColor;
                shiftDate(-1);
                loadData();
                setChartMode(chartMode);
                invalidate();
            } else {
                handled = false;
            }
            return handled;
        }

        boolean releaseBarChartButton() {
            boolean hanled = true;
            if (startButtonColor == pressedColor) {
                startButtonColor = defaultColor;
                invalidate();
                openBarChart();
                ((Activity) context).finish();
            } else {
                hanled = false;
            }
            return hanled;
        }

        /**
         * Sends the current range with zero-based months, the flow type, and mDateType 2, the
         * number this view uses for month mode; needs hostActivity set.
         */
        void openBarChart() {
            Intent intent = new Intent();
            intent.setClass(context, BarChartActivity.class);
            intent.putExtra("mStYear", mStYear);
            intent.putExtra("mStMonth", mStMonth);
            intent.putExtra("mStDay", mStDay);
            intent.putExtra("mEnYear", mEnYear);
            intent.putExtra("mEnMonth", mEnMonth);
            intent.putExtra("mEnDay", mEnDay);
            intent.putExtra("mFlowType", getFlowType());
            intent.putExtra("mDateType", 2);
            hostActivity.startActivity(intent);
        }

        //打开详细Activity
        void openDetailActivity() {
            // Opens the selected bucket: a day gives that day as both start and end, a week or
            // month its recorded first and last keys. The yyyymmdd strings are split into extras
            // with zero-based months, plus mDetail 1 and the current mode as mDateType.
            Intent intent = new Intent();
            intent.setClass(context, BarChartActivity.class);//BarChartActivity
            String s = "";
            String e = "";
            if (chartMode == 0) {
                //日
                e = dayLabels[selectedIndex].substring(0, 4)
                        + dayLabels[selectedIndex].substring(4, 6)
                        + dayLabels[selectedIndex].substring(6, 8);
                s = e;
            }
            if (chartMode == 1) {
                //周
                s = weekStarts[selectedIndex];
                e = weekEnds[selectedIndex];
            }
            if (chartMode == 2) {
                //月
                s = monthStarts[selectedIndex];
                e = monthEnds[selectedIndex];
            }
            intent.putExtra("mStYear", MoneyUtils.parseIntSafe(s.substring(0, 4)));
            intent.putExtra("mStMonth", MoneyUtils.parseIntSafe(s.substring(4, 6)) - 1);
            intent.putExtra("mStDay", MoneyUtils.parseIntSafe(s.substring(6, 8)));
            intent.putExtra("mEnYear", MoneyUtils.parseIntSafe(e.substring(0, 4)));
            intent.putExtra("mEnMonth", MoneyUtils.parseIntSafe(e.substring(4, 6)) - 1);
            intent.putExtra("mEnDay", MoneyUtils.parseIntSafe(e.substring(6, 8)));
            intent.putExtra("mDetail", 1);
            intent.putExtra("mFlowType", getFlowType());
            intent.putExtra("mDateType", chartMode);
            hostActivity.startActivity(intent);

        }

        /**
         * Sends the same range and flow type, then finishes the activity the view lives in.
         */
        void openPieChart() {
            Intent intent = new Intent();
            intent.setClass(context, PieChart.class);
            intent.putExtra("mStYear", mStYear);
            intent.putExtra("mStMonth", mStMonth);
            intent.putExtra("mStDay", mStDay);
            intent.putExtra("mEnYear", mEnYear);
            intent.putExtra("mEnMonth", mEnMonth);
            intent.putExtra("mEnDay", mEnDay);
            intent.putExtra("subPieChartFlag", false);
            intent.putExtra("mFlowType", CurveChartActivity.getFlowType());
            int sd = mStYear * 10000 + (mStMonth + 1) * 100 + mStDay;
            int ed = mEnYear * 10000 + (mEnMonth + 1) * 100 + mEnDay;
            context.startActivity(intent);
            ((Activity) context).finish();
        }

        //日期选择
        boolean releaseDateButton() {
            // On release of the range button, opens a picker preset to the current range; a chosen
            // range replaces all six fields and reloads the chart in the current mode.
            boolean handled = true;
            if (endButtonColor == pressedColor) {

                endButtonColor = defaultColor;
                invalidate();

                TitleDate tdu = new TitleDate(context);
                tdu.setDate(mStYear, mStMonth, mStDay, mEnYear, mEnMonth, mEnDay);
                tdu.showDatePicker();
                tdu.setListener(new TitleDate.DateChangeListener() {

                    @Override
                    public void onDatesChanged(int sy, int sm, int sd, int ey, int em, int ed) {
                        // 获取年月日，重新加载数据
                        mStYear = sy;
                        mStMonth = sm;
                        mStDay = sd;
                        // 结束日期
                        mEnYear = ey;
                        mEnMonth = em;
                        mEnDay = ed;
                        loadData();
                        //显示
                        setChartMode(chartMode);
                        invalidate();
                    }

                    @Override
                    public void onTitleClicked() {
                    }
                });
            } else {
                handled = false;
            }
            return handled;
        }

        //拖动时
        boolean dragMarker(double x, double y) {
            // Moves the marker by the stored offset and clamps it to 0..chartWidth; the bucket
            // follows in drawTooltip.
            boolean handled = false;
            if (sliderDragging) {
                sliderPos[0] = sliderPos[2] = (int) (x - sliderDragOffset);
                if (sliderPos[0] <= 0) {
                    sliderPos[0] = sliderPos[2] = 0;
                }
                if (sliderPos[0] >= chartWidth) {
                    sliderPos[0] = sliderPos[2] = chartWidth;
                }
                invalidate();
                handled = true;
            }
            return handled;
        }


        boolean dragBar(double x, double y) {
            boolean handled = false;
            if (barDragging) {
                // Keeps the finger at the same distance from the window's left edge;
                // setHighlightRange clamps it and scrolls the main curves.
                setHighlightRange((int) (x - barDragOffset), barWidth, visibleCount, yCoords[0].length);
                invalidate();
                handled = true;
            }
            return handled;
        }

        //释放
        boolean releaseMarker() {
            boolean handled = false;
            if (sliderDragging) {

                sliderDragging = false;
                // Snaps onto the x of the bucket chosen in the last frame, which seriesPoints[0]
                // holds as a main-chart position inside the visible window.
                sliderPos[0] = sliderPos[2] = seriesPoints[0][selectedIndex * 2];
                invalidate();
                handled = true;
            }
            return handled;
        }

        boolean releaseBar() {
            boolean handled = false;
            if (barDragging) {
                barDragging = false;
                handled = true;
            }
            return handled;
        }

        /**
         * Each chain stops at the first handler returning true, so order sets priority: on down,
         * arrows, title, date range, marker, detail icon, tabs, strip; on up, icon, tabs, strip,
         * marker, arrows, title, date range. Returning true for every event keeps the later MOVE
         * and UP events coming to this view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            double x = event.getX();
            double y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!pressArrowButtons(x, y)
                            && !pressStartDate(x, y)
                            && !pressEndDate(x, y)
                            && !startMarkerDrag(x, y)
                            && !pressDetailIcon(x, y)
                            && !pressModeTab(x, y)
                            && pressBarArea(x, y)

                            ) {

                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (
                            !releaseDetailIcon()
                                    && !releaseModeTab()
                                    && !releaseBar()

                                    && !releaseMarker()
                                    && !releaseArrowButtons()
                                    && !releaseBarChartButton()
                                    && releaseDateButton()
                            ) {

                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!dragMarker(x, y)
                            && dragBar(x, y)) {
                    }
                    break;
            }


            return true;
        }

    }
}
