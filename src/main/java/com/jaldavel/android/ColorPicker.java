/*
 * Shows a list of colour swatches to choose an action bar colour from, with ads and analytics tied
 * to the activity lifecycle. onCreate starts ads, picks one of two palettes according to
 * AppUtils.enabledByDefault, and hands that array to a ColorAdapter on the ListView, with
 * ActionBarColorClickListener receiving this activity for row clicks. The AdManager created in
 * onCreate is then checked, resumed and destroyed from the matching lifecycle callbacks. onStart
 * and onStop start and stop both trackers.
 */
package com.jaldavel.android;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import unnamed.AdManager;
import unnamed.AnalyticsTracker;
import unnamed.ActionBarColorClickListener;
import unnamed.ColorAdapter;
import unnamed.AppUtils;
import unnamed.MoneyUtils;

public class ColorPicker extends ActionBarActivity {

	private ListView colorList;
	private ColorAdapter colorAdapter;
	/**
	 * Filled once in onCreate with 15 or 19 entries, and the same array is given to the adapter,
	 * so its order is the row order.
	 */
	public int[] colors;
	public ActionBar actionBar;
	/**
	 * Created in onCreate; the pause, resume and destroy callbacks check it for null before use.
	 */
	private AdManager lifecycleHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker);
		lifecycleHelper = new AdManager(this);
		// Ads start right after the layout is set, before the palette and list are built.
		lifecycleHelper.startAds();

		// The two palettes differ. The first-run list has 15 entries ending pink3, pink4. The
		// other has 19 entries: pink4 comes before pink3, then four purples. A given position can
		// therefore mean a different colour depending on enabledByDefault.
		if(AppUtils.enabledByDefault){
			colors = new int[] { 

					getResources().getColor(R.color.actionbar_background),
					Color.BLACK,
					getResources().getColor(R.color.actionbar_background_green),
					getResources().getColor(R.color.actionbar_background_green1),
					getResources().getColor(R.color.actionbar_background_green2),
					getResources().getColor(R.color.actionbar_background_green3),
					getResources().getColor(R.color.actionbar_background_blue),
					getResources().getColor(R.color.actionbar_background_blue1),
					getResources().getColor(R.color.actionbar_background_blue2),
					getResources().getColor(R.color.actionbar_background_blue3),
					getResources().getColor(R.color.actionbar_background_pink),
					getResources().getColor(R.color.actionbar_background_pink1),
					getResources().getColor(R.color.actionbar_background_pink2),
					getResources().getColor(R.color.actionbar_background_pink3),
					getResources().getColor(R.color.actionbar_background_pink4),
			};

		}else{
			colors = new int[] { 

					getResources().getColor(R.color.actionbar_background),
					Color.BLACK,
					getResources().getColor(R.color.actionbar_background_green),
					getResources().getColor(R.color.actionbar_background_green1),
					getResources().getColor(R.color.actionbar_background_green2),
					getResources().getColor(R.color.actionbar_background_green3),
					getResources().getColor(R.color.actionbar_background_blue),
					getResources().getColor(R.color.actionbar_background_blue1),
					getResources().getColor(R.color.actionbar_background_blue2),
					getResources().getColor(R.color.actionbar_background_blue3),
					getResources().getColor(R.color.actionbar_background_pink),
					getResources().getColor(R.color.actionbar_background_pink1),
					getResources().getColor(R.color.actionbar_background_pink2),
					getResources().getColor(R.color.actionbar_background_pink4),
					getResources().getColor(R.color.actionbar_background_pink3),
					getResources().getColor(R.color.actionbar_background_purple1),
					getResources().getColor(R.color.actionbar_background_purple2),
					getResources().getColor(R.color.actionbar_background_purple3),
					getResources().getColor(R.color.actionbar_background_purple4),
			};
		}
		// Built only after the palette is chosen, so the row count follows enabledByDefault: 15
		// rows when true, 19 otherwise.
		colorAdapter = new ColorAdapter(this, colors);
		colorList = (ListView) findViewById(R.id.ListView);
		colorList.setAdapter(colorAdapter);
		// The listener receives the activity itself, not the adapter or the array.
		colorList.setOnItemClickListener(new ActionBarColorClickListener(this));
		MoneyUtils.lockScreenOrientation(this);
		String title=getResources().getString(R.string.color_picker);
		//SET ActionBarr
		actionBar = getSupportActionBar();		
		// The Up arrow arrives in onOptionsItemSelected as android.R.id.home, which is handled as
		// a back press.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setTitle(title);

	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.init(this, "YOUR_ANALYTICS_API_KEY");
		// The screen name joins the class's simple name and the app name with an underscore,
		// giving "ColorPicker_" followed by AppUtils.appName.
		AnalyticsTracker.trackScreen(getClass().getSimpleName()+"_"+AppUtils.appName);
		// Two trackers run side by side; onStop stops them in the same order they start here.
		EasyTracker.getInstance(this).activityStart(this); 

	}

	@Override
	public void onStop() {
		super.onStop();

		AnalyticsTracker.stop(this);
		EasyTracker.getInstance(this).activityStop(this); 

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result;
		// Only the home item is handled here; returning true marks it consumed, and any other item
		// goes to the superclass.
		switch(item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onPause() {
		// The ad helper is told before the superclass pauses, and likewise before resume and
		// destroy below.
		if(lifecycleHelper != null){
			lifecycleHelper.checkBanner();
		}
		super.onPause();
		
	}
	@Override
	public void onResume() {
		if(lifecycleHelper != null){
			lifecycleHelper.resumeAds();
		}
		super.onResume();
		
	}
	@Override
	public void onDestroy() {
		if(lifecycleHelper != null){
			lifecycleHelper.destroyAds();
		}
		super.onDestroy();
	
	}


}
