/*
 * Collects search criteria and starts the result screen. The criteria are a record type, a date
 * preset or a custom range, an amount range, keywords, and payment, project and payee filters.
 * Each dialog callback stores its choice in this activity's fields and mirrors it into
 * SearchViewFragment's labels. Dates are held as separate year, month and day ints: a preset pick
 * recomputes them through updateDateRange, and a custom range from TitleDate overwrites them. onOK
 * packs everything into intent extras under the keys SearchResultViewActivity reads, and the first
 * onResume fills every label through refreshViews.
 */
package com.jaldavel.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.R;
import com.jaldavel.rpt.TitleDate;

import java.util.ArrayList;
import java.util.List;

import unnamed.DatabaseManager;
import unnamed.AccountDialog;
import unnamed.AccountFilterDialog;
import unnamed.AppUtils;
import unnamed.CalculatorDialog;
import unnamed.MoneyUtils;
import unnamed.MoneyUtils.DateRange;

public class SearchViewActivity extends AppCompatActivity {
    /**
     * Form fragment looked up in onCreate; every label update goes through it, so its views must
     * be bound before any setter here runs.
     */
    SearchViewFragment fragment;
    String startAmount;
    String endAmount;
    /**
     * Each filter's flags, ids and names are set together by its listener; null means no choice
     * was made, which isAllChecked treats as everything selected.
     */
    List<Boolean> paymentFlags = null;
    List<Boolean> projectFlags = null;
    List<Boolean> payeeFlags = null;
    List<Integer> paymentIds = null;
    List<String> paymentNames = null;
    List<Integer> projectIds = null;
    List<String> projectNames = null;
    List<Integer> payeeIds = null;
    List<String> payeeNames = null;
    String keywords = "";
    /**
     * Index into typeLabels; SearchResultViewActivity turns the same index into a type code.
     */
    int categoryIndex = 0;
    int dateIndex = 0;
    /**
     * Order must match updateDateRange: index 0 falls to its default case (this month) and 1 to 5
     * are its numbered cases.
     */
    int[] dateLabels = {R.string.this_month, R.string.last_month, R.string.last_three_months,
            R.string.this_year, R.string.last_year, R.string.last_three_years};
    int[] dateIcons = {R.drawable.periodic,R.drawable.periodic,R.drawable.periodic,
            R.drawable.periodic,R.drawable.periodic,R.drawable.periodic};
    int[] typeLabels = {R.string.all, R.string.expense, R.string.income, R.string.transfer};
    int[] typeIcons = {R.drawable.select_all, R.drawable.expense, R.drawable.cash
            , R.drawable.transfer};
    /**
     * Same index order as typeLabels, and the same codes that updatePageOffset in
     * SearchResultViewActivity derives from the index.
     */
    int[] typeCodes = {0,20,10,30};
    /**
     * These defaults are replaced on the first onResume, when refreshViews computes the range
     * from dateIndex.
     */
    int startYear = 2014;
    int startMonth = 1;
    int startDay = 1;
    int endYear = 2014;
    int endMonth = 12;
    int endDay = 31;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpActionBar();
        setContentView(R.layout.search_view_activity);
        fragment = (SearchViewFragment) getSupportFragmentManager().findFragmentById(
                R.id.search_view_fragment);
    }

    /** Set once the labels were first filled, so a later resume keeps a range picked in onDateRange. */
    boolean viewsFilled = false;

    @Override
    protected void onResume() {
        if (!viewsFilled) {
            refreshViews();
            viewsFilled = true;
        }
        super.onResume();
    }

    void setUpActionBar(){
        MoneyUtils.lockScreenOrientation(this);
        String title = getResources().getString(
                R.string.search);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(title);
        actionBar.setIcon(R.drawable.search);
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

    public void onOK(View view) {
        Intent intent = new Intent();
        // Packs the fields into a yyyyMMdd integer, e.g. 2014, 1, 1 gives 20140000 + 100 + 1 =
        // 20140101, which is sent as a string.
        int startDate = startYear * 10000 + startMonth * 100 + startDay;
        int endDate = endYear * 10000 + endMonth * 100 + endDay;
        // These extra keys must match the ones read in SearchResultViewActivity.onCreate.
        intent.putExtra("mCategorySelPosition", categoryIndex);
        intent.putExtra("mStDate", "" + startDate);
        intent.putExtra("mEnDate", "" + endDate);
        intent.putExtra("mKeyWords", fragment.getKeywords());
        intent.putExtra("mStAmount", startAmount);
        intent.putExtra("mEnAmount", endAmount);
        // The casts require the filter dialogs to have supplied ArrayList instances; a null list
        // passes through unchanged and reaches the result screen as null.
        intent.putIntegerArrayListExtra("mPayeeIds", (ArrayList<Integer>)payeeIds);
        intent.putIntegerArrayListExtra("mPaymentIds", (ArrayList<Integer>)paymentIds);
        intent.putIntegerArrayListExtra("mProjectIds", (ArrayList<Integer>)projectIds);
        intent.setClass(this, SearchResultViewActivity.class);
        startActivity(intent);
    }

    AccountDialog.OnPickedListener categoryListener = new AccountDialog.OnPickedListener(){

        @Override
        public void onPicked(int which) {
            // Only the label changes here; the index is read when onOK sends the search.
            categoryIndex = which;
            fragment.setCategoryText(typeLabels[categoryIndex]);
        }
    };

    public void onCancel(View view) {
        finish();
    }

    public void onCategory(View view) {
        showCategoryDialog();
    }

    void showCategoryDialog(){
        AccountDialog dialog = new AccountDialog(this, R.style.FullHeightDialog
                , DatabaseManager.getInstance(), categoryIndex, categoryListener
                , 1, typeLabels, typeIcons, R.string.detail_record_category);
        dialog.show();
    }

    AccountDialog.OnPickedListener dateListener = new AccountDialog.OnPickedListener(){
        @Override
        public void onPicked(int which) {
            // A preset pick recomputes the start and end fields, replacing any custom range set
            // through onDateRange.
            dateIndex = which;
            fragment.setDateText(dateLabels[dateIndex]);
            updateDateRange();
        }
    };

    void showDateDialog(){
        AccountDialog dialog = new AccountDialog(this, R.style.FullHeightDialog
                , DatabaseManager.getInstance(), dateIndex, dateListener
                , 1, dateLabels, dateIcons, R.string.date);
        dialog.show();
    }

    public void onDate(View view) {
        showDateDialog();
    }

    public void onDateRange(View view) {
        TitleDate dialog = new TitleDate(this);
        // TitleDate works with zero-based months, so one is subtracted here and added back in
        // onDatesChanged.
        dialog.setDate(startYear, startMonth - 1, startDay, endYear, endMonth - 1, endDay);
        dialog.showDatePicker();
        dialog.setListener(new TitleDate.DateChangeListener(){
            @Override
            public void onTitleClicked() {
                //Don't handle this.
            }

            @Override
            public void onDatesChanged(int startYear, int startMonth, int startDay, int endYear
                    , int endMonth, int endDay) {
                SearchViewActivity.this.startYear = startYear;
                SearchViewActivity.this.startMonth = startMonth + 1;
                SearchViewActivity.this.startDay = startDay;
                SearchViewActivity.this.endYear = endYear;
                SearchViewActivity.this.endMonth = endMonth + 1;
                SearchViewActivity.this.endDay = endDay;
                // dateIndex and its label are left alone, so the date label can name a preset
                // while the range shown and sent is custom.
                fragment.setDateRange(SearchViewActivity.this.startYear
                        , SearchViewActivity.this.startMonth
                        , SearchViewActivity.this.startDay
                        , SearchViewActivity.this.endYear
                        , SearchViewActivity.this.endMonth
                        , SearchViewActivity.this.endDay);
            }
        });
    }

    public void onAmount1(View view) {
        CalculatorDialog dialog = new CalculatorDialog(this
                , MoneyUtils.formatAmount(this.startAmount), new AppUtils.InputCallback(){

                    @Override
                    public boolean onOK(String amount) {
                        // The raw amount is kept for the search extras, and a formatted copy goes
                        // to the label; reopening the dialog pre-fills it from the raw value.
                        SearchViewActivity.this.startAmount = amount;
                        fragment.setStartAmount(MoneyUtils.formatAmount(
                                SearchViewActivity.this.startAmount));
                        return true;
                    }

                    @Override
                    public void onCancel() {
                        //Not handle this.
                    }

        });
    }

    public void onAmount2(View view) {
        CalculatorDialog dialog = new CalculatorDialog(this
                , MoneyUtils.formatAmount(this.endAmount), new AppUtils.InputCallback(){

                    @Override
                    public boolean onOK(String amount) {
                        // Same handling as onAmount1, for the upper bound sent as mEnAmount.
                        SearchViewActivity.this.endAmount = amount;
                        fragment.setEndAmount(MoneyUtils.formatAmount(
                                SearchViewActivity.this.endAmount));
                        return true;
                    }

                    @Override
                    public void onCancel() {
                        //Not handle this.
                    }

        });
    }

    /**
     * True when the list is null, empty or holds only true values; a single false ends the loop
     * early, e.g. [true, false] gives false.
     */
    boolean isAllChecked(List<Boolean> checked){
        boolean rv = false;
        if (checked != null){
            for (int i=0; i < checked.size(); i++){
                if (! checked.get(i)){
                    return rv;
                }
            }
            rv = true;
        } else {
            rv = true;
        }
        return rv;
    }

    AccountFilterDialog.FilterListener paymentListener
            = new AccountFilterDialog.FilterListener(){

        @Override
        public void onOK(List<Boolean> paymentFlags, List<Integer> paymentIds, List<String>
                paymentNames) {
            // Flags, ids and names are replaced together, so the names list always belongs to the
            // current flags.
            SearchViewActivity.this.paymentFlags = paymentFlags;
            SearchViewActivity.this.paymentIds = paymentIds;
            SearchViewActivity.this.paymentNames = paymentNames;
            updatePaymentLabel();
        }

        @Override
        public void onCancel() {
        }
    };

    public void onPayment(View view) {

        AccountManagement ama = new AccountManagement();
        ama.initialize(this);
        // Passes the current flags so the dialog opens with the previous selection checked.
        ama.showFilterDialog(this, paymentFlags, paymentListener);
    }

    AccountFilterDialog.FilterListener payeeListener = new AccountFilterDialog.FilterListener(){

        @Override
        public void onOK(List<Boolean> flags, List<Integer> ids,
                List<String> labels) {
            SearchViewActivity.this.payeeFlags = flags;
            SearchViewActivity.this.payeeIds = ids;
            SearchViewActivity.this.payeeNames = labels;
            // updatePayeeLabel on the next line replaces this text with either the all label or
            // the names without brackets.
            fragment.setPayeeText(SearchViewActivity.this.payeeNames.toString());
            updatePayeeLabel();
        }

        @Override
        public void onCancel() {
            // Not handle this.
        }
    };

    public void onPayee(View view) {
        AccountFilterDialog dialog = new AccountFilterDialog(this, R.style.FullHeightDialog
                , SearchViewActivity.this.payeeFlags, payeeListener, 2);
        dialog.show();
    }

    void updatePaymentLabel(){
        if (isAllChecked(paymentFlags)){
            fragment.setPaymentText(getResources().getString(R.string.all));
        } else {
            // Strips the list brackets, e.g. [Cash, Card] becomes Cash, Card; this branch relies
            // on the names list having been set together with the flags.
            fragment.setPaymentText(this.paymentNames.toString().replaceAll("[\\[\\]]", ""));
        }
    }

    void updatePayeeLabel(){
        if (isAllChecked(payeeFlags)){
            fragment.setPayeeText(getResources().getString(R.string.all));
        } else {
            fragment.setPayeeText(this.payeeNames.toString().replaceAll("[\\[\\]]", ""));
        }
    }

    void updateProjectLabel(){
        if (isAllChecked(projectFlags)){
            fragment.setProjectText(getResources().getString(R.string.all));
        } else {
            fragment.setProjectText(this.projectNames.toString().replaceAll("[\\[\\]]", ""));
        }
    }

    AccountFilterDialog.FilterListener projectListener = new AccountFilterDialog.FilterListener(){

        @Override
        public void onOK(List<Boolean> flags, List<Integer> ids,
                List<String> labels) {
            SearchViewActivity.this.projectFlags = flags;
            SearchViewActivity.this.projectIds = ids;
            SearchViewActivity.this.projectNames = labels;
            updateProjectLabel();
        }

        @Override
        public void onCancel() {
            // Not handle this.
        }
    };

    public void onProject(View view) {
        AccountFilterDialog dialog = new AccountFilterDialog(this, R.style.FullHeightDialog
                , SearchViewActivity.this.projectFlags, projectListener, 1);
        dialog.show();
    }

    /**
     * Refreshes all labels in the fragment from the current selections.
     */
    void refreshViews(){
        // Labels come from the index fields; updateDateRange then replaces the default start and
        // end fields with the range for dateIndex.
        fragment.setDateText(dateLabels[dateIndex]);
        fragment.setCategoryText(typeLabels[categoryIndex]);
        updateDateRange();
        fragment.setStartAmount(MoneyUtils.formatAmount(startAmount));
        fragment.setEndAmount(MoneyUtils.formatAmount(endAmount));
        updateProjectLabel();
        updatePaymentLabel();
        updatePayeeLabel();
    }

    DateRange getThisMonthRange(){
        // Passes today's yyyyMMdd integer and this activity to MoneyUtils, which returns the month
        // range containing today.
        return MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(
                MoneyUtils.todayYyyyMmdd()), this);
    }

    DateRange getLastMonthRange(){
        // Same as getThisMonthRange, but for the date that shiftDate gives from today with -1.
        return MoneyUtils.getMonthRangeByStartDay(
                MoneyUtils.parseIntSafe(MoneyUtils.shiftDate(
                        MoneyUtils.parseIntSafe(MoneyUtils.todayYyyyMmdd()),-1)), SearchViewActivity.this);
    }

    DateRange getLastThreeMonthsRange(){
        // Runs from the start of the range two shifts back to the end of the current range,
        // spanning three ranges including this one.
        DateRange last2MonthRange = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(
                MoneyUtils.shiftDate(MoneyUtils.parseIntSafe(MoneyUtils.todayYyyyMmdd()),-2))
                , SearchViewActivity.this);
        DateRange currentMonth = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(
                MoneyUtils.todayYyyyMmdd()), SearchViewActivity.this);
        return new DateRange(last2MonthRange.startDate,currentMonth.endDate);
    }

    DateRange getThisYearRange(){
        // Integer division by 10000 drops MMdd, e.g. 20140101 / 10000 = 2014, giving 20140101 to
        // 20141231.
        int year = MoneyUtils.parseIntSafe(MoneyUtils.todayYyyyMmdd()) / 10000;
        return new DateRange(year + "0101", year + "1231");
    }

    DateRange getLastYearRange(){
        int year = MoneyUtils.parseIntSafe(MoneyUtils.todayYyyyMmdd()) / 10000 - 1;
        return new DateRange(year + "0101", year + "1231");
    }

    DateRange getLastThreeYearsRange(){
        int year = MoneyUtils.parseIntSafe(MoneyUtils.todayYyyyMmdd()) / 10000;
        // Three calendar years including the current one, e.g. 2014 gives 20120101 to 20141231.
        String startDate = (year-2) + "0101";
        String endDate = year + "1231";
        return new DateRange(startDate, endDate);
    }

    void updateDateRange(){
        DateRange range;
        // Any index outside 1 to 5, including 0, falls to the default case and uses this month.
        switch (dateIndex){
        case 1:// Last Month
            range = getLastMonthRange();
            break;
        case 2:// Last 3 months
            range = getLastThreeMonthsRange();
            break;
        case 3:// This year
            range = getThisYearRange();
            break;
        case 4:// Last year
            range = getLastYearRange();
            break;
        case 5:// Last 3 years
            range = getLastThreeYearsRange();
            break;
        default:// This month
            range = getThisMonthRange();
        }
        // Both range strings must be eight-character yyyyMMdd values, or substring throws; each
        // field is parsed back into an int.
        startYear = MoneyUtils.parseIntSafe(range.startDate.substring(0,4));
        startMonth = MoneyUtils.parseIntSafe(range.startDate.substring(4,6));
        startDay = MoneyUtils.parseIntSafe(range.startDate.substring(6,8));
        endYear = MoneyUtils.parseIntSafe(range.endDate.substring(0,4));
        endMonth = MoneyUtils.parseIntSafe(range.endDate.substring(4,6));
        endDay = MoneyUtils.parseIntSafe(range.endDate.substring(6,8));
        // Pushes the new range to the fragment so the labels show what onOK will send.
        fragment.setDateRange(startYear, startMonth, startDay, endYear, endMonth, endDay);
    }
}
