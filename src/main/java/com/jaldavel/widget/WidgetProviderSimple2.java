/*
 * Gives each widget two tap targets: the whole widget opens LaunchActivity, and the add button
 * sends a broadcast back to this provider, which onReceive turns into the add-expense flow. The
 * base class sees each intent first, so system update broadcasts reach onUpdate before the click
 * action is checked.
 */
package com.jaldavel.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jaldavel.android.R;
import com.jaldavel.home.LaunchActivity;

import unnamed.ExpenseRecordLauncher;

public class WidgetProviderSimple2 extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();
		if("com.jaldavel.widget.action.WIDGET_CLICK_ADDNEW".equals(action)) {
			ExpenseRecordLauncher.startAddExpense(context);
		}
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager gm, int[] appWidgetIds) {
		final int n = appWidgetIds.length;
		for(int i=0; i<n; i++) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_simple_page2);
			{
				// An activity PendingIntent starts LaunchActivity directly, with no broadcast
				// round trip through onReceive.
				views.setOnClickPendingIntent(R.id.main, 
					((PendingIntent.getActivity(context, 0, new Intent(context, LaunchActivity.class), PendingIntent.FLAG_IMMUTABLE)))
				);
			}
			{
				// The explicit component sends the click broadcast only to this provider's
				// onReceive, where the action set below is matched.
				Intent widgetClick = new Intent(context, WidgetProviderSimple2.class);
				widgetClick.setAction("com.jaldavel.widget.action.WIDGET_CLICK_ADDNEW");
				PendingIntent pendingWidgetClick = PendingIntent.getBroadcast(context, 0, widgetClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				views.setOnClickPendingIntent(R.id.addNew, pendingWidgetClick);
			}
			
			gm.updateAppWidget(appWidgetIds[i], views);
		}
        
	}
}
