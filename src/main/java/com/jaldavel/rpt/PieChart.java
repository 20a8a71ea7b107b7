/*
 * Shows income and expense records as a spinnable pie chart in a PieChartView and drives that view
 * from touch gestures and the options menu. onCreate stores the screen size and the launching
 * intent's extras (date range, category, icon, chart type, sub-chart flag) in static fields, then
 * builds the view; onResume rereads most of those extras and replaces the gesture detector. The
 * gesture callbacks write rotation, fling and snap state straight into the view's public fields
 * and call invalidate, so the view's drawing works from that state. The sliceSelected flags record
 * whether expense, income or both are shown, and the menu changes that choice or switches to the
 * curve or bar chart.
 */
package com.jaldavel.rpt;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.jaldavel.android.R;

import unnamed.AppUtils;
import unnamed.PieChartOptionListener;
import unnamed.PieChartOkListener;
import unnamed.PieChartView;
import unnamed.InvoiceRecord;
import unnamed.DatabaseManager;

public class PieChart extends ActionBarActivity
		implements GestureDetector.OnGestureListener
{

	public static InvoiceRecord[] sliceItems;
	public static String[] sliceNames;
	public static String[] sliceLabels;
	public static int selectedIndexUnused;
	public static int screenWidth;
	public static int chartHeight;
	public static int pendingCountUnused;
	/**
	 * Stays 1 until onCreate copies the display density.
	 */
	public static float density=1;
	public static int startDate, endDate;
	public static int categoryId;
	public static String category;
	public static String icon;
	public static int chartType;
	public static boolean showTip = true;
	public static boolean subPieChartFlag = false;
	public static int flingDirection;
	/**
	 * Null until onCreate runs; every gesture callback below dereferences it.
	 */
	public PieChartView chartView = null;
	public static boolean otherFlag = false;
    /**
     * One flag per flow type; starting with only the first set means getSelectedSlice returns 0
     * until an intent or the dialog changes it.
     */
    public static boolean[] sliceSelected = new boolean[] {true, false};
	/**
	 * Static so other classes can reach it through getGestureDetector; both onCreate and onResume
	 * replace it with a new detector that reports to this activity.
	 */
	private static GestureDetector gestureDetector; 	   
	/**
	 * Only onScroll uses it, to hold the point where the current scroll gesture started.
	 */
	private static double touchPoint[] = new double[] { 0, 0 };
	
	public static GestureDetector getGestureDetector(){
		return gestureDetector;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
    // The activity is being created.
	    super.onCreate(savedInstanceState);

	    AppUtils.showUsageTip(this, AppUtils.UsageTip.TIP_PIECHART_FIRST_LAUNCH);
	    
        // chartHeight ends up as the full display height minus the action bar height, e.g. 1920 -
        // 168 = 1752 pixels.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
	    screenWidth=dm.widthPixels;
	    chartHeight=dm.heightPixels;
	    int densityDpi=dm.densityDpi;
	    density = dm.density;
	    
	    int actionBarHeight = 0;
	    TypedValue tv = new TypedValue();
	    // resolveAttribute returns false when the theme has no such attribute, and then nothing is
	    // subtracted.
	    if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)){
	    	actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
	    }
	    chartHeight -= actionBarHeight;
	    
	    // Reset before the extras are read, so a launch whose extras leave it out yields a
	    // top-level chart.
	    subPieChartFlag = false;
	    
		// A failure anywhere in this block leaves the remaining static fields with whatever values
		// they held before.
		try{
		       // Get the passed in parameters
		    Bundle bundle = getIntent().getExtras();
		    startDate = bundle.getInt("startDate");
		    endDate = bundle.getInt("endDate");
		    category = bundle.getString("category");
		    categoryId = bundle.getInt("categoryId");
		    icon = bundle.getString("icon");
		    chartType = bundle.getInt("type");
		    subPieChartFlag = bundle.getBoolean("subPieChartFlag");
		    int mFlowType = bundle.getInt("mFlowType");
		    // Runs after subPieChartFlag is read, so a sub chart keeps the flow-type selection it
		    // inherited instead of taking mFlowType.
		    setSelectedSlice(mFlowType);
		    otherFlag = false;
		    otherFlag = bundle.getBoolean("otherFlag");
		}catch(Exception e){
			
		}
		if(subPieChartFlag)
			showTip = true;
        chartView = new PieChartView(this, DatabaseManager.getInstance());
        setContentView(chartView);
        
        AppUtils.showReviewPrompt(this);
        
        String title = this.getResources().getString(R.string.pie_chart_title);
        	        
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(title);
        actionBar.setIcon(R.drawable.pie_chart);
		// The activity is its own listener, so the onDown, onScroll, onFling and onSingleTapUp
		// methods below receive the detector's events.
		gestureDetector = new GestureDetector(this);
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy(); 
    }
        
    @SuppressWarnings("unused")
	public static int getSelectedSlice()
	{
		// Returns the flag count when every flag is set, otherwise the index of the last set flag:
		// {true,false} gives 0, {false,true} gives 1, {true,true} gives 2, and all-false gives 0.
		boolean all = true;
		int selectedIndex = 0;
    	for(int i=0; i<sliceSelected.length; i++){
    		if(sliceSelected[i]){
        		selectedIndex = i;    			
    		} else{
        		all = false;
    		}
    	}
    	
    	return all ? sliceSelected.length : selectedIndex;
	};

	/**
	 * Ignored for sub charts; otherwise clears all flags and then sets one. An index outside the
	 * array, such as -1 or 2, sets every flag, which getSelectedSlice turns back into 2, the
	 * combined choice.
	 */
	public static void setSelectedSlice(int index)
	{
		if(!subPieChartFlag){
	    	for(int i=0; i<sliceSelected.length; i++){
	    		sliceSelected[i] = false;
	    	}
			
			if((index < 0) ||  (index >= sliceSelected.length)){
		    	for(int i=0; i<sliceSelected.length; i++){
		    		sliceSelected[i] = true;
		    	}				
			}else{
				sliceSelected[index] = true;
			}
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        String lable1 = this.getResources().getText(R.string.curve_chart_title).toString();
        String lable2 = this.getResources().getText(R.string.bar_chart_title).toString();
        String lable3 = this.getResources().getText(R.string.setting).toString();
        String lable4 = this.getResources().getText(R.string.facebook).toString();
        /* Add menu item */        
	    menu.add(Menu.NONE, Menu.FIRST - 1, Menu.NONE, lable1);
	    menu.add(Menu.NONE, Menu.FIRST + 14, Menu.NONE, lable2).setIcon(R.drawable.statistics);
        if (subPieChartFlag == false){
        	menu.add(Menu.NONE, Menu.FIRST + 0, Menu.NONE, lable3).setIcon(R.drawable.ic_menu_settings);
	        menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, R.string.filter).setIcon(R.drawable.filter2);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        
        	String lable01 = this.getResources().getText(R.string.income).toString();
        	String lable02 = this.getResources().getText(R.string.expense).toString();
        	// The order expense, income, both lines up with getSelectedSlice's 0, 1, 2, so k
        	// preselects the current choice in the settings dialog.
        	String[] mItem0 = new String[] {lable02, lable01, lable01+"&"+lable02};
			final int k = getSelectedSlice();
			AlertDialog alertDialog = null;
    switch (item.getItemId())
        {
        // Cases that break fall through to the superclass handler after the switch; only the home
        // case returns early.
        case Menu.FIRST - 1:
            chartView.openCurveChart();
            finish();
            break;
        case Menu.FIRST + 0:
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(this.getResources().getText(R.string.curve_setting).toString());
        	builder.setSingleChoiceItems(mItem0, k, new PieChartOptionListener(this));        			
        	alertDialog = builder.create();
        	alertDialog.show();
            break;
        case Menu.FIRST + 1:
        	alertDialog.show();
        	break;
        case Menu.FIRST + 2:
    		PieChartOkListener pieChartOkListener = new PieChartOkListener(this);
    		CurveChartActivity.filterDialog.showFilterDialog(this, pieChartOkListener);
            break;
        case Menu.FIRST + 14:
            chartView.openBarChart();
            finish();
            break;
        case android.R.id.home:
            finish();
            return result;
        }
        result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 100 from a started activity closes this one as well.
        switch(resultCode)
        {
        case  100:
        	this.finish();
        	break;
        }
    }

	@Override
	protected void onResume() {
		// The preference defaults to true, giving sensor-driven rotation; false locks the
		// orientation. It is applied before super.onResume.
		final int screenOrientation = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("SCREEN_ORIENTATION_KEY", true) ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
        setRequestedOrientation(screenOrientation);
		super.onResume();
		
		// mFlowType and otherFlag are not reread here, so the flow-type selection survives a
		// resume.
		subPieChartFlag = false;

		gestureDetector = new GestureDetector(this);
        
		try
		{
	        // Get the passed in parameters
	        Bundle bundle = getIntent().getExtras();

	        category = bundle.getString("category");
	        categoryId = bundle.getInt("categoryId");
	        icon = bundle.getString("icon");
	        chartType = bundle.getInt("type");
	        startDate = bundle.getInt("startDate");
	        endDate = bundle.getInt("endDate");
	        subPieChartFlag = bundle.getBoolean("subPieChartFlag");
		}
		catch(Exception e){}
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// Outside a fling, the current rotation becomes the base that onScroll adds its angle to.
		// A press inside the pie during a fling stops the fling and any snap and starts a drag
		// from this point.
		if (!chartView.isFlinging) {
			chartView.rotationAtTouch = chartView.rotation;
		}
		if (chartView.isFlinging && PieChartView.getPieBounds(chartView)
				.contains(event.getX(), event.getY())) {
			chartView.isFlinging = false;
			chartView.isSnapping = false;
			chartView.isDragging = true;
			chartView.forwardingTouches = false;
			chartView.rotationAtTouch = chartView.rotation;
			chartView.pressX = event.getX();
			chartView.pressY = event.getY();
			PieChartView.setDownX(chartView, chartView.pressX);
			PieChartView.setDownY(chartView, chartView.pressY);
			PieChartView.setRecentX(chartView, PieChartView.getDownX(chartView));
			PieChartView.setRecentY(chartView, PieChartView.getDownY(chartView));
			PieChartView.setLastTouchTime(chartView, System.currentTimeMillis());
		}
		// Returning true tells the detector to keep delivering the rest of the gesture.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float v1, float v2) {
		float tempV1 = Math.abs(v1);
		float tempV2 = Math.abs(v2);
		// The spin speed is the velocity's magnitude times 2.5, signed by the direction: v1 = 300
		// and v2 = 400 give 500 * 2.5 = 1250, times +1 or -1. The deceleration is multiplied by
		// the same sign.
		flingDirection = PieChartView.getSpinDirection(chartView, e1, v1, v2, tempV1, tempV2);
	    chartView.initialSpeed = (float) Math.sqrt(tempV1 * tempV1 + tempV2 * tempV2) * 2.5f * (float) flingDirection;
	    chartView.deceleration = chartView.deceleration * (float) flingDirection;
	    chartView.isFlinging = true;
	    chartView.rotationAtTouch = chartView.rotation;
	    chartView.spinProgress = 0.01f;
	    chartView.invalidate();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		// Angles are measured from e1, the start of the gesture, not from the previous event, so
		// rotation is always rotationAtTouch plus the total swept angle. With atan2(x, y), a start
		// at (100, 0) maps to 270 deg, and a current point at (0, 100) maps to 180 deg, giving
		// angleDelta = -(180 - 270) = 90.
		touchPoint[0] = e1.getX();
		touchPoint[1] = e1.getY();
		double[] tempTouchPoint = { touchPoint[0] - chartView.centerX,
				touchPoint[1] - chartView.centerY };
		double[] tempCurrentPoint = { e2.getX() - chartView.centerX,
				e2.getY() - chartView.centerY };
		chartView.touchAngle = Math.atan2(tempTouchPoint[0], tempTouchPoint[1]);
		chartView.currentAngle = Math.atan2(tempCurrentPoint[0], tempCurrentPoint[1]);
		// Math.atan2 Angle zwischen -pi and pi.
		// Normalisiert auf 0 deg bis 360 deg.
		// 0 deg = x:0 y:chartView.centerY
		chartView.touchAngle = chartView.touchAngle / Math.PI * 180 + 180;
		chartView.currentAngle = chartView.currentAngle / Math.PI * 180 + 180;
		chartView.angleDelta = -(chartView.currentAngle - chartView.touchAngle);
		chartView.rotation = (float) (chartView.rotationAtTouch + chartView.angleDelta);
		// rotation smaller than 0 or larger than 360 - no problem.
		chartView.invalidate();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (!chartView.isFlinging) {
			double[] offsets = { (event.getX() - chartView.centerX),
					(event.getY() - chartView.centerY) };
			chartView.pivotOffset = Math.atan2(offsets[0], offsets[1]);
			// The branches below turn p into 270 - p, wrapped into 0..360: p = 90 gives 180, p =
			// 200 gives 70, p = 300 gives 330. Exact values of 180 and 270 match no branch and
			// stay unchanged.
			chartView.pivotOffset = (chartView.pivotOffset / Math.PI * 180.0) + 180;
			// Math.atan2 Angle zwischen -pi and pi.
			// Normalisiert auf 0 deg bis 360 deg.
			// 0 deg = x:0 y:chartView.centerY
			if (chartView.pivotOffset > 0 && chartView.pivotOffset < 180) {
				chartView.pivotOffset = chartView.pivotOffset * -1;
				chartView.pivotOffset = chartView.pivotOffset + 270;
			}
			else if (chartView.pivotOffset > 180 && chartView.pivotOffset < 270) {
				chartView.pivotOffset = chartView.pivotOffset - 270;
				chartView.pivotOffset = chartView.pivotOffset * -1;
			}
			else if (chartView.pivotOffset > 270) {
				chartView.pivotOffset = chartView.pivotOffset * -1;
				chartView.pivotOffset = chartView.pivotOffset + 630;
			}
			// chartView.rotation kleiner 0 oder groesser 360 - kein Problem
			chartView.rotation = (chartView.rotation % 360);
			// positive Gradzahl
			chartView.rotation = (chartView.rotation + 360) % 360;
			// Darf kein negativer Wert sein
			// Berechnet absolute Abstaende der Slices
			float[][] tempSliceAngles = new float[chartView.sliceCount][2];
			// After rotation is normalised into 0..360, each slice gets a start and end angle by
			// adding amount * 360 / total, wrapping past 360. Amounts 30 and 70 of 100 at rotation
			// 350 give [350, 98] and [98, 350]. A zero total gives every slice zero width.
			for (int i = 0; i < chartView.sliceCount; i++) {
				float tempAngleMax = Float.parseFloat(chartView.totalAmount) != 0 ? ((Float.parseFloat(chartView.sliceAmounts[i])) * 360 / Float.parseFloat(chartView.totalAmount)) : 0;
				tempSliceAngles[i][0] = chartView.rotation;
				chartView.rotation = chartView.rotation + tempAngleMax;
				if (chartView.rotation > 360) {
					chartView.rotation = chartView.rotation - 360;
				}
				tempSliceAngles[i][1] = chartView.rotation;
			}
			// Test welcher Slice getroffen wurde
			int tempSelectedSlice = 0; // als default erstmal den ersten Slice
			// waehlen
			for (int i = 0; i < chartView.sliceCount; i++) {
				// A slice that does not cross 360 is hit when the tap lies between its bounds; a
				// wrapped slice is hit when the tap lies above its start or below its end. A tap
				// at 10 hits [350, 98] through the second test. A later match overrides an earlier
				// one.
				if (tempSliceAngles[i][1] > tempSliceAngles[i][0]) {
					if ((chartView.pivotOffset > tempSliceAngles[i][0]) && (chartView.pivotOffset < tempSliceAngles[i][1])) {
						tempSelectedSlice = i;
						// this slice was touched- snap to angle
						chartView.targetAngle = chartView.sliceStartAngles[i];
					}
				}
				else {
					if ((chartView.pivotOffset > tempSliceAngles[i][0]) || (chartView.pivotOffset < tempSliceAngles[i][1])) {
						tempSelectedSlice = i;
						// this slice was touched - snap to angle
						chartView.targetAngle = chartView.sliceStartAngles[i];
					}
				}
			}
			chartView.targetAngle = chartView.targetAngle + 360;
			// angleDiff beyond -180 or 180 sets a hint that tells the view to snap the long way
			// backward or forward.
			float angleDiff = (chartView.rotation - chartView.targetAngle);
			// chartView.rotation soll nun zu chartView.targetAngle
			if (tempSelectedSlice != chartView.selectedSlice) {
				if (angleDiff < -180) {
					chartView.snapBackward = true;
					// hint for chartView draw method to
					// perform onDraw that way
				}
				else if (angleDiff > 180) {
					chartView.snapForward = true;
					// hint for chartView draw method to
					// perform onDraw that way
				}
				// A snap starts only when the tapped slice differs from the view's selected slice.
				chartView.isSnapping = true;
				chartView.invalidate();
				chartView.forwardingTouches = false;
			}
			else {
				// Tapping the slice that is already selected only clears forwardingTouches and
				// starts no snap.
				chartView.forwardingTouches = false;
			}
		}
		return true;
	}
}
