/*
 * Shows a paged list of money records read from a database cursor, with a trailing row that reads
 * as an "add new" entry or a loading indicator. The loading constructor reads display preferences
 * and colors, then opens the cursor and binds the first page. getView binds further pages of 30
 * when the row five from the end is drawn, and LoadRecordsTask can bind rows on a background
 * thread. For a payment id above zero, bindRecord signs each amount by direction, converts
 * currencies and carries a running balance from row to row, which getView shows against a base
 * balance. cancelLoading stops the task and closes the cursor.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jaldavel.android.R;

import java.io.File;

public class RecordListAdapter2 extends BaseAdapter
{
    /**
     * Used as the progress interval of the background task; loadNextPage pages by the literal 30.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Sized to the cursor's row count when loading starts; only the first loadedCount entries are
     * filled, the rest stay null until their page is bound.
     */
    private Record[] records;
    private RecordListAdapter2.LoadRecordsTask loadTask;
    /**
     * Number of records bound so far, which is also the number of record rows the list reports;
     * the trailing row sits at this position.
     */
    private int loadedCount;
    private LayoutInflater inflater;
    private Context context;
    private Bitmap unknownIcon;
    private final int pageSize;
    private boolean sortByAmount;
    private boolean showImages;
    private boolean sortByRecord;
    private boolean sortByTime;
    private int sortType;

    /**
     * Rows below this index are drawn dimmed in getView; loading sets it to 0.
     */
    private int boundaryIndex;
    /**
     * Set from outside; while true, the trailing row shows the loading indicator even after every
     * record is bound.
     */
    private boolean loading;
    private boolean showAddItem;
    private boolean useCategoryDefaults;
    /**
     * Open cursor for the rows still to be bound; loadNextPage advances it and closes it once
     * records is full.
     */
    private Cursor cursor;
    /**
     * When false, records dated after today are dimmed and left out of the running balance.
     */
    private boolean countFuture;
    /**
     * Above zero, this turns on per-row signing, currency conversion and running balances in
     * bindRecord, and the difference text in getView.
     */
    private int paymentId;
    private String accountName;
    /**
     * Base balance that each row's running balance is subtracted from in showDiffAmount.
     */
    private double baseBalance;
    private int textColor;
    private int noteColor;
    private int greenColor;
    private int redColor;
    private int blueColor;
    /**
     * When true, bindRecord replaces a foreign-currency record's amount with getAmountToMain and
     * its currency code with accountName, instead of calling applyCategoryDefaults or
     * applyAccountDefaults.
     */
    private boolean isCurrentPayment;
    /**
     * Null makes getView look for a receipt photo file on disk; non-null switches to a shared
     * image URL built from the record's account reference.
     */
    private String imageBase;

    /**
     * Sets defaults and reads preferences without loading any records.
     */
    public RecordListAdapter2(Context context)
    {
        pageSize = 30;
        useCategoryDefaults = false;
        baseBalance = 0;
        showImages = true;
        sortByRecord = true;
        sortByTime = true;
        boundaryIndex = 0;
        loading = false;
        showAddItem = true;
        isCurrentPayment = false;
        loadedCount = 0;
        loadTask = null;
        cursor = null;
        countFuture = true;

        loadPreferences(context);
    }

    /**
     * The order of steps matters: loadPreferences overwrites countFuture, and bindRecord, run
     * during loadRecords, reads useCategoryDefaults, paymentId and isCurrentPayment.
     */
    public RecordListAdapter2(Context context, int paymentId, String startDate, String endDate, String accountName,String leaveType, double avgMoney, boolean countFuture, boolean useCategoryDefaults,String  imageBase)
    {
        pageSize = 30;
        this.useCategoryDefaults = false;
        baseBalance = 0;
        showImages = true;
        sortByRecord = true;
        sortByTime = true;
        boundaryIndex = 0;
        loading = false;
        showAddItem = true;
        isCurrentPayment = false;
        loadedCount = 0;
        loadTask = null;
        cursor = null;

        this.paymentId = paymentId;
        this.accountName = accountName;
        baseBalance = avgMoney;
        this.imageBase = imageBase;
        isCurrentPayment = false;
        // In category mode, the account name must match leaveType; otherwise it must match the
        // currency code read from the database.
        if (useCategoryDefaults)
        {
            if (accountName != null && accountName.equals(leaveType))
                isCurrentPayment = true;
        }
        else
        {
            if (this.accountName != null && this.accountName.equals(MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase())))
                isCurrentPayment = true;
        }
        loadPreferences(context);
        // Assigned after loadPreferences so the argument, not the stored preference, wins.
        this.countFuture = countFuture;
        // Must be set before loadRecords, since bindRecord picks between the two default lookups
        // by this flag.
        this.useCategoryDefaults = useCategoryDefaults;
        loadRecords(paymentId, startDate, endDate, useCategoryDefaults);
    }

    /**
     * Caches the inflater, context, fallback icon, colors and display preferences, and resets the
     * paging counters.
     */
    private void loadPreferences(Context context)
    {
        inflater = LayoutInflater.from(context);
        this.context = context;
        boundaryIndex = 0;
        loadedCount = 0;
        unknownIcon = MoneyUtils.loadAssetBitmap(this.context, "category_icon/unknown.png");
        SharedPreferences preferences;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        showImages = preferences.getBoolean("SHOW_IMAGE_KEY", true);

        sortType = preferences.getInt("PREF_SORT_TYPE", 0);
        sortByRecord = preferences.getBoolean("SORT_RECORD_KEY", true);
        sortByAmount = preferences.getBoolean("SORT_RECORD_AMOUNT_KEY", true);
        sortByTime = preferences.getBoolean("SORT_RECORD_TIME_KEY", true);

        greenColor=ContextCompat.getColor(context, R.color.billgreen_free);
        blueColor=ContextCompat.getColor(context, R.color.billblue);
        redColor=ContextCompat.getColor(context, R.color.billred_free);
        noteColor=ContextCompat.getColor(context, R.color.note_color);
        textColor=ContextCompat.getColor(context, R.color.text_color_free);

        countFuture = preferences.getBoolean("COUNT_FUTURE_PREF", true);

    }

    public void setLoading(boolean value)
    {
        loading = value;
    }

    public void setShowAddItem(boolean value)
    {
        showAddItem = value;
    }

    /**
     * Binds rows until loadedCount reaches a multiple of 30 or the array is full, then refreshes
     * the list. For 70 rows, successive calls raise loadedCount to 30, 60 and 70, and the third
     * call closes the cursor.
     */
    private void loadNextPage()
    {
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // Stops if the cursor yields more rows than were counted at load time.
                if (loadedCount >= records.length)
                    break;
                bindRecord(cursor, loadedCount);
                loadedCount++;
                if (loadedCount % 30 == 0)
                {
                    break;
                }
            }
            if (loadedCount >= records.length)
                cursor.close();
            notifyDataSetChanged();
        }

    }

    public void cancelLoading()
    {
        // Flags and cancels the background task, if one is set.
        if (loadTask != null)
        {
            loadTask.stopRequested = true;
            loadTask.cancel(true);
        }
        // The adapter is being left, so a cursor not yet read to the end is closed here.
        if (cursor != null)
        {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Payment ids of zero or less give an empty list; otherwise the fourth argument is passed to
     * the query and the first page is bound at once.
     */
    private void loadRecords(int paymentId, String startDate, String endDate, boolean sortByDate)
    {
        DatabaseManager manager = DatabaseManager.getInstance();

        // A running task is cancelled first so it does not bind into the array about to be
        // replaced.
        if (loadTask != null)
            loadTask.cancel(true);
        if (paymentId <= 0)
            records = null;
        else
        {
            // lazy loading: the first page is read now, the rest while scrolling
            Cursor cursor = manager.queryRecordsByPayment(paymentId, startDate, endDate,sortByDate);
            // Sized from the full row count, so comparing its length with loadedCount tells
            // getView whether more rows remain.
            records = new Record[cursor.getCount()];
            loadedCount = 0;
            this.cursor = cursor;
            loadNextPage();
            if (records != null)
                boundaryIndex = 0;
        }
        // Leaves records non-null after loading, so getView and getCount can read its length.
        if (records == null)
        {
            records = new Record[0];
            loadedCount = 0;
        }
    }

    /**
     * Binds the remaining cursor rows off the UI thread and reports the count to the adapter;
     * adapter must be assigned before execute, since onPreExecute reads it.
     */
    class LoadRecordsTask extends AsyncTask<Cursor, Integer, Void>
    {
        int progress;
        RecordListAdapter2 adapter;
        boolean stopRequested;

        @Override
        protected void onPreExecute()
        {
            // Continues from the rows the paged loader has already bound.
            progress = adapter.loadedCount;
        }

        @Override
        protected Void doInBackground(Cursor... params)
        {
            return loadRecordsInBackground(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            finishLoading(result);
        }

        protected void updateProgress(Integer... cursors)
        {
            // Only the published count becomes visible, so rows bound after the last publish stay
            // hidden until the next update.
            adapter.loadedCount = cursors[0];
            adapter.notifyDataSetChanged();
        }

        protected void finishLoading(Void o)
        {
            // Applies the final bound count once the background loop returns.
            adapter.loadedCount = progress;
            adapter.notifyDataSetChanged();
        }

        /**
         * Binds into adapter.records from index progress, publishing every PAGE_SIZE rows and once
         * at the end; with 30 already bound and 75 rows, it publishes 60 and then 75.
         */
        protected Void loadRecordsInBackground(Cursor... cursors)
        {
            final int PROGRESS_UPDATE_INTERVAL = PAGE_SIZE;
            Cursor cursor = cursors[0];
            try
            {
                while (cursor.moveToNext())
                {
                    if (isCancelled())
                    {
                        cursor.close();
                        // Nulling the local keeps the finally block from closing the cursor a
                        // second time.
                        cursor = null;
                        return null;
                    }
                    if (progress < adapter.records.length)
                    {
                        adapter.bindRecord(cursor, progress);
                        progress++;
                        if (progress % PROGRESS_UPDATE_INTERVAL == 0)
                            publishProgress(progress);
                    }
                    else
                        break;
                }
                publishProgress(progress);
            }
            catch (Exception ex)
            {
                // Errors are only logged; the cursor is still closed in finally, and onPostExecute
                // applies whatever count was reached.
                Log.e("RecordListView AsynTask", "doInBackground Error:0  " + ex.getMessage());
                Log.e("RecordListView AsynTask", "doInBackground Error:0  " + ex.toString());
            }
            finally
            {
                if (cursor != null)
                    try
                    {
                        cursor.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            }
            return null;
        }
    }

    @Override
    public int getCount()
    {
        // The extra row at position loadedCount is the add/loading row.
        return showAddItem ? loadedCount + 1 : loadedCount;
    }

    @Override
    public Object getItem(int position)
    {
        // Items are reported as their own positions; record data is read from records by position.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        RecordViewHolder holder;
        if (rowView == null)
        {
            rowView = inflater.inflate(R.layout.list_item_icon_text, null);
            // View lookups are cached in a holder tagged on the row, so recycled rows skip
            // findViewById.
            holder = new RecordViewHolder();
            holder.progressBar = (ProgressBar) rowView.findViewById(R.id.progress);
            holder.loadingText = (TextView) rowView.findViewById(R.id.loadingtext);


            holder.idLabel = (TextView) rowView.findViewById(R.id.id_textView);
            holder.categoryLabel = (TextView) rowView.findViewById(R.id.categoryLabel);
            holder.dateLabel = (TextView) rowView.findViewById(R.id.dateLabel);
            holder.icon = (ImageView) rowView.findViewById(R.id.icon);
            holder.priceLabel = (TextView) rowView.findViewById(R.id.priceLabel);
            holder.paymentLabel = (TextView) rowView.findViewById(R.id.payment);
            rowView.setTag(holder);
        }
        else
        {
            holder = (RecordViewHolder) rowView.getTag();
        }

        // A recycled row may have been the loading row, so its indicator is hidden before either
        // branch runs.
        holder.progressBar.setVisibility(View.GONE);
        holder.loadingText.setVisibility(View.GONE);
        // Trailing row: a greyed add-new entry, or a spinner while loading or while records remain
        // unbound.
        if (position == loadedCount)
        {
                holder.categoryLabel.setTextColor(0xFFA0A0A0);
                holder.categoryLabel.setText(R.string.mainView_add_new);
                holder.dateLabel.setText("");
                holder.priceLabel.setText("");
                holder.paymentLabel.setText("");
                holder.icon.setVisibility(View.INVISIBLE);
            if (loading || loadedCount < records.length)
            {
                holder.categoryLabel.setText("");
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.loadingText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Fill in the text view
            String id = "" + records[position].getId();
            holder.idLabel.setText(id);
            holder.icon.setVisibility(View.VISIBLE);
            // The category icon from assets is set first; a receipt or shared image, when found,
            // is then loaded over it by Glide.
            Bitmap icon = MoneyUtils.loadAssetBitmap(context, records[position].getIconPath());
            if (icon != null)
            {
                holder.icon.setImageBitmap(icon);
            }
            else
                holder.icon.setImageBitmap(unknownIcon);
            holder.categoryLabel.setTextColor(textColor);
            holder.categoryLabel.setText(records[position].getCategoryPath());

            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
            if (showImages)
            {
                if(imageBase == null)
                {
                    // Receipt photos are looked up as the receipt reference plus .jpg in the
                    // photos directory, and are loaded only if the file exists.
                    String photoName = AppUtils.photosDir + "/" + records[position].getReceiptRef() + ".jpg";
                    File f = new File(photoName);

                    if (f.exists())
                    {
                        Glide.with(holder.icon.getContext())
                                .load(f)
                                .into(holder.icon);

                    }
                }
                else
                {
                    String photoName = records[position].getAccountRef();
                    if (photoName!= null && !photoName.isEmpty())
                    {
                        // The account reference is resolved to a stored URL whose $url1
                        // placeholder is replaced with a fixed host.
                        photoName = DatabaseManager.getSharedImageUrl(db,photoName);
                        photoName = photoName.replace("$url1","https://s3-ap-northeast-1.amazonaws.com");

                        Glide.with(holder.icon.getContext())
                                .load(photoName)
                                .into(holder.icon);

                    }

                }
            }
            bindDateLabel(holder, position);
            // Amount text is the currency name followed by the amount, formatted by the database's
            // decimal setting.
            String amountString = records[position].getCurrencyName() + NumberFormatter.formatByDecimalSetting(db, records[position].getAmount());
            holder.priceLabel.setText(amountString);
            holder.paymentLabel.setText(records[position].getPaymentLabel());
            // Dates are compared as integers of their yyyyMMdd digits, so a later day gives a
            // larger number; future rows are dimmed only when countFuture is off.
            if (position < boundaryIndex || (!countFuture && MoneyUtils.parseIntSafe(records[position].getDate()) > MoneyUtils.parseIntSafe(MoneyUtils.todayYyyyMmdd())))
            {
                dimRow(holder);
            }
            else
            {
                // Rows that fail isUnderLimit are dimmed as well, and bindRecord leaves their
                // amounts out of the next row's balance.
                if (!records[position].isUnderLimit())
                {
                    dimRow(holder);
                }
                else
                {
                    applyRowColors(holder, position);
                    // Balances exist only when bindRecord ran with a payment id above zero.
                    if (paymentId > 0)
                        showDiffAmount(holder, position, amountString);
                }
            }
        }
        // Drawing the row five from the end binds the next page. With 30 bound and the add row
        // shown, getCount is 31 and position 26 triggers it; the loadedCount > 0 check skips an
        // empty list.
        if (position == getCount() - 5)
            if (loadedCount > 0 && loadedCount < records.length)
                loadNextPage();
        return rowView;
    }

    private void dimRow(RecordViewHolder holder)
    {
        // Greys out every label of the row.
        holder.categoryLabel.setTextColor(Color.LTGRAY);
        holder.priceLabel.setTextColor(Color.LTGRAY);
        holder.paymentLabel.setTextColor(Color.LTGRAY);
        holder.dateLabel.setTextColor(Color.LTGRAY);
    }

    /**
     * Shows the signed amount and the base balance minus the row's running balance, each green
     * when not below -0.00001 and red otherwise. With baseBalance 500 and balance 100, the second
     * figure is 400, in green.
     */
    private void showDiffAmount(RecordViewHolder holder, int position, String amountString)
    {
        double diff = baseBalance - records[position].balance;
        // Masking with 0xFFFFFF drops the alpha, giving a six-digit #RRGGBB that HTML font tags
        // accept.
        String hex1 = String.format("#%06X", 0xFFFFFF & greenColor);
        String hex2 = String.format("#%06X", 0xFFFFFF & redColor);
        String color1 = MoneyUtils.parseDoubleSafe(records[position].getAmount()) >= -0.00001 ? hex1 : hex2;
        String color2 = diff >= -0.00001 ? hex1 : hex2;
        String diffString = NumberFormatter.formatByDecimalSetting(DatabaseManager.getInstance().getDatabase(), "" + diff);
        String strHtml = "<font color='" + color1 + "'>" + amountString + "</font> 》 <font color='" + color2 + "'>" + diffString + "</font>";
        holder.priceLabel.setText(MoneyUtils.htmlToSpanned(strHtml));
        holder.priceLabel.setTextColor(0xFF333333);
    }

    /**
     * Amount color is green when only an incoming payment name is set, red when only an outgoing
     * one is, and blue when both or neither are.
     */
    private void applyRowColors(RecordViewHolder holder, int position)
    {
        holder.categoryLabel.setTextColor(textColor);
        int amountColor = blueColor;
        if (!records[position].getInPaymentName().equals("") && records[position].getOutPaymentName().equals(""))
            amountColor = greenColor;
        if (!records[position].getOutPaymentName().equals("") && records[position].getInPaymentName().equals(""))
            amountColor = redColor;
        holder.priceLabel.setTextColor(amountColor);
        holder.paymentLabel.setTextColor(0xFF808000);
        holder.dateLabel.setTextColor(noteColor);
    }

    /**
     * Joins the formatted date with the period label, reference, extra and remark, each added
     * after a space only when not null.
     */
    private void bindDateLabel(RecordViewHolder holder, int position)
    {
        String result = MoneyUtils.formatDateString(records[position].getDate());
        if (records[position].getPaymentMethod() != null)
            result += " " + AppUtils.getPeriodLabel(context, records[position].getPaymentMethod());
        if (records[position].getReference() != null)
            result += " " + records[position].getReference();
        if (records[position].getExtra() != null)
            result += " " + records[position].getExtra();
        if (records[position].getRemark() != null)
            result += " " + records[position].getRemark();
        holder.dateLabel.setText(result);
    }

    /**
     * Reads the row at the cursor into records[index]; for a payment id above zero it also
     * converts currency, signs the amount and sets the balance. Rows must be bound in index order,
     * since each one reads records[index - 1].
     */
    private void bindRecord(Cursor cursor, int index)
    {
        DatabaseManager manager = DatabaseManager.getInstance();
        records[index] = manager.readRecord(cursor);
        if (paymentId > 0)
        {
            double prevBalance = 0;
            if (index > 0)
                prevBalance = records[index - 1].balance;
            // Only records whose currency code differs from accountName are adjusted.
            if (accountName != null && !accountName.equals(records[index].getCurrencyCode()))
            {
                if (isCurrentPayment)
                {
                    records[index].setCurrencyCode(accountName);
                    records[index].setAmount(records[index].getAmountToMain());
                }
                else
                {
                    if (useCategoryDefaults)
                        applyCategoryDefaults(index);
                    else
                        applyAccountDefaults(index);
                }
            }
            // The sign is +1 when the record pays into this payment and -1 when it pays out; it is
            // 0 when both or neither apply, which zeroes the amount.
            records[index].sortOrder = 0;
            if (records[index].getInPaymentId() == paymentId)
                records[index].sortOrder = 1;
            if (records[index].getOutPaymentId() == paymentId)
                records[index].sortOrder--;
            // Balance is the sum of the earlier signed amounts: for amounts +100 and then -40, the
            // balances are 0, then 100, then 60 for a third row.
            double amount = MoneyUtils.parseDoubleSafe(records[index].getAmount()) * records[index].sortOrder;
            records[index].setAmount(amount + "");
            double propagatedBalance = 0;
            // The previous amount is carried only if that row is under its limit and, with
            // countFuture off, dated today or earlier.
            if (index > 0 && records[index - 1].isUnderLimit() &&
                    ((countFuture && index > 0) ||
                            (!countFuture && index > 0 && MoneyUtils.parseIntSafe(records[index - 1].getDate()) <= MoneyUtils.parseIntSafe(MoneyUtils.todayYyyyMmdd()))))
                propagatedBalance = MoneyUtils.parseDoubleSafe(records[index - 1].getAmount());
            records[index].balance = prevBalance + propagatedBalance;
        }
    }

    private void applyCategoryDefaults(int index)
    {
        // The out side takes its amount from getMemo and the in side from getCategoryCode; when
        // both apply, the in value is set last and wins.
        if (records[index].getOutPaymentId() == paymentId && records[index].getMemo() != null)
        {
            records[index].setAmount(records[index].getMemo());
            records[index].setCurrencyCode(accountName);
        }
        if (records[index].getInPaymentId() == paymentId && records[index].getCategoryCode() != null)
        {
            records[index].setAmount(records[index].getCategoryCode());
            records[index].setCurrencyCode(accountName);
        }
    }

    private void applyAccountDefaults(int index)
    {
        DatabaseManager manager = DatabaseManager.getInstance();
        // Same rule using values fetched by record id; a null detail leaves the record unchanged.
        PaymentDetail details = manager.getTransactionAmounts(records[index].getId());
        if (details != null)
        {
            if (records[index].getOutPaymentId() == paymentId && details.getBankCode() != null)
            {
                records[index].setAmount(details.getBankCode());
                records[index].setCurrencyCode(accountName);
            }
            if (records[index].getInPaymentId() == paymentId && details.getNumber() != null)
            {
                records[index].setAmount(details.getNumber());
                records[index].setCurrencyCode(accountName);
            }
        }
    }

    /**
     * Returns the live array, not a copy; entries at or past loadedCount may still be null.
     */
    public Record[] getRecords()
    {
        return records;
    }

    /**
     * Cached child views of one row, stored as the row's tag.
     */
    static class RecordViewHolder
    {
        TextView idLabel;
        TextView categoryLabel;
        TextView dateLabel;
        TextView priceLabel;
        TextView paymentLabel;
        TextView loadingText;
        ProgressBar progressBar;
        ImageView icon;
    }
}
