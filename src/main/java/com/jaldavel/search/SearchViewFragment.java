/*
 * Holds the search form's views and lets SearchViewActivity set their texts. onCreateView only
 * inflates the layout, and onActivityCreated binds every view through bindViews, so the setters
 * need that step to have run first. onActivityCreated also starts a SuggestionTask on the keyword
 * editor. The activity reads the typed keywords through getKeywords when the search is sent, and
 * the amount setters prefix the currency symbol read from the database.
 */
package com.jaldavel.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldavel.android.R;

import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.SuggestionTask;
import unnamed.TouchEffects;

public class SearchViewFragment extends Fragment {
    AutoCompleteTextView keywordEditor;
    LinearLayout payeeLayout;
    LinearLayout projectLayout;
    LinearLayout paymentLayout;
    LinearLayout dateLayout;
    LinearLayout dateRangeLayout;
    LinearLayout amountRangeLayout;
    LinearLayout categoryLayout;
    TextView startAmountText;
    TextView endAmountText;
    TextView startDateText;
    TextView endDateText;
    TextView categoryText;
    TextView dateText;
    TextView paymentText;
    TextView projectText;
    TextView payeeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only inflates the layout; view lookups wait until bindViews, which runs once the host
        // activity exists.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.search_view_fragment
                , container, false);
        return view;
    }

    /**
     * Caches each form view so the setters can use them; each view id must exist in
     * search_view_fragment, or its field stays null.
     */
    void bindViews(){
        categoryLayout = (LinearLayout) getView().findViewById(R.id.category_layout);
        keywordEditor = (AutoCompleteTextView) getView().findViewById(R.id.editText);
        dateLayout = (LinearLayout) getView().findViewById(R.id.date_layout);
        dateRangeLayout = (LinearLayout) getView().findViewById(R.id.date_range_layout);
        amountRangeLayout = (LinearLayout) getView().findViewById(R.id.amount_range_layout);
        paymentLayout = (LinearLayout) getView().findViewById(R.id.payment_layout);
        projectLayout = (LinearLayout) getView().findViewById(R.id.project_layout);
        payeeLayout = (LinearLayout) getView().findViewById(R.id.payee_layout);
        startAmountText = (TextView) getView().findViewById(R.id.amount1);
        endAmountText = (TextView) getView().findViewById(R.id.amount2);
        startDateText = (TextView) getView().findViewById(R.id.date1);
        endDateText = (TextView) getView().findViewById(R.id.date2);
        categoryText = (TextView) getView().findViewById(R.id.category);
        dateText = (TextView) getView().findViewById(R.id.date);
        paymentText = (TextView) getView().findViewById(R.id.account);
        projectText = (TextView) getView().findViewById(R.id.project);
        payeeText = (TextView) getView().findViewById(R.id.payee);
        // Attaches TouchEffects tint handling to the tappable rows and to both amount texts.
        TouchEffects.attachTintTouch(categoryLayout);
        TouchEffects.attachTintTouch(dateLayout);
        TouchEffects.attachTintTouch(dateRangeLayout);
        TouchEffects.attachTintTouch(paymentLayout);
        TouchEffects.attachTintTouch(projectLayout);
        TouchEffects.attachTintTouch(payeeLayout);
        TouchEffects.attachTintTouch(startAmountText);
        TouchEffects.attachTintTouch(endAmountText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        // Attaches suggestions to the keyword editor; this needs bindViews to have set
        // keywordEditor first.
        SuggestionTask task = new SuggestionTask(getActivity(), this.keywordEditor, true, true
                , true, true, true, true);
        task.execute("");
    }

    public String getKeywords(){
        // The activity reads this at send time, so the normalized text is what reaches the result
        // screen.
        return AppUtils.normalizeText(this.keywordEditor.getText().toString());
    }

    public void setDateRange(int startYear, int startMonth, int startDay
            , int endYear, int endMonth, int endDay){
        // Packs the date parts into yyyyMMdd, e.g. 2014, 12, 31 gives 20141231, the form
        // formatDateString takes.
        int startDate = startYear * 10000 + startMonth * 100 + startDay;
        int endDate = endYear * 10000 + endMonth * 100 + endDay;
        this.startDateText.setText(MoneyUtils.formatDateString(startDate + ""));
        this.endDateText.setText(MoneyUtils.formatDateString(endDate + ""));
    }

    String formatAmount(String amount){
        String currencySymbol = MoneyUtils.getCurrencySymbolFromDb(
                DatabaseManager.getInstance().getDatabase());
        // Any value at or below 0.00001, including zero, negative or unparsable text, shows the
        // currency symbol alone; e.g. 12.5 shows the symbol, a space, then 12.5.
        if (MoneyUtils.parseDoubleSafe(amount) > 0.00001){
            return currencySymbol + " " + amount;
        } else {
            return currencySymbol;
        }
    }

    public void setStartAmount(String formatted){
        // The caller passes text already run through MoneyUtils.formatAmount; this only adds the
        // currency symbol, or shows the symbol alone for a zero amount.
        this.startAmountText.setText(formatAmount(formatted));
    }

    public void setEndAmount(String formatted){
        this.endAmountText.setText(formatAmount(formatted));
    }

    public void setCategoryText(int label){
        this.categoryText.setText(label);
    }

    public void setDateText(int label){
        this.dateText.setText(label);
    }

    public void setPaymentText(String account){
        this.paymentText.setText(account);
    }

    public void setProjectText(String projects){
        this.projectText.setText(projects);
    }

    public void setPayeeText(String payee){
        this.payeeText.setText(payee);
    }
}
