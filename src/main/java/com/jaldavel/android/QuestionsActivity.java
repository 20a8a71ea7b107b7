/*
 * Shows either a help answer or, for topic 5, a feedback form, chosen by an integer extra from the
 * launching intent. Submitting the form checks the three text answers, the age spinner and the
 * gender radios, then needs a Google account. A stored account is used at once; otherwise the
 * account chooser opens and onActivityResult continues the flow. AccountSubmitTask then saves the
 * account and sends the answers on a background thread while a progress dialog blocks the screen.
 * The answers live in fields shared by the click handler, the task and the saved instance state.
 */
package com.jaldavel.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import unnamed.AdManager;
import unnamed.Toaster;
import unnamed.AppUtils;
import unnamed.ApiClient;
import unnamed.GoogleAccountPrefs;
import unnamed.GoogleAuthTask;
import unnamed.MoneyUtils;

public class QuestionsActivity extends AppCompatActivity {
	/**
	 * Taken from the intent and 0 when the extra is missing; 5 selects the feedback form, and any
	 * other value selects a question page.
	 */
	int helpTopic;
	String firstAnswer;
	String secondAnswer;
	String thirdAnswer;
	int genderIndex;
	int ageIndex;
	/**
	 * Bundle keys under which the three text answers survive recreation of the activity.
	 */
	final String answer1Key = "A1_KEY";
	final String answer2Key = "A2_KEY";
	final String answer3Key = "A3_KEY";
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	void setupActionBar() {
		MoneyUtils.applyActionBarColor(this);
		String title = getResources().getString(R.string.setting);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(title);
        actionBar.setIcon(R.drawable.help_blue);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		AppUtils.trackEvent(this, MoneyUtils.startAction, "start");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startIntent = getIntent();
        helpTopic = startIntent.getIntExtra(HelpActivity.questionNoKey, 0);
        setupActionBar();
        
        // Topics 1 to 4 behave exactly like the default branch; only 5 loads the feedback layout,
        // and only there are saved answers restored.
        switch(helpTopic) {
        case 5:
        	setContentView(R.layout.questions);
            setupSubmitButton();
            setupAgeSpinner();
            if (savedInstanceState!=null) restoreAnswers(savedInstanceState);
        	break;
        case 1:
        	setContentView(R.layout.activity_help_answer);
            showQuestion(helpTopic);
            break;
        case 2:
        	setContentView(R.layout.activity_help_answer);
            showQuestion(helpTopic);
            break;
        case 3:
        	setContentView(R.layout.activity_help_answer);
            showQuestion(helpTopic);
            break;
        case 4:
        	setContentView(R.layout.activity_help_answer);
            showQuestion(helpTopic);
            break;
        default:
        	setContentView(R.layout.activity_help_answer);
            showQuestion(helpTopic);
            break;
            
		}
        
        // Both layouts must contain title_icon, or this lookup returns null. Giving it focus means
        // no text field holds focus when the screen opens.
        View s = findViewById(R.id.title_icon);
        s.setFocusableInTouchMode(true);
        s.requestFocus();
        
        initHelper();
	}
	
