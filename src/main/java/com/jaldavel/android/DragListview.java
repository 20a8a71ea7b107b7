/*
 * Shows the categories in a grid with separate click and long-click handlers, retitled when
 * launched for sub-categories. onCreate reads the launch flag and builds the grid, and each
 * onResume reapplies the orientation preference.
 */
package com.jaldavel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import unnamed.CategoryItemClickListener2;
import unnamed.CategoryItemLongClickListener;
import unnamed.ImageGridAdapter;

public class DragListview extends Activity {

	/**
	 * Defaults to false and is set only from the launching intent's "subCategoryFlag" extra.
	 */
	public boolean subCategoryFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_management_list_layout);

		try {
			Intent pt2 = getIntent();
			// With no extras this is null, so the next line throws and the catch leaves the flag
			// false; a missing key also gives false.
			Bundle b2 = pt2.getExtras();
			subCategoryFlag = b2.getBoolean("subCategoryFlag");

		} catch (Exception ex) {
			// No extras: keep the default flag
		}
		if (subCategoryFlag == true) {
			TextView tv = (TextView) findViewById(R.id.categoryName);
			tv.setText(getResources().getText(R.string.detail_record_category)
					.toString());

		}
		GridView grid = (GridView) findViewById(R.id.myGrid);
		grid.setAdapter(new ImageGridAdapter(this, this));
		grid.setOnItemClickListener(new CategoryItemClickListener2(this));
		grid.setOnItemLongClickListener(new CategoryItemLongClickListener(this));
	}

	@Override
	protected void onResume() {
		Context context = getBaseContext();
		// Read on every resume, so a change made on another screen takes effect when this one
		// comes back.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean portait = settings
				.getBoolean("SCREEN_ORIENTATION_KEY", true);
		// True, which is also the default when the key was never saved, lets the sensor rotate the
		// screen; false requests NOSENSOR.
		if (portait == true) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		super.onResume();

	}
}
