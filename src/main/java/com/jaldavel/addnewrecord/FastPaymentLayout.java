/*
 * Shows a payment picker made of a title bar from BaseFastLayout, a from/to label row and two
 * lists, both displaying one PaymentList loaded from DatabaseManager. bindPayments attaches the
 * adapters and the header icon handlers. It therefore has to run before onItemRemoved,
 * onItemChanged or refreshAll, which reload paymentList and notify those adapters. The record type
 * sets the layout: INCOME shows only the right list, EXPEND only the left, and TRANSFER both at
 * half width under the labels. Row taps are kept per side and go to
 * FastPaymentListener.onSelectionChanged once the pair is complete or the other side is hidden.
 */
package com.jaldavel.addnewrecord;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.AppUtils;
import unnamed.MoneyUtils;
import com.jaldavel.android.R;
import unnamed.DatabaseManager;
import unnamed.Payment;
import unnamed.PaymentList;
import unnamed.RecordType;

public class FastPaymentLayout extends BaseFastLayout {
    /**
     * Set by bindPayments. onExpandClicked forwards to it only when it is non-null, so a title
     * click before binding is ignored.
     */
    public FastPaymentListener listener;
    private RecyclerView leftRecycler;
    private RecyclerView rightRecycler;
    private LinearLayout labelRow;
    private PaymentList paymentList;
    /**
     * Payment last tapped on each side. bindPayments resets both to null, so a rebind never
     * reports a pick made before it.
     */
    private Payment selectedLeft;
    private Payment selectedRight;

    public FastPaymentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @Override
    protected void onExpandClicked(View v) {
        if (listener != null) {
            listener.onChildClick(v);
        }
    }

    private void initViews(Context context) {
        // Loaded before the views are built, because the adapters read this field for every row
        // and for their item counts.
        paymentList = DatabaseManager.getInstance().getAllPayments();
        setOrientation(VERTICAL);
        addView(configureTitle(R.string.account, true, true));
        addView(createLabelRow(context));
        addView(createListsView(context));
    }

    private View createLabelRow(Context context) {
        labelRow = new LinearLayout(context);
        labelRow.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        labelRow.setOrientation(HORIZONTAL);
        labelRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // Width 0 with weight 1 gives the from and to labels equal halves of the row, matching the
        // two lists below them in a transfer. Height -1 is MATCH_PARENT.
        LinearLayout.LayoutParams labelRowParams = new LinearLayout.LayoutParams(0, -1, 1);
        // 4 dp of padding on every side of each label, converted to pixels for this context.
        int padding = (int) AppUtils.dpToPx(4, context);

        TextView fromLabel = new TextView(context);
        fromLabel.setTextColor(ContextCompat.getColor(context, R.color.black));
        fromLabel.setPadding(padding, padding, padding, padding);
        fromLabel.setText(R.string.account_trans_from);
        labelRow.addView(fromLabel, labelRowParams);

        TextView toLabel = new TextView(context);
        toLabel.setTextColor(ContextCompat.getColor(context, R.color.black));
        toLabel.setPadding(padding, padding, padding, padding);
        toLabel.setText(R.string.account_trans_to);
        labelRow.addView(toLabel, labelRowParams);

        return labelRow;
    }

    private View createListsView(Context context) {
        // Inflated against this layout for its params but not attached, because initViews adds it
        // as the last child.
        View view = LayoutInflater.from(context).inflate(R.layout.fast_payment, this, false);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
        leftRecycler = view.findViewById(R.id.fast_payment_left_rv);
        leftRecycler.setLayoutManager(new LinearLayoutManager(context));
        rightRecycler = view.findViewById(R.id.fast_payment_right_rv);
        rightRecycler.setLayoutManager(new LinearLayoutManager(context));

        return view;
    }

