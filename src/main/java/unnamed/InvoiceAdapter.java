/*
 * Lists prize results in a RecyclerView, one row per result with four text views and no click
 * handling. The framework's create and bind calls go to inflateHolder and bindHolder, which
 * inflate the row layout and copy the result's fields into the text views. The adapter holds on to
 * the list it was built with and refills that same list when new results arrive.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> {

    /**
     * The caller's own list, not a copy; replaceInvoices clears and refills it, so it must support
     * clear and addAll.
     */
    private List<PrizeResult> invoices;

    @Override
    public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to the public method so the same inflation can be called directly.
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(InvoiceViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public InvoiceAdapter(List<PrizeResult> invoices) {
        this.invoices = invoices;
    }

    public InvoiceViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_invoice, parent, false);
        return new InvoiceViewHolder(view);
    }

    /**
     * Shows the tier label, prize name, invoice number and claim deadline, in that order, in the
     * row's four text views.
     */
    public void bindHolder(InvoiceViewHolder holder, int position) {
        PrizeResult prizeResult = invoices.get(position);
        holder.typeText.setText(prizeResult.getTier().getLabel());
        holder.amountText.setText(prizeResult.getPrizeName());
        holder.numberText.setText(prizeResult.getInvoiceNumber());
        holder.deadLineText.setText(prizeResult.getClaimDeadline());
    }

    @Override
    public int getItemCount() {
        // The row count follows the list's size as it is now, so changes made through
        // replaceInvoices show up after its notify call.
        return invoices.size();
    }

    public void replaceInvoices(List<PrizeResult> newInvoices) {
        // Clearing and refilling keeps the same list object, so any other holder of that list sees
        // the new results too.
        invoices.clear();
        invoices.addAll(newInvoices);
        // Every visible row rebinds; no per-item changes are computed.
        notifyDataSetChanged();
    }

    /**
     * Finds the four text views once per row, so binding only sets text.
     */
    public static class InvoiceViewHolder extends RecyclerView.ViewHolder {
        private final TextView typeText;
        private final TextView amountText;
        private final TextView numberText;
        private final TextView deadLineText;

        public InvoiceViewHolder(View itemView) {
            super(itemView);
            typeText = (TextView) itemView.findViewById(R.id.item_invoice_type_tv);
            amountText = (TextView) itemView.findViewById(R.id.item_invoice_amount_tv);
            numberText = (TextView) itemView.findViewById(R.id.item_invoice_number_tv);
            deadLineText = (TextView) itemView.findViewById(R.id.item_invoice_inv_dead_line_tv);
        }
    }
}
