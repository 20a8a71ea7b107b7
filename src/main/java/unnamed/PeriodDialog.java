/*
 * Lets the user choose whether something happens once or repeats every N days, weeks, months or
 * years, with an optional end date, and hands the result to a listener. The constructor loads
 * label strings, inflates and wires the view, and restores the controls from the given PeriodInfo.
 * It then builds and shows an AlertDialog around that view. The controls share state in fields:
 * unitLabel feeds the summary text, endDate holds the chosen end date or an empty string for none,
 * and savedUnit remembers the unit while repeating is off. OK turns the controls into a PeriodInfo
 * through buildRecord and passes it to onOK.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaldavel.android.R;

import java.util.Calendar;

public class PeriodDialog extends Dialog {
	public interface PeriodDialogListener {
		public void onOK(PeriodInfo period);
		public void onCancel();
	};

	LinearLayout periodLayout;
	TextView periodShow;
	Button endDateButton, noEndDateButton;
	ImageButton addButton, subtractButton;
	EditText dateNumEdit;

	/**
	 * Cleared by a unit listener just before it unchecks the radio in the other group. If that
	 * unchecking fires the other group's listener, that call finds the flag false, only sets it
	 * back to true, and leaves the label alone.
	 */
	boolean unitChangeEnabled = true;
	TextView endDateText, endDateTitle;
	RadioGroup unitGroup1, unitGroup2, periodSelectGroup;
	RadioButton dayRadio, monthRadio, yearRadio, weekRadio, onceRadio, periodSetRadio;
	/**
	 * Unit index: 0 day, 1 week, 2 month, 3 year. It is kept while the inputs are disabled so that
	 * re-enabling can restore it.
	 */
	int savedUnit = 0;
	/**
	 * The period being edited, or null for a new one; buildRecord updates this same object in
	 * place when it is non-null.
	 */
	PeriodInfo period = null;
	/**
	 * The chosen end date as produced by formatYyyyMmdd, or an empty string meaning no end date.
	 */
	String endDate = "";
	String[] unitNames;
	String unitLabel;
	View dialogView;
	PeriodDialogListener listener;
	String neverText;

	String prefixText;

	public PeriodDialog(Context context, PeriodInfo inputPeriod, PeriodDialogListener listener) {
		super(context);
		initStrings(context);

		period = inputPeriod;
		this.listener = listener;

		// Must follow initStrings, since restoreState and updateSummary inside it read unitNames,
		// neverText and prefixText.
		setupListeners(context);
	}
	
	void initStrings(Context context) {
		unitNames = new String[]{
				context.getResources().getText(R.string.day).toString(),
				context.getResources().getText(R.string.week).toString(),
				context.getResources().getText(R.string.month).toString(),
				context.getResources().getText(R.string.year).toString(),
		};
		unitLabel = unitNames[0];
		prefixText = context.getResources().getText(R.string.periodic).toString() + "：" + context.getResources().getText(R.string.every).toString() + " ";
		neverText = context.getResources().getText(R.string.never).toString();		
	}

	private void updateSummary() {
		// Rebuilds the summary from the count box and unitLabel; with 3 in the box and the week
		// unit chosen, it shows prefixText followed by 3, a space and the week label.
		Integer num = MoneyUtils.parseIntSafe(dateNumEdit.getText().toString());
		periodShow.setText(prefixText + num + " " + unitLabel);		
	}

	private void bindViews(Context context){
		// The view is inflated without a parent and is later placed inside the AlertDialog built
		// in setupListeners.
		dialogView = LayoutInflater.from(context).inflate(R.layout.period_dialog, null);
		
		periodLayout = (LinearLayout) dialogView.findViewById(R.id.periodSettingLayout);
		
		endDateButton = (Button) dialogView.findViewById(R.id.end_date_Btn);
		noEndDateButton = (Button) dialogView.findViewById(R.id.no_end_date_Btn);
		addButton = (ImageButton) dialogView.findViewById(R.id.add);
		subtractButton = (ImageButton) dialogView.findViewById(R.id.substract);

		periodShow = (TextView) dialogView.findViewById(R.id.period_show);
		
		dateNumEdit = (EditText) dialogView.findViewById(R.id.date_num);

		endDateText = (TextView) dialogView.findViewById(R.id.end_date);
		endDateTitle = (TextView) dialogView.findViewById(R.id.end_date_title);
		
		unitGroup1 = (RadioGroup) dialogView.findViewById(R.id.PeriodsUnitSelect1);
		unitGroup2 = (RadioGroup) dialogView.findViewById(R.id.PeriodsUnitSelect2);
		dayRadio = (RadioButton) dialogView.findViewById(R.id.day);
		monthRadio = (RadioButton) dialogView.findViewById(R.id.month);
		yearRadio = (RadioButton) dialogView.findViewById(R.id.year);
		weekRadio = (RadioButton) dialogView.findViewById(R.id.week);

		periodSelectGroup = (RadioGroup) dialogView.findViewById(R.id.periodSelect);
		onceRadio = (RadioButton) dialogView.findViewById(R.id.period_once);
		periodSetRadio = (RadioButton) dialogView.findViewById(R.id.period_set_radio);
	
	}
	
	private void setupListeners(final Context context) {
		// The views must exist before any listener is attached, so binding comes first.
		bindViews(context);

		noEndDateButton.setOnClickListener(new Button.OnClickListener() {
@Override
public void onClick(View arg0) {
	endDateText.setText(neverText);
	// An empty endDate is what buildRecord stores and what restoreState reads back as no end date.
	endDate = "";
}});

	addButton.setOnClickListener(new ImageButton.OnClickListener() {
@Override
public void onClick(View v) {
	Integer num = MoneyUtils.parseIntSafe(dateNumEdit.getText().toString());
	// No upper bound is applied to the count.
	num++;
	dateNumEdit.setText(num.toString());
	updateSummary();
}});

	subtractButton.setOnClickListener(new ImageButton.OnClickListener() {
@Override
public void onClick(View v) {
	Integer num =  MoneyUtils.parseIntSafe(dateNumEdit.getText().toString());
	// Keeps the count at 1 or more; a press at 1 changes nothing.
	if (num > 1) {
		num--;
		dateNumEdit.setText(num.toString());
		updateSummary();
	}
}});


		endDateButton.setOnClickListener(
				new Button.OnClickListener(){

@Override
public void onClick(View arg0) {
	Calendar cal_temp = MoneyUtils.parseCalendar(endDate);
	// With no end date yet, or one that does not parse, the picker opens on today.
	if (cal_temp == null) {
		cal_temp = Calendar.getInstance();
	}

	DateTimePickerDialog cal_dialog = new DateTimePickerDialog(context, cal_temp, false,
			new DateTimePickerDialog.OnDateSelectedListener(){
		public void onDateSelected(Calendar returnCal) {
			endDate = MoneyUtils.formatYyyyMmdd(returnCal);
			endDateText.setText(MoneyUtils.formatDateString(endDate));
		}
	});
			
	cal_dialog.show();
}});


	periodSelectGroup.setOnCheckedChangeListener(
			new RadioGroup.OnCheckedChangeListener(){
@Override
public void onCheckedChanged(RadioGroup group, int checkedId) {
	// Choosing once disables the unit and count inputs and clears the unit groups; choosing
	// periodic enables them and re-checks the remembered unit.
	if(checkedId == onceRadio.getId()) {
		setInputsEnabled(false);  
	}
	else if(checkedId == periodSetRadio.getId()) {
		setInputsEnabled(true);
	}
}});


// Day and week sit in one RadioGroup and month and year in another, so each group's listener
// unchecks the other group's buttons to keep a single unit chosen across both.
unitGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
@Override
public void onCheckedChanged(RadioGroup group, int checkedId) {
	if (unitChangeEnabled) {
		if(checkedId == dayRadio.getId()) {
			unitLabel = unitNames[0];
			dayRadio.setChecked(true);
		}
		else if(checkedId == weekRadio.getId()) {
			unitLabel = unitNames[1];
			weekRadio.setChecked(true);
		}
		if(monthRadio.isChecked()|yearRadio.isChecked()) {
			unitChangeEnabled = false;
			monthRadio.setChecked(false);
			yearRadio.setChecked(false);
		} 
		updateSummary();
	}
	else unitChangeEnabled = true;
}});


unitGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
@Override
public void onCheckedChanged(RadioGroup group, int checkedId) {
	if(unitChangeEnabled){
		if(checkedId == monthRadio.getId()) {
			unitLabel = unitNames[2];
			monthRadio.setChecked(true);
		}
		else if(checkedId == yearRadio.getId()) {
			unitLabel = unitNames[3];
			yearRadio.setChecked(true);
		}
		// Example: with day checked, picking month runs this listener, which sets the month label,
		// sees day checked, drops the flag and unchecks day.
		if(dayRadio.isChecked()|weekRadio.isChecked()) {
			unitChangeEnabled = false;
			dayRadio.setChecked(false);
			weekRadio.setChecked(false);
		}
		updateSummary();
	}
	else unitChangeEnabled = true;
}});

			// Runs after all listeners are attached, so the checks it makes also run those
			// listeners, which set the label and enabled state.
			restoreState();

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(dialogView);
			builder.setTitle(context.getResources().getText(R.string.periodic).toString());

			builder.setNegativeButton(R.string.CANCEL,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// User cancelled the dialog
				}
			});

			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// OK always reaches onOK, with null when once is chosen.
					PeriodInfo newPeriod = buildRecord();
					listener.onOK(newPeriod);
				}
			});
			// Create the AlertDialog object and show it
			AlertDialog d = builder.create();
			d.show();			
		}

	PeriodInfo buildRecord() {
		PeriodInfo newPeriod = null;

		if (onceRadio.isChecked()) {
			newPeriod = null;
		}
		else {
			// Units are checked in order day, week, month, year, so a later checked unit wins;
			// with none checked the unit stays 0.
			int unit = 0;
			if (dayRadio.isChecked()) unit = 0; 
			if (weekRadio.isChecked()) unit = 1; 
			if (monthRadio.isChecked()) unit = 2; 
			if (yearRadio.isChecked()) unit = 3; 
	
			int num = MoneyUtils.parseIntSafe(dateNumEdit.getText().toString());
			// A count of 1 or less becomes 1, so a saved period repeats at least every single
			// unit.
			if (num <= 1) num = 1;
	
			// Reuses the passed-in object, so the caller's PeriodInfo is changed in place and also
			// returned.
			newPeriod = period;
			if (newPeriod == null) {
				newPeriod = new PeriodInfo(0, "", endDate, unit, num);
			}
			else {
				newPeriod.setEndDate(endDate);
				newPeriod.setPeriodNum(num);
				newPeriod.setPeriodType(unit);
			}
		}
		return newPeriod;
	}

	void restoreState() {
		// Without a period, the dialog starts on once, with no end date and the inputs off.
		if (period == null) {
			setInputsEnabled(false);
			
			periodSelectGroup.clearCheck();
			onceRadio.setChecked(true);
			
			endDateText.setText(neverText);
			endDate = "";
			
		}
		else {
			setInputsEnabled(true);
			// Clearing first makes each following check a real change, so the group listeners fire
			// and apply the enabled state and labels.
			unitGroup1.clearCheck();
			unitGroup2.clearCheck();
			periodSelectGroup.clearCheck();
			periodSetRadio.setChecked(true);

			endDate = period.getEndDate();
			if (endDate == null || endDate.equals("")) {
				endDateText.setText(neverText);
				endDate = "";
			}
			else {
				endDateText.setText(MoneyUtils.formatDateString(endDate));
			}
			
			// unitLabel is also set directly, so it matches the stored type whatever the radio
			// listeners did while the groups were reset.
			if(period.getPeriodType() == 0) {
				dayRadio.setChecked(true);
				unitLabel = unitNames[0];
			}
			if(period.getPeriodType() == 1) {
				weekRadio.setChecked(true);
				unitLabel = unitNames[1];
			}
			if(period.getPeriodType() == 2) {
				monthRadio.setChecked(true);
				unitLabel = unitNames[2];
			}
			if(period.getPeriodType() == 3) {
				yearRadio.setChecked(true);
				unitLabel = unitNames[3];
			}

			String number = "" + period.getPeriodNum();
			dateNumEdit.setText(number);
			updateSummary();
		}
	}

	/**
	 * Sets enabled, focusable and clickable together on the same inputs.
	 */
	void setInputsEnabled(boolean inputEnable) {
		addButton.setEnabled(inputEnable);
		noEndDateButton.setEnabled(inputEnable);
		endDateButton.setEnabled(inputEnable);
		subtractButton.setEnabled(inputEnable);

		dateNumEdit.setEnabled(inputEnable);

		periodShow.setEnabled(inputEnable);

		endDateText.setEnabled(inputEnable);

		endDateTitle.setEnabled(inputEnable);
		unitGroup1.setEnabled(inputEnable);
		unitGroup2.setEnabled(inputEnable);
		dayRadio.setEnabled(inputEnable);
		monthRadio.setEnabled(inputEnable);
		yearRadio.setEnabled(inputEnable);
		weekRadio.setEnabled(inputEnable);

		endDateButton.setFocusable(inputEnable);
		noEndDateButton.setFocusable(inputEnable);
		addButton.setFocusable(inputEnable);
		subtractButton.setFocusable(inputEnable);

		dateNumEdit.setFocusable(inputEnable);

		endDateText.setFocusable(inputEnable);

		unitGroup1.setFocusable(inputEnable);
		unitGroup2.setFocusable(inputEnable);
		dayRadio.setFocusable(inputEnable);
		monthRadio.setFocusable(inputEnable);
		yearRadio.setFocusable(inputEnable);
		weekRadio.setFocusable(inputEnable);


		endDateButton.setClickable(inputEnable);
		noEndDateButton.setClickable(inputEnable);
		addButton.setClickable(inputEnable);
		subtractButton.setClickable(inputEnable);
		
		dateNumEdit.setClickable(inputEnable);
		

		endDateText.setClickable(inputEnable);
		

		unitGroup1.setClickable(inputEnable);
		unitGroup2.setClickable(inputEnable);
		dayRadio.setClickable(inputEnable);
		monthRadio.setClickable(inputEnable);
		yearRadio.setClickable(inputEnable);
		weekRadio.setClickable(inputEnable);

		// Example: with week checked, choosing once stores savedUnit 1 and clears both groups;
		// choosing periodic again re-checks week. If no unit was checked when disabling, savedUnit
		// keeps its previous value.
		if (inputEnable) {
			switch (savedUnit) {
			case 0:
				dayRadio.setChecked(true);
				break;
			case 1:
				weekRadio.setChecked(true);
				break;
			case 2:
				monthRadio.setChecked(true);
				break;
			case 3:
				yearRadio.setChecked(true);
				break;
			}
		}
		else {
			if(dayRadio.isChecked())savedUnit = 0;
			if(weekRadio.isChecked()) savedUnit = 1;   
			if(monthRadio.isChecked()) savedUnit = 2;
			if(yearRadio.isChecked()) savedUnit = 3;
			unitGroup1.clearCheck();
			unitGroup2.clearCheck();
		}
	}
}
