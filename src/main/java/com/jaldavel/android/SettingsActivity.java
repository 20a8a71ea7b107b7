/*
 * Runs the app's settings screen. onCreate inflates the preference XML, stores each Preference it
 * needs in a field, and then attaches click or change listeners to them. Those listeners open
 * dialogs or other activities and save the user's choice to the default SharedPreferences or to
 * the app database. Checkbox listeners often return false to block the framework's own toggle,
 * then set the checkbox themselves once a dialog or sync finishes. Many handlers set the static
 * MoneyUtils.enabledFlag (and sometimes defaultFlag) after saving. A Google account picked in
 * another activity comes back through onActivityResult, which saves it and starts a sync.
 */
package com.jaldavel.android;

import android.accounts.AccountManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.jaldavel.AppCompatPreferenceActivity;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import unnamed.AccountDialog;
import unnamed.AdManager;
import unnamed.ApiRequestParams;
import unnamed.AppUtils;
import unnamed.AutoFillPrefs;
import unnamed.AutoSyncHelper;
import unnamed.CredentialHelper;
import unnamed.DailyReminderPrefs;
import unnamed.DatabaseManager;
import unnamed.DecimalPlaces;
import unnamed.GoogleAccountPrefs;
import unnamed.GoogleAuthTask;
import unnamed.MenuItem2;
import unnamed.MoneyUtils;
import unnamed.NumberFormatter;
import unnamed.RecordSyncDb;
import unnamed.ReminderScheduler;
import unnamed.SortOptions;
import unnamed.SyncCallback;
import unnamed.Toaster;

