/*
 * Lets the user set an expense budget through a popup calculator and shows the yearly, daily and
 * weekly amounts derived from it. It also manages the alert and per-category detail switches, and
 * offers static helpers that compare spending with budgets and raise reminder dialogs. The static
 * fields total, spent and prefs are shared between the activity and those helpers: onCreate fills
 * total and prefs, the calculator's equals step rewrites total, and setSpent supplies spent, so
 * showModifyDialog and calcPercentOfBudget need them set first. Alert state for each budget key
 * lives in default shared preferences under the key plus "_ALERT", as "year_month_remainder".
 * recordAlertSent resets that state to the configured threshold for the current month, and
 * triggerBudgetAlert reads, tests and advances it.
 */
package com.jaldavel.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.math.BigDecimal;
import java.util.Calendar;

import unnamed.Toaster;
import unnamed.AdHelper;
import unnamed.AnalyticsHelper;
import unnamed.BudgetSettingOkListener;
import unnamed.DetailCheckChangeListener;
import unnamed.WarningCheckChangeListener;
import unnamed.BudgetItemClickListener;
import unnamed.ModifyCancelListener;
import unnamed.ModifyOkListener;
import unnamed.BudgetDetailAdapter;
import unnamed.BudgetDetailCallback;
import unnamed.BudgetDialogViews;
import unnamed.PercentThresholdClickListener;
import unnamed.ModifySeekBarListener;
import unnamed.ModifyButtonClickListener;
import unnamed.AlertDismissListener;
import unnamed.PercentSeekBarListener;
import unnamed.SettingCancelListener;
import unnamed.ButtonStyler;
import unnamed.BudgetPeriod;
import unnamed.AppUtils;
import unnamed.CategoryBudget;
import unnamed.DatabaseManager;
import unnamed.BudgetRecord;

/**
 * Activity whose calculator keeps its state in key, operand, operator, number, needOperand and
 * ptRepeat, and rewrites budget_input with operand + operator + number after every key press.
 */
@SuppressWarnings({ "deprecation" })
public class BudgetManagement extends ActionBarActivity {
	private Button budget_input;
	private Button yearlyBudget;
	private Button weeklyBudget;
	private Button dailyBudget;
	private CheckBox budget_alert;
	private CheckBox budget_detail;
	private ListView budget_detail_list;

	private LinearLayout calculatorLayout;
	private LinearLayout budgetDetail;

	// Calculator popup; while it is showing, both Back and clickToCalculater commit its value
	// rather than simply closing it.
	private PopupWindow popupWindow;
	private Animation slide_show_anim;
	private Animation slide_hide_anim;
	private Vibrator vibrator;
	private BudgetDetailAdapter detailAdapter;

	// Spending figure written through setSpent and used by showModifyDialog to work out the room
	// left for one category; being static, one value serves every instance.
	private static String spent;
	// Current total budget as a decimal string, loaded in onCreate from the database ("0" when no
	// record exists) and replaced when the calculator commits; calcPercentOfBudget and
	// showModifyDialog divide by it.
	private static String total;
	private String key = "";
	// Left-hand value accumulated so far; empty while no operator is pending.
	private String operand = "";
	// Pending operator symbol: "+", "-", "x", "/" or empty.
	private String operator = "";
	// Digits currently being typed; "0" means nothing typed yet, so the next digit replaces it
	// instead of being appended.
	private String number = "0";
	// True right after an operator key, so a second operator only replaces the pending one instead
	// of computing with an empty number.
	private boolean needOperand = false;

	// True when number already holds a decimal point, which makes further "." presses do nothing.
	private boolean ptRepeat = false;

	// Default shared preferences, assigned only in onCreate; as a static field it stays null until
	// an instance has been created.
	private static SharedPreferences prefs;
	private AdHelper reminder;

	public static BudgetDetailAdapter getDetailAdapter(BudgetManagement management) {
		return management.detailAdapter;
	}

