/*
 * Lets the user split one stored record into several records, each shown as an editable row in a
 * list. onCreate loads the record named by RecordFragment.pendingRecordKey and seeds the
 * SplitAdapter with one clone of it. Row buttons open a calculator dialog or selection activities;
 * those activities return through onActivityResult, which writes the result into the row whose
 * index was saved in selectedIndex. The before and after totals are refreshed through updateTotals
 * whenever the adapter appends or removes a row or a row's amount changes. On OK, every split must
 * have a non-zero amount; the first split then updates the original record and the rest are
 * inserted as new ones.
 */
package com.jaldavel.split;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.jaldavel.android.GeneralSelectionActivity;
import com.jaldavel.android.R;
import com.jaldavel.android.RecordFragment;
import com.jaldavel.android.category.CategorySelectionActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdManager;
import unnamed.DatabaseManager;
import unnamed.ApiRequestParams;
import unnamed.AppUtils;
import unnamed.CalculatorDialog;
import unnamed.InvoiceRecord;
import unnamed.InvoiceTable;
import unnamed.MoneyUtils;
import unnamed.NumberFormatter;
import unnamed.PartyRecord;
import unnamed.Record;
import unnamed.RecordSyncDb;
import unnamed.TimestampedText;

public class SplitViewActivity extends AppCompatActivity {
    private ListView listView;
    private SplitAdapter adapter;
    private TextView amountBeforeView;
    private TextView amountAfterView;
    private TextView recordCountView;
    /**
     * The original record being split: the source cloned by addNewSplit, the amount shown as the
     * "before" total, and the id handed to the first split on save.
     */
    private Record record;

    /**
     * Created in startReminder during onCreate; onResume, onPause and onDestroy pass their
     * lifecycle calls to it once it exists.
     */
    AdManager reminder = null;

    /**
     * Filled by loadColors; red is used for records of type 20 and green for all other types, in
     * both the totals and the row amount buttons.
     */
    int greenColor;
    int redColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of these steps matters. Colors must be loaded before setupViews reads them,
        // and the record must be loaded before setupViews, because addNewSplit clones it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.split_view);

        loadColors();

        setupActionBar();

        loadRecord();

        setupViews();

        startReminder();

