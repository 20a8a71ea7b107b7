/*
 * ids and names are parallel lists, filled once from the database in loadItems. The adapter shows
 * names, and the row arrows reorder both lists together. saveOrder later writes each id's new
 * position. The order is saved only on the back path, which the Up button also takes.
 */
package com.jaldavel.android;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.DatabaseManager;
import unnamed.InvoiceRecord;
import unnamed.InvoiceTable;

/**
 * The one sorting screen. Extra mSortType picks the list: 1 categories of type mRecordType, 2
 * subcategories of mCategoryId (titled mCategory), 3 accounts, 4 projects, 5 payees and 6 payers
 * (both the payee table). The arrows move a row; leaving the screen stores the shown order as
 * order_no and returns RESULT_OK.
 */
public class SortViewActivity extends AppCompatActivity {

	/**
	 * Indexed by mSortType - 1. Types 5 and 6 both write payee_table.
	 */
	static final String[] TABLES = { "category_table", "subcategory_table", "payment_table", "project_table", "payee_table", "payee_table" };

	List<String> ids = new ArrayList<String>();
	List<String> names = new ArrayList<String>();
	int sortType;
	SortAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sort_view);
		// With no mSortType extra, accounts are sorted.
		sortType = getIntent().getIntExtra("mSortType", 3);
		String title = getIntent().getStringExtra("mCategory");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(title != null ? title : getString(R.string.sort_view_title));
		loadItems();
		adapter = new SortAdapter();
		((ListView) findViewById(R.id.sort_list)).setAdapter(adapter);
	}

	void loadItems() {
		DatabaseManager db = DatabaseManager.getInstance();
		switch (sortType) {
		case 1:
		case 2:
			InvoiceRecord[] records = sortType == 1 ? db.getCategories(getIntent().getIntExtra("mRecordType", 20))
					: db.getSubcategories(getIntent().getIntExtra("mCategoryId", 0));
			for (InvoiceRecord record : records) {
				ids.add(String.valueOf(record.getSerial()));
				names.add(record.getTitle());
			}
			break;
		case 3:
			InvoiceTable accounts = db.getAllPayments();
			for (int i = 0; i < accounts.getSize(); i++) {
				ids.add(String.valueOf(accounts.getSerial(i)));
				names.add(accounts.getName(i));
			}
			break;
		default:
			// Type 4 reads projects; 5, 6 and any other value read payees. Column 0 is taken as
			// the id and column 1 as the name.
			Cursor cursor = sortType == 4 ? db.queryProjects(null) : db.queryPayees(null);
			while (cursor.moveToNext()) {
				ids.add(String.valueOf(cursor.getInt(0)));
				names.add(cursor.getString(1));
			}
			cursor.close();
			break;
		}
	}

	/** Swaps row position with the row at position + step, when that row exists. */
	void move(int position, int step) {
		int to = position + step;
		if (to < 0 || to >= ids.size()) {
			return;
		}
		// Remove-then-insert at the neighbour's index amounts to a swap. For example, [a,b,c] with
		// move(1,-1) gives to=0, and b reinserted at 0 gives [b,a,c].
		ids.add(to, ids.remove(position));
		names.add(to, names.remove(position));
		adapter.notifyDataSetChanged();
	}

	void saveOrder() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < ids.size(); i++) {
			order.add(i + 1);
		}
		// The first row gets order_no 1, the second 2, and so on, keyed by _id.
		DatabaseManager.getInstance().updateColumnsByKeys(TABLES[sortType - 1], "_id", ids, "order_no", order);
	}

	@Override
	public void onBackPressed() {
		// Saved and RESULT_OK set before super, which finishes the screen, so the result reaches
		// the caller.
		saveOrder();
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up goes through onBackPressed, so it also saves the order.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class SortAdapter extends BaseAdapter {

		public int getCount() {
			return names.size();
		}

		public Object getItem(int position) {
			return names.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: LayoutInflater.from(SortViewActivity.this).inflate(R.layout.sort_view_row, parent, false);
			((TextView) row.findViewById(R.id.sort_name)).setText(names.get(position));
			// A recycled row still carries listeners bound to its old position, so both arrows are
			// rebound on every getView.
			row.findViewById(R.id.sort_up).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					move(position, -1);
				}
			});
			row.findViewById(R.id.sort_down).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					move(position, 1);
				}
			});
			return row;
		}
	}
}
