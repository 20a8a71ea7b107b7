/*
 * Shows a multi-select filter list of projects, payers or payees in a dialog and returns the
 * ticked rows' ids and names to a FilterListener. The constructor builds FilterAdapter, which
 * loads records through DatabaseManager.getInstance(), fills the shared checked list with one flag
 * per row (row 0 is the none row) and then wires the select-all box, row taps and the OK and
 * Cancel buttons. Row taps and select-all change only checked, and getView reads it back to draw
 * each checkbox. OK refuses to close until at least one row is ticked.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaldavel.android.R;

import java.util.ArrayList;
import java.util.List;

public class AccountFilterDialog extends Dialog {

	
	/**
	 * viewMode picks the record kind; any value other than the three ADVANCED_FILTER constants is
	 * treated as projects by every switch.
	 */
	int viewMode = ADVANCED_FILTER_PROJECT;
	Context context;
	ListView listView;
	FilterAdapter adapter;
	/**
	 * One flag per adapter row: index 0 for the none row and index i + 1 for record i. initChecked
	 * may replace this list with a new one, so other code should read the field rather than keep a
	 * reference.
	 */
	List<Boolean> checked = new ArrayList<Boolean>();
	
	public AccountFilterDialog(Context context, int theme, List<Boolean> _checked, 
			FilterListener listener, int viewMode) {
		super(context, theme);
		this.context = context;
		this.viewMode = viewMode;
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.account_filter_dialog, null);

		listView = (ListView) view.findViewById(R.id.account_list);
		// The adapter must be assigned to the field before initChecked runs, because initChecked
		// reads the row count through the outer adapter field. setContentView comes before
		// bindListeners because the title lookup there goes through the dialog.
		adapter = new FilterAdapter(context);
		adapter.initChecked(_checked, view);
		listView.setAdapter(adapter);
		setContentView(view);

		bindListeners(view, listener);
	}

	/**
	 * Ticking or clearing select-all overwrites every row flag. The box gets its listener only
	 * after initChecked may have ticked it, so that initial setChecked does not reset the flags.
	 */
	void bindListeners(final View view, final FilterListener listener) {
		((CheckBox) view.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				checked.clear();
				for ( int i = 0; i < adapter.getCount(); i++) {
					checked.add(isChecked);
				}
				adapter.notifyDataSetChanged();
			}});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap flips the row's flag; any exception from the lookup is logged and the tap
				// has no effect. The select-all box is not updated here.
				try {
					boolean isChecked = checked.get(position);
					checked.set(position, ! isChecked);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println(e);
					Log.e("xxxxxException!!!",e.toString());
				} 
				
			}
		});

		Button cancelBtn = (Button) view.findViewById(R.id.Cancel);
		Button okBtn = (Button) view.findViewById(R.id.OK);
		
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View widget){
				listener.onCancel();
				AccountFilterDialog.this.dismiss();
			}
		});
		
		okBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View widget){
				// Collects the ids and names of ticked rows in list order; row 0 contributes id 0
				// and the none label.
				List<Integer> ids = new ArrayList<Integer>();
				List<String> names = new ArrayList<String>();
				for (int i = 0; i < adapter.getCount(); i++) {
					if (checked.get(i)) {
						ids.add((int) adapter.getItemId(i));
						names.add(adapter.getItemName(i));
					}	
				}
				// With nothing ticked a toast is shown and the dialog stays open; otherwise the
				// listener gets the whole checked list, which a caller can pass back as _checked
				// next time.
				if (ids.size() == 0)
				{
					Toaster.showToast(R.string.select_one, context);
				}	
				else {
					listener.onOK(checked, ids, names);
					AccountFilterDialog.this.dismiss();
				}
	
			}

		});

		// The title follows viewMode; the default matches the project case.
		switch (viewMode) {
		case ADVANCED_FILTER_PROJECT:
			((TextView) findViewById(R.id.title)).setText(context.getResources()
					.getText(R.string.project));
			break;
		case ADVANCED_FILTER_PAYER:
			((TextView) findViewById(R.id.title)).setText(context.getResources()
					.getText(R.string.payer));
			break;
		case ADVANCED_FILTER_PAYEE:
			((TextView) findViewById(R.id.title)).setText(context.getResources()
					.getText(R.string.payee));
			break;
			default:
			((TextView) findViewById(R.id.title)).setText(context.getResources()
					.getText(R.string.project));	

		}
	}

	/**
	 * Unlike AccountDialog's adapter there is no add-new row, so the count is the record count
	 * plus one for the leading none row.
	 */
	public class FilterAdapter extends BaseAdapter {

		TimestampedText[] projects;

		PartyRecord[] payees; 
		
		public FilterAdapter(Context context) {
			this.reloadItems();
		}

		public void reloadItems() {
			switch (viewMode) {
			
			case ADVANCED_FILTER_PROJECT:
				projects = DatabaseManager.getInstance().listProjects();
				break;
			case ADVANCED_FILTER_PAYER:
			case ADVANCED_FILTER_PAYEE:
				payees = DatabaseManager.getInstance()
				.listPayees();
				break;
			default:
				projects = DatabaseManager.getInstance().listProjects();			
			}
		}
	
		
		/**
		 * Copies the caller's flags rather than keeping that list, then pads any missing rows with
		 * true. Example: 3 stored flags and 5 rows keep flags 0 to 2 and tick 3 and 4; a null list
		 * ticks all 5. A longer stored list keeps its extra flags.
		 */
		public void initChecked(List<Boolean> _checked, View view) {
			if (_checked == null) {
				checked.clear();
				for ( int i = 0; i < adapter.getCount(); i++) {
					checked.add(true);
				}
			}
			else {
				List<Boolean> cld = new ArrayList<Boolean>();
				for (int i = 0; i < _checked.size(); i++)
					cld.add(_checked.get(i));
					
				checked = cld;
				if (cld.size() < adapter.getCount()) {
					for (int i = cld.size(); i < adapter.getCount(); i++)
						checked.add(true);
				}
			}
			int checkedCount = 0;
			for ( int i = 0; i < adapter.getCount(); i++) {
				checkedCount = checked.get(i) ? checkedCount + 1 : checkedCount;
			}
			CheckBox checkAll = (CheckBox) view.findViewById(R.id.checkbox);
			// Select-all is ticked only when every row is.
			if (checkedCount == adapter.getCount())
				checkAll.setChecked(true);
		}
	
		@Override
		public int getCount() {
			switch (viewMode) {
			case ADVANCED_FILTER_PROJECT:
				return projects.length + 1;
			case ADVANCED_FILTER_PAYER:
			case ADVANCED_FILTER_PAYEE:
				return payees.length + 1;
			}
			return projects.length + 1;
		}

		public Object getItem(int position) {
			// position 0 is the "none" row
			if (position == 0)
				return null;
			
			switch (viewMode) {
			case ADVANCED_FILTER_PROJECT:
				return projects[position - 1];
			case ADVANCED_FILTER_PAYER:
			case ADVANCED_FILTER_PAYEE:
				return payees[position - 1];
			}
			return projects[position - 1];
		}

		/**
		 * Projects are identified by timestamp, payers and payees by id; the none row reports 0.
		 */
		public long getItemId(int position) {
			// position 0 is the "none" row
			if (position == 0)
				return 0;
			
			switch (viewMode) {
			case ADVANCED_FILTER_PROJECT:
				return projects[position - 1].getTimestamp();
			case ADVANCED_FILTER_PAYER:
			case ADVANCED_FILTER_PAYEE:
				return payees[position - 1].getId();
			}
			return projects[position - 1].getTimestamp();
		}

		/**
		 * Row 0 yields the localized none label, which the OK handler passes on as that row's
		 * name.
		 */
		public String getItemName(int position) {
			if (position == 0)
				return context.getString(R.string.none);
			
			switch (viewMode) {
			case ADVANCED_FILTER_PROJECT:
				return projects[position - 1].getText();
			case ADVANCED_FILTER_PAYER:
			case ADVANCED_FILTER_PAYEE:
				return payees[position - 1].getName();
			}
			return projects[position - 1].getText();
		}

		class FilterRowHolder {
			TextView idView;
			TextView nameView;
			ImageView iconView;
			RadioGroup radioGroup;
			RadioButton radioButton;
			CheckBox checkBox;

			/**
			 * Draws row 0 with the none label and its flag; payer and payee both use the payee
			 * icon. If checked has no entry 0 the box shows ticked.
			 */
			void bindAllRow() {
				switch (viewMode) {
				case ADVANCED_FILTER_PROJECT:
					this.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.project));
					this.iconView.setVisibility(View.VISIBLE);
					break;
				case ADVANCED_FILTER_PAYER:
					this.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.payee));
					this.iconView.setVisibility(View.VISIBLE);
					break;
				case ADVANCED_FILTER_PAYEE:
					this.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.payee));
					this.iconView.setVisibility(View.VISIBLE);
					break;
				default:
					this.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.project));
					this.iconView.setVisibility(View.VISIBLE);
				}
	
				radioGroup.setVisibility(View.GONE);
				this.checkBox.setVisibility(View.VISIBLE );
				nameView.setText(context.getResources().getText(R.string.none));
				boolean isChecked = true;
				try {
					isChecked = checked.get(0);
				} catch (Exception e) {
				}			
				
				this.checkBox.setChecked(isChecked);
			}
	
			/**
			 * position is the record index; its flag sits at position + 1 because flag 0 belongs
			 * to the none row. A missing flag shows as ticked.
			 */
			void bindItemRow(int position)
			{
				switch (viewMode) {
	
				case ADVANCED_FILTER_PROJECT:
					this.nameView.setText(projects[position].getText());
					iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.project));
					iconView.setVisibility(View.VISIBLE);
					break;
				case ADVANCED_FILTER_PAYER:
					this.nameView.setText(payees[position].getName());
					iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.payee));
					iconView.setVisibility(View.VISIBLE);
					break;
				case ADVANCED_FILTER_PAYEE:
					this.nameView.setText(payees[position].getName());
					iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.payee));
					iconView.setVisibility(View.VISIBLE);
					break;
				default:
					this.nameView.setText(projects[position].getText());
					iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.project));
					iconView.setVisibility(View.VISIBLE);
				}
				
				// Rows here always use checkboxes, so the shared row layout's radio group is
				// hidden on every bind.
				radioGroup.setVisibility(View.GONE);
				this.checkBox.setVisibility(View.VISIBLE);
				
				boolean isChecked = true;
				try {
					isChecked = checked.get(position + 1);
				} catch (Exception e) {
				}
				
					
				this.checkBox.setChecked(isChecked);
			}
	
	
		}

		/**
		 * Reuses the recycled row's FilterRowHolder when possible; row 0 is the none row and the
		 * rest shift down by one to index the record arrays.
		 */
		@Override
		public View getView(int position, View itemView, ViewGroup parent) {

			FilterRowHolder holder = null;
			if (itemView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				itemView = inflater.inflate(R.layout.general_dialog_listview_row,
						null);

				holder = new FilterRowHolder();
				holder.idView = (TextView) itemView.findViewById(R.id.item_id);
				holder.nameView = (TextView) itemView.findViewById(R.id.name);
				holder.iconView = (ImageView) itemView.findViewById(R.id.icon);
				holder.radioGroup = (RadioGroup) itemView.findViewById(R.id.radio_group);
				holder.radioButton = (RadioButton) itemView.findViewById(R.id.radio);
				holder.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);

				itemView.setTag(holder);
			} else
				holder = (FilterRowHolder) itemView.getTag();

			if (position == 0) {
				holder.bindAllRow();
			}
			else {
				holder.bindItemRow(position - 1);
			}
			return itemView;
		}
	}

	/**
	 * PAYEE and PAYER load the same payee list and draw the same icon; they differ only in the
	 * title.
	 */
	private static final int ADVANCED_FILTER_PROJECT = 1;
	private static final int ADVANCED_FILTER_PAYEE = 2;
	private static final int ADVANCED_FILTER_PAYER = 3;

	/**
	 * onCancel is called before the dialog dismisses itself, and onOK only when at least one row
	 * is ticked.
	 */
	public interface FilterListener {
		/**
		 * 
		 * @param checked the items checked or not
		 * @param selectedIds ids of the items selected
		 * @param selectedNames names of the items selected
		 */
		void onOK(List<Boolean> checked, List<Integer> selectedIds, List<String> selectedNames);
		void onCancel();
	}

}
