/*
 * Holds the current transaction filter (checked flags and ids for accounts, projects and payees,
 * category id lists per kind, and a remark) and edits it through a menu dialog with sub-dialogs.
 * showFilterDialog copies the committed public fields into pending fields; each menu entry opens a
 * sub-dialog whose listener writes only pending fields; the OK button copies them all back and
 * calls the caller's listener, while Cancel leaves the committed state untouched. The "all"
 * button, after confirmation, sets every pending field to null. The sub-dialog methods use the
 * context saved by showFilterDialog, so that method must run before any of them.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.R;
import com.jaldavel.android.RecordFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CheckableExpandableAdapter.ExpandableListData;

public class TransactionFilterDialog {
    /**
     * Committed filter state read by callers after FilterListener.onOK; it stays null until a
     * filter is applied, and becomes null again when "all" is confirmed and then OK is pressed.
     */
    public List<Boolean> accountChecked = null;
    public List<Boolean> projectChecked = null;
    public List<Boolean> payeeChecked = null;
    public List<Integer> accountIds = null;
    public List<Integer> projectIds = null;
    public List<Integer> payeeIds = null;
    public List<Integer> incomeCategoryIds = null;
    public List<Integer> expenseCategoryIds = null;
    public List<Integer> transferCategoryIds = null;
    public List<Integer> categoryIds = null;


    public interface FilterListener {
        void onOK();
        void onCancel();
    }
    public interface CategoryListener {
        void onOK(int kind, List<Integer> ids);
        void onCancel();
    }

    /**
     * Working state changed by the sub-dialogs while the filter menu is open; it reaches the
     * public fields only through the OK button.
     */
    List<Boolean> pendingAccountChecked = null;
    List<Boolean> pendingProjectChecked = null;
    List<Boolean> pendingPayeeChecked = null;
    List<Integer> pendingAccountIds = null;
    List<String> pendingAccountNames = null;
    List<Integer> pendingProjectIds = null;
    List<Integer> pendingPayeeIds = null;
    List<Integer> pendingCategoryIds = null;
    List<Integer> pendingIncomeIds = null;
    List<Integer> pendingExpenseIds = null;
    List<Integer> pendingTransferIds = null;
    public String filterRemark = null;
    String pendingRemark = null;
    /**
     * Saved by showFilterDialog and used by loadIcon, the sub-dialogs and the category list, none
     * of which take a context of their own.
     */
    Context context = null;
    public void showFilterDialog(final Context context, final FilterListener listener) {
        this.context = context;

        // These copy list references, not list contents, so a pending field and its committed
        // field point to the same list until a sub-dialog listener assigns a new one.
        pendingAccountChecked = accountChecked;
        pendingProjectChecked = projectChecked;
        pendingPayeeChecked = payeeChecked;

        pendingAccountIds = accountIds;
        pendingProjectIds = projectIds;
        pendingPayeeIds = payeeIds;
        pendingCategoryIds = categoryIds;
        pendingRemark = filterRemark;

        pendingExpenseIds = expenseCategoryIds;
        pendingIncomeIds = incomeCategoryIds;
        pendingTransferIds = transferCategoryIds;

        // The third argument is an id matched by the click switch below, not the array position,
        // so reordering entries does not change what each one opens; the remark entry has id 47
        // even though it sits last.
        final MenuItem2 items[] = new MenuItem2[7];


        items[0] = new MenuItem2(context.getString(R.string.account),
                loadIcon(R.drawable.bank), 43
                                        );
        items[1] = new MenuItem2(context.getString(R.string.expense),
                loadIcon(R.drawable.expense), 44
                                        );
        items[2] = new MenuItem2(context.getString(R.string.income),
                loadIcon(R.drawable.cash), 45
                                        );
        items[3] = new MenuItem2(context.getString(R.string.transfer),
                loadIcon(R.drawable.transfer), 46
                                        );
        items[4] = new MenuItem2(context.getString(R.string.project),
                loadIcon(R.drawable.project), 48
                                        );
        items[5] = new MenuItem2(
                context.getString(R.string.payee) + "/" + context.getString(R.string.payer),
                loadIcon(R.drawable.payee), 49
                                        );
        items[6] = new MenuItem2(context.getString(R.string.detail_record_remark),
                loadIcon(R.drawable.note), 47
                                        );

        RecordFragment.MenuAdapter menuAdapter = new RecordFragment.MenuAdapter(context, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getText(R.string.filter).toString());
        // With -1 no entry starts selected; clicking an entry opens its sub-dialog, and a
        // single-choice list click does not dismiss the menu, so several sub-filters can be set
        // before pressing OK.
        builder.setSingleChoiceItems(menuAdapter, -1,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int which) {
                    int id = items[which].getId();
                    switch (id) {
                        case 43:
                            openAccountFilter();
                            break;
                        case 44:
                            // Kind 20 is used for expense, 10 for income and 30 for transfer
                            // throughout; the current pending list is passed in so the tree opens
                            // with those categories checked.
                            showCategoryDialog(20, pendingExpenseIds);
                            break;
                        case 45:
                            showCategoryDialog(10, pendingIncomeIds);
                            break;
                        case 46:
                            showCategoryDialog(30, pendingTransferIds);
                            break;
                        case 47:
                            openRemarkDialog();
                            break;

                        case 48:
                            openProjectFilter();
                            break;
                        case 49:
                            openPayeeFilter();
                            break;
                    }
                }
            });


        // Cancel only dismisses; the pending edits are dropped because the next showFilterDialog
        // call recopies them from the committed fields.
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Commits every pending field in one step, then notifies the caller, which sees
                // the updated public fields.
                accountChecked = pendingAccountChecked;
                projectChecked = pendingProjectChecked;
                payeeChecked = pendingPayeeChecked;

                accountIds = pendingAccountIds;
                projectIds = pendingProjectIds;
                payeeIds = pendingPayeeIds;
                expenseCategoryIds = pendingExpenseIds;
                incomeCategoryIds = pendingIncomeIds;
                transferCategoryIds = pendingTransferIds;
                categoryIds = pendingCategoryIds;
                filterRemark = pendingRemark;
                listener.onOK();
            }
        });
        // The listener passed here is empty so that the neutral button is created; its real
        // behaviour is set in onShow below.
        builder.setNeutralButton(R.string.all,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

        final AlertDialog dialog = builder.create();
        // Dialog buttons exist only once the dialog is shown, so the handler is attached here;
        // replacing the button view's click listener also bypasses the dialog's automatic dismiss,
        // keeping the filter menu open after "all".
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {

                Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.ConfirmCallback callback = new AppUtils.ConfirmCallback() {

                            @Override
                            public void onOK() {
                                // Clears only the pending state; the filter is reset for callers
                                // only if OK is pressed afterwards, and for categories null is
                                // read as every subcategory checked.
                                pendingAccountChecked = null;
                                pendingProjectChecked = null;
                                pendingPayeeChecked = null;
                                pendingAccountIds = null;
                                pendingProjectIds = null;
                                pendingPayeeIds = null;

                                pendingExpenseIds = null;
                                pendingIncomeIds = null;
                                pendingTransferIds = null;
                                pendingCategoryIds = null;
                                pendingRemark = null;
                            }

                            @Override
                            public void onCancel() {

                            }
                        };
                        AppUtils.showConfirmDialog(context,
                                context.getResources().getText(R.string.all) + "",
                                context.getResources().getText(R.string.select_all) + "?", callback, 0);

                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Opens the account picker through AccountManagement, preselecting pendingAccountChecked;
     * results come back through accountListener.
     */
    public void openAccountFilter() {
        AccountManagement dialog = new AccountManagement();
        dialog.initialize(context);
        dialog.showFilterDialog(context, pendingAccountChecked, accountListener);
    }

    /**
     * Besides flags and ids this also keeps the account names in pendingAccountNames; the OK
     * handler does not copy names to any public field.
     */
    AccountFilterDialog.FilterListener accountListener = new AccountFilterDialog.FilterListener() {

        @Override
        public void onOK(List<Boolean> checkeds, List<Integer> ids, List<String> names) {
            pendingAccountChecked = checkeds;
            pendingAccountIds = ids;
            pendingAccountNames = names;
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * Project and payee listeners store flags and ids only and ignore the names argument.
     */
    AccountFilterDialog.FilterListener projectListener = new AccountFilterDialog.FilterListener() {

        @Override
        public void onOK(List<Boolean> checkeds, List<Integer> ids, List<String> names) {
            pendingProjectChecked = checkeds;
            pendingProjectIds = ids;
        }

        @Override
        public void onCancel() {

        }
    };

    AccountFilterDialog.FilterListener payeeListener = new AccountFilterDialog.FilterListener() {

        @Override
        public void onOK(List<Boolean> checkeds, List<Integer> ids, List<String> names) {
            pendingPayeeChecked = checkeds;
            pendingPayeeIds = ids;
        }

        @Override
        public void onCancel() {

        }
    };

    public void openProjectFilter() {
        // Project and payee pickers share AccountFilterDialog and differ only in the preselected
        // flags, the listener and the last argument (1 here, 2 for payees).
        final AccountFilterDialog dialog = new AccountFilterDialog(
            context,
            R.style.FullHeightDialog,
            pendingProjectChecked,
            projectListener,
            1
            );


        dialog.show();
    }

    public void openPayeeFilter() {
        final AccountFilterDialog dialog = new AccountFilterDialog(
            context,
            R.style.FullHeightDialog,
            pendingPayeeChecked,
            payeeListener,
            2
            );


        dialog.show();
    }

    /**
     * Depends on the saved context, so showFilterDialog must assign it before the menu icons are
     * loaded.
     */
    private Drawable loadIcon(int id) {
        Drawable result = AppUtils.getScaledDrawable(id, context);
        return result;
    }

    /**
     * Shared between showCategoryDialog and setupCategoryList; each category dialog replaces all
     * three, and the click handlers read the current values when they fire.
     */
    ExpandableListView expandableList;
    // adapter for expandable list
    CheckableExpandableAdapter categoryAdapter;
    // dialog
    Dialog categoryDialog;
    private void showCategoryDialog(final int kind, List<Integer> activeIds) {

        final DatabaseManager manager = DatabaseManager.getInstance();
        // Stores the checked ids under the pending list for its kind, then fills any kind that is
        // still null with every subcategory of that type before rebuilding the combined list.
        final CategoryListener listener = new CategoryListener() {

            @Override
            public void onOK(int kind, List<Integer> ids) {
                if (kind == 20) {
                    pendingExpenseIds = ids;
                }
                if (kind == 10) {
                    pendingIncomeIds = ids;
                }
                if (kind == 30) {
                    pendingTransferIds = ids;
                }

                // Example: after editing only expenses with income and transfer never set, income
                // and transfer become all of their subcategories, so pendingCategoryIds holds the
                // checked expense ids plus every income and transfer id.
                if (pendingExpenseIds == null) {
                    pendingExpenseIds = new ArrayList<>();
                    InvoiceRecord[] entries = manager.getSubcategoriesByType(20);
                    for (int index = 0; index < entries.length; index ++) {
                        pendingExpenseIds.add(entries[index].getSerial());
                    }
                }
                if (pendingIncomeIds == null) {
                    pendingIncomeIds = new ArrayList<>();
                    InvoiceRecord[] entries = manager.getSubcategoriesByType(10);
                    for (int index = 0; index < entries.length; index ++) {
                        pendingIncomeIds.add(entries[index].getSerial());
                    }
                }

                if (pendingTransferIds == null) {
                    pendingTransferIds = new ArrayList<>();
                    InvoiceRecord[] entries = manager.getSubcategoriesByType(30);
                    for (int index = 0; index < entries.length; index ++) {
                        pendingTransferIds.add(entries[index].getSerial());
                    }
                }

                // Built fresh as the concatenation expense, income, transfer; ids are appended
                // without removing duplicates.
                pendingCategoryIds = new ArrayList<>();
                pendingCategoryIds.addAll(pendingExpenseIds);
                pendingCategoryIds.addAll(pendingIncomeIds);
                pendingCategoryIds.addAll(pendingTransferIds);
            }

            @Override
            public void onCancel() {

            }
        };

        LayoutInflater inflater = LayoutInflater.from(context);
        View categoryRoot = inflater.inflate(R.layout.category_filter_dialog, null);
        expandableList = (ExpandableListView) categoryRoot.findViewById(R.id.ExpandableListView);

        TextView title = (TextView) categoryRoot.findViewById(R.id.title);
        // The kind selects the title; a kind other than 10, 20 or 30 leaves the layout's own title
        // text.
        if (kind == 20) {
            title.setText(context.getString(R.string.expense));
        }
        if (kind == 10) {
            title.setText(context.getString(R.string.income));
        }
        if (kind == 30) {
            title.setText(context.getString(R.string.transfer));
        }

        // Must run after expandableList is assigned above and before the header checkbox reads
        // categoryAdapter below.
        setupCategoryList(kind, activeIds);

        CheckBox checkBox = (CheckBox) categoryRoot.findViewById(R.id.checkbox);
        // The header checkbox starts checked only if the adapter reports every item checked.
        checkBox.setChecked(categoryAdapter.areAllChecked());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                // Sets every group and every child to the header's new state, then redraws the
                // list once.
                for(int i = 0; i < categoryAdapter.getGroupCount(); i++){
                    categoryAdapter.setGroupChecked(checked, i);
                    int childsCount = categoryAdapter.getChildrenCount(i);
                    for(int j = 0; j < childsCount; j++){
                        categoryAdapter.setChildChecked(checked, i, j);
                    }
                }
                ((CheckableExpandableAdapter)categoryAdapter).notifyDataSetChanged();
            }
        });

        Button cancel = (Button) categoryRoot.findViewById(R.id.Cancel);
        // Despite its name, this is the dialog's OK button.
        Button income = (Button) categoryRoot.findViewById(R.id.OK);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                categoryDialog.dismiss();
            }
        });
        income.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The adapter's checked ids go to the listener, which updates the pending lists;
                // the filter menu's OK must still be pressed to commit them.
                List<Integer> result = categoryAdapter.getCheckedIds();
                listener.onOK(kind, result);
                categoryDialog.dismiss();
            }
        });

        // Created last, after all click handlers are wired; those handlers read the categoryDialog
        // field, which is set here before any click can happen.
        categoryDialog = new Dialog(context, R.style.FullHeightDialog);
        categoryDialog.setContentView(categoryRoot);
        categoryDialog.show();
    }

    void setupCategoryList(int kind, List<Integer> activeIds) {

        // Builds the tree data for this kind and installs a new adapter each time, so no checked
        // state carries over from an earlier category dialog.
        ExpandableListData data = buildCategoryItems(kind, activeIds);
        categoryAdapter = new CheckableExpandableAdapter(context, data);
        expandableList.setAdapter(categoryAdapter);

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(
                ExpandableListView parent, View v,
                int groupPosition, final int childPosition, long id
                                       ) {
                // Tapping a child flips only that child's flag and redraws; returning true marks
                // the click handled.
                boolean checked = categoryAdapter.isChildChecked(groupPosition, childPosition);
                categoryAdapter.setChildChecked(!checked, groupPosition, childPosition);
                ((CheckableExpandableAdapter)categoryAdapter).notifyDataSetChanged();
                return true;
            }
        });
    }


    /**
     * Return ExpandableListData which contains everything required for the treeview.
     */
    ExpandableListData buildCategoryItems(int kind, List<Integer> ids) {
        // With no id list the map stays null and every child is checked; otherwise a child is
        // checked only if its id is a key. Example: ids [5, 9] and a group with children 5, 7, 9
        // give true, false, true.
        Map<Integer, Integer> idMap = null;
        if (ids != null) {
            idMap = new HashMap<>();
            for (int index = 0; index < ids.size(); index ++) {
                idMap.put(ids.get(index) , 1);
            }
        }
        String[] testContent = {"testContent1", "testContent2", "testContent3"};
        String[] testTitle = {"testTitle1", "testTitle2", "testTitle3"};

        String[] paymentMehods = { "payment1", "payment2", "payment3" };
        String[] cateMethods = { "cate1", "cate2", "cate3"};
        int[] paymentImages = {R.drawable.cash, R.drawable.card, R.drawable.bank };
        String[][] children = { paymentMehods, paymentMehods, cateMethods, new String[0], new String[0] ,new String[0] ,new String[0]};

        int[] bitmaps = { R.drawable.cash, R.drawable.card, R.drawable.bank };

        DatabaseManager manager = DatabaseManager.getInstance();
        List<Integer> categoryIds = new ArrayList<>();

        // Top-level categories of the kind; each one's subcategories are then fetched by its
        // serial.
        InvoiceRecord[] topEntry = manager.getCategories(kind);
        int count = topEntry.length;
        int[] topIds = new int[count];
        String[] topNames = new String[count];
        boolean[] topChecked = new boolean[count];
        String[] summaries = new String[count];
        Bitmap[] images = new Bitmap[count];
        String[] imageNames = new String[count];
        String[][] childrenStore =  new String[count][];
        boolean[][] childrenCheckedStore =  new boolean[count][];
        for (int index = 0; index < count; index++) {

            topIds[index] = topEntry[index].getSerial();
            topNames[index] = topEntry[index].getTitle();
            summaries[index] = "";
            // The description is used as the asset name passed to loadAssetBitmap.
            imageNames[index] = topEntry[index].getDescription();
            images[index] = MoneyUtils.loadAssetBitmap(context, imageNames[index]);

            InvoiceRecord[] subEntries = manager.getSubcategories(topIds[index]);
            String[] subItems = new String[subEntries.length];
            childrenCheckedStore[index] = new boolean[subEntries.length];
            int checked = 0;
            for (int subIndex = 0; subIndex < subEntries.length; subIndex ++) {
                subItems[subIndex] = subEntries[subIndex].getTitle();
                // Ids are collected flat in group-then-child order, the same order in which
                // childNames is filled.
                categoryIds.add(subEntries[subIndex].getSerial());
                if (idMap == null) {
                    childrenCheckedStore[index][subIndex] = true;
                    checked ++;
                } else {
                    if (idMap.get(subEntries[subIndex].getSerial()) != null) {
                        childrenCheckedStore[index][subIndex] = true;
                        checked ++;
                    } else {
                        childrenCheckedStore[index][subIndex] = false;
                    }
                }
            }
            // A group counts as checked only when all its children are; in the example above two
            // of three are checked, so the group is not. A group with no subcategories counts as
            // checked, since 0 equals 0.
            if (checked == subEntries.length) {
                topChecked[index] = true;
            } else {
                topChecked[index] = false;
            }
            childrenStore[index] = subItems;
        }

        ExpandableListData listData = new ExpandableListData();
        listData.groupNames = topNames;
        listData.childChecked = childrenCheckedStore;
        listData.groupChecked = topChecked;
        listData.childNames = childrenStore;
        listData.childIds = categoryIds;
        return listData;
    }

    public void openRemarkDialog() {

        // The typed text is stored only as the pending remark and is committed with the other
        // pending fields when the filter menu's OK is pressed.
        AppUtils.InputCallback callback = new AppUtils.InputCallback() {

            @Override
            public boolean onOK(String text) {
                pendingRemark = text;
                return true;
            }

            @Override
            public void onCancel() {

            }
        };
        // The input box is prefilled with the current pending remark, so reopening it shows the
        // last text entered in this session.
        AppUtils.showInputDialog(context, R.string.detail_record_remark, pendingRemark, callback, true);
    }
}
