/*
 * Lets the user set a total expense budget with a popup calculator keypad, shows three totals
 * derived from it, and can list per-category budgets with spending, balance and a progress bar. It
 * also sets a low-budget alert threshold and runs the static alert checks. Budgets live in the
 * default SharedPreferences and are mirrored through DatabaseManager.savePref2. The static fields
 * prefs, totalBudget and allocatedBudget are shared with the static helpers percentOf and
 * showModifyDialog, so onCreate must assign them before any dialog or list row uses them. The
 * alert path runs checkAlerts → maybeShowAlert → isOverThreshold, with a per-key
 * "year_month_percent" state that saveAlertState writes and maybeShowAlert steps down after each
 * alert.
 */
package com.jaldavel.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.math.BigDecimal;
import java.util.Calendar;

import unnamed.AdManager;
import unnamed.DatabaseManager;
import unnamed.DatabaseManager.TextTriple;
import unnamed.AppUtils;
import unnamed.AppUtils.InputCallback;
import unnamed.CalculatorDialog;
import unnamed.DatePeriods;
import unnamed.InvoiceRecord;
import unnamed.MoneyUtils;
import unnamed.MoneyUtils.DateRange;
import unnamed.NumberFormatter;
import unnamed.RecordSyncDb;
import unnamed.Toaster;
import unnamed.TouchEffects;

/**
 * Suppresses deprecation warnings for framework calls used below, such as
 * android.preference.PreferenceManager and the AlertDialog.setButton(CharSequence, listener)
 * overload.
 */
