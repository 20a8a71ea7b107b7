/*
 * Supplies the widget's list with rows by handing the framework a PhoneBarcodeViewsFactory.
 */
package com.jaldavel.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import unnamed.PhoneBarcodeViewsFactory;

public class PhoneBarcodeWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// The intent is ignored, so every widget instance gets an identical factory.
		return new PhoneBarcodeViewsFactory(this.getApplicationContext());
	}

}
