/*
 * Decides at launch whether to show a lock-password dialog or go straight to the home screen,
 * based on the lockWithPassword preference. onCreate also counts the launch, clears the
 * notifications and schedules the daily reminder. The dialog is built in code and hands its
 * buttons and radio choices to listener classes for exit, password check and a recovery email;
 * when the email request finishes, onRecoveryEmailRequestFinished shows the dialog again. The
 * banner created with the dialog is resumed and destroyed along with the activity.
 */
package com.jaldavel.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdSize;
import com.jaldavel.BaseHomeActivity;

import java.io.File;

import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.ReminderScheduler;
import unnamed.BannerAd;
import unnamed.HomeIndexPrefs;
import unnamed.ExitOnClickListener;
import unnamed.NumericPasswordListener;
import unnamed.PasswordCheckListener;
import unnamed.PasswordVisibilityListener;
import unnamed.PlainPasswordListener;
import unnamed.RecoveryEmailListener;
import unnamed.SoftInputFocusListener2;
import unnamed.Toaster;

/**
 * Entry screen. It either asks for the lock password or goes straight to the home screen.
 */
public class Main extends BaseHomeActivity   {
	/**
	 * Stays null on the no-lock path, and onResume and onDestroy skip it then.
	 */
	private BannerAd passwordLock;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (MoneyUtils.isDebuggable(this)){
			File dbFile = new File(Main.this.getDatabasePath("AndroMoney.db").getAbsolutePath());
			try{
				MoneyUtils.copyStreamToFile(new File("/mnt/sdcard/AndroMoney/test.st"), new java.io.FileInputStream(dbFile));
			}catch(Exception e){
			}
		}

		// The launch is counted on every start, locked or not.
		MoneyUtils.incrementLaunchCount(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main.this.getBaseContext());
		// With no lock set, sessionStarted is turned on here. With a lock, this method leaves
		// sessionStarted alone.
		boolean isPasswordSet = prefs.getBoolean("lockWithPassword", false);
		if(isPasswordSet){
			showPasswordDialog();
		}else{
			AppUtils.sessionStarted = true;
			openHome();
		}
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are cleared and the daily reminder is scheduled on every launch, whichever
		// path was taken above.
		manager.cancelAll();
		ReminderScheduler.scheduleDailyReminder(this);
	}
	
	/**
	 * Static hook that lets helper classes reopen the dialog on a given Main.
	 */
	public static void openPasswordDialog(Main co) {
		co.showPasswordDialog();
	}

	/**
	 * Opens the home screen HomeIndexPrefs names (1: accounts, otherwise records) and closes this
	 * screen.
	 */
	public void openHome() {
		// finish() removes this entry screen, so Back from the home screen does not return to it.
		startActivity(new Intent(this, HomeIndexPrefs.getHomeIndex(this) == 1
				? AccountManagement.class : RecordActivity.class));
		finish();
	}

	@Override
	public void onRecoveryEmailRequestFinished() {
		// The lock is still in force after a recovery email is requested, so the dialog is shown
		// again.
		showPasswordDialog();
	}

	private void showPasswordDialog() {
		EditText input = new EditText(this);
		// The field starts as visible-password text; the stored input type and the transformation
		// method set below then adjust it.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		CheckBox checkBox = new CheckBox(Main.this);
		LinearLayout all_content = new LinearLayout(this);
		all_content.setOrientation(LinearLayout.VERTICAL);
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		all_content.addView(input);
		LinearLayout radioGrp_checkbox_laoyut = new LinearLayout(this);
		radioGrp_checkbox_laoyut.setOrientation(LinearLayout.HORIZONTAL);
		radioGrp_checkbox_laoyut.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		radioGrp_checkbox_laoyut.addView(checkBox);
		String []labels = {"ABC", "123"};
		RadioButton []radios = new RadioButton[2];
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main.this.getBaseContext());
		// The stored value picks the keyboard: 0 (the default) keeps text input and checks "ABC",
		// and 1 switches to phone input and checks "123". Any other value keeps text input and
		// checks neither button.
		int type = prefs.getInt("PASSWORD_INPUT_TYPE_KEY", 0);
		if(type == 1){
			input.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		RadioGroup radioGroup = new RadioGroup(Main.this);
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);
		for(int i = 0; i < 2; i++){
			RadioButton btn = new RadioButton(Main.this);
			radios[i] = btn;
			radioGroup.addView(btn);
			btn.setText(labels[i]);
			if(i == type){
				btn.setChecked(true);
			}
			else{
				btn.setChecked(false);
			}
		}
		// Index 0 gets PlainPasswordListener and index 1 gets NumericPasswordListener, matching
		// the order of the labels.
		radios[0].setOnClickListener(new PlainPasswordListener(Main.this, input, prefs, checkBox));
		radios[1].setOnClickListener(new NumericPasswordListener(Main.this, input, prefs, checkBox));

		radioGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		radioGroup.setGravity(Gravity.RIGHT);
		radioGroup.setPadding(5, 5, 10, 5);
		radioGrp_checkbox_laoyut.addView(radioGroup);
		all_content.addView(radioGrp_checkbox_laoyut);
		passwordLock = new BannerAd();
		// The banner is attached inside the dialog's content layout, so it shows within the
		// dialog.
		passwordLock.attach(this, all_content, AdSize.SMART_BANNER);
		checkBox.setText(R.string.show_password);
		checkBox.setOnCheckedChangeListener(new PasswordVisibilityListener(Main.this,
						checkBox,
						input));
		// The typed password starts masked; the checkbox listener is given the field so it can
		// change that.
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Not cancelable, so the dialog only goes away through one of its three buttons: exit,
		// confirm (on the negative slot, styled blue) or send email.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.main_enter_password)
		.setView(all_content)
		.setCancelable(false)
		.setPositiveButton(R.string.exit, new ExitOnClickListener(Main.this))
		.setNegativeButton(R.string.main_confirm,
				new PasswordCheckListener(Main.this, input))
		.setNeutralButton("Send Email",
				new RecoveryEmailListener(Main.this))
		.show();
		Button btn_neg = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		btn_neg.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_blue));
		Button btn_pos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btn_pos.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_grey));
		Button btn_neut = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		btn_neut.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_grey));
		btn_neg.setTextColor(Color.WHITE);
		btn_pos.setTextColor(Color.WHITE);
		btn_neut.setTextColor(Color.WHITE);
		// Focus changes on the field go to SoftInputFocusListener2, which also receives the
		// dialog.
		input.setOnFocusChangeListener(new SoftInputFocusListener2(this, alertDialog));
	}

	@Override
	protected void onPause() {
		if(!AppUtils.enabledByDefault){
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// only created when the password dialog is shown
		if(passwordLock != null){
			passwordLock.resume();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if(passwordLock != null){
			passwordLock.destroy();
		}
		super.onDestroy();
	}

}
