/*
 * Hosts the curve chart view as the whole content of an action-bar activity and holds the static
 * settings the view reads: screen size and density, which series are shown, and the filters passed
 * to the database queries. onCreate stores the display metrics before constructing the view, since
 * the view's sizes come from them, then wires the view to the activity and builds its chart. The
 * options menu switches to the pie or bar chart, picks which flows to plot, or opens the filter
 * dialog; refreshChart reloads data, reapplies the current date mode and redraws.
 */
package com.jaldavel.rpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.jaldavel.android.R;

import java.util.List;

import unnamed.AnalyticsTracker;
import unnamed.MoneyUtils;
import unnamed.CurveChartDialogListener;
import unnamed.CurveChartOkListener;
import unnamed.FilterDialogManager;

public class CurveChart extends ActionBarActivity {

    /**
     * Usable screen size in pixels; onCreate removes the action bar height from the height.
     */
    public static int screenWidth, screenHeight;
    public static float density = 1f;

    private CurveChart$CurveChartView chartView;

    /**
     * One flag per series: index 0 is expense and index 1 income, matching the order of the flow
     * names in the view.
     */
    static boolean[] selectedFlags = {true, false};
    /**
     * Filter values passed unchanged to each daily-totals query in the view's loadData.
     */
    public static boolean filterFlag = false;
    public static List<Integer> accountIds = null;
    public static List<Integer> subAccountIds = null;
    public static List<Integer> tagIds = null;
    public static List<Integer> categoryIds = null;
    public static String keyword = null;
    public static FilterDialogManager filterHelper = new FilterDialogManager();
    public static List<Boolean> filterFlagsF, filterFlagsG, filterFlagsH;
    public static List<Integer> filterIdsL, filterIdsM, filterIdsN;

    private int[] sampleValues = { 134, 55, 45, 85, 200, 400, 200, 110, 315, 12, 110, 180, 192, 200, 150, 85, 66, 44, 22, 11, 15, 12, 134, 200, 210, 11, 15, 12, 110, 188 };

    private String[] sampleLabels = new String[sampleValues.length];

    public static CurveChart$CurveChartView getChartView(CurveChart chart) {
        return chart.chartView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String pieString, curveString, settingString, shareString;
        pieString = getResources().getText(R.string.pie_chart_title).toString();
        curveString = getResources().getText(R.string.bar_chart_title).toString();
        settingString = getResources().getText(R.string.setting).toString();
        shareString = getResources().getText(R.string.facebook).toString();

        // Item ids 0, 15, 1 and 3 are matched in onOptionsItemSelected.
        menu.add(0, 0, 0, pieString).setIcon(R.drawable.ic_menu_piechart);
        menu.add(0, 15, 0, curveString).setIcon(R.drawable.statistics);
        menu.add(0, 1, 0, settingString).setIcon(R.drawable.ic_menu_settings);
        menu.add(0, 3, 0, R.string.filter).setIcon(R.drawable.filter2);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case 0:
                // Switches to the pie chart with the current range.
                chartView.openPieChart();
                finish();
                break;
            case 1:
                String income = getResources().getText(R.string.income).toString();
                String expense = getResources().getText(R.string.expense).toString();
                String okString = getResources().getText(R.string.OK).toString();
                String cancelString = getResources().getText(R.string.CANCEL).toString();

                // The list order expense, income, both matches getSelectedIndex's results 0, 1 and
                // 2, so the current choice comes pre-checked.
                String[] flowTypes = { expense, income, income + "&" + expense };

                int selected = getSelectedIndex();
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(getResources().getText(R.string.curve_setting).toString());

                DialogInterface.OnClickListener dialogListener = new CurveChartDialogListener(this);
                dialogBuilder.setSingleChoiceItems(flowTypes, selected, dialogListener); // 設定項目加入表格 value=flowTypes、default=selected、listener=dialogListener
                dialogBuilder.create().show();
                break;
            case 3:
                CurveChartOkListener okListener = new CurveChartOkListener(CurveChart.this);
                filterHelper.showFilterDialog(this, okListener);
                break;
            case 15:
                // Opens the bar chart with the current range and closes this screen.
                chartView.openBarChart();
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads, then reapplies the mode so points and paths are rebuilt from the new tables, then
     * redraws; setDateMode reads what loadData filled, so the order matters.
     */
    public final void refreshChart() {
        chartView.loadData();
        chartView.setDateMode(CurveChart$CurveChartView.getDateMode(chartView));
        chartView.invalidate();
    }

    /**
     * Returns the last selected series index, or selectedFlags.length (2) when all are selected;
     * with none selected it returns 0. e.g. {false, true} → 1, {true, true} → 2.
     */
    static int getSelectedIndex() {
        int lastIndex = 0;
        boolean allSelected = true;
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i]) {
                lastIndex = i;
            }
            else {
                allSelected = false;
            }
        }
        if (allSelected) {
            lastIndex = selectedFlags.length; // 顯示2條線
        }
        return lastIndex;
    }

    /**
     * Selects only series i, or every series when i is out of range, e.g. 2 or -1 → both.
     */
    public static void setSelectedIndex(int i) {
        for (int j = 0; j < selectedFlags.length; j++) {
            selectedFlags[j] = false;
        }
        if (i < 0 || i >= selectedFlags.length) {
            for (int j = 0; j < selectedFlags.length; j++) {
                selectedFlags[j] = true;
            }
        }
        else {
            selectedFlags[i] = true;
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The metrics must be stored before the view is constructed, because its static and
        // instance sizes are computed from screenWidth, screenHeight and density.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        density = displayMetrics.density;

        // 扣掉ActionBar高度
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        screenHeight -= actionBarHeight;

        chartView = new CurveChart$CurveChartView(this);

        // 將假資料加入chart
        int[][] data = new int[2][];
        data[0] = sampleValues;
        data[1] = sampleValues;

        CurveChart$CurveChartView chartDetailView = chartView;
        chartDetailView.setActivity(this);
        // initChart reads the launching intent through the view's context, which is this activity.
        chartDetailView.initChart();

        setContentView(chartView);

        // 設定螢幕鎖定
        MoneyUtils.lockScreenOrientation(this);

        String title = getResources().getString(R.string.curve_chart_title);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(title);
        actionBar.setIcon(R.drawable.line_chart);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        AnalyticsTracker.endSession(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        // 讀取螢幕方向設定
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults to following the sensor when the preference is unset.
        boolean isScreenRotating = settings.getBoolean("SCREEN_ORIENTATION_KEY", true);
        if (isScreenRotating) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        super.onResume();
    }
}
