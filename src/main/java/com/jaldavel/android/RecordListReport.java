/*
 * Shows the records behind one category and subcategory of a report for a date period. onCreate
 * reads the period, names, icon, type and amount from the launching intent's extras, fills the
 * summary header through updateSummary, and wires the list to a RecordListAdapter and to
 * item-click and scroll listeners that are given this activity. Each onResume applies the
 * orientation preference and starts a new RecordLoadTask to load the list. AdManager calls are
 * spread over create, resume, pause and destroy.
 */
package com.jaldavel.android;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdManager;
import unnamed.MoneyUtils;
import unnamed.DatabaseManager;
import unnamed.RecordListAdapter;
import unnamed.RecordLoadTask;
import unnamed.ReportItemClickListener;
import unnamed.ReportScrollListener;

public class RecordListReport extends ActionBarActivity {

    public String startDate, endDate;
    private ListView listView;
    private RecordListAdapter adapter;
    private String spendAmount = "0";
    private AdManager lifecycleHelper = null;
    /**
     * Public so that collaborators holding this activity can read the filters; onCreate adds one
     * id to each list.
     */
    public List<Integer> categoryIds = new ArrayList<>();
    public List<Integer> subcategoryIds = new ArrayList<>();
    /**
     * These single-element arrays hold the intent values at index 0, which updateSummary reads.
     */
    private String[] categoryNames = {"1"};
    public String[] subcategoryNames = {"1"};
    private String[] spendValues = {"300"}, iconNames = {""};
    public int[] typeValues = {1};

    /**
     * Static accessors give other classes access to private state through an activity reference.
     */
    public static ListView getListView(RecordListReport obj) {
        return obj.listView;
    }

    public static void setSpendAmount(RecordListReport obj, String spend) {
        obj.spendAmount = spend;
    }

    public static RecordListAdapter getAdapter(RecordListReport obj) {
        return obj.adapter;
    }

    @Override
    protected void onDestroy() {
        if (this.lifecycleHelper != null)
        {
            lifecycleHelper.destroyAds();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_list_report);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("");

        // Any exception here, such as a missing extras bundle, is only logged. Fields read before
        // the failure keep their new values, later ones keep their initial values, and
        // updateSummary is skipped.
        try {
            Bundle extras = getIntent().getExtras();
            startDate = extras.getString("mStDate");
            endDate = extras.getString("mEnDate");
            iconNames[0] = extras.getString("mIcon");
            typeValues[0] = extras.getInt("mType");
            categoryNames[0] = extras.getString("mCategory");
            subcategoryNames[0] = extras.getString("mSubcategory");
            spendValues[0] = extras.getString("mSpend");
            int categoryId = extras.getInt("mCategoryId");
            categoryIds.add(categoryId);
            int subcategoryId = extras.getInt("mSubcategoryId");
            subcategoryIds.add(subcategoryId);
            // The amount is taken as given, so updateSummary applies any sign change once for this
            // value.
            spendAmount = spendValues[0];
            updateSummary();
        } catch (Exception e) {
            Log.d("BarChart onCreate()", e.toString());
        }
        // This runs after the try block, so ads start even when reading the extras failed.
        lifecycleHelper = new AdManager(this);
        lifecycleHelper.startAds();
        listView = (ListView) findViewById(R.id.ListView01);

        // The adapter is attached here and filled later by loadRecords from onResume, which runs
        // after onCreate.
        adapter = new RecordListAdapter(this);
        adapter.markLoaded(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ReportItemClickListener(this));
        listView.setOnScrollListener(new ReportScrollListener(this));
    }

    /**
     * Needs setContentView to have run, because every view it writes is looked up by id.
     */
    public final void updateSummary()
    {
        int green = getResources().getColor(R.drawable.billgreen);
        int red = getResources().getColor(R.drawable.billred);
        TextView amount = (TextView) findViewById(R.id.subcategory_amount);
        // Type 20 amounts are shown negated
        if (typeValues[0] == 20)
        {
            // Subtracting from "0" flips the sign, so 12.5 becomes -12.5 and the check below
            // paints it red.
            spendAmount = MoneyUtils.subtractDecimal("0", MoneyUtils.normalizeDecimal(spendAmount));
        }
        // Zero counts as non-negative and is shown in green.
        if (MoneyUtils.compareDecimal(spendAmount, "0") < 0)
        {
            amount.setTextColor(red);
        }
        else
        {
            amount.setTextColor(green);
        }
        // The currency symbol is read from the shared database on every call.
        amount.setText(MoneyUtils.getCurrencySymbolFromDb(DatabaseManager.getInstance().getDatabase()) + " " + MoneyUtils.formatAmount(spendAmount));
        TextView name = (TextView) findViewById(R.id.subcategory_name);
        name.setText(categoryNames[0]+" - "+subcategoryNames[0]);
        TextView period = (TextView) findViewById(R.id.period);
        period.setText(MoneyUtils.formatDateString(startDate)+"～"+MoneyUtils.formatDateString(endDate));
        ImageView icon = (ImageView) findViewById(R.id.category_icon);
        icon.setImageBitmap(MoneyUtils.loadAssetBitmap(this, iconNames[0]));
    }

    @Override
    protected void onResume()
    {
        // A missing preference defaults to true, which lets the sensor rotate the screen.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean orientationStatus = preferences.getBoolean("SCREEN_ORIENTATION_KEY", true);
        if (orientationStatus)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        if (this.lifecycleHelper != null)
        {
            lifecycleHelper.resumeAds();
        }
        super.onResume();
        // Runs on every resume, so returning to the screen reloads the records.
        loadRecords();
    }

    /**
     * Each call creates a new task instance.
     */
    public final void loadRecords()
    {
        new RecordLoadTask(this).execute("");
    }

    @Override
    public void onPause() {
        if (this.lifecycleHelper != null)
        {
            // Null checks in these lifecycle methods skip ad calls when the AdManager was never
            // created.
            lifecycleHelper.checkBanner();
        }
        super.onPause();
    }
}
