/*
 * Hands a new Crashlytics instance to KitLoader when the application process starts, before any
 * activity runs.
 */
package com.jaldavel.android;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import unnamed.KitLoader;

public class AndroMoneyApplication extends Application {
	
	public void onCreate() {
		  super.onCreate();
		  Crashlytics crashlytics = new Crashlytics();

		  KitLoader.initialize(this, crashlytics);
		  
	  }
	
}