@SuppressWarnings("deprecation")
public class BudgetManagementActivity extends AppCompatActivity {
	/**
	 * Result callback for showModifyDialog: onOK receives the chosen category budget as a plain
	 * decimal string, and onCancel runs when the dialog's negative button is pressed.
	 */
	public interface ModifyCallback {
		void onOK(final String value);
		void onCancel();
	}
	/**
	 * Static so the static showModifyDialog and DetailAdapter.getView can read category budgets;
	 * it stays null until onCreate assigns it.
	 */
	private static SharedPreferences prefs;
	/**
	 * Plain decimal string holding the total budget.
	 */
	private static String totalBudget;
	/**
	 * Sum of all category budgets, recomputed by sumBudgets on each list item click just before
	 * showModifyDialog reads it to work out how much of the total is still free.
	 */
	private static String allocatedBudget;
	private ListView detailList;
	private DetailAdapter detailAdapter;
	private LinearLayout calculatorLayout;
	private LinearLayout detailLayout;
	private PopupWindow calculatorPopup;
	private Animation showAnimation;
	private Animation hideAnimation;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Built from the database and totalBudget; its three totals fill the yearly, daily and weekly
	 * buttons, and setBaseDate re-feeds it when a new total is committed.
	 */
	private DatePeriods budgetSummary;
	private Button budgetInput, yearlyBudget, dailyBudget, weeklyBudget;
	private CheckBox warningCheckBox, detailCheckBox;
	private Vibrator vi;
	/**
	 * Keypad state: currentInput is the operand being typed, pendingValue the left operand,
	 * pendingOperator a single character (+, -, x, /) or empty, and currentTag the tag of the last
	 * pressed key.
	 */
	private String currentTag = "", pendingValue = "", currentInput = "0",
			pendingOperator = "";
	/**
	 * operatorPending is true right after an operator key with no digit typed since, so a second
	 * operator only replaces the first instead of computing; decimalEntered stops a second '.'
	 * from being added to the current operand.
	 */
	boolean operatorPending = false, decimalEntered = false,
			resultShown = false;
		/**
		 * Created in initHelper at the end of onCreate; the lifecycle methods check it for null
		 * before forwarding to it.
		 */
		AdManager budgetTracker;
	@SuppressWarnings("unused")
	public void onModify(View v) {
	}
	// Animation part
	public void showDetailLayout(View v) {
		AppUtils.trackEvent(this, MoneyUtils.pressAction, "category budget setting");
		detailLayout.setVisibility(View.VISIBLE);
		detailLayout.startAnimation(showAnimation);
	}
	/**
	 * Dialog in which the alert threshold is set either by dragging the seekbar (percent) or by
	 * typing an amount in the calculator; both paths keep the percent label, the amount label and
	 * thresholdAmount in step, and OK stores a percent recomputed from the amount.
	 */
	public void showPercentSetting(View v){
		AppUtils.trackEvent(this, MoneyUtils.pressAction, "percent setting");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The stored threshold defaults to 50, and anything outside 1..100 falls back to 50 before
		// it is shown.
		double percent = prefs.getFloat("BUDGET_THRESHOLD_KEY", 50);
		if (percent  < 1 || percent > 100) {percent = 50;}
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.budget_percent, null);
		final ViewHolder holder = new ViewHolder();
		holder.percentText = (TextView) layout.findViewById(R.id.percent);
		holder.categoryText = (TextView) layout.findViewById(R.id.threshold);
		holder.seekBar = (SeekBar) layout.findViewById(R.id.seekbar);
		final TextView percentText = holder.percentText;
		final TextView thresholdText = holder.categoryText;
		// One-element array so that the anonymous listeners below can all update the same amount
		// from inside their callbacks.
		final String[] thresholdAmount = new String[1];
		final SeekBar seekBar = holder.seekBar;
		TouchEffects.attachDimTouch(holder.categoryText);
		thresholdText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				InputCallback c = new InputCallback() {
					@Override
					public boolean onOK(String finalResult) {
						// Clamps the typed amount to the range 0..totalBudget before it becomes a
						// percent, e.g. with a total of 1000, an input of 1500 becomes 1000 (100%)
						// and -20 becomes 0.
						if (MoneyUtils.compareDecimal(finalResult, totalBudget) >= 0) {
							finalResult = totalBudget;
						}
						if (MoneyUtils.compareDecimal("0", finalResult) >= 0) {
							finalResult = "0";}
						// Multiplying the amount by 100 first gives a percent, e.g. 250 × 100 /
						// 1000 = 25%.
						int percent = (int)MoneyUtils.parseDoubleSafe(MoneyUtils.divideToPlain(MoneyUtils.multiplyPlain(finalResult, "100"), totalBudget));
						seekBar.setProgress(percent);
						percentText.setText(percent + "%");
						thresholdAmount[0] = finalResult;
						thresholdText.setText(MoneyUtils.formatAmount(finalResult));
						return true;
					}
					@Override
					public void onCancel() {			
					}
				};
				// The calculator starts from the amount currently shown in the label, passed
				// through formatAmount, and returns its result through c.onOK.
				String formatted = (String)thresholdText.getText();
				@SuppressWarnings("unused")
				final CalculatorDialog budgetDialog = new CalculatorDialog(
						BudgetManagementActivity.this,MoneyUtils.formatAmount(formatted)
						, c);
			}
		});
		// The stored float is truncated for display and for the seekbar, e.g. 33.3 shows as 33%.
		percentText.setText((int) percent + "%");
		holder.seekBar.setProgress((int) percent);
		// Initial amount = percent / 100 × total, e.g. 50 → 0.5 × 1000 = 500.
		thresholdAmount[0] = MoneyUtils.multiplyPlain(MoneyUtils.divideToPlain(percent+"", "100"), totalBudget);
		thresholdText.setText(MoneyUtils.formatAmount(thresholdAmount[0]));
		holder.seekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
						// Touching the thumb without moving it still refreshes both labels from
						// the current position.
						onProgressChanged(bar, 0, false);
					}

					@Override
					public void onProgressChanged(SeekBar bar, int arg1,
							boolean arg2) {
						int percent = bar.getProgress();
						// The percent is turned into a fraction string before multiplying, e.g. 37
						// → "0.37" × 1000 = 370.
						String target = MoneyUtils.multiplyPlain(Double
								.toString(percent / 100.0), totalBudget);
						percentText.setText(percent + "%");
						thresholdAmount[0] = target;
						thresholdText.setText(MoneyUtils.formatAmount(target));
					}
				});
		new AlertDialog.Builder(this)
		.setTitle(R.string.setting).setView(layout)
		.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The saved percent comes from thresholdAmount rather than from
								// the seekbar, so a typed amount is not rounded to a whole percent
								// first; a result below 1 (such as an amount of 0) or above 100 is
								// saved as 50.
								float percent = AppUtils.parseFloatOrZero(MoneyUtils.divideFormatted(MoneyUtils.multiplyPlain(thresholdAmount[0], "100"), totalBudget));
								if (percent < 1 || percent > 100) {
									percent = 50;
								}
								prefs.edit().putFloat("BUDGET_THRESHOLD_KEY", percent).commit();
								// Rewrites the alert state of every category and of the total for
								// this month with the new threshold, so the new value applies
								// straight away instead of from next month.
								resetAllAlerts(BudgetManagementActivity.this);
								String format = getResources().getText(R.string.setting_budget_alert).toString();
								warningCheckBox.setText(String.format(format, (int) (percent)));
							}
						}).show();
	}
	/**
	 * Loads the alert and detail switches from preferences. The listeners are attached only after
	 * setChecked, so setting the initial state neither writes preferences nor opens the detail
	 * panel; later toggles store lowAlertKey and budgetDetailKey, which checkAlerts reads.
	 */
	private void initSettingsChecks() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		boolean lowSetting = prefs.getBoolean("lowAlertKey", false);
		boolean detailBudgetSetting = prefs.getBoolean("budgetDetailKey", false);
		warningCheckBox.setChecked(lowSetting);
		findViewById(R.id.view_detail_budget).setEnabled(detailBudgetSetting);
		detailCheckBox.setChecked(detailBudgetSetting);
		// Checking the box opens the category panel and enables the view_detail_budget control;
		// unchecking only disables that control and leaves the panel as it is.
		detailCheckBox
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton button,
					boolean isChecked) {
				prefs.edit().putBoolean("budgetDetailKey", isChecked).commit();
				if(isChecked){
					showDetailLayout(null);
					findViewById(R.id.view_detail_budget).setEnabled(true);
				}else{
					findViewById(R.id.view_detail_budget).setEnabled(false);
				}
			}
		});
		warningCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean isChecked) {
						prefs.edit().putBoolean("lowAlertKey", isChecked)
								.commit();
					}
				});
	}

	/**
	 * View lookups shared by the list rows, the modify dialog and the percent dialog; each user
	 * fills only the fields its layout has.
	 */
	static final class ViewHolder {
		ImageView categoryIcon;
		TextView percentText;
		TextView categoryText;
		TextView budgetText;
		TextView balanceText;
		TextView expenseText;
		ImageView batteryIcon;
		ProgressBar progressBar;
		SeekBar seekBar;
		ImageButton modifyButton;
	}

	/**
	 * Lists the category summaries for the current month range; each row's budget is read from
	 * preferences under budgetDetailKey(item) and defaults to "0".
	 */
	static class DetailAdapter extends BaseAdapter {
		final int maxPercent=100;
		private LayoutInflater inflater;
		Context context;
		InvoiceRecord[] items;

		public DetailAdapter(Context context, String startDate, String endDate) {
			inflater = LayoutInflater.from(context);
			this.context = context;

			DatabaseManager sm = DatabaseManager.getInstance();
			items = sm.getCategorySummaries(startDate, endDate, false, true);
			PreferenceManager.getDefaultSharedPreferences(context);

		}

		/**
		 * Adds each listed category's stored budget, counting missing keys as "0", e.g. 200 + 300
		 * + missing = 500; it returns "0" when there are no categories.
		 */
		public String sumBudgets() {
			String sum = "0";
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			for (int i = 0; i < items.length; ++i) {
				sum = MoneyUtils.addDecimal(
						sum,
						prefs.getString(MoneyUtils.budgetDetailKey(items[i]), "0"));
			}
			return sum;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int pos) {
			return items[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final InvoiceRecord item;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.list_item_budget_detail, null);
				holder = new ViewHolder();
				holder.categoryText = (TextView) convertView
						.findViewById(R.id.category);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.seekbar);
				holder.budgetText = (TextView) convertView
						.findViewById(R.id.budget);
				holder.expenseText = (TextView) convertView
						.findViewById(R.id.expense);
				holder.balanceText = (TextView) convertView
						.findViewById(R.id.balance);
				holder.batteryIcon = (ImageView) convertView
						.findViewById(R.id.battery);
				holder.categoryIcon = (ImageView) convertView
						.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			item = (InvoiceRecord) getItem(pos);
			// Reads the activity's static prefs, which onCreate assigns after setupDetailList but
			// before the list is first laid out and rows are requested.
			final String budget = prefs.getString(MoneyUtils.budgetDetailKey(item), "0");
			// Share of the total budget as a rounded whole percent, used as the row's progress.
			int percent = percentOf(budget);
			holder.categoryText.setText(item.getTitle());
			holder.categoryIcon.setImageBitmap(MoneyUtils.loadAssetBitmap(context, item.getDescription()));	
			final SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
			// getCode() of a summary is used as that category's spending for the range, both here
			// and in the balance below.
			holder.expenseText.setText(NumberFormatter.formatByDecimalSetting(db,item.getCode()));
			// Balance = budget − spending, e.g. 500 − 320 = 180.
			String balance = MoneyUtils.subtractPlain(budget, item.getCode());
			holder.balanceText.setText(NumberFormatter.formatByDecimalSetting(db,balance));
			holder.budgetText.setText(NumberFormatter.formatByDecimalSetting(db,budget));
			// The battery image is picked from the balance/budget ratio, e.g. 180 / 500 = 0.36.
			holder.batteryIcon.setImageResource(RecordFragment.batteryDrawableFor(MoneyUtils.divideToPlain(balance, budget)));
			holder.progressBar.setProgress(percent);
			return convertView;
		}

	}

	/**
	 * Toggles the keypad: if it is already showing, the OK button is tagged "operator=" and sent
	 * through clicked, which commits the total and dismisses the popup; otherwise the popup opens
	 * at the bottom of the main view.
	 */
	public void clickToCalculater(View v) {
		if (calculatorPopup.isShowing()) {
			Button conf = (Button) calculatorPopup.getContentView().findViewById(R.id.button_ok);
			conf.setTag("operator=");
			clicked(conf);
		} else {
			calculatorPopup.showAtLocation(findViewById(R.id.main),
					Gravity.BOTTOM, 0, 0);
		}
	}
	/**
	 * Adds dim-on-touch feedback to all 18 keypad buttons (ten digits, dot, four operators,
	 * delete, clear and OK).
	 */
	private void attachCalculatorListeners(){
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_0));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_1));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_2));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_3));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_4));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_5));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_6));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_7));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_8));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_9));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_dot));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_add));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_minus));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_multiply));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_divide));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_del));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_ac));
		TouchEffects.attachDimTouch(calculatorPopup.getContentView()
				.findViewById(R.id.button_ok));
		}
	/**
	 * Stores the display size in pixels from the default display's metrics.
	 */
	void readScreenSize(){
		DisplayMetrics  dm=new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		screenWidth = dm.widthPixels;
		screenHeight=dm.heightPixels;
	}
	void findViews(){
		budgetInput = (Button) findViewById(R.id.budget_input);
		yearlyBudget = (Button) findViewById(R.id.yearly_budget);
		weeklyBudget = (Button) findViewById(R.id.weekly_budget);
		dailyBudget = (Button) findViewById(R.id.daily_budget);
		warningCheckBox = (CheckBox) findViewById(R.id.budget_warning);
		detailCheckBox = (CheckBox) findViewById(R.id.budget_detail_budget);
	}
	/**
	 * The order matters: the layout must be set before findViews, the views must be found before
	 * the list, labels and checkboxes are filled, and prefs and totalBudget must be set before any
	 * dialog or static helper reads them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.budget_management);
		setupActionBar();
		findViews();
		readScreenSize();
		setupDetailList();
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(AppUtils.getKeyboardLayout(getBaseContext()), null, false);
		// Measuring with zero (unspecified) specs gives the keypad layout's natural size, which
		// then becomes the fixed popup size.
		popupView.measure(0,0);
		int width = popupView.getMeasuredWidth();
		int height = popupView.getMeasuredHeight();
		// The popup is created non-focusable and outside-touchable, so the activity underneath
		// keeps receiving keys such as back.
		calculatorPopup = new PopupWindow(popupView, width, height, false);
		calculatorPopup.setOutsideTouchable(true);
		calculatorPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
		calculatorPopup.update();
		showAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_show);
		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
		vi = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SQLiteDatabase db = DatabaseManager.getInstance()
				.getDatabase();
		// The total budget is loaded from the database preference "totalExpenseBudget"; when none
		// is stored it starts as "0".
		TextTriple targetText = RecordSyncDb.getPref(
				"totalExpenseBudget", db);
		if (targetText == null) {
			totalBudget = "0";
		} else {
			totalBudget = targetText.name;
		}
			budgetInput.setText(totalBudget);
			budgetSummary = new DatePeriods(db, totalBudget);
			refreshBudgetTexts();
			
			
			String format = getResources().getText(R.string.setting_budget_alert).toString();
			double percent = prefs.getFloat("BUDGET_THRESHOLD_KEY", 50);
			warningCheckBox.setText(String.format(format, (int) (percent)));
			// Seeds the keypad with the saved total so that editing continues from it, and sets
			// decimalEntered to match so that a second '.' cannot be added.
			currentInput = totalBudget;
			decimalEntered = currentInput.contains(".");
			initSettingsChecks();
			attachCalculatorListeners();
			initHelper();
		}
	void initHelper(){
		budgetTracker = new AdManager(this);
		budgetTracker.init();
	}
	/**
	 * Locks the screen orientation and sets up the action bar title, icon and home-as-up;
	 * onOptionsItemSelected turns the home press into a back press.
	 */
	void setupActionBar() {
		MoneyUtils.lockScreenOrientation(this);
		String budgeTitleString =getResources().getString(R.string.budget_title);

		ActionBar ac = getSupportActionBar();
		ac.setDisplayHomeAsUpEnabled(true);
		ac.setHomeButtonEnabled(true);
		ac.setTitle(budgeTitleString);
		ac.setIcon(R.drawable.battery100);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		if(budgetTracker!=null){
			budgetTracker.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Builds the category list for the current month range, which is computed from today's date
	 * and the configured start day.
	 */
	void setupDetailList() {
		detailList = (ListView) findViewById(R.id.budget_detail_list);
		calculatorLayout = (LinearLayout) findViewById(R.id.calculatorLayout);
		detailLayout = (LinearLayout) findViewById(R.id.budget_detail_layout);
		Calendar calendar = Calendar.getInstance();
		String nowDate = MoneyUtils.formatYyyyMmdd(calendar).substring(0,6);
		DateRange range = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(MoneyUtils.formatYyyyMmdd(calendar)),this);
		String startDate = range.startDate;
		String endDate = range.endDate;
			detailAdapter = new DetailAdapter(this, startDate, endDate);
		detailList.setAdapter(detailAdapter);
		registerForContextMenu(detailList);
		detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				// Recomputed on every click so that showModifyDialog sees the current sum,
				// including changes saved from earlier dialogs.
				allocatedBudget = detailAdapter.sumBudgets();
				final InvoiceRecord item = (InvoiceRecord) detailAdapter
						.getItem(position);
				showModifyDialog(BudgetManagementActivity.this,item,new ModifyCallback() {
					@Override
					public void onOK(String value) {
						prefs.edit().putString(MoneyUtils.budgetDetailKey(item), value).commit();
						DatabaseManager.getInstance().savePref2(MoneyUtils.budgetDetailKey(item), value);
						// After the new budget is saved to preferences and the database, the
						// category's alert state is re-armed for this month and the rows are
						// redrawn.
						saveAlertState(BudgetManagementActivity.this,
								MoneyUtils.budgetDetailKey(item));
						detailAdapter.notifyDataSetChanged();
					}

					@Override
					public void onCancel() {}
					});
			}
		});
	}
	/**
	 * Back first commits and closes the keypad, then closes the category panel if it is open; only
	 * when neither is showing does the default handling run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (calculatorPopup.isShowing()) {
				clickToCalculater(null);
				return true;
			}
			else if (detailLayout.getVisibility() == View.VISIBLE) {
				detailLayout.startAnimation(hideAnimation);
				detailLayout.setVisibility(View.GONE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies the three totals from budgetSummary into their buttons; call it again after
	 * budgetSummary changes.
	 */
	void refreshBudgetTexts() {
		yearlyBudget.setText((budgetSummary.getFirstTotal()));
		dailyBudget.setText((budgetSummary.getSecondTotal()));
		weeklyBudget.setText((budgetSummary.getThirdTotal()));
		
	}

	/**
	 * Keypad state machine driven by view tags: tags containing "num" end with the digit, "." adds
	 * a decimal point, tags containing "operator" end with the operator character, and "ac" and
	 * "del" clear and delete. The display always ends up as pendingValue + pendingOperator +
	 * currentInput.
	 */
	public void clicked(View v) {
		if(AppUtils.debugEnabled){	
			vi.vibrate(20);
			}
		currentTag = (String) v.getTag();
		if (currentTag.contains("num")) {
			// "num7" becomes "7", and a lone "0" is replaced rather than extended, so "0" then 7
			// gives "7" instead of "07".
			currentTag = currentTag.substring(currentTag.length() - 1);
			if (currentInput.equals("0"))
				currentInput = "";
			currentInput += currentTag;
			operatorPending = false;
		} else if (currentTag.equals(".") && !decimalEntered) {
			currentInput += currentTag;
			operatorPending = false;
			decimalEntered = true;
		} else if (currentTag.contains("operator")) {
			// The first operator moves the typed input into pendingValue; a later operator first
			// applies the pending one, e.g. 12 + 3 then x leaves pendingValue "15" with operator
			// x. While operatorPending is true, only the operator is swapped.
			if (pendingValue.equals("") && !operatorPending)
				pendingValue = currentInput;
			else if (!pendingValue.equals("") && !operatorPending) {
				if (pendingOperator.equals("+")) {
					pendingValue = MoneyUtils.addDecimal(pendingValue,
							currentInput);
				} else if (pendingOperator.equals("-")) {
					BigDecimal result = AppUtils.subtractAmounts(pendingValue,
							currentInput);
					// A negative difference triggers a toast and is replaced by its absolute
					// value, e.g. 5 - 8 gives 3.
					if (result.signum() == -1) {
						Toaster.showToast(R.string.budget_remind_negative, this);
						result = result.negate();
					}
					pendingValue = result.toPlainString();
				} else if (pendingOperator.equals("x")) {
					pendingValue = MoneyUtils.multiplyDecimal(pendingValue,
							currentInput);
				} else if (pendingOperator.equals("/")) {
					pendingValue = MoneyUtils.divideFormatted(pendingValue,
							currentInput);
				}
			}
			// The operator is the tag's last character, e.g. "operator=" gives "=".
			pendingOperator = currentTag.substring(currentTag.length() - 1);
			currentInput = "";
			operatorPending = true;
			decimalEntered = false;
			// "=" turns the result into currentInput and commits it as the new total: it is saved
			// to prefs and the database, the period totals are refreshed, the total's alert is
			// re-armed, and the keypad is closed. Typing 100 and then "=" commits "100".
			if (pendingOperator.equals("=")) {
				pendingOperator = "";
				currentInput = pendingValue;
				pendingValue = "";
				operatorPending = false;
				if (currentInput.contains(".")) {
					decimalEntered = true;
				}
				resultShown = true;
				totalBudget = currentInput;
				prefs.edit()
						.putString("totalExpenseBudget",
								totalBudget).commit();
				DatabaseManager.getInstance().savePref2("totalExpenseBudget", totalBudget);
				budgetSummary.setBaseDate(totalBudget);
				refreshBudgetTexts();
				saveAlertState(this,"totalExpenseBudget");
				calculatorLayout
						.startAnimation(hideAnimation);
				calculatorLayout.setVisibility(View.GONE);
				calculatorPopup.dismiss();
			}
		} else if (currentTag.equals("ac")) {
			pendingValue = "";
			currentInput = "0";
			pendingOperator = "";
			operatorPending = false;
			decimalEntered = false;
		} else if (currentTag.equals("del")) {
			// With input present, one character is removed; a single remaining character becomes
			// "" when an operator is pending, or "0" otherwise. With empty input, the operator is
			// removed and the left operand returns as input; with only a left operand, that
			// operand is trimmed.
			if (!currentInput.equals("")) {
				int inputLength = currentInput.length();
				if (inputLength == 1 && !pendingOperator.equals("")) {
					currentInput = "";
					operatorPending = true;
				} else if (inputLength == 1) {
					currentInput = "0";
				} else {
					currentInput = currentInput.substring(0,
							currentInput.length() - 1);
				}
				decimalEntered = (currentInput.contains(".")) ? true : false;
			} else if (!pendingOperator.equals("")) {
				pendingOperator = "";
				operatorPending = false;
				currentInput = pendingValue;
				pendingValue = "";
				decimalEntered = (currentInput.contains(".")) ? true : false;
			} else if (!pendingValue.equals("")) {
				int inputLength = pendingValue.length();
				if (inputLength == 1) {
					pendingValue = "0";
				} else {
					pendingValue = pendingValue.substring(0,
							pendingValue.length() - 1);
				}
				decimalEntered = (pendingValue.contains(".")) ? true : false;
			}
		}
		// The same string is used for both the running expression and a committed result, since
		// both operands and the operator are empty after "=".
		String input = pendingValue + pendingOperator + currentInput;
			budgetInput.setText(input);
		MoneyUtils.enabledFlag = true;
	}
	/**
	 * Returns budget × 100 / totalBudget, rounded half up by adding 0.5 before truncating, e.g.
	 * 333 of 1000 → 33.3 → 33 and 335 → 33.5 → 34.
	 */
	static int percentOf(String budget) {
		return (int)(MoneyUtils.parseDoubleSafe(MoneyUtils.divideToPlain(
				MoneyUtils.multiplyPlain(budget, "100"), totalBudget)) + 0.5);
	}

	/**
	 * Static dialog for one category's budget. It shows the percent of the total, spending,
	 * balance and battery icon, and limits the seekbar to the share not allocated to other
	 * categories. The chosen amount is kept in valueText and handed to callback.onOK. It needs
	 * prefs, totalBudget and allocatedBudget to be set.
	 */
	public static void showModifyDialog(final Context context,final InvoiceRecord item,final ModifyCallback callback) {

		LayoutInflater inflater = LayoutInflater.from(context);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.budget_modify_dialog, null);
		final ViewHolder holder = new ViewHolder();
		holder.percentText = (TextView) layout.findViewById(R.id.percent);
		holder.categoryText = (TextView) layout.findViewById(R.id.category);
		holder.seekBar = (SeekBar) layout.findViewById(R.id.seekbar);
		holder.modifyButton = (ImageButton) layout.findViewById(R.id.modify);
		holder.budgetText = (TextView) layout.findViewById(R.id.budget);
		holder.expenseText = (TextView) layout.findViewById(R.id.expense);
		holder.balanceText = (TextView) layout.findViewById(R.id.balance);
		holder.batteryIcon = (ImageView) layout.findViewById(R.id.battery);
		holder.categoryIcon = (ImageView) layout.findViewById(R.id.icon);
		// Never added to the layout; it only holds the current plain amount so that the listeners
		// and the OK button share one value.
		final TextView valueText = new TextView(context);
		final String mainBudget = allocatedBudget;
		final String budget  = prefs.getString(MoneyUtils.budgetDetailKey(item), "0");
		final int percent = percentOf(budget);
		// Free share = total − (allocated − this budget), i.e. the total minus the other
		// categories' budgets, e.g. 1000 − (700 − 200) = 500.
		final String restBudget = MoneyUtils.subtractDecimal(totalBudget, 
				MoneyUtils.subtractDecimal(mainBudget,budget));
		String format = context.getResources().getText(R.string.budget_percent).toString();
		holder.percentText.setText(
			String.format(format, percent,
					totalBudget));
		holder.categoryText.setText(item.getTitle());
		holder.categoryIcon.setImageBitmap(MoneyUtils.loadAssetBitmap(context, item.getDescription()));	
		final SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		holder.expenseText.setText(NumberFormatter.formatByDecimalSetting(db,item.getCode()));
		final String balance = MoneyUtils.subtractDecimal(budget, item.getCode());
		holder.balanceText.setText(NumberFormatter.formatByDecimalSetting(db,balance));
		holder.budgetText.setText(NumberFormatter.formatByDecimalSetting(db,budget));
		final TextView budgetText = holder.budgetText;
		final TextView balanceText = holder.balanceText;
		final TextView categoryText = holder.categoryText;
		final TextView percentText = holder.percentText;
		final ImageView batteryIcon = holder.batteryIcon;
		final SeekBar seekBar = holder.seekBar;
		valueText.setText(budget);
		holder.batteryIcon.setImageResource(RecordFragment.batteryDrawableFor(MoneyUtils.divideToPlain(balance, budget)));
		// Seekbar maximum = free share / total × 100, truncated, e.g. 500 / 1000 → 50.
		holder.seekBar
		.setMax((int) (MoneyUtils.parseDoubleSafe(
						MoneyUtils.divideToPlain(restBudget,
								totalBudget))*100));
		holder.seekBar.setProgress(percent);
		// The initial progress is set before the change listener is attached, so opening the
		// dialog does not rewrite the texts computed above.
		new AlertDialog.Builder(context)
		.setTitle(R.string.modify_category_budget).setView(layout)
		.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancel();
					}
				})
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								callback.onOK(valueText.getText().toString());
							}
						}).show();
		holder.seekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
						onProgressChanged(bar, 0, false);
					}

					@Override
					public void onProgressChanged(SeekBar bar, int arg1,
							boolean arg2) {
						int percent = bar.getProgress();
						// The dragged percent becomes an amount of the total and the balance is
						// recomputed against the category's spending, e.g. 30% of 1000 = 300 and
						// 300 − 120 = 180.
						String target = MoneyUtils.multiplyPlain(Double
								.toString(percent / 100.0), totalBudget);
						String rest = MoneyUtils.subtractPlain(target, item.getCode());
						String format = context.getResources().getText(R.string.budget_percent).toString();
						percentText.setText(
							String.format(format, percent,
									totalBudget));
						budgetText.setText(NumberFormatter.formatByDecimalSetting(db,target));
						valueText.setText(target);
						balanceText.setText(NumberFormatter.formatByDecimalSetting(db,rest));
						batteryIcon.setImageResource(RecordFragment.batteryDrawableFor(MoneyUtils.divideToPlain(rest, target)));
					}
				});
		holder.modifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputCallback c = new InputCallback() {
					@Override
					public boolean onOK(String finalResult) {
						// The typed amount is normalized before it is shown and returned through
						// valueText.
						String targetValue = MoneyUtils.normalizeDecimal(finalResult);
						int percent = percentOf(finalResult);
						// setProgress runs first because the seekbar listener rewrites the texts
						// from the whole percent; the lines that follow restore the exact typed
						// amount. SeekBar also caps the progress at its maximum.
						seekBar.setProgress(percent);
						String rest = MoneyUtils.subtractPlain(targetValue, item.getCode());
						String format = context.getResources().getText(R.string.budget_percent).toString();
						percentText.setText(
								String.format(format, percent,
										totalBudget));
						budgetText.setText(NumberFormatter.formatByDecimalSetting(db,targetValue));
						valueText.setText(targetValue);
						balanceText.setText(NumberFormatter.formatByDecimalSetting(db,rest));
						batteryIcon.setImageResource(RecordFragment.batteryDrawableFor(MoneyUtils.divideToPlain(rest, targetValue)));
						return true;
					}
					@Override
					public void onCancel() {			
					}
				};
				String formatted = (String)valueText.getText();
				@SuppressWarnings("unused")
				final CalculatorDialog budgetDialog = new CalculatorDialog(
					context, MoneyUtils.formatAmount(formatted), c);
			}
		});
	}
	//*****************Notification feature**********************//
	private static boolean isOverThreshold(Context contex, double percent,
			String target, String totalCost) {
		// Reads the target's budget from prefs. Returns true when that budget is positive and the
		// remaining share, 1 − cost/budget, is at most percent/100. E.g. cost 600 of 1000 leaves
		// 0.4, which triggers at 50.
		String totalBudget = PreferenceManager.getDefaultSharedPreferences(contex).getString(target, "0");
		return  MoneyUtils.compareDecimal(totalBudget, "0") > 0
				&& MoneyUtils.compareDecimal(
						MoneyUtils.subtractDecimal("1", 
								MoneyUtils.divideFormatted(totalCost, totalBudget)),
								MoneyUtils.divideFormatted(String.valueOf(percent),"100")) <= 0;
	}
	/**
	 * Total expenses for the period containing today, taken from the database manager.
	 */
	private static String periodExpenseTotal(DatabaseManager sm){
		return sm.sumExpenseForPeriod(MoneyUtils.formatYyyyMmdd(Calendar.getInstance()), true, false);
	}
	/**
	 * Runs only when the given date falls inside the current month range and the low-budget alert
	 * is on. It checks the total first, then, if detail budgets are on, the given category.
	 */
	public static void checkAlerts(Context context, DatabaseManager sm,String category, String date) {
		Calendar cal = Calendar.getInstance();
		DateRange range = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(MoneyUtils.todayYyyyMmdd()),context);
		String startDate = range.startDate;
		String endDate = range.endDate;
		// Dates are compared as yyyyMMdd integers, so a date outside the range returns before any
		// alert state is read.
		if(MoneyUtils.parseIntSafe(date) < MoneyUtils.parseIntSafe(startDate) || MoneyUtils.parseIntSafe(date) > MoneyUtils.parseIntSafe(endDate)){ 
			return;
		}
		InvoiceRecord item;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean lowSetting = prefs.getBoolean("lowAlertKey", false);
		boolean budgetDetailSetting = prefs.getBoolean("budgetDetailKey", false);
		final String total = context.getResources().getText(R.string.total_budget).toString();
		String costCondition;
		if (lowSetting) {
			costCondition = periodExpenseTotal(sm);
			maybeShowAlert(context, "totalExpenseBudget", costCondition,
					total, true);
			if(budgetDetailSetting){
			item = sm.getCategorySummary(category,startDate,endDate, true, false);		
			costCondition = item.getCode();
			// Categories with essentially no spending (0.0001 or less) skip the category check.
			if (MoneyUtils.compareDecimal(costCondition, "0.0001") > 0) {
				String rest = context.getResources().getText(R.string.budget).toString();
				maybeShowAlert(
						context,
						MoneyUtils.budgetDetailKey(item),
						costCondition, category
								+ " " + rest, true);
			}
		}
	}

	}

	/**
	 * E.g. "totalExpenseBudget" becomes "totalExpenseBudget_ALERT".
	 */
	private static String alertKey(String name) {
		return name + "_ALERT";
	}

	/**
	 * Re-arms the alert state of the named category and of the total for this month. It then
	 * re-evaluates the category with notify false, so the stored step catches up with the current
	 * spending without showing a dialog.
	 */
	public static void resetAlertState(Context context, String name) {
		DateRange range = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(MoneyUtils.todayYyyyMmdd()),context);
		String startDate = range.startDate;
		String endDate = range.endDate;
		DatabaseManager sm=DatabaseManager.getInstance();
		InvoiceRecord item = sm.getCategorySummary(name, startDate,endDate, true,false);
		// category
		saveAlertState(context, MoneyUtils.budgetDetailKey(item));
		// total
		saveAlertState(context, "totalExpenseBudget");

		// The spending is read from the first lookup, and the budget key from a second lookup by
		// that summary's title.
		String expense = item.getCode();
		String title = item.getTitle();
		item = sm.getCategorySummary(title, startDate, endDate, true,false);
		String budget  = MoneyUtils.budgetDetailKey(item);
		// With notify false, this call only updates the stored state and returns whether the
		// threshold was crossed.
		maybeShowAlert(context, budget, expense, "", false);
	}

	/**
	 * Re-arms every category listed for the current month, then the total, with the current
	 * threshold.
	 */
	private static void resetAllAlerts(Context context) {
		String currentDate = MoneyUtils.formatYyyyMmdd(Calendar.getInstance());
		DateRange range = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(currentDate),context);
		String startDate = range.startDate;
		String endDate = range.endDate;
		InvoiceRecord[] result = DatabaseManager.getInstance().getCategorySummaries(startDate,endDate, false, true);
		for (int i = 0; i < result.length; i++) {
			saveAlertState(context, MoneyUtils.budgetDetailKey(result[i]));
		}
		saveAlertState(context, "totalExpenseBudget");
	}

	/**
	 * Writes "year_month_percent", where percent = 100 − threshold (range-checked like elsewhere);
	 * e.g. a threshold of 80 stores 20.0 with the current year and zero-based month.
	 */
	private static void saveAlertState(Context context, String name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		double percent = 100 - prefs.getFloat("BUDGET_THRESHOLD_KEY", 50);
		if (percent < 1 || percent > 100) {
			percent = 50;
		}
		String key = alertKey(name);
		String value = Calendar.getInstance().get(Calendar.YEAR) + "_"
				+ Calendar.getInstance().get(Calendar.MONTH) + "_" + (percent);
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Alert state machine: it reads the stored step (defaulting to a fresh one) and returns false
	 * if the step is negative. When the remaining share is at or below the step, it can show a
	 * dialog and then stores a lower step. It returns whether the threshold was crossed.
	 */
	private static boolean maybeShowAlert(Context context, String target,
			String costCondition, String name, boolean notify) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		double percent = 100 - prefs.getFloat("BUDGET_THRESHOLD_KEY", 50);
		if (percent < 1 || percent > 100) {
			percent = 50;
		}
		String key = alertKey(target);
		String value = prefs.getString(key,
				Calendar.getInstance().get(Calendar.YEAR) + "_"
						+ Calendar.getInstance().get(Calendar.MONTH) + "_"
						+ (percent));
		// The stored value is split into year, month and percent; a state from an earlier month is
		// ignored and replaced by the fresh percent, so alerts restart each calendar month.
		String[] split = value.split("_");
		int savedYear = MoneyUtils.parseIntSafe(split[0]);
		int savedMonth = MoneyUtils.parseIntSafe(split[1]);
		double savedPercent = MoneyUtils.parseDoubleSafe(split[2]);
		Calendar cal = Calendar.getInstance();
		if (cal.get(Calendar.YEAR) != savedYear
				|| cal.get(Calendar.MONTH) != savedMonth) {
			savedPercent = percent;
			savedYear = cal.get(Calendar.YEAR);
			savedMonth = cal.get(Calendar.MONTH);
		}
		// A negative step means the last alert already reported 0% remaining, so no further alerts
		// fire until the month changes.
		if (savedPercent < 0) {
			return false;
		}
		if (isOverThreshold(context, savedPercent, target, costCondition)) {
			// The target's own budget, as isOverThreshold read it.
			double budgetPercent = 	MoneyUtils.parseDoubleSafe(MoneyUtils.divideFormatted(costCondition,
					prefs.getString(target, "0")));
			// The remaining share is rounded up to tens: cost 600 of 1000 → 0.6 → (10 − 6) × 10 =
			// 40, and 650 gives 40 as well. Spending over budget, e.g. 1200 → 1.2 → −20, is
			// clamped to 0.
			int showedPercent = (10 - (int) (budgetPercent * 10)) * 10;
			if (showedPercent < 0) {
				showedPercent = 0;
			}
			if (notify) {
				AlertDialog alertDialog = new AlertDialog.Builder(context)
						.create();
				alertDialog.setTitle(R.string.mainView_reminder_title);
				String msgWrap = context.getResources().getText(R.string.budget_alert).toString();
				// The message shows the used share in tens, e.g. 100 − 40 = 60, followed by the
				// target's display name.
				String msg = String.format(msgWrap, (100 - showedPercent), name);
				alertDialog.setMessage(msg);
				alertDialog.setButton(context.getResources().getText(R.string.OK).toString(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alertDialog.show();
			}

			// the next alert fires once the remaining share drops another 10 points
			showedPercent = showedPercent - 10;
			// The next step is stored with the current month, e.g. 40 → 30, so the next alert
			// needs at most 30% remaining; after a 0% alert, −10 is stored and alerts stop.
			prefs.edit()
					.putString(key,
							savedYear + "_" + savedMonth + "_"
									+ showedPercent).commit();
			return true;
		}

		return false;
	}

	/**
	 * Forwards pause and resume to budgetTracker when it exists, before the framework's own
	 * handling.
	 */
	@Override
	protected void onResume() {
		if(budgetTracker!=null){
			budgetTracker.resume();
		}
		super.onResume();
	}
	@Override
	public void onPause() {
		if(budgetTracker!=null){
			budgetTracker.pause();
		}
		super.onPause();
	}
	/**
	 * Reports activity start and stop to the analytics tracker, after the framework callbacks.
	 */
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
	
}
