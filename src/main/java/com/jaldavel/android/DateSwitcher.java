/*
 * Compound view that shows a single date as year/month/day with the weekday name. The user can
 * step the date one day at a time, tap the label to reset it to now, or long-press to pick a date
 * from a dialog. The calendar field is the only state. initView restores it from the default
 * SharedPreferences, and every change goes through updateDateText, which redraws the label and
 * writes year, month and day back. This lets the last shown date survive a restart. getDate
 * formats the same calendar through MoneyUtils.formatYyyyMmdd.
 */
package com.jaldavel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import unnamed.DateTimePickerDialog;
import unnamed.MoneyUtils;
import unnamed.TouchEffects;

public class DateSwitcher extends RelativeLayout {

	TextView dateText;
	ImageButton nextButton;
	ImageButton previousButton;
	Context context;

	/**
	 * Replaced wholesale on a tap or a picker selection, and mutated in place by previousDay and
	 * nextDay.
	 */
	Calendar calendar;

	public DateSwitcher(Context context) {
		super(context);
		initView(context);
	}

	public DateSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public DateSwitcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	void initView(Context context){

		this.context = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated children go directly into this RelativeLayout.
		View view = inflater.inflate(R.layout.date_switcher, this, true);

		nextButton = (ImageButton) view.findViewById(R.id.previous_month);
		previousButton = (ImageButton) view
				.findViewById(R.id.next_month);

		dateText = (TextView) view.findViewById(R.id.date_text_view);
		// The calendar must be loaded before updateDateText reads it, and the views must be found
		// before listeners and touch effects are attached.
		getDateFromPreference();
		updateDateText();
		setupListeners();
		applyStyles();
	}

	void applyStyles(){
		TouchEffects.attachBrightenTouch(dateText);
		TouchEffects.attachBrightenTouch(nextButton);
		TouchEffects.attachDimTouch(previousButton);
	}

	void setupListeners(){
		dateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets to now, including the current time of day, and persists it through
				// updateDateText.
				calendar = Calendar.getInstance();
				updateDateText();
			}
		});

		dateText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showDatePicker();
				// Returning true consumes the long press, so the plain click reset does not also
				// fire.
				return true;
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				nextDay();
			}
		});

		previousButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				previousDay();
			}
		});
	}

	void showDatePicker(){
		new DateTimePickerDialog(context, calendar, false,new DateTimePickerDialog.OnDateSelectedListener() {
			@Override
			public void onDateSelected(Calendar calendar) {
				// The dialog's calendar replaces the field, so later steps mutate that object.
				DateSwitcher.this.calendar = calendar;
				updateDateText();
			}
		}).show();
	}

	public void getDateFromPreference() {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		calendar = Calendar.getInstance();

		// A missing key falls back to today's value for that field, so the first launch shows
		// today. Months are 0-based as in Calendar, so a stored 0 means January.
		int year = pref.getInt("save_year", calendar.get(Calendar.YEAR));
		int month = pref.getInt("save_month", calendar.get(Calendar.MONTH));
		int day = pref.getInt("save_day", calendar.get(Calendar.DAY_OF_MONTH));

		// set changes only the date fields; the time of day stays as getInstance gave it.
		calendar.set(year, month, day);
	}

	public void saveDatePreference() {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// Three separate synchronous commits, one per field.
		pref.edit().putInt("save_year", year).commit();
		pref.edit().putInt("save_month", month).commit();
		pref.edit().putInt("save_day", day).commit();
	}

	public String getDate() {
		return MoneyUtils.formatYyyyMmdd(calendar);
	}

	public void previousDay() {
		// Calendar.add carries across months and years; for example, one day back from the first
		// of a month lands on the last day of the previous month.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		updateDateText();
	}

	public void nextDay() {
		calendar.add(Calendar.DAY_OF_MONTH, +1);
		updateDateText();
	}

	private void updateDateText() {
		// MONTH is 0-based, hence the +1; a month field of 0 is shown as 1, and the weekday name
		// follows in parentheses.
		String text = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/"
				+ calendar.get(Calendar.DAY_OF_MONTH);
		text = text
				+ " ("
				+ MoneyUtils.dayNameOf(calendar, context.getResources().getStringArray(R.array.week_day))
				+ ")";
		dateText.setText(text);
		// Every redraw persists the date, so each step or reset writes all three preferences.
		saveDatePreference();
	}
	
}