    /**
     * leftSel and rightSel name the accounts whose rows get no delete item in the matching list.
     */
    public void bindPayments(RecordType type, String leftSel, String rightSel, final FastPaymentListener listener) {
        this.listener = listener;

        selectedLeft = null;
        selectedRight = null;

        // addIcon and sortIcon come from BaseFastLayout. Their clicks go straight to
        // onPrimaryClick and onSecondaryClick of the new listener.
        addIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPrimaryClick();
            }
        });
        sortIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSecondaryClick();
            }
        });

        leftRecycler.setAdapter(new FastInputAdapter(leftSel, new FastItemListener() {
            @Override
            public void onEditRequested(int position) {
                listener.onItemEdit(paymentList.getPayment(position), position);
            }

            @Override
            public void onDeleteRequested(int position) {
                listener.onItemDelete(paymentList.getPayment(position), position);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With EXPEND the right list is GONE, so a left tap reports (payment, null) at
                // once. With TRANSFER the first tap only stores the payment, and the tap on the
                // other side reports both.
                selectedLeft = paymentList.getPayment(position);
                // Report once the other side is picked too, or when it is hidden
                if (rightRecycler.getVisibility() == View.GONE
                        || selectedRight != null) {
                    listener.onSelectionChanged(selectedLeft, selectedRight);
                }
            }
        }) {});
        rightRecycler.setAdapter(new FastInputAdapter(rightSel, new FastItemListener() {
            @Override
            public void onEditRequested(int position) {
                listener.onItemEdit(paymentList.getPayment(position), position);
            }

            @Override
            public void onDeleteRequested(int position) {
                listener.onItemDelete(paymentList.getPayment(position), position);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Mirrors the left handler: for INCOME the left list is GONE, so the first right
                // tap reports (null, payment).
                selectedRight = paymentList.getPayment(position);
                if (leftRecycler.getVisibility() == View.GONE
                        || selectedLeft != null) {
                    listener.onSelectionChanged(selectedLeft, selectedRight);
                }
            }
        }));

        // Layout param -1 is MATCH_PARENT. For a transfer both lists take width 0 with weight 1
        // and split the width; otherwise the single visible list fills it.
        boolean isTransfer = type == RecordType.TRANSFER;
        leftRecycler.setVisibility(type == RecordType.INCOME
                ? GONE
                : VISIBLE);
        rightRecycler.setVisibility(type == RecordType.EXPEND
                ? GONE
                : VISIBLE);
        leftRecycler.setLayoutParams(!isTransfer
                ? new LinearLayout.LayoutParams(-1, -1)
                : new LinearLayout.LayoutParams(0, -1, 1));
        rightRecycler.setLayoutParams(!isTransfer
                ? new LinearLayout.LayoutParams(-1, -1)
                : new LinearLayout.LayoutParams(0, -1, 1));
        // The from/to labels only apply when both lists show, so they are hidden for every type
        // but TRANSFER.
        labelRow.setVisibility(!isTransfer
                ? GONE
                : VISIBLE);
    }

    /**
     * Reloads before notifying because both adapters bind straight from paymentList. The same
     * position is removed from both lists because they show the same rows.
     */
    public void onItemRemoved(int position) {
        paymentList = DatabaseManager.getInstance().getAllPayments();
        leftRecycler.getAdapter().notifyItemRemoved(position);
        rightRecycler.getAdapter().notifyItemRemoved(position);
    }

    public void onItemChanged(int position) {
        paymentList = DatabaseManager.getInstance().getAllPayments();
        leftRecycler.getAdapter().notifyItemChanged(position);
        rightRecycler.getAdapter().notifyItemChanged(position);
    }

    /**
     * Reloads and rebinds every row of both lists, for changes that affect more than one position.
     */
    public void refreshAll() {
        paymentList = DatabaseManager.getInstance().getAllPayments();
        leftRecycler.getAdapter().notifyDataSetChanged();
        rightRecycler.getAdapter().notifyDataSetChanged();
    }

    public interface FastPaymentListener {
        void onChildClick(View child);

        void onPrimaryClick();

        void onSecondaryClick();

        void onItemEdit(Payment payment, int index);

        void onItemDelete(Payment payment, int index);

        void onSelectionChanged(Payment left, Payment right);
    }

    /**
     * Extends AdapterView.OnItemClickListener so a row tap can arrive through onItemClick. The
     * view holder passes null as the parent.
     */
    public interface FastItemListener extends AdapterView.OnItemClickListener {
        void onEditRequested(int position);

        void onDeleteRequested(int position);
    }

    /**
     * One adapter per side, both reading the outer paymentList. accountName only affects the
     * context menu.
     */
    class FastInputAdapter extends RecyclerView.Adapter<FastInputAdapter.FastInputViewHolder> {
        private String accountName;
        private FastItemListener listener;
        private int selectedPosition = RecyclerView.NO_POSITION;

        FastInputAdapter(String accountName, FastItemListener listener) {
            this.accountName = accountName;
            this.listener = listener;
        }

        @Override
        public FastInputViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            // The row layout depends on AppUtils.enabledByDefault. Both layouts need
            // item_fast_input_tv, because the holder looks up its name view by that id.
            int rId = AppUtils.enabledByDefault
                    ? R.layout.item_fast_input_free
                    : R.layout.item_fast_input_paid;
            LayoutInflater inflater = LayoutInflater.from(c);
            return new FastInputViewHolder(inflater.inflate(rId, parent, false), listener);
        }

        @Override
        public void onBindViewHolder(FastInputViewHolder holder, int position) {
            holder.itemView.setSelected(selectedPosition == position);

            // The currency is appended in brackets only when it is set and differs from the
            // database currency code. For example, Card with GBP in a EUR database shows
            // Card(GBP).
            String paymentCurrency = paymentList.getCurrency(position);
            String displayName = paymentList.getPayment(position).name;
            if (paymentCurrency != null && !paymentCurrency.equals(MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase()))) {
                displayName = displayName + "(" + paymentCurrency + ")";
            }
            holder.nameView.setText(displayName);
        }

        @Override
        public int getItemCount() {
            return paymentList.size();
        }

        class FastInputViewHolder extends RecyclerView.ViewHolder
                implements OnCreateContextMenuListener {

            private final TextView nameView;

            private MenuItem.OnMenuItemClickListener menuListener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 1:
                            listener.onEditRequested(getAdapterPosition());
                            break;
                        case 2:
                            listener.onDeleteRequested(getAdapterPosition());
                            break;
                    }
                    return true;
                }
            };

            /**
             * Row taps go through this OnItemClickListener parameter, while edit and delete use
             * the adapter's FastItemListener field.
             */
            public FastInputViewHolder(View itemView, final AdapterView.OnItemClickListener listener) {
                super(itemView);
                nameView = itemView.findViewById(R.id.item_fast_input_tv);
                itemView.setOnCreateContextMenuListener(this);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rebinds the previous row and the tapped row so the selected highlight
                        // moves before the tap is reported.
                        int oldSelected = selectedPosition;
                        selectedPosition = getAdapterPosition();
                        notifyItemChanged(oldSelected);
                        notifyItemChanged(selectedPosition);
                        // Passes the view id as the item id and null as the parent. The handlers
                        // in bindPayments use only the position.
                        listener.onItemClick(null, itemView, selectedPosition, itemView.getId());
                    }
                });
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(0, 1, 1, R.string.mainView_contextMenu_modify).setOnMenuItemClickListener(menuListener);

                // A row whose name equals accountName offers only modify. Any other row also gets
                // delete, and ids 1 and 2 match menuListener's switch.
                String name = paymentList.getPayment(getAdapterPosition()).name;

                if (name.equals(accountName)) {
                    return;
                }

                menu.add(0, 2, 2, R.string.mainView_contextMenu_delete).setOnMenuItemClickListener(menuListener);
            }
        }
    }
}