        updateTotals();
    }

    void loadRecord() {
        // The record id arrives as a static string, not as an intent extra, and parseIntSafe turns
        // it into the int key for the lookup.
        String recordId = RecordFragment.pendingRecordKey;

        record = DatabaseManager.getInstance().getRecord(MoneyUtils.parseIntSafe(recordId));
    }

    void setupViews() {
        // The total views are looked up before addNewSplit runs. This lets the updateTotals call
        // made from appendItem find them non-null and fill them in straight away.
        this.listView = (ListView)findViewById(R.id.listview);

        adapter = new SplitAdapter(this, this.record);

        listView.setAdapter(adapter);

        amountBeforeView = (TextView)findViewById(R.id.amount_before);
        amountAfterView = (TextView)findViewById(R.id.amount_after);
        recordCountView = (TextView)findViewById(R.id.record_count);

        // The first split is a full clone that keeps the original amount, so before and after
        // totals start out equal.
        adapter.addNewSplit();

        if (record.getType() == 20) {
            amountBeforeView.setTextColor(redColor);
            amountAfterView.setTextColor(redColor);
        } else {
            amountBeforeView.setTextColor(greenColor);
            amountAfterView.setTextColor(greenColor);
        }
    }

    void updateTotals() {
        // The null checks let the adapter call this at any point, including while setupViews is
        // still running, without failing. The fields are simply skipped until all of them exist.
        if (record != null && amountBeforeView != null && amountAfterView != null && recordCountView != null && adapter != null) {
            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();

            amountBeforeView.setText(NumberFormatter.formatByDecimalSetting(db, record.getAmount()));
            // The after total is the sum of all split amounts. For example, an original of 100
            // split into rows of 60 and 40 shows 100 on both sides.
            amountAfterView.setText(NumberFormatter.formatByDecimalSetting(db,adapter.sumAmounts()));
            recordCountView.setText("" + adapter.getCount());
        }
    }

    private void loadColors() {
        redColor = getResources().getColor(R.drawable.billred_free);
        greenColor = getResources().getColor(R.drawable.billgreen_free);
    }

    public void onCancel(View v) {
        finish();
    }

    /**
     * Returns false without any message when the list is empty. Otherwise it stops at the first
     * row whose amount string is exactly "0", scrolls to it and shows a dialog numbered from 1.
     * For example, a zero in the third row produces "3. <amount label> = 0".
     */
    boolean validateSplits() {
        int len = adapter.getCount();

        if (len > 0) {
            for(int i=0; i<len; i++) {
                Record r = (Record)adapter.getItem(i);

                if (r.getAmount().equals("0")) {
                    String title = getResources().getString(R.string.mainView_reminder_title);
                    String message= (i+1) + ". " + getResources().getString(R.string.detail_record_amount);
                    message += " = 0  ";

                    listView.smoothScrollToPosition(i);

                    AppUtils.showMessageDialog(this, title, message);

                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * The first split takes the original record's id, so it is updated in place. Every other split
     * still has the id 0 set by addNewSplit, so saveRecord inserts it. For example, splitting
     * record 42 into three rows updates 42 and inserts two new records.
     */
    void saveSplits() {
        int len = adapter.getCount();
        for(int i = 0; i < len; i++) {
            DatabaseManager manager = DatabaseManager.getInstance();

            Record curRecord = (Record) adapter.getItem(i);

            if (i == 0) { // first one keeps the original record's id
                curRecord.setId(record.getId());
            }

            if (curRecord.getId() == 0) {
                // new Record
                manager.saveRecord(curRecord);
            } else {
                // existing Record
                manager.updateRecord(curRecord);
            }
        }
    }

    public void onOK(View v) {
        // Clearing focus fires the remark field's focus listener, which copies the typed remark
        // into its record; without it, a remark still being edited would not be saved.
        View focused = getCurrentFocus();
        if (focused != null)
            focused.clearFocus();

        if (validateSplits()== false)
            return;

        saveSplits();

        MoneyUtils.enabledFlag = true;
        MoneyUtils.defaultFlag = true;

        setResult(RESULT_OK, new Intent());
        finish();
    }

    void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        // The home button enabled here is handled in onOptionsItemSelected as a back press.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.split);
        actionBar.setTitle(R.string.split);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.split_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_new:
                // New rows are appended with a zero amount; setSelection then scrolls the list to
                // the last row so the new split is visible.
                adapter.addNewSplit();

                listView.setSelection(adapter.getCount() - 1);

                listView.clearChoices();
                listView.requestLayout();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Row click listeners set this before starting a selection activity, and onActivityResult uses
     * it to find the row the result belongs to. Only one selection can be pending at a time.
     */
    int selectedIndex = 0;

    /**
     * Request codes tell onActivityResult which selection returned. accountRequest is used for
     * type 20 records and fills the out-payment fields; paymentRequest is used for all other
     * records and fills the in-payment fields.
     */
    final int categoryRequest = 7855;
    final int payeeRequest= 7856;
    final int unusedRequest = 7857;
    final int projectRequest = 7858;
    final int paymentRequest = 7859;
    final int accountRequest = 7860;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The row is fetched before the result code is checked, so it is written back and the list
        // refreshed even when the selection was cancelled; getItem yields null for an index
        // outside the list.
        Record selectedRecord = (Record) adapter.getItem(selectedIndex);

        switch (requestCode) {
            case paymentRequest:
                if (resultCode == Activity.RESULT_OK) {
                    InvoiceTable payment = (InvoiceTable)data.getSerializableExtra("EXTRA_SERIALIZABLE_PAYMENT_RESULT");

                    // Only entry 0 of the returned table is used, for both the name and the
                    // serial.
                    String paymentName = payment.getName(0);

                    selectedRecord.setInPaymentId(payment.getSerial(0));
                    selectedRecord.setInPaymentName(paymentName);
                }
                break;
            case accountRequest:
                if (resultCode == Activity.RESULT_OK) {
                    InvoiceTable payment = (InvoiceTable)data.getSerializableExtra("EXTRA_SERIALIZABLE_PAYMENT_RESULT");

                    String paymentName = payment.getName(0);

                    selectedRecord.setOutPaymentId(payment.getSerial(0));
                    selectedRecord.setOutPaymentName(paymentName);
                }

                break;
            case categoryRequest:

                // The record ends up with the subcategory's parent id from its quantity, not the
                // category id read first, together with the subcategory id and name.
                if (resultCode == Activity.RESULT_OK) {
                    DatabaseManager manager = DatabaseManager.getInstance();

                    // assign category id to record
                    int categoryId = data.getIntExtra("CATEGORY_SEL_ID_KEY", 0);
                    InvoiceRecord category = manager.getCategory(categoryId);
                    selectedRecord.setCategoryId(categoryId);
                    selectedRecord.setCategoryName(category.getTitle());

                    // assign subcategory id to record
                    int subcategoryId = data.getIntExtra("SUBCATEGORY_SEL_ID_KEY", 0);
                    InvoiceRecord subcategory = manager.getSubcategory(subcategoryId);
                    // A subcategory's quantity holds its parent category id.
                    selectedRecord.setCategoryId(subcategory.getQuantity());
                    selectedRecord.setSubcategoryId(subcategoryId);
                    selectedRecord.setSubcategoryName(subcategory.getTitle());
                }
                break;

            case payeeRequest:
                if (resultCode == Activity.RESULT_OK) {
                    PartyRecord payee = (PartyRecord) data.getSerializableExtra("EXTRA_SERIALIZABLE_PAYEE_RESULT");
                    // A null payee clears the id and the name. setLabel then shows the payee
                    // placeholder in gray on the next bind.
                    if (payee == null) {
                        selectedRecord.setEndTime(0L);
                        selectedRecord.setExtra(null);
                    } else {
                        // The payee id is kept in the record's end time field and its name in the
                        // extra field; bindPayeeButton reads both back to preselect the payee.
                        selectedRecord.setEndTime(payee.getId());
                        selectedRecord.setExtra(payee.getName());
                    }
                }
                break;
            case projectRequest:
                if (resultCode == Activity.RESULT_OK) {
                    TimestampedText project = (TimestampedText) data.getSerializableExtra("EXTRA_SERIALIZABLE_PROJECT_RESULT");
                    if (project == null) {
                        selectedRecord.setStartTime(0L);
                        selectedRecord.setReference(null);
                    } else {
                        // The project is kept as its timestamp in the start time field and its
                        // text in the reference field; bindProjectButton reads them back to
                        // preselect the project.
                        selectedRecord.setStartTime(project.getTimestamp());
                        selectedRecord.setReference(project.getText());
                    }
                }
                break;
            default:
                break;
        }


        // The same record object goes back into its slot, and notifyDataSetChanged rebinds the
        // rows so the buttons show the new labels.
        adapter.replaceItem(selectedRecord, selectedIndex);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        if (reminder != null)
            reminder.resume();

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Analytics start and stop are paired here and in onStop, and an extra start event is
        // logged on every start.
        EasyTracker.getInstance(this).activityStart(this);

        AppUtils.trackEvent(this, MoneyUtils.startAction, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
    }

    void startReminder() {
        reminder = new AdManager(this);
        reminder.init();
    }

    @Override
    public void onPause() {
        if (reminder != null)
            reminder.pause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (reminder != null)
            reminder.destroy();

        super.onDestroy();
    }

    /**
     * Holds the split records in display order and builds their rows. New splits are cloned from
     * the activity's record field, and amount, removal and insertion changes are reported back
     * through the activity's updateTotals.
     */
    public class SplitAdapter extends BaseAdapter {
        List<Record> items = new ArrayList<Record>();
        Context context = null;
        int pendingCount = 0;
        private LayoutInflater inflater;

        SplitAdapter(Context context, Record record) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Adds the amount strings with MoneyUtils.addDecimal, starting from "0", so an empty list
         * gives "0".
         */
        String sumAmounts() {
            String total = "0";

            for(Record item : items) {
                total = MoneyUtils.addDecimal(total, item.getAmount());
            }
            return total;
        }

        public void addNewSplit() {
            // The clone is reset and given id 0 so saveSplits inserts it as a new record. Only the
            // first split keeps the original amount; later ones start at zero in both the amount
            // and the main-currency amount.
            Record r = (Record)record.clone();
            r.reset();
            r.setId(0);

            if (! items.isEmpty()) {
                // next splits always start at 0 amount
                r.setAmount("0");
                r.setAmountToMain("0");
            }
            appendItem(r);
            notifyDataSetChanged();
        }

        /**
         * Refreshes the totals but does not notify the list; removeAt does that after calling
         * this.
         */
        public void removeItem(int index) {
            items.remove(index);

            SplitViewActivity.this.updateTotals();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the list give null instead of throwing.
            if (position < 0 || position >= getCount())
                return null;

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private void appendItem(Record record) {
            items.add(record);
            SplitViewActivity.this.updateTotals();
        }

        /**
         * Neither refreshes totals nor notifies the list; onActivityResult calls
         * notifyDataSetChanged itself afterwards.
         */
        public void replaceItem(Record record, int position) {
            items.set(position, record);
        }

        /**
         * Removes only when the position is inside the list and reports whether it did, so a stale
         * position is ignored instead of throwing.
         */
        public boolean removeAt(int position)  {
            boolean ok = false;

            if ((position >= 0) && (position < items.size())) {
                removeItem(position);
                notifyDataSetChanged();
                ok = true;
            }
            return ok;
        }

        /**
         * Shared by every row, so each click measures the button panel again before using its
         * width.
         */
        int buttonWidth;
        Display display;

        /**
         * Tapping the splitter slides the row's hidden button panel in or out by its measured
         * width. The discard button collapses the row and then removes its split.
         */
        void setupRowButtons(final View row, final int position) {
            final RelativeLayout splitter = (RelativeLayout) row.findViewById(R.id.splitter);
            final RelativeLayout buttons = (RelativeLayout) row.findViewById(R.id.buttons);
            LinearLayout content = (LinearLayout) row.findViewById(R.id.content);


            display = SplitViewActivity.this.getWindowManager().getDefaultDisplay();
            buttons.measure(display.getWidth(), display.getHeight());
            buttonWidth =  buttons.getMeasuredWidth();

            ImageButton discard = (ImageButton)row.findViewById(R.id.discard);

            splitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    display = SplitViewActivity.this.getWindowManager().getDefaultDisplay();
                    buttons.measure(display.getWidth(), display.getHeight());
                    buttonWidth =  buttons.getMeasuredWidth();

                    if (buttons.getVisibility() == View.VISIBLE) {
                        // Hiding slides the panel right by its own width and sets it GONE when the
                        // animation ends, while the splitter moves back to offset 0.
                        ViewPropertyAnimator animation = buttons.animate().setDuration(250);
                        animation.setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                buttons.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });

                        animation.translationXBy(buttonWidth);

                        splitter.animate().setDuration(250).translationX(0);
                    } else {
                        ViewPropertyAnimator animation = buttons.animate().setDuration(250);
                        // The listener is cleared because the animator may still hold the hide
                        // listener. Leaving it would set the panel GONE again as soon as this show
                        // animation ends.
                        animation.setListener(null);

                        buttons.setVisibility(View.VISIBLE);
                        // The panel is placed one width off to the right first so that sliding it
                        // left by the same width ends at its resting place, while the splitter
                        // moves left to make room.
                        buttons.setTranslationX(buttonWidth);

                        animation.translationXBy(-buttonWidth);

                        splitter.animate().setDuration(250).translationX(-buttonWidth);
                    }
                }
            });

            discard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation.AnimationListener listener = new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ((RowHolder) row.getTag()).deleted = true;

                            // The position used here is the one captured when the row was last
                            // bound.
                            removeAt(position);
                        }
                    };

                    animateRowRemoval(row, listener);
                }
            });
        }

        /**
         * Collapses the row by shrinking its layout height as the animation runs. For example, a
         * 120 pixel row is 90 pixels tall at interpolated time 0.25, and at time 1 it is hidden
         * instead of being set to height 0.
         */
        private void animateRowRemoval(final View row, Animation.AnimationListener listener) {
            final int height = row.getMeasuredHeight();

            Animation animation =  new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    if (interpolatedTime == 1) {
                        row.setVisibility(View.GONE);
                    } else {
                        row.getLayoutParams().height = height - (int) (height * interpolatedTime);
                        row.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds()
                {
                    return true;
                }
            };

            if (listener != null)
                animation.setAnimationListener(listener);

            animation.setDuration(250);
            row.startAnimation(animation);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Record curRecord = items.get(position);

            // Recycled rows are reused unless a removal animation marked them deleted, since their
            // height and visibility were changed.
            if (convertView == null || ((RowHolder)convertView.getTag()).deleted) {
                convertView = createRow();
            }

            RowHolder holder = (RowHolder) convertView.getTag();

            // Listeners and field values are bound again on every call, because a recycled row may
            // have belonged to another position.
            bindRow(holder, curRecord, position);

            bindFields(holder, curRecord, position);

            setupRowButtons(convertView, position);

            // Visibility is reset because a reused row may have been hidden earlier.
            convertView.setVisibility(View.VISIBLE);

            return convertView;
        }

        /**
         * Each listener captures this row's record and position, so clicks act on the split that
         * was shown when the row was bound.
         */
        void bindRow(RowHolder holder, Record curRecord, int position) {
            bindAmountButton(holder, curRecord);

            bindAccountButton(holder, curRecord, position);

            bindCategoryButton(holder, curRecord, position);

            bindProjectButton(holder, curRecord, position);

            bindPayeeButton(holder, curRecord, position);

            bindRemark(holder, curRecord);
        }

        void bindFields(RowHolder holder, Record curRecord, int position) {
            setLabel(holder.payeeButton, curRecord.getExtra(), R.string.payee);
            setLabel(holder.projectButton, curRecord.getReference(), R.string.project);

            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();

            holder.amountButton.setText(NumberFormatter.formatByDecimalSetting(db, curRecord.getAmount()));
            holder.numberView.setText(""+(position+1));
            holder.remarkEdit.setText(curRecord.getRemark());

            // The category button always shows the category and subcategory names joined by a
            // dash.
            holder.categoryButton.setText(curRecord.getCategoryName() + " - " + curRecord.getSubcategoryName());


            // Type 20 records show the out-payment account in red; every other type shows the
            // in-payment account in green.
            if (curRecord.getType() == 20) {
                setLabel(holder.accountButton, curRecord.getOutPaymentName(), R.string.account);
                holder.amountButton.setTextColor(redColor);
            } else {
                setLabel(holder.accountButton, curRecord.getInPaymentName(), R.string.account);
                holder.amountButton.setTextColor(greenColor);
            }
        }

        /**
         * The remark is copied into the record only when the field loses focus; onOK clears focus
         * so the last edit is captured.
         */
        void bindRemark(final RowHolder holder, final Record curRecord) {
            holder.remarkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        EditText editText = (EditText) view;
                        curRecord.setRemark( editText.getText().toString());
                    }
                }
            });
        }

        View createRow() {
            // The holder is stored as the view's tag so getView can reach the row's child views
            // again without looking them up.
            View convertView = inflater.inflate(R.layout.split_row, null);

            RowHolder holder = new RowHolder();
            holder.numberView = (TextView)convertView.findViewById(R.id.no);
            holder.accountButton = (Button)convertView.findViewById(R.id.account);
            holder.categoryButton = (Button)convertView.findViewById(R.id.category);
            holder.amountButton = (Button)convertView.findViewById(R.id.amount);
            holder.projectButton = (Button)convertView.findViewById(R.id.project);
            holder.payeeButton = (Button)convertView.findViewById(R.id.payee);
            holder.remarkEdit = (EditText)convertView.findViewById(R.id.remark);

            holder.deleted = false;

            convertView.setTag(holder);

            return convertView;
        }

        void setLabel(TextView textView, String data, int stringRef) {
            // A null or empty value shows the field's placeholder text in light gray; otherwise
            // the value is shown in the normal text color.
            if (data == null || data.equals("")) {
                textView.setText(context.getResources().getText(stringRef));
                textView.setTextColor(context.getResources().getColor(R.drawable.lightgray));
            } else {
                textView.setText(data);
                textView.setTextColor(context.getResources().getColor(R.drawable.text_color_free));
            }
        }

        void bindAmountButton(final RowHolder holder, final Record curRecord) {
            holder.amountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int bgColor;

                    if (curRecord.getType() == 20) {
                        bgColor = redColor;
                    } else {
                        bgColor = greenColor;
                    }

                    // The calculator opens with the amount text currently shown on the button and
                    // uses the row's type color as its background.
                    new CalculatorDialog(context, holder.amountButton.getText().toString(), bgColor, new AppUtils.InputCallback() {
                        @Override
                        public boolean onOK(String value) {
                            holder.amountButton.setText(value);
                            curRecord.setAmount(value);

                            // update main amount as well
                            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();

                            // The rate comes from the currency row matching the split's currency
                            // code, and the main-currency amount is the split amount times that
                            // rate. When no row is found, the main-currency amount keeps its old
                            // value.
                            ApiRequestParams row = RecordSyncDb.findCurrency(curRecord.getCurrencyCode(), db);

                            if (row != null) {
                                String rate = row.getApiKey();
                                curRecord.setAmountToMain(MoneyUtils.multiplyDecimal(curRecord.getAmount(), rate));
                            }

                            SplitViewActivity.this.updateTotals();

                            return true;
                        }

                        @Override
                        public void onCancel() {

                        }

                    });

                }
            });
        }

        void bindAccountButton(final RowHolder holder, final Record curRecord, final int position) {
            holder.accountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedIndex is stored first so onActivityResult writes the chosen payment
                    // into this row.
                    selectedIndex = position;

                    Intent intent = new Intent(SplitViewActivity.this, GeneralSelectionActivity.class);

                    // The category ids sent here are taken from the original record, not from this
                    // row.
                    intent.putExtra("CATEGORY_SEL_ID_KEY", record.getCategoryId());
                    intent.putExtra("SUBCATEGORY_SEL_ID_KEY", record.getSubcategoryId());

                    int type = 4;

                    intent.putExtra("EXTRA_TYPE_KEY", type);

                    int requestCode = 0;
                    // The current account name and the request code are chosen by type, matching
                    // the out-payment and in-payment fields onActivityResult fills.
                    if (curRecord.getType() == 20) {
                        intent.putExtra("EXTRA_STRING_INIT_PAYMENT", curRecord.getOutPaymentName());
                        requestCode = accountRequest;
                    } else {
                        intent.putExtra("EXTRA_STRING_INIT_PAYMENT", curRecord.getInPaymentName());
                        requestCode = paymentRequest;
                    }

                    startActivityForResult(intent, requestCode);
                }
            });
        }

        void bindCategoryButton(RowHolder holder, Record curRecord, int position) {
            final Record item = curRecord;
            final int id = position;

            holder.categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's current category, subcategory and type are sent so the selection
                    // can open on them.
                    selectedIndex = id;

                    Intent intent = new Intent();
                    intent.putExtra("CATEGORY_SEL_ID_KEY", item.getCategoryId());
                    intent.putExtra("SUBCATEGORY_SEL_ID_KEY", item.getSubcategoryId());
                    intent.putExtra("TYPE_KEY", item.getType());
                    intent.setClass(context, CategorySelectionActivity.class);
                    startActivityForResult(intent, categoryRequest);
                }
            });
        }

        void bindPayeeButton(RowHolder holder, Record curRecord, int position) {
            final Record item = curRecord;
            final int id = position;

            holder.payeeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = id;

                    // Type 10 records send selection type 3; every other type sends 2.
                    int type = item.getType() == 10 ? 3 : 2;

                    Intent intent = new Intent();
                    intent.putExtra("CATEGORY_SEL_ID_KEY", item.getCategoryId());
                    intent.putExtra("SUBCATEGORY_SEL_ID_KEY", item.getSubcategoryId());
                    intent.putExtra("EXTRA_TYPE_KEY", type);
                    intent.setClass(context, GeneralSelectionActivity.class);

                    // An end time of 0 means no payee is set, so only a set payee is sent to be
                    // preselected.
                    if (item.getEndTime() != 0) {
                        intent.putExtra("EXTRA_SERIALIZABLE_PAYEE_RESULT", new PartyRecord(item.getEndTime(), item.getExtra(), 0));
                    }
                    startActivityForResult(intent, payeeRequest);
                }
            });
        }

        void bindProjectButton(RowHolder holder, Record curRecord, int position) {
            final Record item = curRecord;
            final int id = position;

            holder.projectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = id;

                    Intent intent = new Intent(SplitViewActivity.this, GeneralSelectionActivity.class);

                    intent.putExtra("CATEGORY_SEL_ID_KEY", item.getCategoryId());
                    intent.putExtra("SUBCATEGORY_SEL_ID_KEY", item.getSubcategoryId());
                    intent.putExtra("EXTRA_TYPE_KEY", 1);

                    // A start time of 0 means no project is set, so only a set project is sent to
                    // be preselected.
                    if (item.getStartTime() != 0) {
                        intent.putExtra("EXTRA_SERIALIZABLE_PROJECT_RESULT", new TimestampedText(item.getStartTime(), item.getReference()));
                    }

                    startActivityForResult(intent, projectRequest);
                }
            });
        }

    }

    /**
     * Caches a row's child views in its tag. deleted marks a row that has been collapsed for
     * removal and must not be reused.
     */
    static class RowHolder
    {
        TextView numberView;
        Button categoryButton;
        Button accountButton;
        Button amountButton;
        Button projectButton;
        Button payeeButton;
        EditText remarkEdit;
        public boolean deleted;
    }
}
