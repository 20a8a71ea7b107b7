/*
 * Drives a home-screen widget with three tabs of money summaries read through DatabaseManager.
 * onEnabled loads the style, currency symbol and labels into static fields and builds one shared
 * RemoteViews with click broadcasts. onReceive and onUpdate rebuild that state through onEnabled
 * when it has been lost, then redraw a page. Each showPage method stores its tab number as
 * focusInTab, queries the totals, overwrites the shared views and pushes them to every instance of
 * this provider. onUpdate uses the stored tab number to redraw the last page shown.
 */
package com.jaldavel.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.jaldavel.android.R;
import com.jaldavel.home.LaunchActivity;

import java.util.Calendar;

import unnamed.DatabaseManager;
import unnamed.MoneyUtils;
import unnamed.NumberFormatter;
import unnamed.Record;

public class IsAiZanWidgetProvider extends AppWidgetProvider {

	// constant
	private static final String WIDGET_CONFIRM_CLICK = "com.jaldavel.widget.IsAiZanWidgetProvider.WIDGET_CONFIRM_CLICK";
	/**
	 * Custom broadcast actions, one per clickable area. buildRemoteViews attaches them and
	 * onReceive matches them, so the two places must use the same strings.
	 */
	private static final String WIDGET_TAB_ONE_CLICK = "com.jaldavel.widget.IsAiZanWidgetProvider.WIDGET_TAB_ONE_CLICK";
	private static final String WIDGET_TAB_TWO_CLICK = "com.jaldavel.widget.IsAiZanWidgetProvider.WIDGET_TAB_TWO_CLICK";
	private static final String WIDGET_TAB_THREE_CLICK = "com.jaldavel.widget.IsAiZanWidgetProvider.WIDGET_TAB_THREE_CLICK";

	/**
	 * View state is static because the system creates a new provider instance for each broadcast.
	 * These fields live only as long as the process and start as null or 0 after a restart, which
	 * onUpdate and onReceive detect through remoteViews.
	 */
	private static String currencySymbol;
	/**
	 * 0 is transparent, 1 black and 2 white; it is read from WIDGET_STYLE only in onEnabled.
	 */
	private static int widgetStyle;

	/**
	 * One RemoteViews object is reused by every page and its setters accumulate. Each show method
	 * therefore resets every view another page may have changed, such as the battery visibility,
	 * the tab backgrounds and all three labels.
	 */
	private static RemoteViews remoteViews;
	/**
	 * Chosen in onEnabled from widgetStyle; they stay at their previous values, 0 at first, for
	 * any style outside 0 to 2.
	 */
	private static int focusTabDrawable;
	private static int unfocusTabDrawable;
	private static AppWidgetManager appWidgetManager;
	/**
	 * Targets every instance of this provider, so all placed widgets show the same page.
	 */
	private static ComponentName componentName;

	/**
	 * Each page writes entries 0 to 2, so each array needs at least three entries.
	 */
	private static String[] labelsPageOne;
	private static String[] labelsPageTwo;
	private static String[] labelsPageThree;

	/**
	 * Passed to every DatabaseManager query. Nothing in this class changes them, so every query
	 * gets false for both.
	 */
	boolean includeIncome = false;
	boolean includeExpense = false;

	

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.d("widget", "onDisabled");

		// remember that the widget is disabled
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Cleared when the system reports that no instance remains, the counterpart of the flag
		// set in onEnabled.
		prefs.edit().putBoolean("WIDGET_ENABLE", false).commit();
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.d("widget", "onDeleted");
		
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.d("widget", "onEnabled");

		// remember that the widget is enabled
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("WIDGET_ENABLE", true).commit();

		// read currency symbol and style
		DatabaseManager manager = DatabaseManager.getInstance();

		// The symbol is prefixed to every amount the pages display.
		currencySymbol = MoneyUtils.getCurrencySymbolSpaced(manager
				.getDatabase());
		// The style must be read before buildRemoteViews runs, because that method checks
		// widgetStyle to pick dark text for the white style.
		widgetStyle = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("WIDGET_STYLE", 0);

