/*
 * Binds a list of ShareLink into RecyclerView rows inflated from item_share_link, writing the
 * title, the expiry text and a click handler for each row. Each bind ends with bindButtons, the
 * protected hook a subclass overrides to set up the menu and share icons; here both are removed
 * from the layout. setItems swaps the list and redraws every row.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.R;

import java.util.List;

/**
 * Rows of share links (title, expiry date); a tap on a row goes to the listener. The menu and
 * share buttons are shown only by OwnedLinkAdapter.
 */
public class SharedLinkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final SharedLinkListener listener;
    /**
     * Held by reference, not copied; it must not be null, because getItemCount reads its size.
     */
    private List<ShareLink> links;

    public SharedLinkAdapter(Context context, List<ShareLink> links, SharedLinkListener listener) {
        this.context = context;
        this.links = links;
        this.listener = listener;
    }

    public void setItems(List<ShareLink> links) {
        this.links = links;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return links.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, so an empty anonymous subclass wraps the row.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_share_link, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ShareLink link = links.get(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.item_share_link_title_tv)).setText(link.getTitle());
        ((TextView) row.findViewById(R.id.item_share_link_expiry_tv)).setText(link.getExpiryDate());
        // Set on every bind, so a recycled row reports the link it shows now.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLinkClick(link);
            }
        });
        bindButtons(row, link);
    }

    protected void bindButtons(View row, ShareLink link) {
        row.findViewById(R.id.item_share_link_menu_iv).setVisibility(View.GONE);
        row.findViewById(R.id.item_share_link_share_iv).setVisibility(View.GONE);
    }
}
