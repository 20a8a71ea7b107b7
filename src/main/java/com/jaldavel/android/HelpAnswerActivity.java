/*
 * Shows the help answer layout under an action bar whose up button closes the screen, and ties
 * analytics sessions and ads to the activity lifecycle. Analytics start in onStart and end in
 * onStop. The ad manager is created in onCreate, checked on pause, resumed on resume and destroyed
 * on destroy.
 */
package com.jaldavel.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;

import unnamed.AdManager;
import unnamed.AnalyticsTracker;
import unnamed.AppUtils;
import unnamed.MoneyUtils;

public class HelpAnswerActivity extends ActionBarActivity
{
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle action bar item clicks here.
		 
		int id = item.getItemId();
		
		// The home button enabled in onCreate closes this screen rather than navigating to a
		// parent activity.
		if (id == android.R.id.home) 
        {
        	this.finish();
        	return true;
        }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		AnalyticsTracker.startSession(this, "ANALYTICS_API_KEY");
		// The event name joins the simple class name and the app name, giving HelpAnswerActivity_
		// followed by the app name.
		AnalyticsTracker.logEvent(this.getClass().getSimpleName()+"_"+AppUtils.appName);
		EasyTracker ga = EasyTracker.getInstance(this);
		ga.activityStart(this);
		
		AppUtils.trackEvent(this, MoneyUtils.startAction, "start");
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		// Ends both analytics sessions opened in onStart.
		AnalyticsTracker.endSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	private AdManager helper;
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_answer);

        MoneyUtils.applyActionBarColor(this);
        
        // The action bar title comes from the settings string resource.
        String title = getResources().getString(R.string.setting);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(title);
        actionBar.setIcon(R.drawable.help_blue);
        
        helper = new AdManager(this);
	    helper.startAds();
    }
    
    @Override
    public void onPause()
    {
    	// Each ad hook checks helper for null before using it.
    	if(helper != null)
		{
    		helper.checkBanner();
		}
    	super.onPause();
    }
    
    @Override
    public void onResume()
    {
    	if(helper != null)
		{
    		helper.resumeAds();
		}
    	super.onResume();
    }
    
    @Override
    public void onDestroy()
    {
    	if(helper != null)
		{
    		helper.destroyAds();
		}
    	super.onDestroy();
    }
    
}
