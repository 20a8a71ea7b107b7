/*
 * Puts a single add button on each home-screen widget and turns a tap on it into starting the
 * add-expense flow. onUpdate gives every widget instance a broadcast PendingIntent aimed back at
 * this provider, and onReceive matches that broadcast's action before handing each intent to the
 * base class.
 */
package com.jaldavel.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jaldavel.android.R;

import unnamed.ExpenseRecordLauncher;

public class WidgetProviderSimple extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The action string must match the one set in onUpdate; any other broadcast only reaches
		// super.
		if("com.jaldavel.widget.action.WIDGET_CLICK_ADDNEW".equals(action)) {
			ExpenseRecordLauncher.startAddExpense(context);
		}
		super.onReceive(context, intent);
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager gm, int[] appWidgetIds) {
		final int n = appWidgetIds.length;
		for(int i=0; i<n; i++) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_simple_page);
			Intent widgetClick = new Intent(context, WidgetProviderSimple.class);
			widgetClick.setAction("com.jaldavel.widget.action.WIDGET_CLICK_ADDNEW");
			PendingIntent pendingWidgetClick = PendingIntent.getBroadcast(context, 0, widgetClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.addNew, pendingWidgetClick);
			gm.updateAppWidget(appWidgetIds[i], views);
		}
        
	}
}
