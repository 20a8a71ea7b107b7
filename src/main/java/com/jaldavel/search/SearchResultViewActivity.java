/*
 * Shows the records and totals that match a search built on the search form. onCreate reads the
 * filters from the intent extras and shows a list in loading state. Each onResume, and each
 * confirmed record dialog, starts a SearchTask. The task builds a filtered RecordListAdapter and
 * the expense and income totals off the UI thread, then installs the adapter and refreshes the
 * summary labels. The filter fields and the two total strings are shared between the activity and
 * the task, and the ad manager follows the activity lifecycle.
 */
package com.jaldavel.search;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavel.android.R;
import com.jaldavel.android.RecordFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.DatabaseManager;
import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.NumberFormatter;
import unnamed.RecordListAdapter;

public class SearchResultViewActivity extends AppCompatActivity {
    private ListView listView;
    private RecordListAdapter adapter;
    /**
     * Filter id lists; onCreate replaces them with the intent's lists, which are null when the
     * search form made no selection for that filter.
     */
    List<Integer> paymentIds = new ArrayList<>();
    List<Integer> projectIds = new ArrayList<>();
    List<Integer> payeeIds = new ArrayList<>();
    String[] categories = {"1"};
    String[] subcategories = {"1"};
    String[] maxResults = {"300"};
    /**
     * Type code of the search: 0 means all types, otherwise the code chosen by updatePageOffset;
     * queryInBackground uses it to decide which totals to compute.
     */
    int pageOffset = 0;
    String keyWords;
    int categoryPosition;
    String startDate;
    String endDate;
    private String startAmount;
    private String endAmount;
    String[] icons = {""};
    AdManager adManager = null;
    /**
     * Decimal strings written by SearchTask on its background thread and read by updateSummary on
     * the UI thread once the task has finished.
     */
    String expenseTotal;
    String incomeTotal;

    void setUpActionBar(){
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setIcon(R.drawable.search_result);
        bar.setTitle("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()){
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            rv = super.onOptionsItemSelected(item);
            break;
        }
        return rv;
    }

    /**
     * Maps the form's type position to a type code: 0 gives 0 (all), 1 gives 20, 2 gives 10, 3
     * gives 30, the same order as typeCodes in SearchViewActivity; any other position leaves
     * pageOffset unchanged.
     */
    void updatePageOffset(){
        if (categoryPosition==0) {
            pageOffset = 0;
        } else if (categoryPosition==1){
            pageOffset = 20;
        } else if (categoryPosition==2){
            pageOffset = 10;
        } else if (categoryPosition==3){
            pageOffset = 30;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result_view);
        setUpActionBar();
        initAdManager();
        try{
            Bundle b = getIntent().getExtras();
            categoryPosition = b.getInt("mCategorySelPosition");
            // Must run after categoryPosition is read, since the offset is derived from it.
            updatePageOffset();

            keyWords = b.getString("mKeyWords");
            startDate = b.getString("mStDate");
            endDate = b.getString("mEnDate");
            icons[0] = b.getString("mIcon");
            categories[0] = b.getString("mCategory");
            startAmount = b.getString("mStAmount");
            endAmount = b.getString("mEnAmount");
            subcategories[0] = b.getString("mSubcategory");
            payeeIds = b.getIntegerArrayList("mPayeeIds");
            projectIds = b.getIntegerArrayList("mProjectIds");
            paymentIds = b.getIntegerArrayList("mPaymentIds");
            // Runs before any SearchTask, so the totals are not computed yet; loadResults in
            // onResume computes them and calls updateSummary again.
            updateSummary();
        } catch(Exception e){
            // A missing extras bundle or any read error is only logged, the remaining filters keep
            // their defaults, and the list is still set up below.
            Log.d("BarChartActivity onCreate()", e.toString());
        }

        setUpListView();
    }

    void updateSummary(){
        int missRowColor = getResources().getColor(R.drawable.billred_free);
        int hintColor = getResources().getColor(R.drawable.billgreen_free);
        String expense = expenseTotal;
        String income = incomeTotal;
        // Balance is income minus expense, e.g. income 500 and expense 750 give -250, which takes
        // the first colour below; zero or a positive balance takes the second.
        String delta = MoneyUtils.subtractDecimal(income,expense);
        String currencySymbol = MoneyUtils.getCurrencySymbolFromDb(DatabaseManager.getInstance().getDatabase());
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();

        TextView incomeLabel = (TextView) findViewById(R.id.income_amount);
        incomeLabel.setText(currencySymbol + " " + NumberFormatter.formatByDecimalSetting(db
                , income));
        TextView expenseLabel = (TextView) findViewById(R.id.expense_amount);
        expenseLabel.setText(currencySymbol + " " + NumberFormatter.formatByDecimalSetting(db
                , expense));
        TextView deltaLabel = (TextView) findViewById(R.id.balance_amount);
        if (MoneyUtils.compareDecimal(delta, "0") < 0) {deltaLabel.setTextColor(missRowColor);}
        else {deltaLabel.setTextColor(hintColor);}
        deltaLabel.setText(currencySymbol + " " + NumberFormatter.formatByDecimalSetting(db
                , delta));

        TextView periodLabel = (TextView) findViewById(R.id.period);
        // Both ends are yyyyMMdd strings from the intent, joined with a full-width tilde.
        String period = MoneyUtils.formatDateString(startDate)+"～"
                +MoneyUtils.formatDateString(endDate);
        periodLabel.setText(period);
    }

