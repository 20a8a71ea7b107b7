/*
 * Lets the user pick one of three icon sets for the default categories. The caller passes the set
 * code in the "mIconType" int extra, and the action bar then shows that set's title and icon. The
 * OK button writes the set's icon names onto the default category ids through the database manager
 * and returns RESULT_OK, while Cancel and Up only close the screen.
 */
package com.jaldavel.category;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.jaldavel.android.R;

import unnamed.DatabaseManager;
import unnamed.MoneyUtils;

public class CategoryIconItemListActivity extends AppCompatActivity implements
		CategoryIconItemListFragment.OnIconTypeSelectedListener {

	/**
	 * Set code shared by setupActionBar and onOK, replaced in onCreate by the extra; 200 and 300
	 * pick named sets and any other value falls back to the default set.
	 */
	int iconType = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		iconType = getIntent().getIntExtra("mIconType", -1);

		// Without the extra the screen closes at once, before any layout or action bar is set up.
		if(iconType==-1) {
			finish();
		}else{
			setContentView(R.layout.category_icon_activity_item_list);
			setupActionBar();
		}

	}

	void setupActionBar( ) {
		MoneyUtils.lockScreenOrientation(this);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		switch (iconType) {
			case 200:
				actionBar.setTitle(this.getResources().getString(R.string.bear_icon));
				actionBar.setIcon(R.drawable.bear);
				break;
			case 300:
				actionBar.setTitle(this.getResources().getString(R.string.ball_icon));
				actionBar.setIcon(R.drawable.ball_icon);
				break;
			case 100:
			default:
				actionBar.setTitle(this.getResources().getString(R.string.default_icon));
				actionBar.setIcon(R.drawable.icon4);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;
		int id = item.getItemId();
		switch (id)
		{
			case android.R.id.home:
				this.finish();
				break;
			default:
				retVal=super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}

	@Override
	public void onIconTypeSelected(int iconType) {

	}

	public void onOK(View view) {

		String[] icons;

		switch (iconType) {
			case 200:
				icons = this.getResources().getStringArray(R.array.bear_icons);
				break;
			case 300:
				icons = this.getResources().getStringArray(R.array.ball_icons);
				break;
			case 100:
			default:
				icons = this.getResources().getStringArray(R.array.default_icons);
				break;

		}

		// Both arrays come from resources: the chosen set's icon names and the fixed list of
		// default category ids they are applied to.
		DatabaseManager.getInstance().updateCategoryIcons(
				this.getResources().getStringArray(R.array.default_category_uuids),
				icons
		);

		// The shared MoneyUtils flag and RESULT_OK tell the caller the icons changed; Cancel
		// finishes without setting a result.
		MoneyUtils.enabledFlag = true;
		setResult(Activity.RESULT_OK);
		finish();

	}

	public void onCancel(View view) {

		finish();
	}
}