	public static CheckBox getBudgetAlert(BudgetManagement management) {
		return management.budget_alert;
	}

	public static String getTotal() {
		return total;
	}

	public static void setSpent(String spent) {
		BudgetManagement.spent = spent;
	}

	public static SharedPreferences getPrefs() {
		return prefs;
	}

	// Wires up the views, fills the category detail list for the current budget period, builds the
	// calculator popup, loads the stored total and the switch settings, then shows the total and
	// its derived amounts.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.budget_management);

		AppUtils.initActivity(this);

		String title = getResources().getString(R.string.budget_title);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setTitle(title);
		bar.setIcon(R.drawable.battery100);

		budget_input = (Button) findViewById(R.id.budget_input);
		yearlyBudget = (Button) findViewById(R.id.yearly_budget);
		weeklyBudget = (Button) findViewById(R.id.weekly_budget);
		dailyBudget = (Button) findViewById(R.id.daily_budget);
		budget_alert = (CheckBox) findViewById(R.id.budget_warning);
		budget_detail = (CheckBox) findViewById(R.id.budget_detail_budget);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		budget_detail_list = (ListView) findViewById(R.id.budget_detail_list);
		calculatorLayout = (LinearLayout) findViewById(R.id.calculatorLayout);
		budgetDetail = (LinearLayout) findViewById(R.id.budget_detail_layout);
		Calendar calendar = Calendar.getInstance();
		String thisMonth = AppUtils.formatDate(calendar).substring(0, 6);
		int today = AppUtils.parseInt(AppUtils.formatDate(calendar));
		// The budget period containing today bounds which spending the detail list covers.
		BudgetPeriod period = AppUtils.getBudgetPeriod(today, this);
		String min = period.start;
		String max = period.end;

		detailAdapter = new BudgetDetailAdapter(this, min, max);

		budget_detail_list.setAdapter(detailAdapter);
		registerForContextMenu(budget_detail_list);
		budget_detail_list
				.setOnItemClickListener(new BudgetItemClickListener(this));

		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflate.inflate(AppUtils.getCalculatorLayout(getBaseContext()), null, false);

		// Measuring with an unspecified spec gives the calculator layout its natural size, which
		// the popup then takes as its fixed width and height.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int viewWidth = view.getMeasuredWidth();
		int viewHeight = view.getMeasuredHeight();

		popupWindow = new PopupWindow(view, viewWidth, viewHeight, false);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
		popupWindow.update();

		slide_show_anim = AnimationUtils.loadAnimation(this, R.anim.popup_show);
		slide_hide_anim = AnimationUtils.loadAnimation(this, R.anim.popup_hide);

