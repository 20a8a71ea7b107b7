/*
 * Shows a list of colour swatches, and when one is tapped it stores that colour and repaints the
 * action bar with it. onCreate runs initHelper, loadColors, setupList and setupActionBar in that
 * order. The click listener built in setupList reads the colors array filled by loadColors and
 * writes through the actionBar field, which is only assigned later in setupActionBar; this works
 * because clicks can only arrive after onCreate returns. The AdManager helper follows the activity
 * lifecycle through init, pause, resume and destroy.
 */
package com.jaldavel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.DatabaseManager;
import unnamed.MoneyUtils;

public class ColorPickerActivity extends AppCompatActivity {

	ListView listView;
	ActionBar actionBar;
	ColorAdapter colorAdapter;
	AdManager activityHelper;

	/**
	 * Palette for the list; a row's position is its index here, so the adapter and the click
	 * handler must see the same array.
	 */
	int[] colors;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker);
		initHelper();
		// Must come before setupList, since the adapter and the click listener both read colors; a
		// null array would make getCount throw.
		loadColors();
		setupList();
		setupActionBar();
	}

	void initHelper(){
		activityHelper = new AdManager(this);
		activityHelper.init();
	}

	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so each visible period of this screen is reported as
		// one start and stop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	void loadColors(){
		// The two palettes differ. This branch has 15 entries ending in pink3 then pink4. The
		// other branch has 19 entries, with pink4 before pink3 and four purples at the end. A
		// saved choice is a colour int, not an index, so reordering entries does not change what
		// was stored.
		if(AppUtils.enabledByDefault) {
			colors = new int[]{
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
		}
		else{
			colors = new int[]{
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
	}

	void setupList() {
		colorAdapter = new ColorAdapter(this, colors);
		listView = (ListView) findViewById(R.id.ListView);
		listView.setAdapter(colorAdapter);

		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
									long id) {

				// Positions map straight into colors because getCount is colors.length; for
				// example, tapping the second row picks Color.BLACK.
				int color = colors[position];
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				// commit writes synchronously, so the preference is on disk before the bar is
				// recoloured.
				pref.edit().putInt("ACTION_BAR_COLOR", color).commit();
				// The same colour is also kept as a decimal string; Color.BLACK, for example, is
				// stored as "-16777216".
				DatabaseManager.getInstance().savePref2("ACTION_BAR_COLOR_INT_STR", color + "");
				actionBar.setBackgroundDrawable(new ColorDrawable(color));
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
			}
		};

		listView.setOnItemClickListener(itemClickListener);
	}

	void setupActionBar() {
		MoneyUtils.applyActionBarColor(this);
		String title = getResources().getString(R.string.color_picker);
		// Kept in a field so the list click handler can recolour this same bar later.
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(title);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves like the back key and returns to whichever screen opened this one.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void onPause() {
		// The helper is created in onCreate; each lifecycle hook forwards to it only when it
		// exists, and it is called before the superclass method.
		if (activityHelper != null) {
			activityHelper.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		if (activityHelper != null) {
			activityHelper.resume();
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (activityHelper != null) {
			activityHelper.destroy();
		}

		super.onDestroy();
	}

	/**
	 * Adapter that shows each int of the array as one row, with color_view's background set to
	 * that colour. It keeps the caller's array reference, not a copy of it.
	 */
	static class ColorAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		Context context;
		int[] colors;

		public ColorAdapter(Context context, int[] colors) {
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.colors = colors;
		}

		@Override
		public int getCount() {
			return this.colors.length;
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the colour boxed as an Integer, or null when the array is missing or the
			// index is outside 0..length-1.
			if (colors != null && arg0 >= 0 && arg0 < colors.length)
				return colors[arg0];

			return null;
		}

		@Override
		public long getItemId(int arg0) {

			// Ids equal positions, which is what the activity's click handler relies on.
			return arg0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			// Recycled rows are reused and only recoloured. Inflating with a null parent means the
			// row root's XML layout params are not applied.
			if (view == null)
				view = inflater.inflate(R.layout.color_row, null);

			view.findViewById(R.id.color_view).setBackgroundColor(
					colors[position]);
			return view;
		}
	}
}