		// get Labels
		Resources res = context.getResources();
		labelsPageOne = res.getStringArray(R.array.widget_page_one_labels);
		labelsPageTwo = res.getStringArray(R.array.widget_page_two_labels);
		labelsPageThree = res.getStringArray(R.array.widget_page_three_labels);

		// prepare the most commonly used objects
		remoteViews = buildRemoteViews(context);
		appWidgetManager = AppWidgetManager.getInstance(context);

		componentName = new ComponentName(context,
				IsAiZanWidgetProvider.class);

		// Sets the body background and the tab drawables that every show method applies. For an
		// unknown style the body keeps the layout's background.
		switch (widgetStyle) {
		case 0:
			remoteViews.setInt(R.id.widget_body, "setBackgroundResource",
					R.drawable.widget_background_transparent);
			focusTabDrawable = R.drawable.widget_tab_focus_transparent;
			unfocusTabDrawable = R.drawable.widget_tab_unfocus_transparent;
			break;
		case 1:
			remoteViews.setInt(R.id.widget_body, "setBackgroundResource",
					R.drawable.widget_background_black);
			focusTabDrawable = R.drawable.widget_tab_focus_black;
			unfocusTabDrawable = R.drawable.widget_tab_unfocus_black;
			break;
		case 2:
			remoteViews.setInt(R.id.widget_body, "setBackgroundResource",
					R.drawable.widget_background_white);
			focusTabDrawable = R.drawable.widget_tab_focus_white;
			unfocusTabDrawable = R.drawable.widget_tab_unfocus_white;
			break;
		default:
			break;
		}

