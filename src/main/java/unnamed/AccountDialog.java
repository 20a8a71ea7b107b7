/*
 * Shows a single-pick list in a dialog and reports the tapped row position to an OnPickedListener
 * before closing. Both constructors store the rows (string resource ids or plain strings, plus
 * optional parallel icon ids), set listType to TYPE_GENERAL, then call setup, configureHeader and
 * bindItemClicks in that order, because the last two use the view and listView that setup creates.
 * AccountAdapter maps positions to rows; for the project, payer and payee types it loads records
 * from DatabaseManager and frames them with a leading none row and a trailing add-new row.
 * editItem, deleteItem and addItem change those records through DatabaseManager and then refresh
 * the adapter.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaldavel.android.R;

public class AccountDialog extends Dialog {

	/**
	 * Root view inflated from account_dialog in setup; configureHeader looks up its header
	 * controls here.
	 */
	View view;
	ListView listView;
	AccountAdapter adapter;
	/**
	 * viewMode selects how the none and item rows show their mark: altMode (2) shows a checkbox,
	 * and any other value, including defaultMode (1), shows a radio button.
	 */
	final int defaultMode = 1;
	final int altMode = 2;
	int viewMode = defaultMode;
	/**
	 * The TYPE_PROJECT initial value is replaced by TYPE_GENERAL in both constructors before setup
	 * builds the adapter, so the adapter's first reload already sees TYPE_GENERAL.
	 */
	int listType = TYPE_PROJECT;

	/**
	 * Each constructor fills only one of itemIds or itemNames; getCount prefers itemIds for the
	 * row count. iconIds, when not null, is indexed by the same position.
	 */
	int[] itemIds;
	String[] itemNames;

	String selectedName = "";
	/**
	 * selectedIndex is a list position: in TYPE_GENERAL it is the row index, in the other types 0
	 * means the none row and i + 1 means array entry i.
	 */
	int selectedIndex = 0;
	int[] iconIds = null;

	DatabaseManager data;
	Context context;

	/**
	 * With a list of string resource ids
	 * 
	 * @param context
	 * @param theme
	 * @param _data
	 * @param _selectedIndex
	 *            the position of the initially selected item
	 */
	public AccountDialog(Context context, int theme, DatabaseManager _data,
			int _selectedIndex, OnPickedListener listener, int headerTitle, int itemIds[], int[] _iconIds, int dialogtitle) {
		super(context, theme);
		this.itemIds = itemIds;
		this.iconIds = _iconIds;
		// Set before setup because setup reads it back through the adapter to scroll the list to
		// that row.
		this.selectedIndex = _selectedIndex;
		this.listType = TYPE_GENERAL;
		// headerTitle is passed as setup's mode argument, so it is stored in viewMode and chooses
		// radio buttons or checkboxes for the rows; the selected name starts empty.
		this.setup(context, _data, headerTitle, "");
		this.configureHeader(view, dialogtitle);
		this.bindItemClicks(listener);
	}

	/**
	 * With a string list
	 * 
	 * @param context
	 * @param theme
	 * @param _data
	 * @param _selectedIndex
	 *            the position of the initially selected item
	 */
	public AccountDialog(Context context, int theme, DatabaseManager _data,
			int _selectedIndex, OnPickedListener listener, int headerTitle, String itemNames[], int[] _iconIds, int dialogTitle) {
		super(context, theme);
		// Same flow as the resource-id constructor, with literal strings as the row labels.
		this.itemNames = itemNames;
		this.iconIds = _iconIds;
		this.selectedIndex = _selectedIndex;
		this.listType = TYPE_GENERAL;
		this.setup(context, _data, headerTitle, "");
		this.configureHeader(view, dialogTitle);
		this.bindItemClicks(listener);
	}

	/**
	 * Inflates the dialog layout, builds the adapter and scrolls so the selected row sits 120
	 * pixels below the top of the list. The adapter is created before the selection is read
	 * because its constructor runs reload, which for the project, payer and payee types recomputes
	 * selectedIndex from the selected name; for TYPE_GENERAL reload leaves the constructor's index
	 * as it is.
	 */
	private void setup(Context context, DatabaseManager _data, int mode,
			String _selectedName) {
		this.context = context;
		this.data = _data;
		this.viewMode = mode;
		this.selectedName = _selectedName;
		view = LayoutInflater.from(this.context).inflate(
				R.layout.account_dialog, null);
		setContentView(view);
		adapter = new AccountAdapter(context, selectedName);
		int selectedPos = adapter.getSelectedIndex();
		listView = (ListView) view.findViewById(R.id.account_list);
		listView.setAdapter(adapter);
		listView.setSelectionFromTop(selectedPos, 120);
		// Touching outside cancels the dialog without calling the listener, which only row taps
		// reach.
		this.setCanceledOnTouchOutside(true);
	}

	/**
	 * The listener gets the raw ListView position: in TYPE_GENERAL that is the index into itemIds
	 * or itemNames, in the other types position 0 is the none row and the last position is the
	 * add-new row. The dialog closes after every tap.
	 */
	private void bindItemClicks(final OnPickedListener listener) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				 listener.onPicked(position);
				 dismiss();
			}
		});
	}


	/**
	 * Hides the sort, add-new and description controls of the shared layout and sets the title
	 * from a string resource id. The lookups through the dialog itself work only because setup
	 * already called setContentView.
	 */
	private void configureHeader(View view, int dialogTitle) {
		ImageButton imgButton = (ImageButton) view.findViewById(R.id.sort);

		imgButton.setVisibility(View.GONE);
		((ImageButton) view.findViewById(R.id.addNew)).setVisibility(View.GONE);
		findViewById(R.id.desc).setVisibility(View.GONE);

		((TextView) findViewById(R.id.title)).setText(dialogTitle);
	}

	/**
	 * Adapter over either the constructor's label arrays (TYPE_GENERAL) or project or payee
	 * records loaded from DatabaseManager. It reads and writes the dialog's selectedIndex, so
	 * reload changes what setup and the row binders treat as selected.
	 */
	public class AccountAdapter extends BaseAdapter {

		TimestampedText[] projects;

		PartyRecord[] payees;

		public AccountAdapter(Context context, String _selected) {
			this.reload(_selected);
		}

		/**
		 * Reloads records for the current listType and recomputes selectedIndex as the row holding
		 * _selected, counting the none row at 0. Example: projects A, B, C and _selected B give
		 * selectedIndex 2. With no match it falls back to 0; with duplicate names the last match
		 * wins. TYPE_GENERAL has no case, so nothing is loaded and selectedIndex keeps its value.
		 */
		public void reload(String _selected) {
			switch (listType) {
			case TYPE_PROJECT:
				selectedIndex = 0;
				projects = data.listProjects();
				for (int i = 0; i < projects.length; i++) {
					if (projects[i].getText().equals(_selected)) {
						selectedIndex = i + 1;
					}
				}
				break;
			case TYPE_PAYER:
			case TYPE_PAYEE:
				selectedIndex = 0;
				payees = data.listPayees();
				for (int i = 0; i < payees.length; i++) {
					if (payees[i].getName().equals(_selected)) {
						selectedIndex = i + 1;
					}
				}
				break;
			}
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		/**
		 * Example: 3 projects give 5 rows, position 0 for none, 1 to 3 for the projects and 4 for
		 * add new. TYPE_GENERAL has no extra rows.
		 */
		public int getCount() {
			switch (listType) {
			case TYPE_GENERAL:
				return itemIds != null ? itemIds.length : itemNames != null ? itemNames.length : 0;
			default:
				return projects.length + 2;
			case TYPE_PAYER:
			case TYPE_PAYEE:
				return payees.length + 2;
			}
		}

		/**
		 * Inverse of the lookup in reload: maps selectedIndex back to a name, giving the empty
		 * string for the none row or an out-of-range index. Payer and payee types skip the project
		 * branch and read from payees.
		 */
		public String getSelectedName() {
			if (selectedIndex == 0)
				return "";

			switch (listType) {
			case TYPE_PAYER:
			case TYPE_PAYEE:
				break;
			default:
				if (selectedIndex - 1 >= 0 && selectedIndex - 1 < projects.length)
					return projects[selectedIndex - 1].getText();
				break;
			}
			if (selectedIndex - 1 >= 0 && selectedIndex - 1 < payees.length)
				return payees[selectedIndex - 1].getName();
			return "";
		}

		/**
		 * Positions past 0 map to array index position - 1, the same shift getView uses.
		 */
		public Object getItem(int position) {
			// position 0 is the "none" row
			if (position == 0)
				return null;

			switch (listType) {
			default:
				return projects[position - 1];
			case TYPE_PAYER:
			case TYPE_PAYEE:
				return payees[position - 1];
			}
		}

		/**
		 * Updates only the cached record so the row shows the new name without a reload; editItem
		 * does the database write separately. Positions outside the record rows, such as the none
		 * row, are ignored.
		 */
		public void renameProject(int position, String newName) {
			int projectPos = position - 1;
			if (! (projectPos >= 0 && projectPos < projects.length))
				return;
			TimestampedText projectItem = projects[projectPos];
			projectItem.setText(newName);
			
		}
		
		public void renamePayee(int position, String newName) {
			int payeePos = position - 1;
			if (! (payeePos >= 0 && payeePos < payees.length))
				return;
			PartyRecord payeeItem = payees[payeePos];
			payeeItem.setName(newName);
		}
		
		/**
		 * Case-sensitive exact match over all loaded projects; name must not be null because
		 * equals is called on it.
		 */
		boolean hasProjectNamed(String name) {
			boolean result = false;
			for (int i = 0; i < projects.length; i++) {
				TimestampedText project = projects[i];
				if (name.equals(project.getText()))
				{
					result = true;
					break;
				}
			}
			return result;
		}
		
		boolean hasPayeeNamed(String name) {
			boolean result = false;
			for (int i = 0; i < payees.length; i++) {
				PartyRecord item = payees[i];
				if (name.equals(item.getName()))
				{
					result = true;
					break;
				}
			}
			return result;
		}
		
		/**
		 * Row ids are just positions; the context-menu code reads records through getItem instead.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Holds the views of one recycled row so getView looks them up once per inflated row.
		 * Because rows are reused across positions, each bind method sets the visibility of the
		 * icon, checkbox and radio group again.
		 */
		class RowHolder {
			TextView idView;
			TextView nameView;
			ImageView iconView;
			RadioGroup radioGroup;
			RadioButton radioButton;
			CheckBox checkBox;

			void bindAddRow() 
			{
				nameView.setText(context.getResources().getText(R.string.mainView_add_new));
				// INVISIBLE rather than GONE keeps the icon's space in the row layout.
				iconView.setVisibility(View.INVISIBLE);
				checkBox.setVisibility(View.GONE);
				radioGroup.setVisibility(View.GONE);	
			}

			/**
			 * Draws position 0 with the list type's icon; in the radio mode its button is checked
			 * when selectedIndex is 0.
			 */
			void bindNoneRow() 
			{
				switch (listType) {
				default:
					this.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.project));
					this.iconView.setVisibility(View.VISIBLE);
					break;
				case TYPE_PAYER:
					this.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.payer));
					this.iconView.setVisibility(View.VISIBLE);
					break;
				case TYPE_PAYEE:
					this.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.payee));
					this.iconView.setVisibility(View.VISIBLE);
					break;
				}

				switch (viewMode) {
				case altMode:
					radioGroup.setVisibility(View.GONE);
					checkBox.setVisibility(View.VISIBLE);					
					break;
				case defaultMode:
				default:
					checkBox.setVisibility(View.GONE);
					radioGroup.setVisibility(View.VISIBLE);
					radioButton.setVisibility(View.VISIBLE);
					// Clearing the group first stops a recycled row from keeping its previous
					// check before the single button is set.
					radioGroup.clearCheck();

					if (selectedIndex == 0) {// None selected
						this.radioButton.setChecked(true);
					}
					else
						this.radioButton.setChecked(false);
					
					nameView.setText(context.getResources().getText(R.string.none));
					break;
				}			
			}

			/**
			 * position is an index into the data arrays, not a list position: getView passes it
			 * unchanged for TYPE_GENERAL and minus one for the other types.
			 */
			void bindItemRow(int position)
			{
				switch (listType) {
				case TYPE_GENERAL:
					// itemIds entries are string resource ids; if both arrays were set, the
					// itemNames label is applied last and wins.
					if (itemIds != null)
						this.nameView.setText(itemIds[position]);
					if (itemNames != null)
						this.nameView.setText(itemNames[position]);

					if (iconIds == null)
					{
						iconView.setVisibility(View.GONE);
					}
					else {
						iconView.setVisibility(View.VISIBLE);
						iconView.setImageResource(iconIds[position]);
					}
					break;
				default:
					this.nameView.setText(projects[position].getText());
					iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.project));
					iconView.setVisibility(View.VISIBLE);
					break;
				case TYPE_PAYER:
					this.nameView.setText(payees[position].getName());
					iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.payer));
					iconView.setVisibility(View.VISIBLE);
					break;
				case TYPE_PAYEE:
					this.nameView.setText(payees[position].getName());
					iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.payee));
					iconView.setVisibility(View.VISIBLE);
					break;
				}

				switch (viewMode) {
				case altMode:
					this.radioGroup.setVisibility(View.GONE);
					this.checkBox.setVisibility(View.VISIBLE);					
					break;
				case defaultMode:
				default:
					this.checkBox.setVisibility(View.GONE);
					this.radioGroup.setVisibility(View.VISIBLE);
					this.radioGroup.clearCheck();
					// realPos turns the array index back into a list position so it can be
					// compared with selectedIndex. Example: with project rows, selectedIndex 2
					// marks list position 2, which getView binds as index 1, giving realPos 2 and
					// a checked button.
					int realPos = listType != TYPE_GENERAL ? position + 1 : position;
					if (realPos == selectedIndex) {
						this.radioButton.setChecked(true);
					}
					else
						this.radioButton.setChecked(false);
					break;
				}	
			}


		}

		/**
		 * Reuses itemView when the list passes one, otherwise inflates a row and stores its
		 * RowHolder as the tag. TYPE_GENERAL rows map one to one; the other types route position 0
		 * to the none row, the last position to the add-new row and the rest to bindItemRow
		 * shifted down by one.
		 */
		@Override
		public View getView(int position, View itemView, ViewGroup parent) {

			RowHolder holder = null;
			if (itemView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				itemView = inflater.inflate(R.layout.general_dialog_listview_row,
						null);

				holder = new RowHolder();
				holder.idView = (TextView) itemView.findViewById(R.id.item_id);
				holder.nameView = (TextView) itemView.findViewById(R.id.name);
				holder.iconView = (ImageView) itemView.findViewById(R.id.icon);
				holder.radioGroup = (RadioGroup) itemView.findViewById(R.id.radio_group);
				holder.radioButton = (RadioButton) itemView.findViewById(R.id.radio);
				holder.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);

				
				
				itemView.setTag(holder);
			} else
				holder = (RowHolder) itemView.getTag();

			if (listType == TYPE_GENERAL) {
				holder.bindItemRow(position);
			}
			else {
				if (position == 0) {
					holder.bindNoneRow();
				}
				else if (position == (this.getCount()-1)) {
					holder.bindAddRow();
				}
				else {
					holder.bindItemRow(position - 1);
				}
			}
			return itemView;
		}
	}

	/**
	 * Builds the per-row menu: nothing for the none row, the add-item input dialog for the last
	 * row, and otherwise a header with the record's type and name plus two items whose ids 1 and 2
	 * onMenuItemSelected maps to editItem and deleteItem.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;

		if (position == 0)
			return;
		else if (position == adapter.getCount() - 1) {//addNew
			addItem();
		}			
		else {
			
			switch (listType) {
			default:
				menu.setHeaderTitle(context.getResources().getText(R.string.project)+ ":" +((TimestampedText)adapter.getItem(position)).getText());
				break;
			case TYPE_PAYEE:
				menu.setHeaderTitle(context.getResources().getText(R.string.payee)+ ":" +((PartyRecord)adapter.getItem(position)).getName());
				break;
			case TYPE_PAYER:
				menu.setHeaderTitle(context.getResources().getText(R.string.payer)+ ":" +((PartyRecord)adapter.getItem(position)).getName());
				break;
			}
			menu.add(0, 1, 0, R.string.mainView_contextMenu_modify);
			menu.add(0, 2, 0, R.string.mainView_contextMenu_delete);
		}
	}

	/**
	 * Routes the menu ids added in onCreateContextMenu using the row position stored in the menu
	 * info; the event is reported as handled for any id.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		switch (item.getItemId()) {
		case 1:
			editItem(position);
			break;
		case 2:
			deleteItem(position);
			break;
		}
		return true;
	}

	/**
	 * Opens an input dialog prefilled with the record's current name; the title defaults to the
	 * project label and is switched for payer and payee types.
	 */
	public void editItem(final int position) {
		String name = "";
		int titleResID = R.string.project;
		if (listType == TYPE_PROJECT) {
			name = ((TimestampedText) adapter.getItem(position)).getText();
		}
		if (listType == TYPE_PAYER) {
			name = ((PartyRecord) adapter.getItem(position)).getName();
			titleResID = R.string.payer;
		}
		if (listType == TYPE_PAYEE) {
			name = ((PartyRecord) adapter.getItem(position)).getName();
			titleResID = R.string.payee;
		}

		AppUtils.InputCallback inputCallback = new AppUtils.InputCallback() {

			@Override
			public void onCancel() {

			}

			@Override
			public boolean onOK(String text) {
				// The name check scans every row, including the one being edited, so entering the
				// unchanged name is also rejected as a duplicate. On success the database is
				// updated first (projects by timestamp, payees by id), then the cached record, and
				// notifyDataSetChanged redraws the list.
				if (listType == TYPE_PROJECT) {
					int timestamp = ((TimestampedText) adapter
							.getItem(position)).getTimestamp();
					if (adapter.hasProjectNamed(text)) {
						Toaster.showToast(R.string.msg_name_duplicate, context);
						return false;
					}	
					data.renameProject(timestamp, text);
					adapter.renameProject(position, text);
					adapter.notifyDataSetChanged();
				}
				if (listType == TYPE_PAYER || listType == TYPE_PAYEE) {
					int id = ((PartyRecord) adapter.getItem(position))
							.getId();
					if (adapter.hasPayeeNamed(text)) {
						Toaster.showToast(R.string.msg_name_duplicate, context);
						return false;
					}
					data.renamePayee(id, text);
					adapter.renamePayee(position, text);
					adapter.notifyDataSetChanged();
				}
				return true;
			}
		};

		AppUtils.showInputDialog(context, titleResID, name, inputCallback, false);
	}

	/**
	 * Deletes a record after two confirmations. The id and name are copied into final locals so
	 * the nested callbacks can use them.
	 */
	public void deleteItem(final int position) {
		String name = "";
		int id = 0;
		
		if (listType == TYPE_PROJECT) {
			name = ((TimestampedText) adapter.getItem(position)).getText();
			id = ((TimestampedText) adapter.getItem(position))
					.getTimestamp();
		}
		if (listType == TYPE_PAYER || listType == TYPE_PAYEE) {
			name = ((PartyRecord) adapter.getItem(position)).getName();
			id = ((PartyRecord) adapter.getItem(position)).getId();
		}

		final int itemId = id;
		final String itemName = name;
		AppUtils.showConfirmDialog(
				context,
				context.getResources().getText(
						R.string.mainView_contextMenu_delete)
						+ "-" + name,
				context.getResources().getText(R.string.mainView_confirm_delete)
						.toString(),
				new AppUtils.ConfirmCallback() {
					@Override
					public void onCancel() {

					}

					@Override
					public void onOK() {
						// The second dialog's answer only sets the flag passed to the database
						// call: OK passes true and cancel passes false, and both paths delete and
						// show the success toast.
						AppUtils.showConfirmDialog(context,
								context.getResources().getText(R.string.mainView_contextMenu_delete)+ "-" + itemName, 
								context.getResources().getText(R.string.msg_delete_project_records).toString(),
								new AppUtils.ConfirmCallback() {
									@Override
									public void onOK() {
										applyDelete(true);
										Toaster.showToast(R.string.account_msg_delete_succeed, context);
									}

									@Override
									public void onCancel() {
										applyDelete(false);
										Toaster.showToast(R.string.account_msg_delete_succeed, context);
									}

									void applyDelete(boolean alerted) {
										if (listType == TYPE_PROJECT) {
											data.deleteProject(itemId, alerted);
										}
										// Payer and payee records are both handled by
										// togglePayeeHidden with the same id.
										if (listType == TYPE_PAYEE) {
											data.togglePayeeHidden(itemId, alerted);
										}
										if (listType == TYPE_PAYER) {
											data.togglePayeeHidden(itemId, alerted);
										}
										// getSelectedName is evaluated against the old arrays
										// before reload replaces them, so the selection stays on
										// the same name, or falls back to the none row when that
										// name is no longer listed.
										adapter.reload(adapter.getSelectedName());
										adapter.notifyDataSetChanged();
									}
									}, 1);
						}
				});

	}
	/**
	 * Opens an empty input dialog for a new record of the current type. Payers and payees share
	 * hasPayeeNamed and savePayee.
	 */
	public void addItem() {
		AppUtils.InputCallback inputCallback = new AppUtils.InputCallback() {

			@Override
			public void onCancel() {

			}

			@Override
			public boolean onOK(String text) {
				boolean result = false;

				if (listType == TYPE_PROJECT) {
					if (adapter.hasProjectNamed(text))
					{
						Toaster.showToast(R.string.msg_name_duplicate, context);
						return result;
					}		
					TimestampedText project = new TimestampedText(0L, text);

					data.saveProject(project);
				}
				if (listType == TYPE_PAYEE) {
					if (adapter.hasPayeeNamed(text))
					{
						Toaster.showToast(R.string.msg_name_duplicate, context);
						return result;
					}		
					PartyRecord payee = new PartyRecord(0L, text, 0);
					data.savePayee(payee);
				}
				if (listType == TYPE_PAYER) {
					if (adapter.hasPayeeNamed(text))
					{
						Toaster.showToast(R.string.msg_name_duplicate, context);
						return result;
					}		
					PartyRecord payer = new PartyRecord(0L, text, 0);
					data.savePayee(payer);
				}
				// Reloading with the new name makes its row the selected one, provided the
				// reloaded list contains it.
				adapter.reload(text);
				adapter.notifyDataSetChanged();
				result = true;
				return result;
			}
		};

		int titleId = 0;
		if (listType == TYPE_PROJECT)
			titleId = R.string.project;

		if (listType == TYPE_PAYER)
			titleId = R.string.payer;

		if (listType == TYPE_PAYEE)
			titleId = R.string.payee;

		AppUtils.showInputDialog(context, titleId, "", inputCallback, false);

	}

	/**
	 * Types 1 to 3 load records from DatabaseManager; TYPE_GENERAL shows only the labels given to
	 * a constructor.
	 */
	private static final int TYPE_GENERAL = 0;
	private static final int TYPE_PROJECT = 1;
	private static final int TYPE_PAYEE = 2;
	private static final int TYPE_PAYER = 3;

	public interface OnPickedListener {
		/**
		 * 
		 * @param position
		 *            the position of the picked row in the list.
		 */
		void onPicked(int position);
	}

}