    protected void setUpListView() {
        listView = (ListView) findViewById(R.id.ListView01);
        // The loading adapter stays as the placeholder; each SearchTask installs it first and
        // later swaps in its own result adapter.
        adapter = new RecordListAdapter(this);
        adapter.setLoading(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Reads the adapter from the list instead of the field, because after a search the
                // list holds the task's result adapter, whose records match the tapped position.
                RecordListAdapter adapter = (RecordListAdapter) ((ListView)findViewById(
                        R.id.ListView01)).getAdapter();
                RecordFragment.showRecordDialog(SearchResultViewActivity.this
                        , adapter.getRecords(), position
                        , true, new AppUtils.ConfirmCallback() {

                    @Override
                    public void onOK() {
                        // Confirming reruns the whole search, so both the list and the totals
                        // reflect the change.
                        loadResults();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
        listView.setOnScrollListener( new AbsListView.OnScrollListener()  {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    // Redraws the visible rows once scrolling stops.
                    listView.invalidateViews();
                }
            }
        }  );
    }

    /**
     * Runs one search: onPreExecute shows the loading adapter, queryInBackground builds the
     * results off the UI thread, and showResults installs them.
     */
    class SearchTask extends AsyncTask<String,Void,Void> {
        /**
         * Result adapter of this task; it shadows the activity's loading adapter, which
         * onPreExecute reaches through the qualified name.
         */
        private RecordListAdapter adapter;

        @Override
        protected Void doInBackground(String... params) {
            return queryInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResults(result);
        }

        @Override
        protected void onPreExecute() {
            // Show the loading adapter while the search runs
            listView.setAdapter(SearchResultViewActivity.this.adapter);
        }

        /**
         * If building the adapter threw, this.adapter is null and the loading adapter stays in
         * place; the summary is refreshed either way.
         */
        protected void showResults(Void result){
            if (this.adapter != null){
                listView.setAdapter(this.adapter);
            }
            updateSummary();
        }

        protected Void queryInBackground(String... params){
            try{
                this.adapter = null;
                int incomePageOffset = 10;
                int expensePageOffset = 20;
                // With no type filter (pageOffset 0), income is summed as code 10 and expense as
                // code 20 with the cash-flow flag set; any other type sums both sides under its
                // own code with the flag cleared.
                boolean insertCashFlow = true;
                if (pageOffset != 0){
                    expensePageOffset = pageOffset;
                    incomePageOffset = pageOffset;
                    insertCashFlow = false;
                }
                adapter = new RecordListAdapter(SearchResultViewActivity.this
                        , startDate, endDate, paymentIds, null
                        , null, keyWords, projectIds, payeeIds, false, pageOffset, startAmount
                    , endAmount, true);
                // Reset so that a side skipped below shows zero instead of the previous search's
                // total.
                expenseTotal = "0";
                incomeTotal = "0";
                // Example: categoryPosition 2 gives pageOffset 10, so this expense sum is skipped
                // and the balance equals the income total; with 30 both sums run under code 30.
                if (pageOffset != 10){
                    expenseTotal = DatabaseManager.getInstance().sumCategoryAmount(startDate, endDate,
                            expensePageOffset, 20, insertCashFlow, paymentIds, null, null, keyWords, projectIds,
                            payeeIds, startAmount, endAmount);
                }
                // Skipped for pageOffset 20, the expense-only search, so that search shows zero
                // income.
                if (pageOffset != 20){
                    incomeTotal = DatabaseManager.getInstance().sumCategoryAmount(startDate, endDate,
                            incomePageOffset, 10, insertCashFlow, paymentIds, null, null, keyWords, projectIds,
                            payeeIds, startAmount, endAmount);
                }
                adapter.setAddRowEnabled(false);
            } catch(Exception e){
                Log.e("MainView AsynTask", "doInBackground Error:" +e.toString());
            }
            return null;
        }
    }

    void loadResults(){
        // Each call builds a new task, because an AsyncTask instance can execute only once.
        new SearchTask().execute("");
    }

    @Override
    protected void onResume() {
        if (adManager != null) {
            adManager.resume();
        }
        super.onResume();
        // Searches on every resume, including the first one after onCreate, so coming back from
        // another screen reloads results and totals.
        loadResults();
    }

    void initAdManager(){
        adManager = new AdManager(this);
        adManager.init();
    }

    @Override
    public void onPause() {
        if (adManager != null){
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
    }
}
