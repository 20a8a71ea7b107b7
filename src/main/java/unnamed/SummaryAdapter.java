/*
 * Binds SummaryItem objects into the platform's two-line list rows, with text1 for the coloured
 * label and text2 for the formatted total.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One row per summary group: its label in the group's colour and its total.
 */
public class SummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference; changes to it show only after a notify call.
     */
    private final List<SummaryItem> items;

    public SummaryAdapter(List<SummaryItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The double total is turned into text with String.valueOf before formatting; for example,
        // 1234.5 reaches formatAmount as "1234.5".
        SummaryItem item = items.get(position);
        TextView label = holder.itemView.findViewById(android.R.id.text1);
        label.setText(item.label);
        label.setTextColor(item.color);
        ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(MoneyUtils.formatAmount(String.valueOf(item.total)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