		vibrator = (Vibrator) getApplication().getSystemService(
				Context.VIBRATOR_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The stored total budget seeds both the input button and the calculator's current number.
		BudgetRecord record = DatabaseManager.getInstance().getBudget(
				"totalExpenseBudget");
		if (record == null) {
			total = "0";
		} else {
			total = record.value;
		}

		budget_input.setText(total);

		// get threshold
		String preMessage = getResources().getText(R.string.setting_budget_alert)
				.toString();
		// The threshold percentage defaults to 50 and is cut to an int for the label's format
		// argument, so 72.5 shows as 72.
		float fRun = prefs.getFloat("BUDGET_THRESHOLD_KEY", 50.0F);
		budget_alert.setText(String.format(preMessage, (int) fRun));

		updateBudgetButtons(total);

		// Starting the calculator from the saved total lets the user edit it rather than retype
		// it; unless the total is "0", a digit press appends to it.
		number = total;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		boolean isChecked = preferences.getBoolean("lowAlertKey", false);
		boolean isChecked2 = preferences.getBoolean("budgetDetailKey", false);
		// Checked states are restored before the listeners are attached below, so restoring them
		// does not fire those listeners.
		budget_alert.setChecked(isChecked);
		findViewById(R.id.view_detail_budget).setEnabled(isChecked2);
		budget_detail.setChecked(isChecked2);

		budget_detail
				.setOnCheckedChangeListener(new DetailCheckChangeListener(this,
						preferences));
		budget_alert
				.setOnCheckedChangeListener(new WarningCheckChangeListener(
						this, preferences));

		// Each calculator key in the popup gets the shared button style.
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_0));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_1));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_2));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_3));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_4));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_5));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_6));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_7));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_8));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_9));
		ButtonStyler.applyStyle(popupWindow.getContentView()
				.findViewById(R.id.button_dot));
		ButtonStyler
				.applyStyle(popupWindow.getContentView().findViewById(R.id.button_add));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(
				R.id.button_minus));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(
				R.id.button_multiply));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(
				R.id.button_divide));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_del));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_ac));
		ButtonStyler.applyStyle(popupWindow.getContentView().findViewById(R.id.button_ok));

		// The helper is loaded here and follows the activity's lifecycle through onResume, onPause
		// and onDestroy.
		reminder = new AdHelper(this);
		reminder.load();
	}

	// The action bar's home button behaves like Back; every other item goes to the superclass.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		if (reminder != null) {
			reminder.destroy();
		}
		super.onDestroy();
	}

	// Back closes the topmost layer first: an open calculator is committed as if "=" were pressed,
	// otherwise a visible detail panel slides away; only when neither is showing does the default
	// handling run.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (popupWindow.isShowing()) {
				clickToCalculater(null);
				return true;
			} else if (budgetDetail.getVisibility() == View.VISIBLE) {
				budgetDetail.startAnimation(slide_hide_anim);
				budgetDetail.setVisibility(View.GONE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onModify(View v) {
	}

	public void showDetailLayout(View v) {
		AppUtils.logEvent(this, AppUtils.EVENT_CATEGORY_BUDGET, "category budget setting");

		budgetDetail.setVisibility(View.VISIBLE);
		budgetDetail.startAnimation(slide_show_anim);
	}

	// Opens a dialog with a seek bar for the alert threshold, where a stored value outside 1 to
	// 100 is shown as 50. The label beside it shows that share of total as money, so 80% of a
	// total of 1000 reads 800; the OK listener receives that label and the preferences.
	public void showPercentSetting(View v) {
		AppUtils.logEvent(this, AppUtils.EVENT_CATEGORY_BUDGET, "percent setting");

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		double fRun = preferences.getFloat("BUDGET_THRESHOLD_KEY", 50.0F);
		if (fRun < 1 || fRun > 100) {
			fRun = 50.0;
		}
		RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(
				this).inflate(R.layout.budget_percent, null);
		BudgetDialogViews views = new BudgetDialogViews();
		views.percent = (TextView) relativeLayout.findViewById(R.id.percent);
		views.label = (TextView) relativeLayout.findViewById(R.id.threshold);
		views.seekBar = (SeekBar) relativeLayout.findViewById(R.id.seekbar);

		TextView dThreshold = views.label;
		TextView dPercent = views.percent;
		SeekBar dSeekbar = views.seekBar;

		ButtonStyler.applyStyle(views.label);
		dThreshold.setOnClickListener(new PercentThresholdClickListener(this,
				dThreshold, dSeekbar, dPercent));

		// Text and bar both start at the whole-number part of the threshold.
		dPercent.setText((int) fRun + "%");
		dSeekbar.setProgress((int) fRun);
		// the threshold as an amount of the total budget
		dThreshold.setText(AppUtils.formatCurrency(AppUtils.multiply(
				AppUtils.divide(fRun + "", "100"), total)));
		dSeekbar.setOnSeekBarChangeListener(new PercentSeekBarListener(this,
				dPercent, dThreshold));

		new AlertDialog.Builder(this)
				.setTitle(R.string.setting)
				.setView(relativeLayout)
				.setNegativeButton(R.string.CANCEL,
						new SettingCancelListener(this))
				.setPositiveButton(
						R.string.OK,
						new BudgetSettingOkListener(this, dThreshold,
								preferences)).show();
	}

	// Toggles the calculator. When it is open, the OK button is retagged "operator=" and fed to
	// clicked, which evaluates any pending operation, saves the result as the total and dismisses
	// the popup; when it is closed, it is shown at the bottom of the main view.
	public void clickToCalculater(View v) {
		if (popupWindow.isShowing()) {
			Button button = (Button) findViewById(R.id.button_ok);
			button.setTag("operator=");
			clicked(button);
		} else {
			popupWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM,
					0, 0);
		}
	}

	// Treats baseBudget as one month: the yearly figure is twelve times it, the daily figure is
	// the yearly one over 365, and the weekly figure is seven daily ones. For 3000 this gives
	// 36000, about 98.63 and about 690.41; weekly is built from the daily value, so it carries
	// whatever rounding divide applied.
	private void updateBudgetButtons(String baseBudget) {
		String budget = AppUtils.multiply(baseBudget, "12");
		yearlyBudget.setText(AppUtils.formatAmount(budget));

		budget = AppUtils.divide(budget, "365");
		dailyBudget.setText(AppUtils.formatAmount(budget));

		budget = AppUtils.multiply(budget, "7");
		weeklyBudget.setText(AppUtils.formatAmount(budget));
	}

	// Drives the calculator from each key's tag: "numN" appends digit N, "." adds a point once,
	// "operatorX" folds the pending operation into operand and makes X the new one, "ac" clears,
	// and "del" steps back. For 1, 2, +, 3, = the state goes to number "12", then operand "12"
	// with operator "+", then number "3", and "=" adds them to 15, which becomes the saved total.
	public void clicked(View v) {
		if (AppUtils.vibrateEnabled) {
			vibrator.vibrate(20);
		}

		key = (String) v.getTag();
		if (key.contains("num")) {
			// Only the last character of the tag is the digit, so "num7" appends 7.
			key = key.substring(key.length() - 1);
			// A lone "0" is replaced, so leading zeros never build up.
			if (number.equals("0")) {
				number = "";
			}
			number += key;
			needOperand = false;
		} else if (key.equals(".") && !ptRepeat) {
			number += key;
			needOperand = false;
			ptRepeat = true;
		} else if (key.contains("operator")) {
			// With no operand yet, the typed number becomes the left value; when needOperand is
			// true neither branch runs, and the new operator just replaces the old one.
			if (operand.equals("") && !needOperand) {// first time
				operand = number;
			} else if (!operand.equals("") && !needOperand) {
				if (operator.equals("+")) {
					operand = AppUtils.add(operand, number);
				} else if (operator.equals("-")) {
					// A negative difference is reported with a toast and its sign is dropped, so 5
					// - 8 leaves 3 as the operand.
					BigDecimal result = AppUtils.subtractDecimal(operand, number);
					if (result.signum() == -1) {
						Toaster.showToast(
								R.string.budget_remind_negative, this);
						result = result.negate();
					}
					operand = result.toPlainString();
				} else if (operator.equals("x")) {
					operand = AppUtils.multiply(operand, number);
				} else if (operator.equals("/")) {
					operand = AppUtils.divide(operand, number);
				}
			}

			// The operator is the tag's last character, e.g. "+" from "operator+"; number is
			// emptied to collect the right-hand value.
			operator = key.substring(key.length() - 1);
			number = "";
			needOperand = true;
			ptRepeat = false;

			// equals calculate tag
			if (operator.equals("=")) {
				// Equals moves the result into number so it can be edited further, and clears the
				// operand and operator.
				operator = "";
				number = operand;
				operand = "";
				needOperand = false;
				if (number.contains(".")) {
					ptRepeat = true;
				} else {
					ptRepeat = false;
				}

				// Saved to preferences as well as the database because triggerBudgetAlert reads
				// each budget from preferences under its key.
				total = number;
				prefs.edit().putString("totalExpenseBudget", total)
						.commit();
				DatabaseManager.getInstance().saveBudget("totalExpenseBudget",
						total);

				updateBudgetButtons(total);
				// Resetting the total's alert state to the threshold lets the new budget raise
				// alerts afresh this month.
				recordAlertSent(this, "totalExpenseBudget");

				// dismissed
				calculatorLayout.startAnimation(slide_hide_anim);
				calculatorLayout.setVisibility(View.GONE);
				popupWindow.dismiss();
			}
		} else if (key.equals("ac")) {
			operand = "";
			number = "0";
			operator = "";
			needOperand = false;
			ptRepeat = false;
		} else if (key.equals("del")) {
			if (!number.equals("")) {
				// tract length 1
				if (number.length() == 1) {
					if (!operator.equals("")) {
						number = "";
					} else {
						number = "0";
					}
				} else {
					number = number.substring(0, number.length() - 1);
				}
				// check point
				if (number.contains(".")) {
					ptRepeat = true;
				} else {
					ptRepeat = false;
				}
			} else if (!operator.equals("")) {// operator has operation
				operator = "";
				needOperand = false;
				number = operand;
				operand = "";
				if (number.contains(".")) {
					ptRepeat = true;
				} else {
					ptRepeat = false;
				}
			} else {// number is null tract operand
				// With neither number nor operator, the operand itself loses its last character,
				// falling back to "0" at length one.
				if (!operand.equals("")) {
					if (operand.length() == 1) {
						operand = "0";
					} else {
						operand = operand.substring(0, operand.length() - 1);
					}
					if (operand.contains(".")) {
						ptRepeat = true;
					} else {
						ptRepeat = false;
					}
				}
			}
		}

		// The display shows the whole expression, e.g. "12+3" mid-calculation or just "15" after
		// equals.
		String conversion = operand + operator + number;

		budget_input.setText(conversion);
		// Every key press sets this flag on MainViewFragment.
		MainViewFragment.needsInitialSync = true;
	}

	// Returns value as a whole percent of the static total, rounded half up for non-negative
	// results by adding 0.5 before truncating: 125 of 1000 gives 12.5 + 0.5, which truncates to
	// 13.
	public static int calcPercentOfBudget(String value) {
		String percentCalc = AppUtils.multiply(value, "100");
		double percent = AppUtils.parseDouble(AppUtils.divide(percentCalc, total)) + 0.5;
		return (int) percent;
	}

	// Preference key under which a category's budget amount is stored; showModifyDialog reads the
	// amount with it, and triggerBudgetAlert appends "_ALERT" to it for the alert state.
	public static String getBudgetDetailKey(CategoryBudget budget) {
		return budget.id + "_budgetDetailKey";
	}

	// Opens the dialog for one category's budget, reading prefs and total, so it needs both to be
	// set. The seek bar's far end is total minus spending beyond this category's budget: with
	// total 1000, spent 600 and a category budget of 200 that is 1000 - (600 - 200) = 600, so max
	// is 60 and progress starts at 20. dEditBudget is never added to the layout; it holds the
	// amount, starting at the stored value, and is the same view handed to the seek bar, modify
	// button and OK listeners.
	public static void showModifyDialog(Context context, CategoryBudget budget,
			BudgetDetailCallback callback) {
		RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(
				context).inflate(R.layout.budget_modify_dialog, null);
		BudgetDialogViews views = new BudgetDialogViews();
		views.percent = (TextView) relativeLayout.findViewById(R.id.percent);
		views.label = (TextView) relativeLayout.findViewById(R.id.category);
		views.seekBar = (SeekBar) relativeLayout.findViewById(R.id.seekbar);
		views.modifyButton = (ImageButton) relativeLayout.findViewById(R.id.modify);
		views.budget = (TextView) relativeLayout.findViewById(R.id.budget);
		views.expense = (TextView) relativeLayout.findViewById(R.id.expense);
		views.balance = (TextView) relativeLayout.findViewById(R.id.balance);
		views.battery = (ImageView) relativeLayout.findViewById(R.id.battery);
		views.icon = (ImageView) relativeLayout.findViewById(R.id.icon);
		TextView dBudget = views.budget;
		TextView dBalance = views.balance;
		TextView dCategory = views.label;
		TextView dPercent = views.percent;
		ImageView dBatteryImage = views.battery;
		SeekBar dSeekbar = views.seekBar;

		TextView dEditBudget = new TextView(context);

		String namebudget = getBudgetDetailKey(budget);
		String budgetValue = prefs.getString(namebudget, "0");
		int percent = calcPercentOfBudget(budgetValue);
		String balanceValue = AppUtils.subtract(total,
				AppUtils.subtract(spent, budgetValue));

		String percentString = context.getResources().getText(R.string.budget_percent).toString();
		dPercent.setText(String.format(percentString, percent, total));
		dCategory.setText(budget.name);
		views.icon.setImageBitmap(AppUtils.getCategoryIcon(context, budget.icon));
		views.expense.setText(AppUtils.formatAmount(budget.expense));
		// The category balance is its own budget minus its own expense, and the battery icon uses
		// that balance as a fraction of the budget.
		String balance = AppUtils.subtract(budgetValue, budget.expense);
		views.balance.setText(AppUtils.formatAmount(balance)); // category balance
		views.budget.setText(AppUtils.formatAmount(budgetValue));

		dEditBudget.setText(budgetValue);
		views.battery.setImageResource(MainViewFragment.batteryIconFor(AppUtils.divide(
				balance, budgetValue)));

		// Have the total balance on the far right side of the seek bar
		double max = AppUtils.parseDouble(AppUtils.divide(balanceValue, total));
		// The fraction is scaled to whole percent and truncated, so 0.605 gives a max of 60.
		views.seekBar.setMax((int) (max * 100));
		views.seekBar.setProgress(percent);

		new AlertDialog.Builder(context)
				.setTitle(R.string.modify_category_budget)
				.setView(relativeLayout)
				.setNegativeButton(R.string.CANCEL,
						new ModifyCancelListener(callback))
				.setPositiveButton(R.string.OK,
						new ModifyOkListener(callback, dEditBudget)).show();

		views.seekBar.setOnSeekBarChangeListener(new ModifySeekBarListener(budget,
				context, dPercent, dBudget, dEditBudget, dBalance,
				dBatteryImage));

		views.modifyButton.setOnClickListener(new ModifyButtonClickListener(dEditBudget,
				context, dSeekbar, budget, dPercent, dBudget, dBalance,
				dBatteryImage));
	}

	// checks the total and category budgets for an expense on the given date
	public static void checkBudgetAlerts(Context context, DatabaseManager db,
			String category, String date) {
		Calendar today = Calendar.getInstance();
		String thisMonth = AppUtils.getToday();
		int today_int = AppUtils.parseInt(thisMonth);
		BudgetPeriod period = AppUtils.getBudgetPeriod(today_int, context);
		String min = period.start;
		String max = period.end;

		// An expense dated outside the current budget period cannot affect it, so nothing is
		// checked; the bounds are inclusive and compared as integers.
		int itemDay_int = AppUtils.parseInt(date);
		if (itemDay_int < AppUtils.parseInt(min)
				|| itemDay_int > AppUtils.parseInt(max)) {
			return;
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean isChecked = prefs.getBoolean("lowAlertKey", false);
		boolean isChecked2 = prefs.getBoolean("budgetDetailKey", false);

		// With the alert switch off nothing is checked; the category check additionally needs the
		// detail switch.
		if (!isChecked) {
			return;
		}

		// check overall budget
		String totalBudget = context.getResources().getText(R.string.total_budget).toString();
		// The total expense is fetched with today's formatted date and tested against the total
		// budget, with a dialog allowed.
		String totalExpenseBudget = db.getTotalExpense(
				AppUtils.formatDate(Calendar.getInstance()), true,
				false);
		triggerBudgetAlert(context, "totalExpenseBudget",
				totalExpenseBudget, totalBudget, true);

		if (isChecked2) {
			// detail budget
			CategoryBudget budget = db.getCategorySummary(category,
					min, max, true, false);
			String v = budget.expense;
			// A category whose expense is not above 0.0001 is skipped.
			if (AppUtils.compare(v, "0.0001") > 0) {
				String budgetString = context.getResources().getText(R.string.budget).toString();
				triggerBudgetAlert(context, getBudgetDetailKey(budget), v,
						category + " " + budgetString, true);
			}
		}
	}

	// Alert state key, e.g. "totalExpenseBudget_ALERT".
	private static String getAlertKey(String key) {
		return key + "_ALERT";
	}

	// Resets the alert state of one category and of the total, then re-evaluates the category with
	// showAlert false, so no dialog appears, but a crossed threshold still stores the advanced
	// alert state. Spending comes from the category summary, while the key comes from the budget
	// looked up by that summary's name.
	public static void refreshCategoryBudget(Context context, String title) {
		String thisMonth = AppUtils.getToday();
		int today_int = AppUtils.parseInt(thisMonth);
		BudgetPeriod period = AppUtils.getBudgetPeriod(today_int, context);
		String min = period.start;
		String max = period.end;

		DatabaseManager db = DatabaseManager.getInstance();
		CategoryBudget budget = db.getCategorySummary(title, min, max, true, false);

		// reset the alert state of this category and of the total budget
		recordAlertSent(context, BudgetManagement.getBudgetDetailKey(budget));
		recordAlertSent(context, "totalExpenseBudget");

		String v = budget.expense;
		CategoryBudget budget2 = db.getCategoryBudget(budget.name, min, max, true, false);
		triggerBudgetAlert(context, getBudgetDetailKey(budget2), v, "", false);
	}

	// Resets the alert state of every category in the current period's summaries and of the total,
	// without testing any of them.
	public static void refreshAllBudgets(Context context) {
		Calendar calendar = Calendar.getInstance();
		String thisMonth = AppUtils.formatDate(calendar);
		int today_int = AppUtils.parseInt(thisMonth);
		BudgetPeriod period = AppUtils.getBudgetPeriod(today_int, context);
		String min = period.start;
		String max = period.end;

		CategoryBudget[] allBudgets = DatabaseManager.getInstance()
				.getCategorySummaries(min, max, false, true);
		for (int i = 0; i < allBudgets.length; i++) {
			recordAlertSent(context, getBudgetDetailKey(allBudgets[i]));
		}
		recordAlertSent(context, "totalExpenseBudget");
	}

	// Public entry point to recordAlertSent.
	public static void markAlertSent(Context context, String key) {
		recordAlertSent(context, key);
	}

	// Writes the current year, month and 100 minus the threshold as the key's alert state, so its
	// next test uses the plain threshold. With a threshold of 80 the stored remainder is 20.0; a
	// threshold of 100 yields 0, which falls outside 1 to 100 and becomes 50. The month is
	// Calendar's zero-based value, matching what triggerBudgetAlert compares.
	private static void recordAlertSent(Context context, String key) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		double fRun = 100.0F - preferences.getFloat("BUDGET_THRESHOLD_KEY",
				50.0F);
		if (fRun < 1 || fRun > 100) {
			fRun = 50.0;
		}
		String alertKey = getAlertKey(key);
		String val = Calendar.getInstance().get(Calendar.YEAR) + "_"
				+ Calendar.getInstance().get(Calendar.MONTH) + "_" + fRun;
		preferences.edit().putString(alertKey, val).commit();
	}

	// Decides whether spent has used enough of the budget stored in preferences under key, and
	// returns whether it alerted. It alerts when that budget is positive and the remaining
	// fraction 1 - spent/budget is at or below the key's stored remainder, which falls back to the
	// threshold-derived fRun when no state exists or it was saved in another month. With a
	// threshold of 80, budget 1000 and spent 850, the remaining 0.15 is at most 0.20, so it
	// alerts.
	private static boolean triggerBudgetAlert(Context caller, String key,
			String spent, String title, boolean showAlert) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(caller);
		double fRun = 100.0F - preferences.getFloat("BUDGET_THRESHOLD_KEY",
				50.0F);
		if (fRun < 1 || fRun > 100) {
			fRun = 50.0;
		}
		String alertKey = getAlertKey(key);
		String lastOccurance = preferences.getString(alertKey,
				Calendar.getInstance().get(Calendar.YEAR) + "_"
						+ Calendar.getInstance().get(Calendar.MONTH) + "_"
						+ fRun);
		// Splits on "_" into year, month and remainder, the layout written by recordAlertSent and
		// at the end of this method.
		String[] split = lastOccurance.split("_");

		int year = AppUtils.parseInt(split[0]);
		int month = AppUtils.parseInt(split[1]);
		double remainder = AppUtils.parseDouble(split[2]);

		// a value stored in another month falls back to the threshold
		Calendar calendar = Calendar.getInstance();
		if (calendar.get(Calendar.YEAR) != year
				|| calendar.get(Calendar.MONTH) != month) {
			remainder = fRun;
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
		}
		// A negative stored remainder disables further alerts for this key until the month
		// changes.
		if (remainder < 0) {
			return false;
		}

		// This local total is the budget stored for key, not the static total.
		String total = PreferenceManager.getDefaultSharedPreferences(caller).getString(
				key, "0");
		boolean needsAlert = AppUtils.compare(total, "0") > 0
				&& AppUtils.compare(
						AppUtils.subtract("1", AppUtils.divide(spent, total)),
						AppUtils.divide(String.valueOf(remainder), "100")) <= 0;
		if (needsAlert) {
			// percent is the remaining share rounded up to a multiple of ten and clamped at 0:
			// spent 850 of 1000 gives (10 - 8) * 10 = 20, so percentLeft in the message is 80, and
			// spending 1200 gives 0.
			int percent = (10 - (int) (AppUtils.parseDouble(AppUtils.divide(spent,
					total)) * 10)) * 10;
			if (percent < 0) {
				percent = 0;
			}
			if (showAlert) {
				AlertDialog dialog = new AlertDialog.Builder(caller).create();
				dialog.setTitle(caller.getResources().getText(
						R.string.mainView_reminder_title));
				int percentLeft = 100 - percent;
				String stringToFormat = caller.getResources().getText(R.string.budget_alert).toString();
				dialog.setMessage(String.format(stringToFormat, percentLeft,
						title));
				dialog.setButton(caller.getResources().getText(R.string.OK).toString(),
						new AlertDismissListener());
				dialog.show();
			}

			// The stored remainder becomes percent minus MainViewFragment.defaultPageCount, so
			// later tests this month compare against that value instead of the threshold.
			String val = String
					.valueOf(year)
					+ "_"
					+ month
					+ "_"
					+ (percent - MainViewFragment.defaultPageCount);
			preferences.edit().putString(alertKey, val).commit();
			return true;
		} else {
			return false;
		}
	}

	// The SCREEN_ORIENTATION_KEY setting, true by default, lets the screen follow the sensor;
	// false requests SCREEN_ORIENTATION_NOSENSOR.
	@Override
	protected void onResume() {
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		boolean isLandscape = preference.getBoolean(
				"SCREEN_ORIENTATION_KEY", true);
		if (isLandscape) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}

		if (reminder != null) {
			reminder.resume();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		if (reminder != null) {
			reminder.pause();
		}
		super.onPause();
	}

	// Analytics sessions and EasyTracker tracking start here and end in onStop.
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.startSession(this, "YOUR_ANALYTICS_API_KEY");
		AnalyticsHelper.logEvent(this.getClass().getSimpleName() + "_"
				+ AppUtils.versionName);
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsHelper.endSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}
}
