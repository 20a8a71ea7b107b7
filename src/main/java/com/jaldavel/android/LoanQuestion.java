/*
 * Runs a loan questionnaire screen with thirteen radio-group questions, name and phone fields, an
 * amount field and age and area spinners, and posts the answers as form fields to a loan API.
 * onCreate inflates the layout, binds the views and hands the submit button to LoanSubmitListener.
 * onActivityResult turns an account picked in the chooser (request 1) or an authorization result
 * (request 2) into a LoanSubmitTask. submitForAccount is the public way into submitLoan, which
 * reads the public gender, age, area, name and phone fields and the stored credential, so both
 * must be set before it runs.
 */
package com.jaldavel.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.AnalyticsTracker;
import unnamed.LoanAgreementClickListener;
import unnamed.LoanSubmitListener;
import unnamed.LoanSubmitTask;
import unnamed.ApiClient;
import unnamed.LoanRequest;
import unnamed.Toaster;

public class LoanQuestion extends ActionBarActivity{

	/**
	 * Labels for questions 1 to 13, kept in order so highlightQuestions can reach each one by its
	 * question number.
	 */
	private TextView q1Label, q2Label, q3Label, q4Label, q5Label, q6Label, q7Label, q8Label, q9Label, q10Label, q11Label, q12Label, q13Label;
	
	/**
	 * One radio group per question; submitLoan sends the position of each group's checked child as
	 * that question's answer.
	 */
	public RadioGroup q1Group, q2Group, q3Group, q4Group, q5Group, q6Group, q7Group, q8Group, q9Group, q10Group, q11Group, q12Group, q13Group;
	
	public EditText nameInput, phoneInput;
	
	/**
	 * Read by submitLoan but never assigned in this class, so other code must fill them before a
	 * submit; age and area go out one lower than stored.
	 */
	public int gender, age, area;
	
	public String name, phone;
	
	private TextView msg;
	
	/**
	 * Set through setCredential; submitLoan and the declined-authorization branch of
	 * onActivityResult both dereference it, so it must be set before either runs.
	 */
	private GoogleAccountCredential credential;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home (up) button closes this screen; every other item goes to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opens the analytics session and tracker for this screen; onStop closes both, so the two
		// methods must stay paired.
		AnalyticsTracker.startSession(this, "YOUR_API_KEY");
		AnalyticsTracker.logEvent(getClass().getSimpleName()+'_'+AppUtils.appName);
		EasyTracker.getInstance(this).activityStart(this);
		AppUtils.trackEvent(this, MoneyUtils.startAction, "start");
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.endSession(this);
		EasyTracker.getInstance(this).activityStop(this);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MoneyUtils.lockScreenOrientation(this);
		String title = getResources().getString(R.string.loan);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(title);
		actionBar.setIcon(R.drawable.cash);
		bindViews();
		// Views exist only after setContentView, so the bindViews call after it is the one that
		// fills the fields; msg is used further down and needs it.
		setContentView(R.layout.questions_loan);
		bindViews();
		TextView loanAgreementTextView = (TextView)findViewById(R.id.loan_agreement);
		// The agreement text is an HTML string resource, and taps on it are handled by
		// LoanAgreementClickListener.
		loanAgreementTextView.setText(Html.fromHtml(getResources().getString(R.string.loan_agreement)));
		loanAgreementTextView.setOnClickListener(new LoanAgreementClickListener(this));
		Spinner ageSpin = (Spinner)findViewById(R.id.spinnner);
		// The message view is made focusable and given focus, so the screen opens with focus on it
		// rather than on an input field.
		View focusView = findViewById(R.id.loan_msg);
		focusView.setFocusableInTouchMode(true);
		focusView.requestFocus();
		Spinner areaSpin = (Spinner)findViewById(R.id.area_spinnner);
		String[] array_spinner=getResources().getStringArray(R.array.age_list2);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this,           
				android.R.layout.simple_spinner_item, 
				array_spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ageSpin.setAdapter(adapter);
		// Both spinners start on their first entry.
		ageSpin.setSelection(0);
		String[] array_area=getResources().getStringArray(R.array.area_list);
		ArrayAdapter<String> adapter_area = new ArrayAdapter<String>(
				this,           
				android.R.layout.simple_spinner_item, 
				array_area);
		adapter_area.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		areaSpin.setAdapter(adapter_area);
		areaSpin.setSelection(0);
		String loanMsg = getResources().getString(R.string.loan_msg);
		msg.setText(Html.fromHtml(loanMsg));
		Button submit = (Button)findViewById(R.id.submit);
		// The listener gets this activity, so it can reach the public fields and methods used by a
		// submit.
		submit.setOnClickListener(new LoanSubmitListener(this));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Static accessors let helper classes read and replace the private credential of a given
	 * activity.
	 */
	public static GoogleAccountCredential getCredential(LoanQuestion activity){
		return activity.credential;
	}
	
	public static void setCredential(LoanQuestion activity, GoogleAccountCredential cred){
		activity.credential = cred;
	}

