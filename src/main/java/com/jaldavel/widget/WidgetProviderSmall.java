/*
 * Draws a small widget showing three name/value rows from one of three summary pages, and lets the
 * user cycle pages or start adding an expense. The page index lives in default shared preferences,
 * so it persists between broadcasts. Each redraw reads that index, builds or reuses the page
 * object and copies its rows into the layout. Taps return as broadcasts carrying the widget id, so
 * onReceive can act on them and then redraw just that widget.
 */
package com.jaldavel.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.jaldavel.android.R;
import com.jaldavel.home.LaunchActivity;

import unnamed.AccountSummaryRows;
import unnamed.BudgetSummaryRows;
import unnamed.ExpenseRecordLauncher;
import unnamed.MonthSummaryRows;
import unnamed.SlotBuffer;

public class WidgetProviderSmall extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if("com.jaldavel.widget.action.WIDGET_CLICK_ADDNEW".equals(action)) {
			ExpenseRecordLauncher.startAddExpense(context);
		}
		else if("com.jaldavel.widget.action.WIDGET_CLICK_SWITCH_PAGE".equals(action)) {
			switchPage(context);
		}
		// A broadcast that names one widget (the clicks) redraws it; system updates go to onUpdate.
		int appwidgetid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// switchPage has already stored the new index at this point, so this redraw shows the next
		// page.
		if (appwidgetid != AppWidgetManager.INVALID_APPWIDGET_ID)
			updateWidget( context, AppWidgetManager.getInstance(context), appwidgetid );
		super.onReceive(context, intent);
	}
	
	final int pageCount = 3;
	public void savePage(int p, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		// commit writes synchronously, so the updateWidget call that follows a switch reads the
		// new index rather than the old one.
		sp.edit().putInt("widget_page", p).commit();
	}
	public int getCurrentPage(Context context) {
		int v = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		v = sp.getInt("widget_page", 0);
		// The modulo keeps any stored value inside the pages array; for example, a stored 4
		// becomes page 1.
		return v % pageCount;
	}
	int getNextPage(Context context) {
		// The index wraps around, so from page 2 the next page is (2+1)%3 = 0.
		return (getCurrentPage(context) + 1) % pageCount;
	}
	void switchPage(Context context) {
		savePage(getNextPage(context), context);
	}
	SlotBuffer [] pages = new SlotBuffer[pageCount];
		
	// Page objects are created lazily, one per page index
	SlotBuffer getOrCreatePage(Context context) {
		int i=getCurrentPage(context);
		// Index 0 gives account rows, 1 month rows and 2 budget rows; because of the modulo in
		// getCurrentPage, no other index can reach this point.
		if(pages[i]==null) {
			if(i==0)
				pages[i] = new AccountSummaryRows(context);
			if(i==1)
				pages[i] = new MonthSummaryRows(context);
			if(i==2)
				pages[i] = new BudgetSummaryRows(context);
		}
		return pages[i];
	}
		
	@Override
	public void onUpdate(Context context, AppWidgetManager gm, int[] appWidgetIds) {
		final int n = appWidgetIds.length;
		for(int i=0; i<n; i++) {
			updateWidget( context, gm, appWidgetIds[i] );
		}
        
	}
	@SuppressLint("ResourceAsColor")
	private void updateWidget(Context context,  AppWidgetManager gm,  int appWidgetId ) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget_small);
		SlotBuffer sb = getOrCreatePage(context);
		sb.reset();
		// The page must supply at least three entries in both names and values, because rows 0, 1
		// and 2 fill the three text pairs.
		int i = 0;
		
		views.setTextViewText(R.id.expense_this, sb.names[i]);
		views.setTextViewText(R.id.expense_this_value, sb.values[i]);
		i++;
		views.setTextViewText(R.id.expense_prev, sb.names[i]);
		views.setTextViewText(R.id.expense_prev_value, sb.values[i]);
		i++;
		views.setTextViewText(R.id.compare_prev, sb.names[i]);
		views.setTextViewText(R.id.compare_prev_value, sb.values[i]);
		
		views.setOnClickPendingIntent(R.id.main, 
			((PendingIntent.getActivity(context, 0, new Intent(context, LaunchActivity.class), PendingIntent.FLAG_IMMUTABLE)))
		);
		
		Intent widgetClick = new Intent(context, WidgetProviderSmall.class);
		// The widget id extra lets onReceive redraw only this instance after a tap.
		widgetClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		widgetClick.setAction("com.jaldavel.widget.action.WIDGET_CLICK_ADDNEW");
		PendingIntent pendingWidgetClick = PendingIntent.getBroadcast(context, 0, widgetClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.addNew, pendingWidgetClick);
		
		// The add-new PendingIntent has already been built from this Intent, so changing the
		// action produces a second, distinct broadcast. Actions count when PendingIntents are
		// matched, so the shared request code 0 does not merge the two.
		widgetClick.setAction("com.jaldavel.widget.action.WIDGET_CLICK_SWITCH_PAGE");
		pendingWidgetClick = PendingIntent.getBroadcast(context, 0, widgetClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.layout_click, pendingWidgetClick);
		
		
		
		gm.updateAppWidget(appWidgetId, views);
		
	}
	
}
