/*
 * Lets the user pick an outgoing and an incoming payment from two side-by-side lists and returns
 * their serial numbers to the caller. onCreate reads the starting ids from the intent and loads
 * one InvoiceTable from DatabaseManager. That table backs two PaymentAdapter instances, one per
 * direction, and both read the paymentList field directly. Taps go from the view holders through a
 * single PaymentListener back into the activity. The activity finishes with RESULT_OK once both
 * sides hold a choice or the swap menu item is used. Editing, deleting, adding and sorting are
 * left to subclasses, and the public refresh methods reload paymentList and notify both lists.
 */
package com.jaldavel.addnewrecord;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.BaseActivity;

import unnamed.AppUtils;
import unnamed.MoneyUtils;
import com.jaldavel.android.R;
import androidx.core.content.ContextCompat;
import unnamed.DatabaseManager;
import unnamed.DimensionUtil;
import unnamed.InvoiceDetail;
import unnamed.InvoiceTable;

public abstract class BaseSelectTransferPaymentActivity extends BaseActivity {
    /**
     * Serial number the caller gave for the outgoing side. It is 0 when the intent carries no such
     * extra. It colours the matching row in the out list, blocks deletion of that row and feeds
     * swapPayments.
     */
    private int outPaymentId;
    private int inPaymentId;
    private InvoiceTable paymentList;
    private RecyclerView outRecycler;
    private RecyclerView inRecycler;
    /**
     * Stays null until the user taps a row in the matching list. returnResult runs from a tap only
     * once selectedOutId and selectedInId are both non-null.
     */
    private Integer selectedOutId;
    private Integer selectedInId;

    /**
     * Called from a row's context menu with that row's entry and adapter position. The
     * implementation can then call onPaymentChanged with the same position to redraw both lists.
     */
    protected abstract void onPaymentEdit(InvoiceDetail payment, int position);

    protected abstract void onPaymentDelete(InvoiceDetail payment, int position);

    protected abstract void onAddPayment();