	/**
	 * Looks up every question group, label and input by id; it must run after setContentView,
	 * because findViewById finds nothing before the layout exists.
	 */
	private void bindViews(){
		q1Group = (RadioGroup)findViewById(R.id.q1_group);
		q2Group = (RadioGroup)findViewById(R.id.q2_group);
		q3Group = (RadioGroup)findViewById(R.id.q3_group);
		q4Group = (RadioGroup)findViewById(R.id.q4_group);
		q5Group = (RadioGroup)findViewById(R.id.q5_group);
		q6Group = (RadioGroup)findViewById(R.id.q6_group);
		q7Group = (RadioGroup)findViewById(R.id.q7_group);
		q8Group = (RadioGroup)findViewById(R.id.q8_group);
		q9Group = (RadioGroup)findViewById(R.id.q9_group);
		q10Group = (RadioGroup)findViewById(R.id.q10_group);
		q11Group = (RadioGroup)findViewById(R.id.q11_group);
		q12Group = (RadioGroup)findViewById(R.id.q12_group);
		q13Group = (RadioGroup)findViewById(R.id.q13_group);
		msg = (TextView)findViewById(R.id.loan_msg);
		nameInput = (EditText)findViewById(R.id.name);
		phoneInput = (EditText)findViewById(R.id.phone);
		q1Label = (TextView)findViewById(R.id.q1);
		q2Label = (TextView)findViewById(R.id.q2);
		q3Label = (TextView)findViewById(R.id.q3);
		q4Label = (TextView)findViewById(R.id.q4);
		q5Label = (TextView)findViewById(R.id.q5);
		q6Label = (TextView)findViewById(R.id.q6);
		q7Label = (TextView)findViewById(R.id.q7);
		q8Label = (TextView)findViewById(R.id.q8);
		q9Label = (TextView)findViewById(R.id.q9);
		q10Label = (TextView)findViewById(R.id.q10);
		q11Label = (TextView)findViewById(R.id.q11);
		q12Label = (TextView)findViewById(R.id.q12);
		q13Label = (TextView)findViewById(R.id.q13);
	}
	
	public final void grayQuestionLabels(){
		// Resets all thirteen labels to the gray colour read through getColor, which clears any
		// red left by an earlier highlightQuestions call.
		int gray_color = getResources().getColor(R.drawable.gray);
		q1Label.setTextColor(gray_color);
		q2Label.setTextColor(gray_color);
		q3Label.setTextColor(gray_color);
		q4Label.setTextColor(gray_color);
		q5Label.setTextColor(gray_color);
		q6Label.setTextColor(gray_color);
		q7Label.setTextColor(gray_color);
		q8Label.setTextColor(gray_color);
		q9Label.setTextColor(gray_color);
		q10Label.setTextColor(gray_color);
		q11Label.setTextColor(gray_color);
		q12Label.setTextColor(gray_color);
		q13Label.setTextColor(gray_color);		
	}
	
	// question numbers in the list are 1-based
	public final void highlightQuestions(List<Integer> unanswered){
		// Each number n maps to qs[n-1], so the list [2, 5] turns q2Label and q5Label red. Numbers
		// outside 1 to 13 throw ArrayIndexOutOfBoundsException, and duplicates just recolour the
		// same label.
		TextView qs[] = new TextView[]{q1Label, q2Label, q3Label, q4Label, q5Label, q6Label, q7Label, q8Label, q9Label, q10Label, q11Label, q12Label, q13Label};
		for(int i = 0; i < unanswered.size(); i++){
			qs[unanswered.get(i)-1].setTextColor(Color.RED);
		}
	}

	/**
	 * Public static entry to the private submitLoan; it returns the same failure flag.
	 */
	public static boolean submitForAccount(LoanQuestion activity, String account) {
		return activity.submitLoan(account);	
	}

