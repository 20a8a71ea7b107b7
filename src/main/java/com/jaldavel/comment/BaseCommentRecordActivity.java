/*
 * Lists stored comment records that match the search field's text, paging them from a database
 * cursor into a RecyclerView. When onCreate finds no match, it shows the empty-state stub and
 * stops, so no list, adapter or text watcher is set up. Otherwise each text change calls
 * invalidateRecords, and the LiveData builder asks the factory for a new data source, which
 * re-queries with the current text. The observer then hands each new PagedList to the adapter, and
 * subclasses decide what a tapped record does.
 */
package com.jaldavel.comment;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import com.jaldavel.android.R;
import unnamed.BindingVariables;
import unnamed.CommentRecordItem;
import unnamed.DataBinder;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.paging.LivePagedListBuilder;
import unnamed.OnCommentRecordClickListener;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.paging.DataSource;
import androidx.paging.PositionalDataSource;
import unnamed.Record;
import unnamed.DatabaseManager;

abstract public class BaseCommentRecordActivity extends BaseActivity {
	private CommentRecordAdapter adapter;
	private boolean refreshPending = false;
	private LiveData<PagedList<CommentRecordItem>> records;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_record);
		
		if (hasNoRecords()) {
			((ViewStub) findViewById(R.id.activity_comment_record_empty_vs)).inflate();
			
			return;
		}
		
		((ImageView) findViewById(R.id.activity_comment_record_search_iv)).setColorFilter(getAccentColor());
		((EditText) findViewById(R.id.activity_comment_record_et)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				invalidateRecords();
			}
		});
		
		// With no initial load size set, the first load asks for three pages (30 rows). More rows
		// are fetched once scrolling comes within 10 rows of the loaded end.
		PagedList.Config listConfig = new PagedList.Config.Builder()
				.setPageSize(10)
				.setPrefetchDistance(10)
				.build();
		records = new LivePagedListBuilder<>(new CommentDataSourceFactory(), listConfig).build();
		// The observer fires only once the activity has started, which is after adapter is
		// assigned below. Here getValue() already returns the list just delivered. If a refresh
		// was requested while the previous source was already invalid, that list is dropped and
		// its source is invalidated, so the next source reads the latest search text.
		records.observe(this, new Observer<PagedList<CommentRecordItem>>() {
			@Override
			public void onChanged(PagedList<CommentRecordItem> pagedList) {
				if (refreshPending) {
					PagedList<CommentRecordItem> oldPagedList = records.getValue();
					if (oldPagedList != null) {
						refreshPending = false;
						oldPagedList.getDataSource().invalidate();
					}
				} else {
					adapter.submitList(pagedList);
				}
			}
		});
		
		RecyclerView recyclerView = findViewById(R.id.activity_comment_record_rv);
		adapter = new CommentRecordAdapter(new OnCommentRecordClickListener() {
			@Override
			public void onClick(CommentRecordItem record) {
				onRecordSelected(record);
			}
		});
		recyclerView.setAdapter(adapter);
	}
	
	private boolean hasNoRecords() {
		Cursor cursor = DatabaseManager.getInstance().queryCommentRecords(getSearchKeyword());
		// Only emptiness matters, so the cursor is closed right away; moveToFirst is false for
		// zero rows.
		boolean no_records = !cursor.moveToFirst();
		cursor.close();
		
		return no_records;
	}
	
	protected void invalidateRecords() {
		PagedList<CommentRecordItem> pagedList = records.getValue();
		if (pagedList != null) {
			// An already invalid source means its replacement may have queried older text, so the
			// flag makes the observer discard that replacement. The invalidate call below does
			// nothing on an invalid source.
			if (pagedList.getDataSource().isInvalid()) {
				// Indicates that invalidation will be performed at the next opportunity.
				refreshPending = true;
			}
			
			pagedList.getDataSource().invalidate();
		}
	}
	
	private String getSearchKeyword() {
		EditText editText = findViewById(R.id.activity_comment_record_et);
		
		return editText.getText().toString();
	}
	
	private int getAccentColor() {
		TypedValue typedValue = new TypedValue();
		
		TypedArray arr = obtainStyledAttributes(typedValue.data, new int[] {R.attr.colorAccent});
		// getColor falls back to 0 when the attribute does not resolve; the array is recycled
		// right after the read.
		int color = arr.getColor(0, 0);
		arr.recycle();
		
		return color;
	}
	
	public abstract void onRecordSelected(CommentRecordItem record);
	
	class CommentDataSourceFactory extends DataSource.Factory<Integer, CommentRecordItem> {
		private CommentDataSourceFactory() {}
		
		@Override
		public DataSource<Integer, CommentRecordItem> create() {
			return new CommentPositionalDataSource();
		}
	}
	
	/**
	 * Each source keeps the one cursor opened in loadInitial; later pages read from it by
	 * position, so they reflect the search text at that moment. A replaced source closes it.
	 */
	class CommentPositionalDataSource extends PositionalDataSource<CommentRecordItem> {
		private Cursor cursor;
		
		private CommentPositionalDataSource() {
			// Invalidation comes from the UI thread here, while loads run on the builder's
			// background executor. closeCursor and loadRecords share this object's lock, so a
			// close cannot land in the middle of reading a row.
			addInvalidatedCallback(new InvalidatedCallback() {
				@Override
				public void onInvalidated() {
					closeCursor();
				}
			});
		}
		
		private synchronized void closeCursor() {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		@Override
		public void loadInitial(PositionalDataSource.LoadInitialParams params, PositionalDataSource.LoadInitialCallback<CommentRecordItem> callback) {
			cursor = DatabaseManager.getInstance().queryCommentRecords(getSearchKeyword());
			
			// Loading always starts at position 0 and reports cursor.getCount() as the total. For
			// 25 matches and a 30-row request, that gives 25 items and a total of 25.
			callback.onResult(loadRecords(0, params.requestedLoadSize), 0, cursor.getCount());
		}
		
		@Override
		public void loadRange(PositionalDataSource.LoadRangeParams params, PositionalDataSource.LoadRangeCallback<CommentRecordItem> callback) {
			callback.onResult(loadRecords(params.startPosition, params.loadSize));
		}
		
		/**
		 * Stops early at the cursor end, or at once when the source was replaced; pos 20 with
		 * limit 10 on 25 rows returns 5 items.
		 */
		private synchronized List<CommentRecordItem> loadRecords(int pos, int limit) {
			List<CommentRecordItem> records = new ArrayList<>();
			for (int i = 0; i < limit; i++) {
				if (!cursor.isClosed() && cursor.moveToPosition(i + pos)) {
					Record record = DatabaseManager.getInstance().readRecord(cursor);
					records.add(new CommentRecordItem(getApplicationContext(), record));
				} else {
					break;
				}
			}
			
			return records;
		}
	}
	
	class CommentRecordAdapter extends PagedListAdapter<CommentRecordItem, CommentRecordAdapter.CommentViewHolder> {
		private OnCommentRecordClickListener listener;
		
		private CommentRecordAdapter(final OnCommentRecordClickListener listener) {
			// Items count as the same record by id and as unchanged while their comment text is
			// equal, so a row is rebound only when that text differs.
			super(new DiffUtil.ItemCallback<CommentRecordItem>() {
				@Override
				public boolean areItemsTheSame(CommentRecordItem p1, CommentRecordItem p2) {
					return p1.getId() == p2.getId();
				}
				
				@Override
				public boolean areContentsTheSame(CommentRecordItem p1, CommentRecordItem p2) {
					return p1.getCommentInfo().getContent().equals(p2.getCommentInfo().getContent());
				}
			});
			
			this.listener = listener;
		}
		
		@Override
		public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ViewDataBinding binding = DataBinder.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_comment_record, parent, false);
			CommentViewHolder holder = new CommentViewHolder(binding);
			holder.setRecord(listener);
			
			return holder;
		}
		
		@Override
		public void onBindViewHolder(CommentViewHolder holder, int position) {
			// With placeholders, getItem can return null for a row not yet loaded, and that null
			// is bound as the record.
			holder.bindRecord(getItem(position));
		}
		
		public class CommentViewHolder extends RecyclerView.ViewHolder {
			private final ViewDataBinding binding;
			
			CommentViewHolder(ViewDataBinding binding) {
				super(binding.getRoot());
				this.binding = binding;
			}

			public void setRecord(Object listener) {
				binding.setVariable(BindingVariables.clickListener, listener);
			}
			
			public void bindRecord(Object record) {
				binding.setVariable(BindingVariables.record, record);
				// executePendingBindings applies the values now rather than on the next frame, so
				// a recycled row never shows the previous record.
				binding.setVariable(BindingVariables.position, getAdapterPosition());
				binding.executePendingBindings();
			}
		}
	}
}
