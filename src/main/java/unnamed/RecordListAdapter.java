/*
 * Backs a list view of Record rows read from a database cursor a page of 30 at a time, with an
 * optional trailing row that offers adding an entry or shows a loading spinner. reload picks the
 * source. Missing dates give an empty list. A range ending after today, with future records
 * requested, puts records from queryRecordsForPeriod ahead of the cursor rows. Otherwise only the
 * cursor is used. The records array is sized to the full result up front while loadedCount tracks
 * the filled slots, and getView asks fillPage for the next page as the user nears the end.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldavel.android.R;

import java.io.File;
import java.util.List;

public class RecordListAdapter extends BaseAdapter {
	private final int pageSize = 30;
    /**
     * Sized to the whole result at load time; only the first loadedCount slots are filled.
     */
    private Record[] records;
    /**
     * The count of filled slots in records, and also the position of the trailing row.
     */
    private int loadedCount = 0;
    private LayoutInflater inflater;
    private boolean showImages = true;
    private Bitmap defaultIcon;
    private int sortType;
    private boolean sortByRecord = true;
    private boolean sortByAmount = true;
    private boolean sortByTime = true;
    private int textColor, redColor, blueColor, greenColor, noteColor;
    /**
     * The count of future records placed at the start of records; those rows are always drawn in
     * plain grey.
     */
    private int headerCount = 0;
    private boolean loading = false;
    private boolean addRowEnabled = true;
    public boolean showDate = true;
    Context context;

    static class RecordViewHolder {
        TextView idLabel;       
        TextView categoryLabel;
        TextView dateLabel;
        TextView priceLabel;
        TextView paymentLabel;
        ImageView iconView;
        
        ProgressBar progressBar;
        TextView loadingLabel;
    }

    /**
     * The open cursor still being paged through; fillPage closes it once every slot is filled.
     */
    private Cursor cursor = null;
    private LoadRecordsTask loadTask = null;
    /**
     * When false, records dated after today are drawn in plain grey.
     */
    private boolean countFuture = true;

    public RecordListAdapter(Context context) {
        init(context);
    }

    public RecordListAdapter(Context context, String start_date, String end_date) {
        init(context);
        reload(start_date, end_date, null, null, null, null, null, null, false, 0, null, null, false);
    }

    public RecordListAdapter(Context context, String start_date, String end_date,
    		List<Integer> account_id,  List<Integer> category_id, 
    		List<Integer> reference_id, String payment, List<Integer> statusFlags, List<Integer> typeFlags,
    		boolean hasFutureRecords, int sort_type, String searchWord, String searchTarget, boolean searchExclude) {
        
        init(context);
        reload(start_date, end_date, 
        		account_id, category_id, reference_id, payment, statusFlags, typeFlags, hasFutureRecords, sort_type, 
        		searchWord, searchTarget, searchExclude);
    }

	void init(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        
        headerCount = 0;
        loadedCount = 0;
        
		defaultIcon = MoneyUtils.loadAssetBitmap(this.context , "category_icon/unknown.png");

		SharedPreferences sharedPref = 
				PreferenceManager.getDefaultSharedPreferences(this.context);

		showImages = sharedPref.getBoolean("SHOW_IMAGE_KEY", true );

		sortType = sharedPref.getInt("PREF_SORT_TYPE", 0);
		sortByRecord = sharedPref.getBoolean("SORT_RECORD_KEY", true);
		sortByAmount = sharedPref.getBoolean("SORT_RECORD_AMOUNT_KEY", true);
		sortByTime = sharedPref.getBoolean("SORT_RECORD_TIME_KEY", true);

		greenColor = ContextCompat.getColor(context, R.color.billgreen_free);
		blueColor = ContextCompat.getColor(context, R.color.billblue);
		redColor = ContextCompat.getColor(context, R.color.billred_free);
		noteColor = ContextCompat.getColor(context, R.color.note_color);
		textColor = ContextCompat.getColor(context, R.color.text_color_free);
		
		countFuture = sharedPref.getBoolean("COUNT_FUTURE_PREF", true);
	}

	public void setLoading(boolean state) { loading = state; }
	public void setAddRowEnabled(boolean state) { addRowEnabled = state; }
	public boolean getLoading() { return loading; }
	
    public void reload(String start_date, String end_date,
    		List<Integer> account_id, List<Integer> category_id, 
    		List<Integer> reference_id, String payment, List<Integer> statusFlags, List<Integer> typeFlags,
    		boolean hasFutureRecords, int sort_type, String searchWord, String searchTarget, boolean searchExclude) {
    	DatabaseManager manager = DatabaseManager.getInstance();
        
        // A missing or empty date leaves records null here, and the final check turns that into an
        // empty array.
        if (start_date == null || end_date == null
        		|| start_date.equals("") || end_date.equals("")) {
        	records = null;
        }
        else if (hasFutureRecords && MoneyUtils.parseIntSafe(end_date) > MoneyUtils.parseIntSafe(MoneyUtils.todayYyyyMmdd())) {
        	loadWithFutureRecords(start_date, end_date, 
        			account_id, category_id, reference_id, payment, statusFlags, typeFlags, 			        			
        			searchWord, searchTarget, searchExclude);
        }
        else {
	        Cursor cursor = manager.queryRecords(
	        		start_date, end_date, 
	        		account_id, category_id, reference_id, payment, statusFlags, typeFlags, 
	        		sortType, sortByRecord, sortByAmount, sortByTime, sort_type, 
	        		searchWord, searchTarget, searchExclude);
	        // The array takes the full row count, while only the first page is read now.
	        records = new Record[cursor.getCount()];
	        loadedCount = 0;
	        this.cursor = cursor;
	        fillPage();
        }
        
        if (records == null) {
        	records = new Record[0];
        	loadedCount = 0;
        }
    }

    private void loadWithFutureRecords(String start_date, String end_date,
    		List<Integer> account_id, List<Integer> category_id, 
    		List<Integer> reference_id, String payment, List<Integer> statusFlags, List<Integer> typeFlags,
    		String searchWord, String searchTarget, boolean searchExclude)
    {
    	DatabaseManager manager = DatabaseManager.getInstance();
        Cursor cursor = manager.queryRecords(
        		start_date, end_date, 
        		account_id, category_id, reference_id, payment, statusFlags, typeFlags, 
        		sortType, sortByRecord, sortByAmount, sortByTime, 0, searchWord, searchTarget, searchExclude);
        
        List<Record> futureRecords = manager.queryRecordsForPeriod(
        		start_date, end_date, 
        		account_id, category_id, reference_id, payment, statusFlags, typeFlags);		

        records = new Record[futureRecords.size() + cursor.getCount()];
        int i = 0;
        
        int count = futureRecords.size();
    	// Future records fill the front of the array, reversed when sortByRecord is set; their ids
    	// are set to 0, so their id label shows 0.
    	for (i = 0; i < count; i++) {
    		if (sortByRecord) {
    			records[i] = futureRecords.get(count - i - 1);
    		}
    		else records[i] = futureRecords.get(i);
    		
    		records[i].setId(0);
    	}
    	headerCount = futureRecords.size();
    	// Cursor rows are read after them, so paging resumes at index headerCount.
    	loadedCount = futureRecords.size();
    	
    	this.cursor = cursor;
	    fillPage();
     }
    
    private void fillPage() {
       if (cursor != null) {
    	   
    	   // Stops at each multiple of pageSize measured on loadedCount, not on the rows read in
    	   // this call; with 7 future records in front, the first call reads 23 cursor rows and
    	   // stops at 30.
    	   while (cursor.moveToNext() && loadedCount < records.length) {
				readRecord(cursor, loadedCount);
				loadedCount++;
		        if (loadedCount % pageSize == 0) break;
	        }
	        // Only a fully read cursor is closed; a partly read one stays open for the next page.
	        if (loadedCount >= records.length)
	            cursor.close();
           notifyDataSetChanged();
       }
    }
    
    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancelled = true;
            loadTask.cancel(true);
        }    
        // The adapter is being replaced, so a cursor not yet read to the end is closed here.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public int getCount() {
        // Adds one position for the trailing add or loading row when that row is enabled.
        return (this.addRowEnabled) ? loadedCount + 1 : loadedCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a Record.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordViewHolder holder;
        // A row view is inflated only when none is recycled, and its child views are cached in a
        // holder kept as the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_icon_text, null);
            
            holder = new RecordViewHolder();
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.loadingLabel = (TextView) convertView.findViewById(R.id.loadingtext);
            holder.idLabel = (TextView) convertView.findViewById(R.id.id_textView);            
            holder.categoryLabel = (TextView) convertView.findViewById(R.id.categoryLabel);
			holder.dateLabel = (TextView) convertView.findViewById(R.id.dateLabel);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            holder.priceLabel = (TextView) convertView.findViewById(R.id.priceLabel);
            holder.paymentLabel = (TextView) convertView.findViewById(R.id.payment);
            convertView.setTag(holder);
        }
        else {
            holder = (RecordViewHolder) convertView.getTag();
        }

        // Reset on every bind, since a recycled view may have been the loading row.
        holder.progressBar.setVisibility(View.GONE);
        holder.loadingLabel.setVisibility(View.GONE);

        if (position == loadedCount) { // trailing "add new" / loading row
            holder.categoryLabel.setTextColor(0xffa0a0a0);
            holder.categoryLabel.setText(R.string.mainView_add_new);
            holder.dateLabel.setText("");
            holder.priceLabel.setText("");
            holder.paymentLabel.setText("");
    		holder.iconView.setVisibility(View.INVISIBLE);
            // While rows remain unread or loading is set, the trailing row shows a spinner instead
            // of the add text.
            if (loading || loadedCount < records.length) {
                holder.categoryLabel.setText("");
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.loadingLabel.setVisibility(View.VISIBLE);
            }
        }
        else {
            String id = "" + records[position].getId();
            holder.idLabel.setText(id);

    		holder.iconView.setVisibility(View.VISIBLE);

			// Falls back to the bundled unknown icon when the asset at the record's icon path
			// cannot be loaded.
			Bitmap image = MoneyUtils.loadAssetBitmap(this.context, records[position].getIconPath());
			
			if (image != null ) {
				holder.iconView.setImageBitmap(image); 
			}
            else holder.iconView.setImageBitmap(defaultIcon);
            
            holder.categoryLabel.setTextColor(textColor);
            holder.categoryLabel.setText(records[position].getCategoryPath());

        		if (showImages) {
				// When a receipt photo exists at photosDir/<receipt ref>.jpg, it replaces the
				// category icon, decoded at the icon view's layout width and height.
				String file = AppUtils.photosDir + "/" + records[position].getReceiptRef() + ".jpg";
				
				File imgFile = new File(file);
				if(imgFile.exists()) {

					RelativeLayout.LayoutParams layout = 
			        		(RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
	        		Bitmap bitmap = MoneyUtils.decodeSampledBitmap(layout.width, layout.height, file, this.context);
	            	holder.iconView.setImageBitmap(bitmap);
				}
	        }

            bindDetails(holder, position);

            DatabaseManager manager = DatabaseManager.getInstance();
            SQLiteDatabase database = manager.getDatabase(); 
            
            String amount = records[position].getCurrencyName() + 
            		NumberFormatter.formatByDecimalSetting(database, records[position].getAmount());            
            holder.priceLabel.setText(amount);
            holder.paymentLabel.setText(records[position].getPaymentLabel());

            // Future rows at the front always get plain grey, and so do rows dated after today
            // when countFuture is off. The other rows are grey when isUnderLimit is false and
            // coloured by type otherwise.
            if (position >= headerCount && 
            		(countFuture || MoneyUtils.parseIntSafe(records[position].getDate()) <=  MoneyUtils.parseIntSafe(MoneyUtils.todayYyyyMmdd()))) {
                if (!records[position].isUnderLimit()) {
                    setPlainColors(holder);
    			}
    			else {
    				setColorsByType(holder, position);
    			}
            }
            else {
                setPlainColors(holder);
            }
        }

		// Update the list of loaded data
		if(position == getCount() - 5 && loadedCount > 0 && loadedCount < records.length) {
			// Fires when row getCount() - 5 is bound and more rows remain; with 30 loaded and the
			// add row on, getCount() is 31, so binding position 26 reads the next page. A list
			// whose first page is empty never triggers it, because loadedCount must be above 0.
			fillPage();
		}
		
        return convertView;
    }

	private void setPlainColors(RecordViewHolder holder) {
		holder.categoryLabel.setTextColor(0xffcccccc);
		holder.priceLabel.setTextColor(0xffcccccc);
		holder.paymentLabel.setTextColor(0xffcccccc);
		holder.dateLabel.setTextColor(0xffcccccc);
	}
	
	private void setColorsByType(RecordViewHolder holder, int position) {
		holder.categoryLabel.setTextColor(textColor);
		// Blue is kept when both or neither payment names are set; only an in name gives green,
		// and only an out name gives red.
		int amountColor = blueColor;
    
	    if(!records[position].getInPaymentName().isEmpty() && records[position].getOutPaymentName().isEmpty())
	        amountColor = greenColor;
	    else if(!records[position].getOutPaymentName().isEmpty() && records[position].getInPaymentName().isEmpty())
	        amountColor = redColor;
	    
		holder.priceLabel.setTextColor(amountColor);
		holder.paymentLabel.setTextColor(0xff808000);
		holder.dateLabel.setTextColor(noteColor);
	}

	private void bindDetails(RecordViewHolder holder, int position) {
		// Joins the date, when showDate is set, with whichever of payment method label, reference,
		// extra and remark are non-null, each after a space; with showDate off, the text starts
		// with a space.
		String secondary = "";
		
		if (showDate) {
			secondary = MoneyUtils.formatDateString(records[position].getDate());
		}
		if (records[position].getPaymentMethod() != null)
			secondary += " " + AppUtils.getPeriodLabel(context, records[position].getPaymentMethod());
		if (records[position].getReference() != null)
			secondary += " " + records[position].getReference();
		if (records[position].getExtra() != null)
			secondary += " " + records[position].getExtra();
		if (records[position].getRemark() != null)
			secondary += " " + records[position].getRemark();

		holder.dateLabel.setText(secondary);
	}
	
    private void readRecord(Cursor c, int position) {
        DatabaseManager manager;
	    manager = DatabaseManager.getInstance();
        
        // Stores the record parsed from the cursor's current row into the given slot.
        records[position] = manager.readRecord(c);
    }

    public Record[] getRecords() {
        return this.records;
    }

    /**
     * Reads the remaining rows of a cursor into the adapter's records on a background thread. The
     * adapter field must be set before execute, and onPreExecute starts from the adapter's current
     * loadedCount.
     */
    class LoadRecordsTask extends AsyncTask<Cursor, Integer, Void> {
        boolean cancelled;
        int startCount;
        RecordListAdapter adapter;
        
		@Override
		protected Void doInBackground(Cursor... params) {
			return loadInBackground(params);
		}
        
        @Override
        protected void onPostExecute(Void v) {
            finishLoad(v);
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
			updateCount(values);    	
		}

        @Override
        protected void onPreExecute() {
            startCount = adapter.loadedCount;
        }

        protected void updateCount(Integer... params) {
            // Progress values are the filled count, published every pageSize rows and once at the
            // end.
            adapter.loadedCount = params[0];
            adapter.notifyDataSetChanged();
        }
               
        protected void finishLoad(Void v) {
            // startCount was advanced by the background loop, so it holds the final filled count
            // here.
            adapter.loadedCount = startCount;
            adapter.notifyDataSetChanged();
        }
        
        protected Void loadInBackground(Cursor... cursor) {
            try {
            	Cursor c = cursor[0];
                while (c.moveToNext()) {
                    // Checked on each row, so cancel(true) stops reading at the next row.
                    if (this.isCancelled()) return null;
                    // Stops once every slot in records is filled, even if the cursor has more
                    // rows.
                    if (startCount < adapter.records.length) {
                        adapter.readRecord(c, startCount);
                        startCount++;
                        if (startCount % pageSize == 0) {
                            publishProgress(startCount);
                        }
                    }
                    else {
                        break;
                    }
                }
                publishProgress(startCount);
            }
            catch(Exception ex) {
            	Log.e("RecordListView AsynTask", "doInBackground Error:0  " + ex.getMessage());
            	Log.e("RecordListView AsynTask", "doInBackground Error:0  " + ex.toString());
            }
            finally {
            	// The cursor is closed here whether reading finished, failed or was cancelled.
            	if (cursor[0] != null)
            		try {
            			cursor[0].close();
            		}
            		catch(Exception ex) {
            			ex.printStackTrace();
            		}
            }
            
            return null;
        }
    }
}