    protected abstract void onSortPayments();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both ids default to 0 when the caller omits the extra, and the same keys are used again
        // for the result in returnResult.
        outPaymentId = getIntent().getIntExtra("EXTRA_OUT_PAYMENT_ID", 0);
        inPaymentId = getIntent().getIntExtra("EXTRA_IN_PAYMENT_ID", 0);
        // Loaded before setupRecyclerViews, because each adapter reads paymentList as soon as it
        // is attached.
        paymentList = DatabaseManager.getInstance().getAllPayments();
        setContentView(R.layout.activity_select_transfer_payment);
        updateArrowIcon();
        setupRecyclerViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_select_transfer_payment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_sort) {
            onSortPayments();
            return true;
        } else if (id == R.id.menu_add) {
            onAddPayment();
            return true;
        } else if (id == R.id.menu_swap) {
            swapPayments();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses one of two arrow drawables for the arrow between the lists, depending on
     * AppUtils.enabledByDefault.
     */
    private void updateArrowIcon() {
        ((ImageView) findViewById(R.id.activity_select_transfer_payment_arrow_iv)).setImageResource(
                AppUtils.enabledByDefault ? R.drawable.ic_arrowr_right_with_circle_free : R.drawable.ic_arrowr_right_with_circle_paid
        );
    }

    private void setupRecyclerViews() {
        // One listener serves both lists, and the outgoing flag tells the sides apart. Example: a
        // tap on out row 3 (serial 7) while the in side is empty only stores 7. A later tap on in
        // row 0 (serial 2) stores 2 and returns out 7, in 2.
        PaymentListener listener = new PaymentListener() {
            @Override
            public void onPaymentPicked(boolean outgoing, int position) {
                if (outgoing) {
                    selectedOutId = paymentList.getItem(position).serialNo;
                    if (selectedInId != null) {
                        returnResult();
                    }
                } else {
                    selectedInId = paymentList.getItem(position).serialNo;
                    if (selectedOutId != null) {
                        returnResult();
                    }
                }
            }

            @Override
            public void onModifyRequested(int position) {
                InvoiceDetail p = paymentList.getItem(position);
                onPaymentEdit(p, position);
            }

            @Override
            public void onDeleteRequested(int position) {
                InvoiceDetail payment = paymentList.getItem(position);
                onPaymentDelete(payment, position);
            }
        };
        outRecycler = (RecyclerView) findViewById(R.id.activity_select_transfer_payment_out_rv);
        outRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Each adapter gets the id the caller passed for its own side, so only that list colours
        // the matching row with the accent colour.
        outRecycler.setAdapter(new PaymentAdapter(true, outPaymentId, listener));
        inRecycler = (RecyclerView) findViewById(R.id.activity_select_transfer_payment_in_rv);
        inRecycler.setLayoutManager(new LinearLayoutManager(this));
        inRecycler.setAdapter(new PaymentAdapter(false, inPaymentId, listener));
    }

    /**
     * Overwrites any rows picked so far and returns the starting ids exchanged at once: out 5, in
     * 9 comes back as out 9, in 5.
     */
    private void swapPayments() {
        // Just return with the opposite IDs
        selectedOutId = inPaymentId;
        selectedInId = outPaymentId;
        returnResult();
    }

    public void onPaymentChanged(int position) {
        // Reloaded first because both adapters bind from paymentList. Both recyclers are notified
        // because they show the same entries at the same positions.
        paymentList = DatabaseManager.getInstance().getAllPayments();
        // Also broadcasts com.jaldavel.ACTION_UPDATE_UI, so receivers registered for that action
        // can refresh after the edit.
        sendBroadcast(new Intent("com.jaldavel.ACTION_UPDATE_UI"));
        outRecycler.getAdapter().notifyItemChanged(position);
        inRecycler.getAdapter().notifyItemChanged(position);
    }

    public void onPaymentRemoved(int position) {
        paymentList = DatabaseManager.getInstance().getAllPayments();
        sendBroadcast(new Intent("com.jaldavel.ACTION_UPDATE_UI"));
        outRecycler.getAdapter().notifyItemRemoved(position);
        inRecycler.getAdapter().notifyItemRemoved(position);
    }

    public void onPaymentInserted() {
        paymentList = DatabaseManager.getInstance().getAllPayments();
        // The new entry is announced at the last index of the reloaded list, so the rows line up
        // when the database returns the added payment at the end.
        outRecycler.getAdapter().notifyItemInserted(paymentList.getSize() - 1);
        inRecycler.getAdapter().notifyItemInserted(paymentList.getSize() - 1);
    }

    /**
     * Rebinds every row of both lists, for changes that move many rows at once, such as a new sort
     * order.
     */
    protected void refreshAll() {
        paymentList = DatabaseManager.getInstance().getAllPayments();
        outRecycler.getAdapter().notifyDataSetChanged();
        inRecycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Puts both selections under the extra keys onCreate reads, sets RESULT_OK and closes the
     * screen.
     */
    private void returnResult() {
        Intent ret = new Intent();
        ret.putExtra("EXTRA_OUT_PAYMENT_ID", selectedOutId);
        ret.putExtra("EXTRA_IN_PAYMENT_ID", selectedInId);
        setResult(RESULT_OK, ret);
        finish();
    }

    interface PaymentListener {
        void onPaymentPicked(boolean outgoing, int position);

        void onModifyRequested(int position);

        void onDeleteRequested(int position);
    }

    /**
     * Adapter for one side. Both instances share the outer paymentList, so a position means the
     * same entry in either list.
     */
    class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.PaymentViewHolder> {

        /**
         * Row last tapped in this list, used for the selected state. Each adapter keeps its own
         * value, starting at NO_POSITION.
         */
        private int selectedPosition = RecyclerView.NO_POSITION;
        private boolean outgoing;
        private int selectedId;
        private PaymentListener listener;

        PaymentAdapter(boolean outgoing, int selectedId, PaymentListener listener) {
            this.outgoing = outgoing;
            this.selectedId = selectedId;
            this.listener = listener;
        }

        @Override
        public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(c);
            return new PaymentViewHolder(inflater.inflate(R.layout.item_select_transfer_payment, parent, false), listener);
        }

        @Override
        public void onBindViewHolder(PaymentViewHolder holder, int position) {
            holder.itemView.setSelected(selectedPosition == position);

            // A name gets its currency in brackets when the entry's currency is set and differs
            // from the database currency. For example, Wallet in EUR shown with a USD database
            // reads Wallet(EUR).
            String paymentCurrency = paymentList.getBrand(position);
            int paymentId = paymentList.getItem(position).serialNo;
            String displayName = paymentList.getItem(position).itemName;
            if (paymentCurrency != null && !paymentCurrency.equals(MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase()))) {
                displayName = displayName + "(" + paymentCurrency + ")";
            }
            holder.nameView.setText(displayName);
            if (selectedId == paymentId) {
                holder.nameView.setTextColor(DimensionUtil.getAccentColor(holder.nameView.getContext()));
            } else {
                holder.nameView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_text_material_light));
            }
        }

        @Override
        public int getItemCount() {
            return paymentList.getSize();
        }

        class PaymentViewHolder extends RecyclerView.ViewHolder
                implements View.OnCreateContextMenuListener {

            private final TextView nameView;

            private MenuItem.OnMenuItemClickListener menuListener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Ids 1 and 2 are the ones onCreateContextMenu gives to the modify and delete
                    // items.
                    switch (item.getItemId()) {
                        case 1:
                            listener.onModifyRequested(getAdapterPosition());
                            break;
                        case 2:
                            listener.onDeleteRequested(getAdapterPosition());
                            break;
                    }
                    return true;
                }
            };

            public PaymentViewHolder(View itemView, final PaymentListener listener) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.item_select_transfer_payment_tv);
                itemView.setOnCreateContextMenuListener(this);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The old row and the new row are both rebound so the selected state moves
                        // between them before the pick is reported.
                        int oldSelected = selectedPosition;
                        selectedPosition = getAdapterPosition();
                        notifyItemChanged(oldSelected);
                        notifyItemChanged(selectedPosition);
                        listener.onPaymentPicked(outgoing, selectedPosition);
                    }
                });
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                contextMenu.add(0, 1, 1, R.string.mainView_contextMenu_modify).setOnMenuItemClickListener(menuListener);

                int paymentId = paymentList.getItem(getAdapterPosition()).serialNo;

                // The two payments passed in by the caller get only the modify item, with no
                // delete.
                if (inPaymentId == paymentId || outPaymentId == paymentId) {
                    return;
                }

                contextMenu.add(0, 2, 2, R.string.mainView_contextMenu_delete).setOnMenuItemClickListener(menuListener);
            }
        }
    }
}
