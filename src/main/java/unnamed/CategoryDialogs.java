/*
 * Builds the add, edit and delete dialogs for categories and writes the results through
 * DatabaseManager. The static selectedIcon is shared by both dialogs: each resets it when it
 * opens, the icon grid's click handler sets it, and the OK handler reads it. Delete takes two
 * confirmations, the second deciding whether the category's records go too. After every database
 * write, MoneyUtils.enabledFlag is set to true and the caller's callback runs so the caller can
 * reload.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldavel.android.R;

public class CategoryDialogs {
	/**
	 * Asset name of the icon last tapped in whichever dialog is open. Because it is static, every
	 * dialog must reset it when it opens.
	 */
	private static String selectedIcon;
	
	/**
	 * Opens the edit dialog filled with the record's title and icon. A null record returns with
	 * nothing shown. OK writes the trimmed name under the record's serial.
	 */
	public static void showEditCategoryDialog(final Context context, final DatabaseManager db, final CategoryManagementFragment.CategoryActionListener listener, final AppUtils.ConfirmCallback confirmListener,
											  final InvoiceRecord record, final Bitmap recordIcon) {
		if(record==null){
			return; //No item selected...
		}
		// Null here means the icon is unchanged, so the stored photo is rewritten only if the grid
		// is tapped.
		selectedIcon = null;
		final String title = record.getTitle();
		final int quantity = record.getQuantity();
		final int serial = record.getSerial();
		View file = LayoutInflater.from(context).inflate(R.layout.cate_manag_icon_choice_dialog, null );
		final EditText nameEdit = (EditText) file.findViewById(R.id.category_name);
		nameEdit.setText(title);
		// Selecting the whole name lets typing replace it at once.
		nameEdit.selectAll();
		final ImageView iconView = (ImageView) file.findViewById(R.id.icon);
		iconView.setImageBitmap(recordIcon);
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.cateManag_modify).setView(file).setNegativeButton(R.string.addnew_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int w) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int w) {
				// Only an exactly empty field is rejected. The name is trimmed after this check.
				if (nameEdit.getText().toString().equals("")) {
					Toaster.showToast(R.string.cateManag_add_fail, context);
				} else{
					String categoryName = String.valueOf(nameEdit.getText()).trim();
					db.updateCategory(categoryName,
							quantity,
							serial,
							title,
							quantity
					);
					MoneyUtils.enabledFlag = true;
					// The photo is written only when an icon was picked in this dialog.
					if (selectedIcon != null) {
						db.setCategoryPhoto(selectedIcon, serial);
					}
					listener.onOK();
					dialog.dismiss();
				}
			}
		}
		).create();
		final IconGridAdapter iconAdapter = new IconGridAdapter(context);
		// The names array is in the same order as the grid cells, so a tapped position is an index
		// into it.
		final String[] names = iconAdapter.getNames();
		final GridView gridView = (GridView) file.findViewById(R.id.gridView_for_icon);
		gridView.setAdapter(iconAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectedIcon = names[position];
				iconView.setImageBitmap(MoneyUtils.loadAssetBitmap(context, names[position]));
			}
		});

		View titleView = LayoutInflater.from(context).inflate(R.layout.dialog_title_bar, null);
		TextView titleText = (TextView) titleView.findViewById(R.id.title_text);
		titleText.setText(R.string.cateManag_modify);
		// The delete button sits in the custom title bar. After a confirmed delete,
		// confirmListener runs and the edit dialog closes; cancelling leaves the dialog open.
		titleView.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeleteCategory(context, db, serial, new AppUtils.ConfirmCallback() {
					@Override
					public void onOK() {
						confirmListener.onOK();
						dialog.dismiss();
					}

					@Override
					public void onCancel() {

					}
				});
			}
		});
		dialog.setCustomTitle(titleView);
		AppUtils.replaceDialogHandler(dialog);
		dialog.show();
	}

	/**
	 * Opens the add dialog for the given cashflow type. The first icon is preselected in both
	 * selectedIcon and the preview, so pressing OK without tapping the grid stores names[0].
	 */
	public static void showAddCategoryDialog(final Context context, final DatabaseManager db, final int type, final CategoryManagementFragment.CategoryListener listener) {
		final IconGridAdapter iconAdapter = new IconGridAdapter(context);
		final String names[] = iconAdapter.getNames();
		selectedIcon = names[0];
		View dialogView = LayoutInflater.from(context).inflate(R.layout.cate_manag_icon_choice_dialog, null);
		final GridView gridView = (GridView) dialogView.findViewById(R.id.gridView_for_icon);
		gridView.setAdapter(iconAdapter);
		final EditText nameEdit = (EditText) dialogView.findViewById(R.id.category_name);
		final ImageView iconView = (ImageView) dialogView.findViewById(R.id.icon);
		iconView.setImageBitmap(MoneyUtils.loadAssetBitmap(context, names[0]));
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.cateManag_addMain).setView(dialogView).setNegativeButton(R.string.addnew_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int w) {
						// Both the Cancel button and a back-press cancel end in listener.onCancel.
						listener.onCancel();
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int w) {
				if (String.valueOf(nameEdit.getText()).equals("")) {
					Toaster.showToast(R.string.cateManag_add_fail, context);
				} else {
					String title = String.valueOf(nameEdit.getText()).trim();
					if (selectedIcon == null) {
						selectedIcon = "";
					}
					// The category is written first, and only then is the listener told the new
					// title and icon.
					db.addCategory(title, type, selectedIcon);
					listener.onOK(title, selectedIcon);
					MoneyUtils.enabledFlag = true;
					dialog.dismiss();
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		}).create();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectedIcon = names[position];
				iconView.setImageBitmap(MoneyUtils.loadAssetBitmap(context, selectedIcon));
			}
		});
		AppUtils.replaceDialogHandler(dialog);
		// When the name field gains focus, the soft keyboard is forced visible for this dialog's
		// window.
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}

	/**
	 * The first dialog asks whether to delete at all, and cancelling it calls callback.onCancel.
	 * Confirming opens a second dialog, and both of its answers delete the category: OK also
	 * deletes its records, Cancel keeps them. callback.onOK runs after either answer.
	 */
	public static void confirmDeleteCategory(final Context context, final DatabaseManager db, final int serial, final AppUtils.ConfirmCallback callback) {
		AppUtils.showConfirmDialog(context, null, null, new AppUtils.ConfirmCallback() {
			public void onOK() {
				AppUtils.showConfirmDialog(context, null, context.getResources().getText(R.string.cateManag_del_records).toString(),
						new AppUtils.ConfirmCallback() {
							public void onOK() {
								finishDelete(true);
							}

							public void onCancel() {
								finishDelete(false);
							}

							void finishDelete(boolean deleteItems) {
								if (deleteItems) {
									// Records are removed before the category row itself.
									db.deleteCategoryRecords(serial);
								}
								db.deleteCategory(serial);

								MoneyUtils.enabledFlag = true;
								callback.onOK();
							}
						}, 1);
			}

			public void onCancel() {
				callback.onCancel();
			}
		});
	}
}