	// returns true when the server did not accept the request
	private boolean submitLoan(final String account) {
		// The account is saved to the default preferences and selected on the credential before
		// the request is built.
		GoogleDriveBackup.saveAccount(PreferenceManager.getDefaultSharedPreferences(getBaseContext()), account);
		credential.setSelectedAccountName(account);	
		ApiClient client = new ApiClient(LoanQuestion.this);
		// Type is "PRO" when AppUtils.enabledByDefault is false and "STD" otherwise.
		String type = !AppUtils.enabledByDefault ? "PRO" : "STD";
		LoanRequest reqObj = new LoanRequest();
		reqObj.name = name;
		reqObj.phone = phone;
		reqObj.mail = account;
		reqObj.gender = gender;
		// A stored age of 3 is sent as 2; area is shifted the same way.
		reqObj.age = age - 1;
		reqObj.area = area - 1;
		reqObj.type = type;
		// Each answer is the checked button's 0-based position among its group's children:
		// checking the third button of q1Group gives ab1 = 2, which is sent as "2".
		int ab1 = q1Group.indexOfChild(findViewById(q1Group.getCheckedRadioButtonId()));
		int ab2 = q2Group.indexOfChild(findViewById(q2Group.getCheckedRadioButtonId()));
		int ab3 = q3Group.indexOfChild(findViewById(q3Group.getCheckedRadioButtonId()));
		int ab4 = q4Group.indexOfChild(findViewById(q4Group.getCheckedRadioButtonId()));
		int ab5 = q5Group.indexOfChild(findViewById(q5Group.getCheckedRadioButtonId()));
		int ab6 = q6Group.indexOfChild(findViewById(q6Group.getCheckedRadioButtonId()));
		int ab7 = q7Group.indexOfChild(findViewById(q7Group.getCheckedRadioButtonId()));
		int ab8 = q8Group.indexOfChild(findViewById(q8Group.getCheckedRadioButtonId()));
		int ab9 = q9Group.indexOfChild(findViewById(q9Group.getCheckedRadioButtonId()));
		int ab10 = q10Group.indexOfChild(findViewById(q10Group.getCheckedRadioButtonId()));
		int ab11 = q11Group.indexOfChild(findViewById(q11Group.getCheckedRadioButtonId()));
		int ab12 = q12Group.indexOfChild(findViewById(q12Group.getCheckedRadioButtonId()));
		int ab13 = q13Group.indexOfChild(findViewById(q13Group.getCheckedRadioButtonId()));
		reqObj.answer1 = ab1+"";
		reqObj.answer2 = ab2+"";
		reqObj.answer3 = ab3+"";
		reqObj.answer4 = ab4+"";
		reqObj.answer5 = ab5+"";
		reqObj.answer6 = ab6+"";
		reqObj.answer7 = ab7+"";
		reqObj.answer8 = ab8+"";
		reqObj.answer9 = ab9+"";
		reqObj.answer10 = ab10+"";
		reqObj.answer11 = ab11+"";
		reqObj.answer12 = ab12+"";
		reqObj.answer13 = ab13+"";
		// Amount is sent as text after AppUtils.collapseSpaces.
		reqObj.amount = AppUtils.collapseSpaces(((EditText)findViewById(R.id.amount)).getText().toString());
		String endpoint = "https://www.loans.example/api/"; 
		List<BasicNameValuePair> cps = new ArrayList<BasicNameValuePair>();
		// Every field goes out as a name/value pair; the tag comes first and the other pairs
		// mirror reqObj.
		cps.add(new BasicNameValuePair("tag", "LOAN2"));
		cps.add(new BasicNameValuePair("mail", reqObj.mail));
		cps.add(new BasicNameValuePair("type", reqObj.type));
		cps.add(new BasicNameValuePair("a1", reqObj.answer1));
		cps.add(new BasicNameValuePair("a2", reqObj.answer2));
		cps.add(new BasicNameValuePair("a3", reqObj.answer3));
		cps.add(new BasicNameValuePair("a4", reqObj.answer4));
		cps.add(new BasicNameValuePair("a5", reqObj.answer5));
		cps.add(new BasicNameValuePair("a6", reqObj.answer6));
		cps.add(new BasicNameValuePair("a7", reqObj.answer7));
		cps.add(new BasicNameValuePair("a8", reqObj.answer8));
		cps.add(new BasicNameValuePair("a9", reqObj.answer9));
		cps.add(new BasicNameValuePair("a10", reqObj.answer10));
		cps.add(new BasicNameValuePair("a11", reqObj.answer11));
		cps.add(new BasicNameValuePair("a12", reqObj.answer12));
		cps.add(new BasicNameValuePair("a13", reqObj.answer13));
		cps.add(new BasicNameValuePair("amount", reqObj.amount+""));
		cps.add(new BasicNameValuePair("gender", reqObj.gender+""));
		cps.add(new BasicNameValuePair("age", reqObj.age+""));
		// String concatenation turns a null name or phone into the text "null".
		cps.add(new BasicNameValuePair("name", reqObj.name+""));
		cps.add(new BasicNameValuePair("phone", reqObj.phone+""));
		cps.add(new BasicNameValuePair("area", reqObj.area+""));
		// The JSON reply from postRequest decides the return value below.
		JSONObject response = client.postRequest(endpoint, cps, null);
		boolean failed = false;
		// A "result" other than 1 counts as failure. A null response, or a missing or
		// non-integer "result", ends in the catch and also counts as failure.
		try{
			failed = response.getInt("result") != 1;
		}catch(Exception e){
			failed = true;
		}
		return failed;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Any request code other than the two handled cases closes the screen.
		switch (requestCode) {
		// account picker
		case 1:
			// A successful pick with extras starts a LoanSubmitTask for the chosen name, and a
			// null name leaves the screen open without submitting; a cancelled or empty result
			// closes the screen.
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					(new LoanSubmitTask(this, this, accountName)).execute();
				}
				break;
			}
			finish();
			break;
		// authorization
		case 2:
			// A granted authorization retries the submit with the returned account name.
			if (resultCode == Activity.RESULT_OK) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					(new LoanSubmitTask(this, this, accountName)).execute();
				}
				break;
			}
			// A declined authorization reopens the account chooser with request code 1, so its
			// result comes back through the picker case; if the chooser can't be built or started,
			// a toast is shown instead.
			try {
				startActivityForResult(credential.newChooseAccountIntent(), 1);			
			} catch (Exception e) {
				Toaster.showToast("No Support Google Account. Sorry!", this);
			}
			break;
		default:
			finish();
		}
	}

}