/**
 * The Preference fields are filled by bindPreferences and used by the setup methods. Each setup
 * method assumes its key was found in the settings XML, and the casts assume each key is a
 * CheckBoxPreference where one is declared.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Counter shared by the minus, plus and OK buttons of the dialog built in showIntervalDialog.
     * It is reloaded from preferences each time that dialog opens, so it only ever reflects the
     * dialog currently on screen.
     */
    int intervalValue;
    CheckBoxPreference lockWithPasswordPreference, dailyReminderPreference, dailyReminderSwitchPreference;
    /**
     * Created in setupDailyReminder and passed to AutoSyncHelper.syncOrChooseAccount, both from
     * the switch's change listener and from onActivityResult. On success it marks auto sync as on.
     */
    SyncCallback reminderListener;
    Preference backupIntervalPreference, firstDayOfWeekPreference, dateFormatPreference, startDayOfMonthPreference, actionBarColorPreference,
            keyboardStylePreference, currencyPreference, lowAlertPreference, reviewPreference, showImagePreference,
            periodicPreviewPreference, countFuturePreference, sortRecordPreference;
    /**
     * Null until initLifecycleHelper runs at the end of onCreate, so every lifecycle callback
     * checks for null before forwarding resume, pause or destroy.
     */
    private AdManager lifecycleHelper;
    private CheckBoxPreference syncImagePreference;
    private CheckBoxPreference autoFillByCategoryPreference;
    private Preference decimalPlacesPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. addPreferencesFromResource must inflate the hierarchy before
        // bindPreferences can find preferences by key. bindPreferences must fill the fields before
        // setupAllPreferences dereferences them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        addPreferencesFromResource(R.xml.settings);
        setupActionBar();
        bindPreferences();
        setupAllPreferences();
        initLifecycleHelper();
    }

    @Override
    public void onStart () {
        super.onStart();
        // Analytics session start, paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
        AppUtils.trackEvent(this, MoneyUtils.startAction, "start");
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (lifecycleHelper != null) {
            lifecycleHelper.resume();
        }
        // Runs on every resume, not only once in onCreate. The budget threshold and bar color are
        // edited in BudgetManagementActivity and ColorPickerActivity, which this screen opens, so
        // returning from them shows the new values. Any exception here is caught and ignored,
        // leaving the previous title and color in place.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The threshold is stored as a float with a default of 50. The int cast truncates it,
            // so a stored 62.9 puts 62 into the format string.
            lowAlertPreference.setTitle(String.format(getString(R.string.setting_budget_alert), (int) preferences.getFloat("BUDGET_THRESHOLD_KEY", 50)));
            // Falls back to the actionbar_background resource color when no custom color has been
            // saved.
            int actionBarColor = preferences.getInt("ACTION_BAR_COLOR", getResources().getColor(R.color.actionbar_background));
            getSupportActionBar2().setBackgroundDrawable(new ColorDrawable(actionBarColor));
        } catch (Exception e) {
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (lifecycleHelper != null) {
            lifecycleHelper.pause();
        }
    }

    @Override
    public void onStop () {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    @Override
    protected void onDestroy() {
        if (lifecycleHelper != null) {
            // The helper is torn down before super.onDestroy, while the activity is still fully
            // usable.
            lifecycleHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_setting, menu);
        // Visibility is decided when the menu is built, so it reflects whether sync was enabled at
        // that moment.
        menu.findItem(R.id.menu_clear_sync_data).setVisible(AppUtils.isSyncEnabled(this));
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The up arrow enabled in setupActionBar just finishes this activity, which behaves
            // like Back.
            finish();
            return true;
        case R.id.menu_clear_sync_data:
            // On OK it resets the sync state in the database, removes the stored Google account
            // from preferences and shows a success toast. Cancel does nothing.
            AppUtils.showConfirmDialog(this, null, getResources().getText(R.string.clear_sync_data_msg).toString(), new AppUtils.ConfirmCallback() {

                @Override
                public void onOK() {
                    RecordSyncDb.resetSyncState(DatabaseManager.getInstance().getDatabase(), DatabaseManager.getInstance().getDatabaseHelper());
                    GoogleAccountPrefs.clearGoogleAccount(PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this));
                    Toaster.showToast(R.string.operation_succeed, SettingsActivity.this);
                }

                @Override
                public void onCancel() {

                }
            });
            return true;
        }
        // Any item not handled above goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-null accountName leads to saving and syncing below. A failed result, a
        // missing extra or an unknown request code all fall through with nothing changed.
        String accountName = null, accountToken = null;
        // Built on every result but only used when an account name was obtained.
        GoogleAccountCredential credential = GoogleAuthTask.buildCredential(this);
        switch (requestCode) {
        case 1:
            // Request code 1 yields only an account name. Its result must also carry extras before
            // the name is read.
            if (resultCode == RESULT_OK && data != null &&
            data.getExtras() != null) {
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            }
            break;
        case 2:
            // Request code 2 yields both the account name and an auth token. For code 1,
            // accountToken stays null and is saved as null.
            if (resultCode == RESULT_OK) {
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                accountToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            }
            break;
        }
        if (accountName != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            GoogleAccountPrefs.saveGoogleAccount(preferences, accountName, accountToken);
            credential.setSelectedAccountName(accountName);
            // After the account is stored, the sync is started again with reminderListener, so a
            // successful sync turns the auto-sync switch on.
            AutoSyncHelper.syncOrChooseAccount(this, reminderListener, DatabaseManager.getInstance().countImages(),
                    AutoSyncHelper.getGoogleAccount(this), DatabaseManager.getInstance().getDatabase(), DatabaseManager.getInstance().getDatabaseHelper());
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar2();
        // The home-as-up button is handled in onOptionsItemSelected by finishing the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        String title = getResources().getString(R.string.setting);
        actionBar.setTitle(title);
    }

    void initLifecycleHelper() {
        lifecycleHelper = new AdManager(this);
        // init is called right after construction. resume, pause and destroy are forwarded later
        // from the matching lifecycle methods.
        lifecycleHelper.init();
    }

    private void bindPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Copies the main currency code from the database into preferences before the currency
        // preference is bound, so its stored value matches the database. commit writes
        // synchronously, so the value is in place before any preference reads it.
        sharedPref.edit().putString(getResources().getString(R.string.MAIN_CURRENCY_KEY), MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase())).commit();
        PreferenceManager preferenceManager = getPreferenceManager();
        // These casts throw ClassCastException if the XML declares a different preference type
        // under the key.
        dailyReminderPreference = (CheckBoxPreference)preferenceManager.findPreference("DAILY_REMINDER_KEY");
        dailyReminderSwitchPreference = (CheckBoxPreference)preferenceManager.findPreference(ReminderScheduler.autoSyncKey);
        lockWithPasswordPreference = (CheckBoxPreference)preferenceManager.findPreference("lockWithPassword");
        lowAlertPreference = preferenceManager.findPreference("lowAlertKey");
        backupIntervalPreference = preferenceManager.findPreference("backupIntervalKey");
        firstDayOfWeekPreference = preferenceManager.findPreference("firstDayOfWeekKey");
        dateFormatPreference = preferenceManager.findPreference("dateFormatKey");
        startDayOfMonthPreference = preferenceManager.findPreference("startDayOfMonthKey");
        actionBarColorPreference = preferenceManager.findPreference("actionBarColor");
        periodicPreviewPreference = preferenceManager.findPreference("PERIODIC_PREVIEW_KEY");
        countFuturePreference = preferenceManager.findPreference("COUNT_FUTURE_PREF");
        keyboardStylePreference = preferenceManager.findPreference("KEYBOARD_STYLE_KEY");
        // The key comes from a string resource, the same one written above, so the lookup and the
        // stored value use the same key.
        currencyPreference = preferenceManager.findPreference(getResources().getText(R.string.MAIN_CURRENCY_KEY).toString());
        decimalPlacesPreference = preferenceManager.findPreference("pref_decimal_places");
        reviewPreference = preferenceManager.findPreference("reviewKey");
        showImagePreference = preferenceManager.findPreference("SHOW_IMAGE_KEY");
        sortRecordPreference = preferenceManager.findPreference("SORT_RECORD_KEY");
        syncImagePreference = (CheckBoxPreference)preferenceManager.findPreference("pref_key_sync_image");
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        CheckBoxPreference checkBox = (CheckBoxPreference)preferenceManager.findPreference("SHOW_GOOD_KEY");
        String lan = getResources().getString(R.string.lan).toString();
        // The "other" category is only kept for a Chinese UI with TWD as main currency
        if (!lan.equals("ZH") || !MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase()).equals("TWD") || AppUtils.enabledByDefault) {
            PreferenceCategory category = (PreferenceCategory)preferenceManager.findPreference("OTHER_CATEGORY_KEY");
            preferenceScreen.removePreference(category);
        }
        autoFillByCategoryPreference = (CheckBoxPreference)preferenceManager.findPreference("pref_auto_fill_by_category");
        // This field is declared further down in the class, next to setupDailyReminder.
        syncNotificationPreference = (CheckBoxPreference)preferenceManager.findPreference("pref_show_sync_notification");
    }

    /**
     * In a non-debuggable build the whole debug category is removed, and the listener below is
     * never attached. In a debuggable build the summary shows the stored server URL, and a click
     * opens an input dialog to edit it.
     */
    void setupServerUrlPreference() {
        PreferenceManager preferenceManager = getPreferenceManager();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        Preference preference = preferenceManager.findPreference("SERVER_URL_KEY");
        if (!MoneyUtils.isDebuggable(this)) {
            PreferenceCategory category = (PreferenceCategory)preferenceManager.findPreference("DEBUG_CATEGORY_KEY");
            preferenceScreen.removePreference(category);
        } else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // The fallback default here must match the one used in onPreferenceClick. Otherwise
            // the summary and the prefilled dialog text would disagree when nothing is stored yet.
            preference.setSummary(prefs.getString("SERVER_URL_KEY", "https://api.finance-app.example"));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                // Kept as a field because the onPreferenceClick parameter below is also named
                // preference. This gives the input callback an unambiguous reference to the
                // preference whose summary it updates.
                final Preference serverUrlPreference = preference;
                AppUtils.InputCallback inputCallback = new AppUtils.InputCallback() {

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public boolean onOK(String input) {
                        // commit finishes writing before DatabaseManager.loadServerUrl is called,
                        // and only then is the summary updated to the new text.
                        prefs.edit().putString("SERVER_URL_KEY", input).commit();
                        DatabaseManager.getInstance().loadServerUrl();
                        serverUrlPreference.setSummary(input);
                        return true;
                    }
                };

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String value = prefs.getString("SERVER_URL_KEY", "https://api.finance-app.example");
                    AppUtils.showInputDialog(SettingsActivity.this, R.string.server_url, value, inputCallback, false);
                    return true;
                }
            });
        }
    }

    private void setupSyncImagePreference() {
        // The helper is built from the current image count and supplies both the initial checked
        // state and the summary text.
        final CredentialHelper helper = CredentialHelper.create(getBaseContext(), DatabaseManager.getInstance().countImages());
        syncImagePreference.setChecked(helper.isEnabled());
        syncImagePreference.setSummary(helper.summaryText());
        syncImagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CharSequence title = preference.getTitle();
                int currentOption = helper.currentOption();
                // A change request does not toggle the box. It opens a single-choice list of the
                // sync_image_option entries with the helper's current option preselected.
                new AlertDialog.Builder(SettingsActivity.this).setTitle(title).
                        setSingleChoiceItems(R.array.sync_image_option, currentOption, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen option is stored through the helper first, then the summary
                        // is re-read from it so the text matches what was saved.
                        helper.setOption(which);
                        syncImagePreference.setSummary(helper.summaryText());
                        // Option index 2 unchecks the box, and any other index checks it. For
                        // example, picking 0 shows the box as checked.
                        syncImagePreference.setChecked(which != 2);
                        dialog.dismiss();
                    }
                }).show();
                // Returning false blocks the framework's toggle. Closing the list without choosing
                // leaves the checkbox exactly as it was.
                return false;
            }
        });
    }

    private void setupAutoFillPreference() {
        // When the helper reports that asking is pending, the summary gets the ask-every-time text
        // appended after a colon, the same format the dialog listener builds for choice 2.
        if (AutoFillPrefs.isAskPending(this)) {
            Resources resources = getResources();
            String text = resources.getString(R.string.pref_auto_fill_by_category_summ);
            String strEveryTime = resources.getString(R.string.ask_every_time);
            String summaryText = text + ": " + strEveryTime;
            autoFillByCategoryPreference.setSummary(summaryText);
        }
        autoFillByCategoryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The change is blocked and replaced by AutoFillPrefs' choice dialog. Every click
                // in that dialog updates the checkbox and summary directly.
                AutoFillPrefs.showChoiceDialog(SettingsActivity.this, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The checkbox follows the isChecked flag of whichever item was just
                        // clicked, not a combination of all the items.
                        autoFillByCategoryPreference.setChecked(isChecked);
                        Resources resources = getResources();
                        String text = resources.getString(R.string.pref_auto_fill_by_category_summ);
                        // Only item index 2 adds the ask-every-time suffix. Every other item
                        // restores the plain summary.
                        if (which == 2) {
                            String strEveryTime = resources.getString(R.string.ask_every_time);
                            text = text + ": " + strEveryTime;
                        }
                        autoFillByCategoryPreference.setSummary(text);
                    }
                });
                // False keeps the framework from toggling or persisting the value itself. Only the
                // dialog clicks above change the display.
                return false;
            }
        });
    }

    private void setupAllPreferences() {
        // Every call here uses fields from bindPreferences. setupDailyReminderOptions and
        // setupDailyReminder each attach a listener to a different checkbox, and reminderListener
        // exists only after setupDailyReminder has run.
        setupReloadPreferences();
        setupBudgetPreference();
        setupBackupIntervalPreference();
        setupReviewPreference();
        setupFirstDayPreference();
        setupStartDayPreference();
        setupColorPreference();
        setupDateFormatPreference();
        setupSortRecordPreference();
        setupKeyboardStylePreference();
        setupPasswordPreference();
        setupDailyReminderOptions();
        setupDailyReminder();
        setupCurrencyPreference();
        setupDecimalPlacesPreference();
        setupServerUrlPreference();
        setupSyncImagePreference();
        setupAutoFillPreference();
        setupSyncNotificationPreference();
    }

    private void setupSyncNotificationPreference() {
        // Unlike the vetoed checkboxes, this listener returns true. The framework therefore
        // persists the new checkbox value, while the scheduler is started or cancelled to match
        // it.
        syncNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean)newValue) {
                    ReminderScheduler.scheduleAutoSync(SettingsActivity.this);
                } else {
                    ReminderScheduler.cancelAutoSync(SettingsActivity.this);
                }
                return true;
            }
        });
    }

    private void setupReloadPreferences() {
        Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Both static flags are raised so other screens can notice the setting changed.
                // The checkbox value itself is saved by the framework.
                MoneyUtils.enabledFlag = true;
                MoneyUtils.defaultFlag = true;
                return true;
            }
        };
        periodicPreviewPreference.setOnPreferenceClickListener(listener);
        showImagePreference.setOnPreferenceClickListener(listener);
        // A checkbox toggles and persists its value before its click listener runs. Reading
        // COUNT_FUTURE_PREF here therefore gets the new state: an unchecked box that is clicked
        // reads true and sets RecordFragment.countFutureRecords to true.
        countFuturePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // True is only the fallback for a value that was never stored.
                boolean enabled = sharedPref.getBoolean("COUNT_FUTURE_PREF", true);
                RecordFragment.countFutureRecords = enabled;
                MoneyUtils.enabledFlag = true;
                MoneyUtils.defaultFlag = true;
                return true;
            }
        });
    }

    private void setupSortRecordPreference() {
        sortRecordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passing null means nothing is called back after the user picks a sort.
                showSortDialog(SettingsActivity.this, null);
                return true;
            }
        });
    }

    /**
     * Public and static, so any screen with a Context can open it. The current choice is rebuilt
     * from the stored flags so the dialog opens with it preselected. The onSorted callback, when
     * given, is called with a null Preference after the new choice is saved.
     */
    public static void showSortDialog(Context context, final Preference.OnPreferenceClickListener onSorted) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AccountDialog.OnPickedListener listener = new AccountDialog.OnPickedListener() {

            @Override
            public void onPicked(int which) {
                // All four keys are derived from the same picked index and written in one commit,
                // so the sort type and the three flags always describe the same choice.
                prefs.edit().putInt("PREF_SORT_TYPE", SortOptions.indexToSortType(which))
                .putBoolean("SORT_RECORD_KEY", SortOptions.isSortByRecord(which))
                .putBoolean("SORT_RECORD_AMOUNT_KEY", SortOptions.isSortByAmount(which))
                .putBoolean("SORT_RECORD_TIME_KEY", SortOptions.isSortByTime(which))
                .commit();
                MoneyUtils.enabledFlag = true;
                if (onSorted != null) {
                    onSorted.onPreferenceClick(null);
                }
            }
        };
        // If nothing is stored yet, all three flags default to true and the type defaults to 0
        // before flagsToSortType combines them.
        boolean enableSortRecord = prefs.getBoolean("SORT_RECORD_KEY", true);
        boolean amountSort = prefs.getBoolean("SORT_RECORD_AMOUNT_KEY", true);
        boolean timeSort = prefs.getBoolean("SORT_RECORD_TIME_KEY", true);
        int sortType = SortOptions.flagsToSortType(prefs.getInt("PREF_SORT_TYPE", 0), enableSortRecord, amountSort, timeSort);
        String strDate = context.getResources().getString(R.string.date);
        String strTime = context.getResources().getString(R.string.time);
        String strAmount = context.getResources().getString(R.string.amount_money);
        // The labels are built from the localized date, time and amount strings, so their order
        // follows SortOptions rather than a resource array.
        String[] sortLabels = SortOptions.buildSortLabels(strDate, strTime, strAmount);
        AccountDialog actionDialog = new AccountDialog(context, R.style.FullHeightDialog, DatabaseManager.getInstance(), sortType, listener, 1, sortLabels, null,
                R.string.desc_sort);
        // The transparent window background leaves only the dialog's own layout visible, styled by
        // FullHeightDialog.
        actionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        actionDialog.show();
    }

    private void setupReviewPreference() {
        final String appPackageName = getPackageName();
        reviewPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Tries the store app's market URI first. If no activity can handle it,
                    // startActivity throws ActivityNotFoundException and the web store page for
                    // the same package is opened instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(intent);
                }
                return true;
            }
        });
    }

    private void setupCurrencyPreference() {
        final DatabaseManager manager = DatabaseManager.getInstance();
        // The synced-record count is read once during setup. The decision below uses that value
        // for the whole life of this screen, even if records sync while it is open.
        final int syncedCount = manager.countSyncedRecords();
        final SettingsActivity settingsActivity = this;
        currencyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Once any record has synced, the currency cannot be changed here. A message is
                // shown instead, with the web_url string filled into the message's format
                // placeholder.
                if (syncedCount > 0) {
                    String url = getResources().getString(R.string.web_url).toString();
                    String infoString = getResources().getString(R.string.change_manin_currency_msg).toString();
                    String title = getResources().getString(R.string.currency_pre_title).toString();
                    infoString = String.format(infoString, new Object[]{url});
                    AppUtils.showMessageDialog(settingsActivity, title, infoString);
                } else {
                    final ApiRequestParams[] details = manager.getAllCurrencies();
                    // The three arrays stay aligned by index: values holds each getEndpoint code,
                    // items shows it followed by getAppVersion, and descriptions holds getLocale.
                    // The picker's selected position indexes values.
                    final String[] items = new String[details.length], values = new String[details.length], descriptions = new String[details.length];
                    String mainCurrency = MoneyUtils.getCurrencyCode(manager.getDatabase());
                    // If no entry matches the main currency, the first entry is preselected. For
                    // example, a main currency missing from the list shows row 0 as checked.
                    int checked = 0;
                    for (int i = 0; i < details.length; i ++) {
                        values[i] = details[i].getEndpoint();
                        items[i] = details[i].getEndpoint() + ":  " + details[i].getAppVersion();
                        descriptions[i] = details[i].getLocale();
                        if (values[i].equals(mainCurrency)) {
                            checked = i;
                        }
                    }
                    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            CurrencyButton.DoneListener onDone = new CurrencyButton.DoneListener() {

                                @Override
                                public void onDone() {
                                    MoneyUtils.getCurrencySymbolFromDb(DatabaseManager.getInstance().getDatabase());
                                }
                            };
                            // Choosing a currency starts CurrencyConvertTask with the selected
                            // code. onDone then asks MoneyUtils for the currency symbol from the
                            // database.
                            new CurrencyButton.CurrencyConvertTask(SettingsActivity.this, onDone).execute(values[position]);
                        }};
                    CurrencyButton.showCurrencyPicker(SettingsActivity.this, values, items, descriptions, checked, listener);
                }
                return true;

            }

        });
    }

    /**
     * The dialog shows four decimal-place options, each label followed by a worked sample. The
     * choice is stored in the app database, not in SharedPreferences.
     */
    private void setupDecimalPlacesPreference() {
        final DatabaseManager manager = DatabaseManager.getInstance();
        decimalPlacesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                String[] strings = getResources().getStringArray(R.array.decimal_places_setting);
                String[] samples = buildDecimalPlaceSamples();
                // Each label gets the sample with the same index appended. The
                // decimal_places_setting array must not have more than the four samples built, or
                // the lookup runs past the samples array.
                for (int i = 0; i < strings.length; i ++) {
                    strings[i] = strings[i] + samples[i];
                }
                // The stored value lives in the database under DECIMAL_PLACES and is read back
                // from the triple's name field as an integer string.
                DatabaseManager.TextTriple pref = RecordSyncDb.getPref("DECIMAL_PLACES", manager.getDatabase());
                int value;
                if (pref == null) {
                    // Chinese and Japanese locales default to no decimal places
                    Locale locale = Locale.getDefault();
                    // Locale.equals compares language and country exactly. Only zh, zh_TW, ja and
                    // ja_JP select DEFAULT, while a locale such as zh_CN gets TWO.
                    boolean cjkLocale = locale.equals(Locale.CHINESE) || locale.equals(Locale.JAPAN)
                            || locale.equals(Locale.TRADITIONAL_CHINESE) || locale.equals(Locale.JAPANESE);
                    value = cjkLocale ? DecimalPlaces.DEFAULT.value() : DecimalPlaces.TWO.value();
                } else {
                    value = Integer.parseInt(pref.name);
                }
                try {
                    // Converts the stored places value back into the list position to preselect.
                    int selected = DecimalPlaces.indexOfValue(value);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle(R.string.pref_decimal_places);
                        builder.setSingleChoiceItems(strings, selected, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Position 0 and any unexpected position both save DEFAULT.
                                // Positions 1 to 3 map to TWO, THREE and FOUR, the same order used
                                // by the samples.
                                int value = DecimalPlaces.DEFAULT.value();
                                switch (which) {
                                case 1:
                                    value = DecimalPlaces.TWO.value();
                                    break;
                                case 2:
                                    value = DecimalPlaces.THREE.value();
                                    break;
                                case 3:
                                    value = DecimalPlaces.FOUR.value();
                                    break;
                                case 0:
                                default:
                                    break;
                                }
                                // Saved as a decimal string under the same key getPref reads. The
                                // flag is then raised so other screens can notice the new setting.
                                manager.savePref2("DECIMAL_PLACES", String.valueOf(value));
                                MoneyUtils.enabledFlag = true;
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.CANCEL, null);
                        builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

        });
    }

    /**
     * Builds one sample per decimal-place option, in the same order as the dialog entries. Each
     * sample shows the three fixed inputs and what NumberFormatter.formatWithPlaces makes of them.
     */
    private String[] buildDecimalPlaceSamples() {
        String one = "1";
        String oneAndSomeTenths = "1.6";
        String oneAndMore = "1.566";
        String one0 = NumberFormatter.formatWithPlaces(one, DecimalPlaces.DEFAULT.value());
        String oneAndSomeTenths0 = NumberFormatter.formatWithPlaces(oneAndSomeTenths, DecimalPlaces.DEFAULT.value());
        String oneAndMore0 = NumberFormatter.formatWithPlaces(oneAndMore, DecimalPlaces.DEFAULT.value());
        String one1 = NumberFormatter.formatWithPlaces(one, DecimalPlaces.TWO.value());
        String oneAndSomeTenths1 = NumberFormatter.formatWithPlaces(oneAndSomeTenths, DecimalPlaces.TWO.value());
        String oneAndMore1 = NumberFormatter.formatWithPlaces(oneAndMore, DecimalPlaces.TWO.value());
        String one2 = NumberFormatter.formatWithPlaces(one, DecimalPlaces.THREE.value());
        String oneAndSomeTenths2 = NumberFormatter.formatWithPlaces(oneAndSomeTenths, DecimalPlaces.THREE.value());
        String oneAndMore2 = NumberFormatter.formatWithPlaces(oneAndMore, DecimalPlaces.THREE.value());
        String one3 = NumberFormatter.formatWithPlaces(one, DecimalPlaces.FOUR.value());
        String oneAndSomeTenths3 = NumberFormatter.formatWithPlaces(oneAndSomeTenths, DecimalPlaces.FOUR.value());
        String oneAndMore3 = NumberFormatter.formatWithPlaces(oneAndMore, DecimalPlaces.FOUR.value());
        // The "#.###" pattern prints up to three decimals and drops trailing zeros, so the inputs
        // show as 1.6 and 1.566, using the default locale's decimal separator. The plain 1 is
        // shown as written.
        String toMoreDigits = "#.###";
        DecimalFormat df = new DecimalFormat(toMoreDigits);
        String oneAndSomeTenthsS = df.format(Double.parseDouble(oneAndSomeTenths));
        String oneAndMoreS = df.format(Double.parseDouble(oneAndMore));
        // Each sample has the shape " (1 => a 1.6 => b 1.566 => c)", where a, b and c are the
        // formatted results for that option.
        String sample0 = " (" + one  + " => " + one0 + " " + oneAndSomeTenthsS + " => " + oneAndSomeTenths0 + " " + oneAndMoreS + " => " + oneAndMore0 + ")";
        String sample1 = " (" + one  + " => " + one1 + " " + oneAndSomeTenthsS + " => " + oneAndSomeTenths1 + " " + oneAndMoreS + " => " + oneAndMore1 + ")";
        String sample2 = " (" + one  + " => " + one2 + " " + oneAndSomeTenthsS + " => " + oneAndSomeTenths2 + " " + oneAndMoreS + " => " + oneAndMore2 + ")";
        String sample3 = " (" + one  + " => " + one3 + " " + oneAndSomeTenthsS + " => " + oneAndSomeTenths3 + " " + oneAndMoreS + " => " + oneAndMore3 + ")";
        String[] samples = new String[]{sample0, sample1, sample2, sample3};
        return samples;
    }

    private void setupBudgetPreference() {
        // Opens BudgetManagementActivity. The alert title is refreshed in onResume when the user
        // comes back.
        lowAlertPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, BudgetManagementActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    private void setupBackupIntervalPreference() {
        // Opens the stepper dialog for the backup interval.
        backupIntervalPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                showBackupIntervalDialog();
                return true;
            }
        });
    }

    private void setupStartDayPreference() {
        // Opens the stepper dialog for the month's start day.
        startDayOfMonthPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                showStartDayOfMonthDialog();
                return true;
            }
        });
    }

    private void setupColorPreference() {
        // Opens ColorPickerActivity. onResume applies the saved action bar color on return.
        actionBarColorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, ColorPickerActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    private void setupFirstDayPreference() {
        // Opens the single-choice dialog for the first day of the week.
        firstDayOfWeekPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showFirstDayOfWeekDialog();
                return true;
            }
        });
    }

    private void setupDateFormatPreference() {
        // Opens the single-choice dialog for the date format.
        dateFormatPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDateFormatDialog();
                return true;
            }
        });
    }

    private void setupKeyboardStylePreference() {
        // Opens the image-based dialog for the keyboard style.
        keyboardStylePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showKeyboardStyleDialog();
                return true;
            }
        });
    }

    /**
     * Shown right after a password is saved. The dialog cannot be cancelled, so the user must
     * either enter an address that passes isValidEmail or press the not-set button.
     */
    private AlertDialog showSetEmailDialog() {
        final EditText editText = new EditText(this);
        editText.setHint(R.string.password_hint);
        final AlertDialog dialog = new AlertDialog.Builder(this).
        setTitle(R.string.set_email).setView(editText).setCancelable(false).setNegativeButton(R.string.not_set,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Stores a fixed marker string instead of an address, so the
                        // recovery-email key always holds a value once this dialog has been
                        // answered.
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("passwordRecoveryEmail", "==NULL==").commit();
                    }
                })
        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String text = editText.getText().toString();
                if (isValidEmail(text)) {
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("passwordRecoveryEmail", text).commit();
                    Toaster.showToast(R.string.set_email_right, SettingsActivity.this);
                } else {
                    Toaster.showToast(R.string.set_email_fail, SettingsActivity.this);
                    // A button press has already dismissed this dialog, so an invalid address
                    // opens a fresh one. This repeats until a valid address or the not-set button
                    // is chosen.
                    showSetEmailDialog();
                }
            }
        }).show();
         // The listener is attached after show() so it can reach the created dialog's window. It
         // forces the soft keyboard open once the field gains focus.
         editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

             @Override
             public void onFocusChange(View v, boolean hasFocus) {
                 if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                 }
             }
         });
         return dialog;
    }

    private void showFirstDayOfWeekDialog() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String[] items = getResources().getStringArray(R.array.week_day);
        // The stored int is a position in the week_day array, with position 0 as the default.
        int value = sharedPref.getInt("FIRST_DAY_OF_WEEK_KEY", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.first_day_of_week).toString());
        builder.setSingleChoiceItems(items, value, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The choice is saved immediately on tap, with no separate OK button. Cancel only
                // closes the dialog.
                sharedPref.edit().putInt("FIRST_DAY_OF_WEEK_KEY", which).commit();
                MoneyUtils.enabledFlag = true;
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.CANCEL, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showDateFormatDialog() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String[] items = getResources().getStringArray(R.array.date_format_array);
        // The default of -1 makes setSingleChoiceItems preselect nothing until a format has been
        // chosen once.
        int value = sharedPref.getInt("DATE_FORMAT_KEY", -1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.date_format).toString());
        builder.setSingleChoiceItems(items, value, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The static date order is updated in memory as well as in preferences, so code
                // already running uses the new order without reading preferences again.
                MoneyUtils.dateOrder = which;
                sharedPref.edit().putInt("DATE_FORMAT_KEY", which).commit();
                MoneyUtils.enabledFlag = true;
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.CANCEL, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showKeyboardStyleDialog() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int value = sharedPref.getInt("KEYBOARD_STYLE_KEY", 0);
        // The three entries are image-only keyboard previews. The stored value is their position,
        // from 0 to 2.
        MenuItem2[] items = {new MenuItem2("", AppUtils.getScaledDrawable(R.drawable.keyboard00, this), 0),
                new MenuItem2("", AppUtils.getScaledDrawable(R.drawable.keyboard01, this), 0),
                new MenuItem2("", AppUtils.getScaledDrawable(R.drawable.keyboard02, this), 0),
        };
        final RecordFragment.MenuAdapter adapter = new RecordFragment.MenuAdapter(this, items);
        // showRadio is off and checkedPosition marks the current style, so the adapter draws the
        // selection itself.
        adapter.showRadio = false;
        adapter.checkedPosition = value;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.keyboard_style).toString());
        builder.setSingleChoiceItems(adapter, value, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Unlike the other pickers, saving a keyboard style does not raise
                // MoneyUtils.enabledFlag.
                sharedPref.edit().putInt("KEYBOARD_STYLE_KEY", which).commit();
                adapter.checkedPosition = which;
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.CANCEL, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showStartDayOfMonthDialog() {
        // The start day is limited to 1 through 28 and defaults to 1.
        showIntervalDialog("START_DAY_OF_MONTH_KEY", 1, R.string.start_day_of_month, 1, 28);
    }

    private void showBackupIntervalDialog() {
        // The backup interval is limited to 1 through 5 and defaults to 2.
        showIntervalDialog("backupIntervalKey", 2, R.string.backup_interval_dialog_title, 1, 5);
    }

    private void showIntervalDialog(final String key, final int defaultValue, final int titleResId, final int min, final int max) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        intervalValue = sharedPref.getInt(key, defaultValue);
        // A stored value outside the range is clamped before display. For example, a start day
        // stored as 40 opens as 28, and 0 opens as 1.
        intervalValue = intervalValue < min ? min : (intervalValue > max ? max : intervalValue);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.recovery_interval_dialog, null);
        TextView intervalText = (TextView)dialogView.findViewById(R.id.interval);
        intervalText.setText(intervalValue + "");
        ImageButton leftBtn = (ImageButton)dialogView.findViewById(R.id.left_btn);
        ImageButton rightBtn = (ImageButton)dialogView.findViewById(R.id.right_btn);
        leftBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                TextView tv = (TextView)dialogView.findViewById(R.id.interval);
                // Stepping below min shows a centered "min ~ max" message and pins the value at
                // min. For example, at 1 with min 1, pressing minus shows "1 ~ 28" and the value
                // stays 1.
                intervalValue--;
                if (intervalValue < min) {
                    TextView messageView = (TextView)AppUtils.showMessageDialog(SettingsActivity.this, SettingsActivity.this.getResources().getString(titleResId), min + " ~ " + max)
                            .findViewById(android.R.id.message);
                    messageView.setGravity(Gravity.CENTER);
                    intervalValue = min; }
                tv.setText(intervalValue + "");
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                TextView tv = (TextView)dialogView.findViewById(R.id.interval);
                intervalValue++;
                // Stepping above max works the same way, pinning at max. For example, pressing
                // plus at 5 in the backup dialog shows "1 ~ 5" and the value stays 5.
                if (intervalValue > max) {
                    TextView messageView = (TextView)AppUtils.showMessageDialog(SettingsActivity.this, SettingsActivity.this.getResources().getString(titleResId), min + " ~ " + max)
                            .findViewById(android.R.id.message);
                    messageView.setGravity(Gravity.CENTER);
                    intervalValue = max;
                }
                tv.setText(intervalValue + "");
            }
        });
        new AlertDialog.Builder(this).setTitle(titleResId).setView(dialogView).setNegativeButton
                (R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK writes intervalValue under the given key and raises the flag.
                        // Cancel, or dismissing the dialog, leaves the stored value unchanged even
                        // after stepping.
                        try {sharedPref.edit().putInt(key, intervalValue).commit();MoneyUtils.enabledFlag = true;} catch (Exception e) {}
                    }
                }).show();
    }

    private void showReminderTimePicker(final int option) {
        final DailyReminderPrefs prefs = DailyReminderPrefs.getInstance(getBaseContext());
        // Opens in 24-hour mode at the stored reminder time. Only a confirmed time saves the
        // option passed in, so cancelling the picker leaves both the option and the checkbox
        // unchanged.
        TimePickerDialog dialog =  new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                prefs.setReminderOption(option);
                prefs.saveReminderTime(hourOfDay, minute);
                dailyReminderPreference.setSummary(prefs.getReminderText());
                dailyReminderPreference.setChecked(true);
                // Once the option and time are saved and the checkbox is shown as on, every
                // reminder is rescheduled from the new settings.
                ReminderScheduler.scheduleAll(SettingsActivity.this);
            }
        }, prefs.getHour(), prefs.getMinute(), true);
        dialog.setTitle("Select Time");
        dialog.show();
    }

    /**
     * The lock is enabled only through this dialog. Two fields must match, and radio buttons
     * switch both fields between a text keyboard and a phone keypad.
     */
    private AlertDialog showSetPasswordDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.password_dialog, null);
        final EditText editText1 = (EditText)linearLayout.findViewById(R.id.editText_password);
        final EditText editText2 = (EditText)linearLayout.findViewById(R.id.editText_password_confirm);
        int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        RadioButton[] buttons = new RadioButton[2];
        String[] items = new String[]{"ABC", "123"};
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int inputStyle = prefs.getInt("PASSWORD_INPUT_TYPE_KEY", 0);
        // A stored style of 1 uses the phone keypad class. Any other value keeps the text class.
        if (inputStyle == 1) { password = InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }
        editText1.setInputType(password);
        editText2.setInputType(password);
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < items.length; i ++) {
            buttons[i] = new RadioButton(this);
            radioGroup.addView(buttons[i]);
            buttons[i].setText(items[i]);
            // The button whose index equals the stored style starts checked. A stored value other
            // than 0 or 1 leaves neither checked.
            if (i == inputStyle) {
                buttons[i].setChecked(true);
            } else {
                buttons[i].setChecked(false);
            }
        }
        buttons[0].setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                editText1.setInputType(password);
                editText2.setInputType(password);
                // The keyboard choice is saved as soon as a radio button is tapped, whether or not
                // the dialog is then confirmed.
                prefs.edit().putInt("PASSWORD_INPUT_TYPE_KEY", 0).commit();
            }
        });
        buttons[1].setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int password = InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                editText1.setInputType(password);
                editText2.setInputType(password);
                prefs.edit().putInt("PASSWORD_INPUT_TYPE_KEY", 1).commit();
            }
        });
        LinearLayout.LayoutParams layoutParams0params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        radioGroup.setLayoutParams(layoutParams0params);
        radioGroup.setGravity(Gravity.RIGHT);
        radioGroup.setPadding(5, 5, 10, 5);
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams1params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout2.setLayoutParams(layoutParams1params);
        linearLayout2.addView(radioGroup);
        linearLayout.addView(linearLayout2);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.set_password_title).setView(linearLayout).setNegativeButton
                (R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String password1 = editText1.getText().toString();
                            String password2 = editText2.getText().toString();
                            // On a match the lock checkbox is checked here, the entry is stored,
                            // and the recovery-email dialog follows. On a mismatch or an
                            // exception, a fresh password dialog replaces the dismissed one.
                            if (password1.equals(password2)) {
                                lockWithPasswordPreference.setChecked(true);
                                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("passwordEditTextPref", password1).commit();
                                Toaster.showToast(R.string.password_saved, SettingsActivity.this);
                                showSetEmailDialog();
                            } else {
                                Toaster.showToast(R.string.password_not_match, SettingsActivity.this);
                                showSetPasswordDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toaster.showToast(R.string.password_fail, SettingsActivity.this);
                            showSetPasswordDialog();
                        }
                    }
                }).show();
        // Attached after show() so the created dialog's window is available. It forces the soft
        // keyboard open when the first field gains focus.
        editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        return dialog;
    }
    private CheckBoxPreference syncNotificationPreference;
    /**
     * Wires the auto-sync switch. Turning it on does not check it directly: a sync or account
     * choice starts, and the switch is checked only when reminderListener.onSuccess runs. Turning
     * it off is accepted as is.
     */
    private void setupDailyReminder() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        reminderListener = new SyncCallback() {

            @Override
            public void onSuccess() {
                // Written explicitly because the change listener returned false, so the framework
                // never saved true itself.
                prefs.edit().putBoolean(ReminderScheduler.autoSyncKey, true).commit();
                dailyReminderSwitchPreference.setChecked(true);
            }
        };
        dailyReminderSwitchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String defaultSummaryText = getResources().getString(R.string.daily_reminder_msg);
                // Any change to the switch, on or off, also resets the daily reminder's summary to
                // the default message.
                dailyReminderPreference.setSummary(defaultSummaryText);
                if ((Boolean)newValue) {
                    dailyReminderSwitchPreference.setChecked(false);
                    AutoSyncHelper.syncOrChooseAccount(SettingsActivity.this, reminderListener, DatabaseManager.getInstance().countImages(),
                            AutoSyncHelper.getGoogleAccount(SettingsActivity.this), DatabaseManager.getInstance().getDatabase(), DatabaseManager.getInstance().getDatabaseHelper());
                    // False blocks the framework's toggle. The switch stays off until the sync
                    // succeeds.
                    return false;
                }
                return true;
            }

        });
    }

    /**
     * The reminder checkbox opens a list of reminder options instead of toggling. Option index 2
     * turns the reminder off at once, and any other option goes through showReminderTimePicker.
     * Returning false means only those paths change the checkbox.
     */
    private void setupDailyReminderOptions() {
        final DailyReminderPrefs prefs = DailyReminderPrefs.getInstance(getBaseContext());
        dailyReminderPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(preference.getTitle())
                .setSingleChoiceItems(prefs.getReminderOptions(), prefs.getReminderOption(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Choosing index 2 saves the option and unchecks the box without asking
                        // for a time.
                        if (which == 2) {
                            prefs.setReminderOption(which);
                            dailyReminderPreference.setSummary(prefs.getReminderText());
                            dailyReminderPreference.setChecked(false);
                        } else {
                            showReminderTimePicker(which);
                        }
                    }
                }).show();
                return false;
            }

        });
        // The initial checked state and summary come from DailyReminderPrefs, not from the
        // checkbox's own stored value.
        boolean enabled = prefs.isReminderEnabled();
        dailyReminderPreference.setChecked(enabled);
        dailyReminderPreference.setSummary(prefs.getReminderText());
    }

    private void setupPasswordPreference() {
        lockWithPasswordPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Enabling is blocked and routed through showSetPasswordDialog, which checks the
                // box only after two matching entries. Disabling returns true, so the framework
                // stores false directly.
                if ((Boolean)newValue) {
                    lockWithPasswordPreference.setChecked(false);
                    showSetPasswordDialog();
                    return false;
                }
                return true;
            }
        });
    }

    private boolean isValidEmail(String email) {
        String str = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(str);
        java.util.regex.Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
