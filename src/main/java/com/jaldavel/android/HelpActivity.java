/*
 * Lists help questions from the q_n_a string array; a tap opens QuestionsActivity with the row's
 * position as an extra under questionNoKey. The activity also reports start and stop to
 * EasyTracker, and it creates an ad helper in onCreate whose pause, resume and destroy follow the
 * activity lifecycle.
 */
package com.jaldavel.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import unnamed.AdManager;
import unnamed.MoneyUtils;

public class HelpActivity extends AppCompatActivity {
	/**
	 * Extra key that carries the tapped row's index into the questions array.
	 */
	public static String questionNoKey = "QUESTION_NO_KEY";
	ListView questionList;
	String[] questions;
	/**
	 * Caches the name view so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView nameView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	void setupActionBar() {
		MoneyUtils.lockScreenOrientation(this);
		String title = getResources().getString(R.string.questionaries);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setTitle(title);
		bar.setIcon(R.drawable.help_blue);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setupActionBar();
		questions = getResources().getStringArray(R.array.q_n_a);
		questionList = (ListView) findViewById(R.id.selection1);
		questionList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice,
				questions) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				HelpActivity.ViewHolder holder = null;
				// Rows are inflated from menu_item_card only when no view can be recycled; a
				// recycled row reuses the holder stored in its tag.
				if (convertView == null) {
					convertView = LayoutInflater.from(HelpActivity.this).inflate(R.layout.menu_item_card, null);
					holder = new HelpActivity.ViewHolder();
					holder.nameView = (TextView) convertView.findViewById(R.id.name);
					convertView.setTag(holder);
				} else {
					holder = (HelpActivity.ViewHolder) convertView.getTag();
				}

				holder.nameView.setText(questions[position]);
				// The row at position 5 gets a different text color from every other row.
				if(position!=5){
					holder.nameView.setTextColor(getResources().getColor(R.drawable.lkgray));
				}else{
					holder.nameView.setTextColor(getResources().getColor(R.drawable.llblue2));
				}
				holder.nameView.setTextSize(16);
				// Each row shows its arrow and hides its radio button.
				convertView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.radio).setVisibility(View.GONE);
				return convertView;
			}

		});
		questionList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(HelpActivity.this, QuestionsActivity.class);
				intent.putExtra(HelpActivity.questionNoKey, position);
				startActivity(intent);
			}
		});
		initAds();
	}

	AdManager adHelper = null;
	/**
	 * Set only at the end of onCreate, so the lifecycle hooks below check it for null before
	 * forwarding pause, resume and destroy.
	 */
	void initAds() {
		adHelper = new AdManager(this);
		adHelper.init();
	}	

	@Override
	public void onPause() {
		if(adHelper!=null) {
			adHelper.pause();
		}
		super.onPause();
	}
	@Override
	public void onResume() {
		if(adHelper!=null) {
			adHelper.resume();
		}
		super.onResume();
	}
	@Override
	 public void onDestroy() {
		if(adHelper!=null) {
			adHelper.destroy();
		}
		super.onDestroy();
	}
	 
	/**
	 * A 4x5 color matrix with one row each for red, green, blue and alpha; it subtracts 50 from
	 * each color channel and leaves alpha unchanged.
	 */
	public static final float[] darkenColorMatrix = { 
		1,0,0,0,-50,
		0,1,0,0,-50,
		0,0,1,0,-50,
		0,0,0,1,0 
    }; 
	
	/**
	 * Same layout, passing every channel through unchanged.
	 */
	public static final float[] identityColorMatrix = { 
		1,0,0,0,0,
		0,1,0,0,0,
		0,0,1,0,0,
		0,0,0,1,0 
    }; 	
}
