/*
 * Collects a loan application from a form of two spinners, name and phone fields, a gender choice,
 * thirteen radio-group questions, an amount and an agreement checkbox, then sends it to a server.
 * onCreate inflates the layout, binds the views into fields and wires the submit button. The
 * submit handler validates the inputs in a fixed order, copies the values into instance fields
 * and, once a Google account name is known, starts SubmitTask. SubmitTask runs submitApplication
 * off the UI thread, which reads those fields and the radio groups, saves the account, and reports
 * success from the server's JSON reply.
 */
package com.jaldavel.android;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.GoogleAccountPrefs;
import unnamed.GoogleAuthTask;
import unnamed.MoneyUtils;
import unnamed.Toaster;

public class LoanQuestionActivity extends AppCompatActivity {

  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
   * account-picker result from the authorization result.
   */
  private static final int REQUEST_ACCOUNT_PICKER = 1;
  private static final int REQUEST_AUTHORIZATION = 2;

  RadioGroup questionGroup1;
  RadioGroup questionGroup2;
  RadioGroup questionGroup3;
  RadioGroup questionGroup4;
  RadioGroup questionGroup5;
  RadioGroup questionGroup6;
  RadioGroup questionGroup7;
  RadioGroup questionGroup8;
  RadioGroup questionGroup9;
  RadioGroup questionGroup10;
  RadioGroup questionGroup11;
  RadioGroup questionGroup12;
  RadioGroup questionGroup13;
  EditText nameField;
  EditText phoneField;
  TextView loanMessage;
  TextView questionLabel1;
  TextView questionLabel2;
  TextView questionLabel3;
  TextView questionLabel4;
  TextView questionLabel5;
  TextView questionLabel6;
  TextView questionLabel7;
  TextView questionLabel8;
  TextView questionLabel9;
  TextView questionLabel10;
  TextView questionLabel11;
  TextView questionLabel12;
  TextView questionLabel13;

  /**
   * Written by the submit handler after validation and read later by submitApplication on
   * SubmitTask's background thread, so they hold the values from the last click that passed every
   * check.
   */
  int gender;
  String phone;
  int ageIndex;
  int areaIndex;
  String name;