		// Always opens on page one, which also records focusInTab as 1.
		showPageOne(context);

	}

	// refresh the widget on the tab that had focus
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Log.d("widget", "onUpdate");

		// After a process restart the static fields are empty. onEnabled rebuilds them and, as a
		// side effect, sets WIDGET_ENABLE to true and draws page one before the stored tab is
		// redrawn below.
		if (remoteViews == null) {
			onEnabled(context);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		DatabaseManager manager = DatabaseManager.getInstance();
		// Refreshed on every update so a currency change shows up without re-enabling the widget.
		currencySymbol = MoneyUtils.getCurrencySymbolSpaced(manager.getDatabase());
		// The appWidgetManager parameter shadows the static field; the show methods push through
		// the static one set in onEnabled. The stored tab defaults to 1, and values outside 1 to 3
		// skip the redraw.
		int focusinTab = prefs.getInt("focusInTab", 1);

		switch (focusinTab) {
		case 1:
			showPageOne(context);
			break;
		case 2:
			showPageTwo(context);
			break;
		case 3:
			showPageThree(context);
			break;
		default:
			break;
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget broadcasts to onUpdate, onEnabled,
		// onDisabled and onDeleted before the custom actions below are checked.
		super.onReceive(context, intent);

		String action = intent.getAction();
		if (action == null) {
			return;
		}

		// the static views are lost when the process is restarted
		boolean isTabClick = action.equals(WIDGET_TAB_ONE_CLICK)
				|| action.equals(WIDGET_TAB_TWO_CLICK)
				|| action.equals(WIDGET_TAB_THREE_CLICK);
		// Only tab clicks draw with the static views; the confirm click just starts an activity.
		if (isTabClick && remoteViews == null) {
			onEnabled(context);
		}

		// 绑定按钮响应
		if (action.equals(WIDGET_CONFIRM_CLICK)) {
			// start the LaunchActivity activity
			Intent launchActivityIntent = new Intent();
			// NEW_TASK is needed because the context passed to a receiver is not an activity.
			launchActivityIntent.setClass(context, LaunchActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchActivityIntent);

		} else if (action.equals(WIDGET_TAB_ONE_CLICK)) {
			showPageOne(context);
		} else if (action.equals(WIDGET_TAB_TWO_CLICK)) {
			showPageTwo(context);
		} else if (action.equals(WIDGET_TAB_THREE_CLICK)) {
			showPageThree(context);
		}

	}

	// build the remoteViews object and initialize it
	private RemoteViews buildRemoteViews(Context context) {
		// Builds the layout with click broadcasts on the confirm button and the three tabs, plus
		// the tab and today-expense texts, and dark text colours for the white style.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_page);

		// listen to the button
		Intent confirmintent = new Intent(WIDGET_CONFIRM_CLICK).setClass(context, IsAiZanWidgetProvider.class);
		// All four use request code 0; their different actions make them distinct PendingIntents,
		// and FLAG_UPDATE_CURRENT reuses an existing one rather than adding another.
		PendingIntent pendingConfirmIntent = PendingIntent.getBroadcast(
				context, 0, confirmintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.widget_record_confirm,
				pendingConfirmIntent);

		// listen to tabOne
		Intent tabOneIntent = new Intent(WIDGET_TAB_ONE_CLICK).setClass(context, IsAiZanWidgetProvider.class);
		PendingIntent pendingTabOneIntent = PendingIntent.getBroadcast(context,
				0, tabOneIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.widget_tab_one,
				pendingTabOneIntent);

		// listen to tabTwo
		Intent tabTwoIntent = new Intent(WIDGET_TAB_TWO_CLICK).setClass(context, IsAiZanWidgetProvider.class);
		PendingIntent pendingTabTwoIntent = PendingIntent.getBroadcast(context,
				0, tabTwoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.widget_tab_two,
				pendingTabTwoIntent);

		// listen to tabThree
		Intent tabThreeIntent = new Intent(WIDGET_TAB_THREE_CLICK).setClass(context, IsAiZanWidgetProvider.class);
		PendingIntent pendingTabThreeIntent = PendingIntent.getBroadcast(
				context, 0, tabThreeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.widget_tab_three,
				pendingTabThreeIntent);

		String tabLabel1 = context.getResources().getString(
				R.string.widget_title_tab1);
		remoteViews.setTextViewText(R.id.widget_tab_one, tabLabel1);
		String tabLabel2 = context.getResources().getString(
				R.string.widget_title_tab2);
		remoteViews.setTextViewText(R.id.widget_tab_two, tabLabel2);
		String tabLabel3 = context.getResources().getString(
				R.string.widget_title_tab3);
		remoteViews.setTextViewText(R.id.widget_tab_three, tabLabel3);
		String text = context.getResources().getString(
				R.string.widget_today_expense);
		remoteViews.setTextViewText(R.id.widget_today_expense_label, text);

		// Only style 2 has a white body, so only it sets dark tab and label text; other styles
		// keep the layout's colours.
		if (widgetStyle == 2) {
			remoteViews.setTextColor(R.id.widget_tab_one, Color.BLACK);
			remoteViews.setTextColor(R.id.widget_tab_two, Color.BLACK);
			remoteViews.setTextColor(R.id.widget_tab_three, Color.BLACK);
			remoteViews.setTextColor(R.id.widget_today_expense_label,
					Color.BLACK);
			remoteViews.setTextColor(R.id.widget_item1_label,
					Color.rgb(100, 100, 100));
			remoteViews.setTextColor(R.id.widget_item2_label,
					Color.rgb(100, 100, 100));
			remoteViews.setTextColor(R.id.widget_item3_label,
					Color.rgb(100, 100, 100));
		}
		return remoteViews;
	}

	// display page one of the widget
	private void showPageOne(Context context) {

		// Records the tab so the next onUpdate redraws this page.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("focusInTab", 1).commit();

		// get data
		Calendar nowDate = Calendar.getInstance();
		String currentDate = MoneyUtils.formatYyyyMmdd(nowDate);

		DatabaseManager manager = DatabaseManager.getInstance();

		// ex1 fills the today-expense field and ex2 the first item; both queries use the same
		// yyyyMMdd-formatted date key.
		String ex1 = manager.sumExpenseOnDateRange(currentDate, includeIncome,
				includeExpense);
		String ex2 = manager.sumExpenseForPeriod(currentDate, includeIncome,
				includeExpense);
		// The day of the month runs from 1 to 31, so the divisor is never zero; on the 15th, ex2
		// is passed to divideFormatted with "15" to fill the second item.
		int dayOfMonth = Calendar.getInstance().get(Calendar.DATE);

		String ex3 = MoneyUtils.divideFormatted(ex2, dayOfMonth + "");

		// The third item shows this record, or a no-record text.
		Record topRec = manager.getTopRecordForDate(currentDate, includeIncome, includeExpense);
		

		// update battery
		remoteViews.setInt(R.id.widget_battery, "setVisibility", View.GONE);

		// update tabs
		remoteViews.setInt(R.id.widget_tab_one, "setBackgroundResource",
				focusTabDrawable);
		remoteViews.setInt(R.id.widget_tab_two, "setBackgroundResource",
				unfocusTabDrawable);
		remoteViews.setInt(R.id.widget_tab_three, "setBackgroundResource",
				unfocusTabDrawable);

		// update labels
		remoteViews.setTextViewText(R.id.widget_item1_label, labelsPageOne[0]);
		remoteViews.setTextViewText(R.id.widget_item2_label, labelsPageOne[1]);
		remoteViews.setTextViewText(R.id.widget_item3_label, labelsPageOne[2]);

		remoteViews.setTextViewText(R.id.widget_today_expense_content,
				currencySymbol + ex1);
		remoteViews.setTextViewText(R.id.widget_item1_content, currencySymbol
				+ ex2);
		remoteViews.setTextViewText(R.id.widget_item2_content, currencySymbol
				+ ex3);

		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();

		// set recent record
		if (topRec.getCurrencyCode().equals("")) {
			remoteViews
					.setTextViewText(
							R.id.widget_item3_content,
							context.getResources().getString(
									R.string.mainView_listView_no_record));
		} else {
			remoteViews.setTextViewText(R.id.widget_item3_content,
					topRec.getCategoryPath() + " " + topRec.getCurrencyName()
							+ NumberFormatter.formatByDecimalSetting(database, topRec.getAmount()));
		}
		
		// update color
		switch (widgetStyle) {
		// Only style 0 recolours the today-expense content; styles 1 and 2 keep whatever colour
		// that view already has.
		case 0:
			remoteViews.setTextColor(R.id.widget_today_expense_content,
					Color.rgb(232, 20, 20));
			remoteViews.setTextColor(R.id.widget_item1_content,
					Color.rgb(232, 20, 20));
			remoteViews.setTextColor(R.id.widget_item2_content,
					Color.rgb(100, 130, 240));
			remoteViews.setTextColor(R.id.widget_item3_content,
					Color.rgb(15, 150, 240));
			break;
		case 1:
			remoteViews.setTextColor(R.id.widget_item1_content, Color.RED);
			remoteViews.setTextColor(R.id.widget_item2_content,
					Color.rgb(100, 130, 240));
			remoteViews.setTextColor(R.id.widget_item3_content,
					Color.rgb(15, 150, 240));
			break;
		case 2:
			remoteViews.setTextColor(R.id.widget_item1_content, Color.RED);
			remoteViews.setTextColor(
					R.id.widget_item2_content,
					context.getResources().getColor(R.color.billgreen_free));
			remoteViews.setTextColor(R.id.widget_item3_content,
					Color.rgb(15, 150, 240));
			break;
		default:
			break;
		}
		// Nothing reaches the placed widgets until this push.
		appWidgetManager.updateAppWidget(componentName, remoteViews);
	}

	// display page two of the widget
	private void showPageTwo(Context context) {

		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("focusInTab", 2).commit();

		Calendar nowDate = Calendar.getInstance();
		String currentDate = MoneyUtils.formatYyyyMmdd(nowDate);

		// get data
		DatabaseManager manager = DatabaseManager.getInstance();

		String ex1 = manager.sumExpenseOnDateRange(currentDate, includeIncome, includeExpense);
		// ex2 is the period's income and ex3 its expense, shown as items one and two.
		String ex2 = manager.sumIncomeForPeriod(currentDate, includeIncome, includeExpense);
		String ex3 = manager.sumExpenseForPeriod(currentDate, includeIncome, includeExpense);


		// update battery
		remoteViews.setInt(R.id.widget_battery, "setVisibility", View.GONE);

		// update tabs
		remoteViews.setInt(R.id.widget_tab_one, "setBackgroundResource",
				unfocusTabDrawable);
		remoteViews.setInt(R.id.widget_tab_two, "setBackgroundResource",
				focusTabDrawable);
		remoteViews.setInt(R.id.widget_tab_three, "setBackgroundResource",
				unfocusTabDrawable);

		// update labels
		remoteViews.setTextViewText(R.id.widget_item1_label, labelsPageTwo[0]);
		remoteViews.setTextViewText(R.id.widget_item2_label, labelsPageTwo[1]);
		remoteViews.setTextViewText(R.id.widget_item3_label, labelsPageTwo[2]);

		remoteViews.setTextViewText(R.id.widget_today_expense_content,
				currencySymbol + ex1);
		remoteViews.setTextViewText(R.id.widget_item1_content, currencySymbol
				+ ex2);
		remoteViews.setTextViewText(R.id.widget_item2_content, currencySymbol
				+ ex3);

		// Item three is income minus expense; for example, ex2 "500" and ex3 "320" are passed to
		// subtractDecimal in that order.
		String ex4 = MoneyUtils.subtractDecimal(String.valueOf(ex2), String.valueOf(ex3));

		remoteViews.setTextViewText(R.id.widget_item3_content, currencySymbol
				+ ex4);

		// update color
		switch (widgetStyle) {
		case 0:
			remoteViews.setTextColor(R.id.widget_today_expense_content,
					Color.rgb(232, 20, 20));
			remoteViews.setTextColor(R.id.widget_item1_content,
					Color.rgb(102, 204, 51));
			remoteViews.setTextColor(R.id.widget_item2_content,
					Color.rgb(232, 20, 20));
			remoteViews.setTextColor(R.id.widget_item3_content,
					Color.rgb(15, 150, 240));
			break;
		case 1:
			remoteViews.setTextColor(R.id.widget_item1_content,
					Color.rgb(102, 204, 51));
			remoteViews.setTextColor(R.id.widget_item2_content, Color.RED);
			remoteViews.setTextColor(R.id.widget_item3_content,
					Color.rgb(15, 150, 240));
			break;
		case 2:
			remoteViews.setTextColor(R.id.widget_item1_content,
					Color.rgb(102, 204, 51));
			remoteViews.setTextColor(R.id.widget_item2_content, Color.RED);
			remoteViews.setTextColor(R.id.widget_item3_content,
					Color.rgb(15, 150, 240));
			break;
		default:
			break;
		}
		appWidgetManager.updateAppWidget(componentName, remoteViews);
	}

	// display page three of the widget
	private void showPageThree(Context context) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putInt("focusInTab", 3).commit();

		// get data
		Calendar nowDate = Calendar.getInstance();
		String currentDate = MoneyUtils.formatYyyyMmdd(nowDate);

		DatabaseManager manager = DatabaseManager.getInstance();
		String ex1 = manager.sumExpenseOnDateRange(currentDate, includeIncome, includeExpense);
		String ex2 = manager.sumExpenseForPeriod(currentDate, includeIncome, includeExpense);

		// budget
		String budget = sharedPreferences.getString("totalExpenseBudget",
				"nil");

		// update battery
		remoteViews.setInt(R.id.widget_battery, "setVisibility", View.VISIBLE);

		// update tabs
		remoteViews.setInt(R.id.widget_tab_one, "setBackgroundResource",
				unfocusTabDrawable);
		remoteViews.setInt(R.id.widget_tab_two, "setBackgroundResource",
				unfocusTabDrawable);
		remoteViews.setInt(R.id.widget_tab_three, "setBackgroundResource",
				focusTabDrawable);

		// update labels
		remoteViews.setTextViewText(R.id.widget_item1_label, labelsPageThree[0]);
		remoteViews.setTextViewText(R.id.widget_item2_label, labelsPageThree[1]);
		remoteViews.setTextViewText(R.id.widget_item3_label, labelsPageThree[2]);

		remoteViews.setTextViewText(R.id.widget_today_expense_content,
				currencySymbol + ex1);

		// budget section
		if (budget != null && !budget.equals("nil") && !budget.equals("0")) {

			// only display budget if budget is set
			remoteViews.setTextViewText(R.id.widget_item1_content,
					currencySymbol + budget);
			remoteViews.setTextViewText(R.id.widget_item2_content,
					currencySymbol + ex2);
			// calculating remaining
			String remaining = MoneyUtils.subtractDecimal(budget, String.valueOf(ex2));
			remoteViews.setTextViewText(R.id.widget_item3_content,
					currencySymbol + remaining);

			// update battery based on remaining quota
			String quota = MoneyUtils.subtractDecimal("1", MoneyUtils.divideFormatted(ex2, budget));

			// Thresholds are tested from high to low and the first comparison returning 1 wins, so
			// 0.7 picks battery60. A quota of 0.15 or lower, including a negative one when
			// overspent, falls through to battery0.
			if (MoneyUtils.compareDecimal(quota, "0.95") == 1) {
				remoteViews.setImageViewResource(R.id.widget_battery,
						R.drawable.battery100);
			} else if (MoneyUtils.compareDecimal(quota, "0.8") == 1) {
				remoteViews.setImageViewResource(R.id.widget_battery,
						R.drawable.battery80);
			} else if (MoneyUtils.compareDecimal(quota, "0.6") == 1) {
				remoteViews.setImageViewResource(R.id.widget_battery,
						R.drawable.battery60);
			} else if (MoneyUtils.compareDecimal(quota, "0.4") == 1) {
				remoteViews.setImageViewResource(R.id.widget_battery,
						R.drawable.battery40);
			} else if (MoneyUtils.compareDecimal(quota, "0.15") == 1) {
				remoteViews.setImageViewResource(R.id.widget_battery,
						R.drawable.battery20);
			} else {
				remoteViews.setImageViewResource(R.id.widget_battery,
						R.drawable.battery0);
			}
		}
		// nil
		else {
			// if budget is not set
			remoteViews
					.setTextViewText(
							R.id.widget_item1_content,
							context.getResources().getString(
									R.string.summaryPage_remind_set_budget));
			remoteViews.setTextViewText(R.id.widget_item2_content,
					currencySymbol + ex2);
			remoteViews
					.setTextViewText(
							R.id.widget_item3_content,
							context.getResources().getString(
									R.string.summaryPage_no_record));
			// set battery
			remoteViews.setImageViewResource(R.id.widget_battery,
					R.drawable.battery0);
		}

		// update colors
		switch (widgetStyle) {
		// Same colour scheme as page two; only style 0 recolours the today-expense content.
		case 0:
			remoteViews.setTextColor(R.id.widget_today_expense_content,
					Color.rgb(232, 20, 20));
			remoteViews.setTextColor(R.id.widget_item1_content,
					Color.rgb(102, 204, 51));
			remoteViews.setTextColor(R.id.widget_item2_content,
					Color.rgb(232, 20, 20));
			remoteViews.setTextColor(R.id.widget_item3_content,
					Color.rgb(15, 150, 240));
			break;
		case 1:
			remoteViews.setTextColor(R.id.widget_item1_content,
					Color.rgb(102, 204, 51));
			remoteViews.setTextColor(R.id.widget_item2_content, Color.RED);
			remoteViews.setTextColor(R.id.widget_item3_content,
					Color.rgb(15, 150, 240));
			break;
		case 2:
			remoteViews.setTextColor(R.id.widget_item1_content,
					Color.rgb(102, 204, 51));
			remoteViews.setTextColor(R.id.widget_item2_content, Color.RED);
			remoteViews.setTextColor(R.id.widget_item3_content,
					Color.rgb(15, 150, 240));
			break;
		default:
			break;
		}

		// Pushes the accumulated views to every placed instance of this provider.
		appWidgetManager.updateAppWidget(componentName, remoteViews);

	}

}