	/**
	 * Created at the end of onCreate; the lifecycle callbacks check it for null before use.
	 */
	AdManager helper;
	void initHelper() {
        helper = new AdManager(this);
        helper.init();
	}
	/**
	 * Sets the suggestions title and wires up the submit button. The checks run in order and stop
	 * at the first failure: all three answers empty, age position 0, then no gender chosen, each
	 * with its own dialog. For example, filled answers, age position 3 and radio1 checked give
	 * genderIndex 1 and move on to the account step.
	 */
	void setupSubmitButton() {
		final String title = getResources().getString(R.string.suggestions);
		ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
		Button submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText t1 = (EditText) findViewById(R.id.edit_text1);
				EditText t2 = (EditText) findViewById(R.id.edit_text2);
				EditText t3 = (EditText) findViewById(R.id.edit_text3);
				String emptyMsg = getResources().getString(R.string.empty);
				String sexMsg = getResources().getString(R.string.gender_msg);
				String ageMsg = getResources().getString(R.string.age_msg);
				String tTitle = getResources().getString(R.string.app_name);
				
				
		        
		        firstAnswer = AppUtils.normalizeText(t1.getText().toString());
		        secondAnswer = AppUtils.normalizeText(t2.getText().toString());
		        thirdAnswer = AppUtils.normalizeText(t3.getText().toString());
		        
		        if (firstAnswer.equals("")&&secondAnswer.equals("")&&thirdAnswer.equals("")) {
		        	AppUtils.showMessageDialog(QuestionsActivity.this,tTitle,  emptyMsg);
				} else {
				
					Spinner spinner = (Spinner) findViewById(R.id.spinnner);
					ageIndex = spinner.getSelectedItemPosition();
					if (ageIndex == 0) {
						AppUtils.showMessageDialog(QuestionsActivity.this, tTitle, ageMsg);
					} else {
						RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
						RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);
						// -1 marks no choice; if both radios were checked, radio1 would win
						// because it is tested last.
						genderIndex = -1;
			
						if (radio0.isChecked())
							genderIndex = 0;
		
						if (radio1.isChecked())
							genderIndex = 1;
						if (genderIndex>=0) {
							// Kept in a field because onActivityResult and saveAccountAndSubmit
							// use it after the chooser returns.
							accountCredential = GoogleAuthTask.buildCredential(QuestionsActivity.this);
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							String gmail = GoogleAccountPrefs.getGoogleMail(prefs);
							String token = GoogleAccountPrefs.getGoogleToken(prefs);
							// A stored account skips the chooser; its stored token may be null and
							// is passed on as is.
							if (gmail != null) {
								AccountSubmitTask repeatSubmitTask = new AccountSubmitTask(QuestionsActivity.this,gmail, token);
								repeatSubmitTask.execute();
							} else {
								try {
								    // Request code 1 sends the chooser's result to the second case
								    // of onActivityResult; the catch covers a chooser that cannot
								    // be built or started.
								    startActivityForResult(accountCredential.newChooseAccountIntent(), 1);
								} catch (Exception e) {
								    Toaster.showToast("No Support Google Account. Sorry!", QuestionsActivity.this);
								} 
							}
						} else {
							AppUtils.showMessageDialog(QuestionsActivity.this,tTitle, sexMsg);
						}
					}
				}
			}
		});
	}
	
	private GoogleAccountCredential accountCredential;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String accountName = null;
		String authToken = null;
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				authToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
				if (accountName!=null) {
					AccountSubmitTask repeatSubmitTask = new AccountSubmitTask(this,accountName, authToken);
					repeatSubmitTask.execute();
				}
			} else {
				 try {
				    startActivityForResult(accountCredential.newChooseAccountIntent(), 1);
				 } catch (Exception e) {
				    Toaster.showToast("No Support Google Account. Sorry!", QuestionsActivity.this);
				} 
			}
			break;
		case 1:
			if (resultCode == Activity.RESULT_OK && data != null
				&& data.getExtras() != null) {
				Bundle extra = data.getExtras();
				accountName = extra.getString(AccountManager.KEY_ACCOUNT_NAME);
				authToken = extra.getString(AccountManager.KEY_AUTHTOKEN);
				if (accountName!=null) {
					AccountSubmitTask repeatSubmitTask = new AccountSubmitTask(this,accountName, authToken);
					repeatSubmitTask.execute();
				}
			} else {
				finish();
			}
			break;
		default:
			finish();
			break;   
		}
	}
	
	/**
	 * Each instance makes one submission. The dialog cannot be cancelled, so the screen stays
	 * blocked until onPostExecute dismisses it.
	 */
	public class AccountSubmitTask extends AsyncTask<Void, Integer, Boolean> {
		Context context;
		ProgressDialog progressDialog;
		String accountName;
		String authToken;
		String progressValue = "0";
		
		public AccountSubmitTask(Context context,String name, String authToken) {
			this.accountName = name;
			this.authToken = authToken;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			progressValue = "0";
			final String message = context.getResources().getString(R.string.please_wait);
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.currency_task_convert_message);
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... token) {
			// The result is true only when the server answers, and any exception is only
			// printed. onPostExecute dismisses the dialog and shows a toast matching the result.
			boolean result = false;
			try{
				result = saveAccountAndSubmit(accountName, authToken);
			}catch (Exception e){
				System.out.println(e.toString());
			}
			
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			progressDialog.dismiss();
			// The null check guards unboxing; a null or false result shows the submit-failed
			// message.
			if (success != null && success) {
				Toaster.showToast("已送出！AndroMoney 感謝您！", this.context);
			} else {
				Toaster.showToast(R.string.submit_failed, this.context);
			}
		}

		
		
	}
	
	/**
	 * Runs on the task's background thread. It saves the account and token first, so later
	 * submissions skip the chooser even if sending fails. The flag is "STD" unless
	 * AppUtils.enabledByDefault is false. Age is sent as ageIndex - 1 because the form rejects
	 * position 0, so spinner position 3 is sent as 2. Returns true when sendFeedback returns
	 * non-null.
	 */
	private boolean saveAccountAndSubmit(String accountName, String authToken){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		GoogleAccountPrefs.saveGoogleAccount(prefs, accountName, authToken);
		this.accountCredential.setSelectedAccountName(accountName);
		ApiClient client = new ApiClient();
		String flag = "STD";
		if (!AppUtils.enabledByDefault) flag = "PRO";
		return client.sendFeedback(accountName, 
			flag,
			 firstAnswer,secondAnswer,thirdAnswer, genderIndex, ageIndex-1) != null;
	}
	
	/**
	 * Fills the spinner from the age_list array and selects position 0, which the submit handler
	 * treats as no age chosen; the listener does nothing.
	 */
	void setupAgeSpinner() {
		Spinner spinner = (Spinner) findViewById(R.id.spinnner);
		String[] age_list = getResources().getStringArray(R.array.age_list); 
		ArrayAdapter<String> adp2 = new ArrayAdapter<String>
			(this, android.R.layout.simple_spinner_item, age_list);
		adp2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adp2);
		spinner.setSelection(0);
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override 
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parentView) {
	        }

	    });
	}
	
	/**
	 * Only the three text answers are stored, and they hold values only after a submit click has
	 * read them; before that, null is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(answer1Key, firstAnswer);
		outState.putString(answer2Key, secondAnswer);
		outState.putString(answer3Key, thirdAnswer);
	}
	
	/**
	 * Must run after the feedback layout is set, since it looks up the three text fields; saved
	 * nulls leave the fields empty.
	 */
	public void restoreAnswers(Bundle savedInstanceState) {
		firstAnswer = savedInstanceState.getString(answer1Key);
		secondAnswer = savedInstanceState.getString(answer2Key);
		thirdAnswer = savedInstanceState.getString(answer3Key);
		EditText t1 = (EditText) findViewById(R.id.edit_text1);
		EditText t2 = (EditText) findViewById(R.id.edit_text2);
		EditText t3 = (EditText) findViewById(R.id.edit_text3);
		t1.setText(firstAnswer);
		t2.setText(secondAnswer);
		t3.setText(thirdAnswer);
	
	}
	
	/**
	 * The title is read from q_n_a at index helpTopic, so the array needs an entry for every topic
	 * that reaches here. Answer text is set only for topics 0 to 4; any other topic leaves the
	 * answer view as the layout defines it.
	 */
	void showQuestion(int helpTopic) {
        
		ActionBar actionBar = getSupportActionBar();
		TextView tView = (TextView) findViewById(R.id.title);
		String[] questions = getResources().getStringArray(R.array.q_n_a);
		tView.setText(questions[helpTopic]);
		actionBar.setTitle(questions[helpTopic]);
		
		tView = (TextView) findViewById(R.id.answer);
		switch (helpTopic) {
		case 0:
			tView.setText(R.string.a1);
			break;
		case 1:
			tView.setText(R.string.a2);
			break;
		case 2:
			tView.setText(R.string.a3);
			break;
		case 3:
			tView.setText(R.string.a4);
			break;
		case 4:
			tView.setText(R.string.a5);
			break;
		}
	}
	
	@Override
	public void onPause() {
		// The ad helper is paused, resumed and destroyed along with the activity, each time before
		// the matching superclass call.
		if (helper!=null)
			helper.pause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (helper!=null)
			helper.resume();
		super.onResume();
		
	}
	
	@Override
	public void onDestroy() {
		if (helper!=null)
			helper.destroy();
		super.onDestroy();
	}

}