  /**
   * Built on each submit click; submitApplication and the authorization branch of onActivityResult
   * both use it, so they depend on a click having happened first.
   */
  private GoogleAccountCredential credential;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The Up/home button closes the activity; any other item goes to the superclass and its answer
    // is returned.
    boolean ret = false;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        ret = true;
        break;
      default:
        ret = super.onOptionsItemSelected(item);
        break;
    }

    return ret;
  }

  /**
   * Locks orientation and sets the title, Up arrow and icon. The support ActionBar must exist when
   * getSupportActionBar is called, or setDisplayHomeAsUpEnabled would throw.
   */
  void setupActionBar() {
    MoneyUtils.lockScreenOrientation(this);
    String title = getResources().getString(R.string.loan);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setTitle(title);
    actionBar.setIcon(R.drawable.cash);

    bindViews();
  }

  @Override
  public void onStart() {
    // Analytics start and stop are paired across onStart and onStop, so each visible period of the
    // activity is tracked once.
    super.onStart();
    // Report the activity start to Google Analytics.
    EasyTracker.getInstance(this).activityStart(this);

    AppUtils.trackEvent(this, MoneyUtils.startAction, "start");
  }

  @Override
  public void onStop() {
    super.onStop();

    EasyTracker.getInstance(this).activityStop(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setupActionBar();
    // The layout is set before bindViews and setupViews run, since both look up views by id in it.
    setContentView(R.layout.questions_loan);

    if (savedInstanceState != null) {
      restoreState(savedInstanceState);
    }

    bindViews();
    setupViews();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
  }

  public void restoreState(Bundle state) {
  }

  void bindViews() {
    // Caches the thirteen groups and thirteen labels in fields. Question N always maps to
    // questionGroupN and questionLabelN, and the arrays built in highlightUnanswered and the
    // submit handler rely on that 1-to-13 order.
    questionGroup1 = (RadioGroup)findViewById(R.id.q1_group);
    questionGroup2 = (RadioGroup)findViewById(R.id.q2_group);
    questionGroup3 = (RadioGroup)findViewById(R.id.q3_group);
    questionGroup4 = (RadioGroup)findViewById(R.id.q4_group);
    questionGroup5 = (RadioGroup)findViewById(R.id.q5_group);
    questionGroup6 = (RadioGroup)findViewById(R.id.q6_group);
    questionGroup7 = (RadioGroup)findViewById(R.id.q7_group);
    questionGroup8 = (RadioGroup)findViewById(R.id.q8_group);
    questionGroup9 = (RadioGroup)findViewById(R.id.q9_group);
    questionGroup10 = (RadioGroup)findViewById(R.id.q10_group);
    questionGroup11 = (RadioGroup)findViewById(R.id.q11_group);
    questionGroup12 = (RadioGroup)findViewById(R.id.q12_group);
    questionGroup13 = (RadioGroup)findViewById(R.id.q13_group);
    loanMessage = (TextView) findViewById(R.id.loan_msg);
    nameField = (EditText)findViewById(R.id.name);
    phoneField = (EditText)findViewById(R.id.phone);

    questionLabel1 = (TextView) findViewById(R.id.q1);
    questionLabel2 = (TextView) findViewById(R.id.q2);
    questionLabel3 = (TextView) findViewById(R.id.q3);
    questionLabel4 = (TextView) findViewById(R.id.q4);
    questionLabel5 = (TextView) findViewById(R.id.q5);
    questionLabel6 = (TextView) findViewById(R.id.q6);
    questionLabel7 = (TextView) findViewById(R.id.q7);
    questionLabel8 = (TextView) findViewById(R.id.q8);
    questionLabel9 = (TextView) findViewById(R.id.q9);
    questionLabel10 = (TextView) findViewById(R.id.q10);
    questionLabel11 = (TextView) findViewById(R.id.q11);
    questionLabel12 = (TextView) findViewById(R.id.q12);
    questionLabel13 = (TextView) findViewById(R.id.q13);
  }

  /**
   * Sets every question label back to gray at the start of each submit, so red marks from an
   * earlier failed attempt disappear before the new check.
   */
  void resetQuestionColors() {
    int color = getResources().getColor(R.drawable.gray);
    questionLabel1.setTextColor(color);
    questionLabel2.setTextColor(color);
    questionLabel3.setTextColor(color);
    questionLabel4.setTextColor(color);
    questionLabel5.setTextColor(color);
    questionLabel6.setTextColor(color);
    questionLabel7.setTextColor(color);
    questionLabel8.setTextColor(color);
    questionLabel9.setTextColor(color);
    questionLabel10.setTextColor(color);
    questionLabel11.setTextColor(color);
    questionLabel12.setTextColor(color);
    questionLabel13.setTextColor(color);
  }

  void highlightUnanswered(List<Integer> questions) {
    // Labels are indexed from zero while question numbers start at 1, so number 3 colors
    // labels[2]. A number outside 1 to 13 would throw ArrayIndexOutOfBoundsException.
    TextView[] labels = {
            questionLabel1, questionLabel2, questionLabel3, questionLabel4,
            questionLabel5, questionLabel6, questionLabel7, questionLabel8,
            questionLabel9, questionLabel10, questionLabel11, questionLabel12,
            questionLabel13};

    for (int i=0; i<questions.size(); i++) {
      int no = questions.get(i);
      labels[no-1].setTextColor(Color.RED);
    }
  }

  void setupViews() {
    TextView agreement = (TextView)findViewById(R.id.loan_agreement);
    String leader = getResources().getString(R.string.loan_agreement);
    agreement.setText(Html.fromHtml(leader));
    // Tapping the agreement text opens the privacy declaration page in a browser through an
    // ACTION_VIEW intent.
    agreement.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.budget-app.example/privacy_declaration.htm")));
      }
    });

    Spinner spinner= (Spinner)findViewById(R.id.spinnner);

    // Give the message view the focus so that the EditText fields do not get it.
    View dummy = (View) findViewById(R.id.loan_msg);
    dummy.setFocusableInTouchMode(true);
    dummy.requestFocus();

    Spinner spinnerArea= (Spinner)findViewById(R.id.area_spinnner);

    // Both spinners start at position 0. The submit handler treats position 0 as no choice made,
    // so the first entry of each array acts as a placeholder.
    String[] ageList = getResources().getStringArray(R.array.age_list2);
    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ageList);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(dataAdapter);
    spinner.setSelection(0);

    String[] areaList = getResources().getStringArray(R.array.area_list);
    ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, areaList);
    areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinnerArea.setAdapter(areaAdapter);
    spinnerArea.setSelection(0);

    loanMessage.setText(Html.fromHtml(getResources().getString(R.string.loan_msg)));
    Button submit = (Button)findViewById(R.id.submit);
    submit.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Checks run in the order age, area, name, phone, gender, questions, amount, agreement.
        // The first failure shows a dialog and returns, so only one problem is reported per click.
        resetQuestionColors();
        String lastMsg = getResources().getString(R.string.empty);

        String genderMsg = getResources().getString(R.string.gender_msg);
        String ageMsg = getResources().getString(R.string.age_msg);
        String areaMsg = getResources().getString(R.string.area_msg);
        String nameMsg = getResources().getString(R.string.name_msg);
        String phoneMsg = getResources().getString(R.string.phone_msg);
        String agreeMsg = getResources().getString(R.string.agree_msg);
        String title = getResources().getString(R.string.app_name);

        Spinner spinner = (Spinner)findViewById(R.id.spinnner);
        // Position 0 is the placeholder. A real choice keeps its position here and is shifted down
        // by one in submitApplication, so position 3 is sent as age 2.
        ageIndex = spinner.getSelectedItemPosition();

        if (ageIndex == 0) {
          AppUtils.showMessageDialog(LoanQuestionActivity.this, title, ageMsg);
          return;
        }

        Spinner areaSpinner = (Spinner)findViewById(R.id.area_spinnner);
        areaIndex = areaSpinner.getSelectedItemPosition();
        if (areaIndex == 0) {
          AppUtils.showMessageDialog(LoanQuestionActivity.this, title, areaMsg);
          return;
        }

        // Name and phone are normalized before the empty check, and the normalized text is what
        // gets sent.
        name = AppUtils.normalizeText(nameField.getText().toString());
        if (name.equals("")) {
          AppUtils.showMessageDialog(LoanQuestionActivity.this, title, nameMsg);
          return ;
        }

        phone = AppUtils.normalizeText(phoneField.getText().toString());
        if (phone.equals("")) {
          AppUtils.showMessageDialog(LoanQuestionActivity.this, title, phoneMsg);
          return;
        }

        RadioButton maleRadio = (RadioButton)findViewById(R.id.radio0);
        RadioButton femaleRadio = (RadioButton)findViewById(R.id.radio1);
        // -1 means no gender picked. The female check runs second, so it wins if both buttons
        // report checked. The result is 0 for male and 1 for female.
        gender = -1;
        if (maleRadio.isChecked()) {
          gender = 0;
        }
        if (femaleRadio.isChecked()) {
          gender = 1;
        }
        if (gender < 0) {
          AppUtils.showMessageDialog(LoanQuestionActivity.this, title, genderMsg);
          return;
        }

        int q1 = questionGroup1.getCheckedRadioButtonId();
        int q2 = questionGroup2.getCheckedRadioButtonId();
        int q3 = questionGroup3.getCheckedRadioButtonId();
        int q4 = questionGroup4.getCheckedRadioButtonId();
        int q5 = questionGroup5.getCheckedRadioButtonId();
        int q6 = questionGroup6.getCheckedRadioButtonId();
        int q7 = questionGroup7.getCheckedRadioButtonId();
        int q8 = questionGroup8.getCheckedRadioButtonId();
        int q9 = questionGroup9.getCheckedRadioButtonId();
        int q10 = questionGroup10.getCheckedRadioButtonId();
        int q11 = questionGroup11.getCheckedRadioButtonId();
        int q12 = questionGroup12.getCheckedRadioButtonId();
        int q13 = questionGroup13.getCheckedRadioButtonId();

        // getCheckedRadioButtonId returns -1 when a group has nothing selected. Each such group
        // adds its 1-based question number, so gaps in questions 2 and 5 produce [2, 5].
        int[] records = {q1, q2, q3, q4, q5, q6, q7, q8, q9, q10, q11, q12, q13};
        List<Integer> emptyRecords = new ArrayList<Integer>();
        for (int i=0; i<records.length; i++) {
          if (records[i] < 0) {
            emptyRecords.add(i+1);
          }
        }
        if (emptyRecords.size() > 0) {
          highlightUnanswered(emptyRecords);
          // The dialog text is the list's toString followed by lastMsg, for example "[2, 5]" plus
          // that string.
          AppUtils.showMessageDialog(LoanQuestionActivity.this, title, emptyRecords + lastMsg);
          return;
        }

        EditText amountField2 = (EditText)findViewById(R.id.amount);
        // Only an amount of exactly zero is blocked here. The raw normalized text, not this
        // double, is what submitApplication sends.
        double needAmount = MoneyUtils.parseDoubleSafe(AppUtils.normalizeText(amountField2.getText().toString()));
        if (needAmount == 0) {
          AppUtils.showMessageDialog(LoanQuestionActivity.this, title, "(" + getResources().getString(R.string.loan_need_amount) + ")" + lastMsg);
          return;
        }

        CheckBox agree = (CheckBox) findViewById(R.id.agree);
        if (!agree.isChecked()) {
          AppUtils.showMessageDialog(LoanQuestionActivity.this, title, agreeMsg);
          return;
        }

        // Google Account Credentials
        credential = GoogleAuthTask.buildCredential(LoanQuestionActivity.this);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String accountName = GoogleAccountPrefs.getGoogleMail(sp);
        String authToken = GoogleAccountPrefs.getGoogleToken(sp);
        if (accountName != null) { // account registered already, go ahead
          SubmitTask submitTask = new SubmitTask(LoanQuestionActivity.this, accountName, authToken);
          submitTask.execute();
        }
        else {
          try {
            // Any exception while building or launching the chooser is caught and reported with a
            // toast, and nothing is submitted.
            startActivityForResult(credential.newChooseAccountIntent(),
                    REQUEST_ACCOUNT_PICKER);
          }
          catch (Exception e) {
            Toaster.showToast("No Support Google Account. Sorry!", LoanQuestionActivity.this);
          }
        }
      }
    });
  }

  /**
   * Runs on SubmitTask's background thread and returns true when the submission failed. It first
   * saves the account and token to preferences, so later clicks skip the picker. It then builds
   * the request from the fields the submit handler set and blocks on sendLoan.
   */
  private boolean submitApplication(String accountName, String authToken) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    GoogleAccountPrefs.saveGoogleAccount(sp, accountName, authToken);

    credential.setSelectedAccountName(accountName);

    // Submit the application to the server
    ApiClient client = new ApiClient();

    // The edition tag sent as type is "STD" when AppUtils.enabledByDefault is true and "PRO"
    // otherwise.
    String edition = AppUtils.enabledByDefault ? "STD" : "PRO";

    ApiClient.LoanRequest application = new ApiClient.LoanRequest();
    application.name = name;
    application.phone = phone;
    application.mail = accountName;
    application.gender = gender;
    // Undoes the placeholder offset of the spinners, so the server gets zero-based indexes into
    // the age and area arrays.
    application.age = ageIndex - 1;
    application.area = areaIndex - 1;
    application.type = edition;

    int q1 = questionGroup1.getCheckedRadioButtonId();
    int q2 = questionGroup2.getCheckedRadioButtonId();
    int q3 = questionGroup3.getCheckedRadioButtonId();
    int q4 = questionGroup4.getCheckedRadioButtonId();
    int q5 = questionGroup5.getCheckedRadioButtonId();
    int q6 = questionGroup6.getCheckedRadioButtonId();
    int q7 = questionGroup7.getCheckedRadioButtonId();
    int q8 = questionGroup8.getCheckedRadioButtonId();
    int q9 = questionGroup9.getCheckedRadioButtonId();
    int q10 = questionGroup10.getCheckedRadioButtonId();
    int q11 = questionGroup11.getCheckedRadioButtonId();
    int q12 = questionGroup12.getCheckedRadioButtonId();
    int q13 = questionGroup13.getCheckedRadioButtonId();

    // Each answer is the checked button's position among its group's children, sent as a string.
    // The third child gives "2". This relies on validation having made sure every group has a
    // selection.
    application.answer1 = questionGroup1.indexOfChild(findViewById(q1)) + "";
    application.answer2 = questionGroup2.indexOfChild(findViewById(q2)) + "";
    application.answer3 = questionGroup3.indexOfChild(findViewById(q3)) + "";
    application.answer4 = questionGroup4.indexOfChild(findViewById(q4)) + "";
    application.answer5 = questionGroup5.indexOfChild(findViewById(q5)) + "";
    application.answer6 = questionGroup6.indexOfChild(findViewById(q6)) + "";
    application.answer7 = questionGroup7.indexOfChild(findViewById(q7)) + "";
    application.answer8 = questionGroup8.indexOfChild(findViewById(q8)) + "";
    application.answer9 = questionGroup9.indexOfChild(findViewById(q9)) + "";
    application.answer10 = questionGroup10.indexOfChild(findViewById(q10)) + "";
    application.answer11 = questionGroup11.indexOfChild(findViewById(q11)) + "";
    application.answer12 = questionGroup12.indexOfChild(findViewById(q12)) + "";
    application.answer13 = questionGroup13.indexOfChild(findViewById(q13)) + "";

    EditText amountField = (EditText)findViewById(R.id.amount);
    // The amount is read again from the field and sent as normalized text, not as the parsed
    // double from validation.
    application.amount = AppUtils.normalizeText(amountField.getText().toString());
    JSONObject result = client.sendLoan(application);

    // failed starts true and turns false only when the reply has an integer "result" equal to 1. A
    // missing key, a value that is not an integer, or a null reply throws, and the catch leaves
    // failed true.
    boolean failed = true;

    try {
      int resultCode = result.getInt("result");

      failed = resultCode != 1;
    }
    catch (Exception e) {}

    return failed;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A picker result with an account starts submission. A cancelled picker, or one returning no
    // extras, finishes the activity. An unknown request code also finishes it.
    switch (requestCode) {
      case REQUEST_ACCOUNT_PICKER:
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
          String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
          // The token is read from the "authtoken" extra and may be null. It is still passed on
          // and saved with the account name.
          String authToken = data.getStringExtra("authtoken");
          if (accountName != null) {
            SubmitTask submitTask = new SubmitTask(LoanQuestionActivity.this, accountName, authToken);
            submitTask.execute();
          }
        }
        else {
          finish();
        }
        break;
      case REQUEST_AUTHORIZATION:
        // A successful authorization resubmits with the returned account. Any other result shows
        // the account chooser again.
        if (resultCode == RESULT_OK) {
          String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
          String authToken = data.getStringExtra("authtoken");

          if (accountName != null) {
            SubmitTask submitTask = new SubmitTask(LoanQuestionActivity.this, accountName, authToken);
            submitTask.execute();
          }
        }
        else {
          try {
            startActivityForResult(credential.newChooseAccountIntent(),
                    REQUEST_ACCOUNT_PICKER);
          }
          catch (Exception e) {
            Toaster.showToast("No Support Google Account. Sorry!", LoanQuestionActivity.this);
          }
        }

        break;
      default:
        finish();
    }
  }

  /**
   * One instance per submission. It shows a blocking progress dialog, calls submitApplication in
   * the background, then toasts the outcome on the UI thread. The outcome travels in the succeeded
   * field, not in the Boolean result.
   */
  public class SubmitTask extends AsyncTask<Void, Integer, Boolean> {
    boolean succeeded;
    Context context;
    String authToken;
    String accountName;
    ProgressDialog progressDialog;
    String status;

    public SubmitTask(Context context, String accountName, String authToken) {
      status = "0";
      succeeded = false;
      this.authToken = authToken;
      this.accountName = accountName;
      this.context = context;
    }

    @Override
    protected void onPreExecute() {
      status = "0";
      // The dialog is not cancelable, so the form can't be used until onPostExecute dismisses it.
      progressDialog = new ProgressDialog(context);
      progressDialog.setTitle(R.string.currency_task_convert_message);
      progressDialog.setMessage(context.getResources().getString(R.string.please_wait).toString());
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }

    protected Boolean doInBackground(Void... params) {
      // Reset before the call, so an exception from submitApplication, which is printed and
      // swallowed, leaves the task reporting failure.
      succeeded = false;

      try {
        // submitApplication returns true on failure, so the result is negated to get success.
        succeeded = !submitApplication(accountName, authToken);
      }
      catch (Exception e) {
        System.out.println(e.toString());
      }
      return false;
    }

    protected void handleProgress(Integer... progress) {
    }

    /**
     * The message is chosen from the succeeded field written in doInBackground. The Boolean
     * argument is always false, because doInBackground always returns false.
     */
    protected void showResult(Boolean succeeded) {
      progressDialog.dismiss();
      if (this.succeeded) {
        Toaster.showToast(R.string.loan_submit_succeed, this.context);
      }
      else
        Toaster.showToast(R.string.submit_failed, this.context);
    }

    protected void onProgressUpdate(Integer... progress) {
      handleProgress(progress);
    }

    /**
     * AsyncTask calls this on the UI thread after doInBackground finishes, which makes it safe to
     * dismiss the dialog and show a toast here.
     */
    protected void onPostExecute(Boolean result) {
      showResult(result);
    }
  }
}
