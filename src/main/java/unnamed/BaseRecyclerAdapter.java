/*
 * Binds each row either through the item itself or as plain text, and wires taps either with one
 * row-wide click listener or with a per-item callback. Each pair of getters calls its partner by
 * default, so a subclass must override at least one method of every pair; otherwise the first call
 * recurses until StackOverflowError.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list whose rows are inflated from one layout. A subclass names the layout, the items and the
 * listener under either of the two names the screens use (getLayoutId or getLayoutRes, and so on).
 * An item that is an ItemBinder fills its own row with the list's click handler; otherwise a
 * TextView row shows the item's text. A row listener, when given, takes every row's tap; else a
 * listener that is an ItemListener hears the tapped item.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Hears a tap on a row with that row's item. */
    public interface ItemListener {
        void onItemClick(Object item);
    }

    public abstract Object getItem(int position);

    public int getLayoutId() {
        return getLayoutRes();
    }

    public int getLayoutRes() {
        return getLayoutId();
    }

    public Object getClickHandler() {
        return getListener();
    }

    public Object getListener() {
        return getClickHandler();
    }

    public View.OnClickListener getOnClickListener() {
        return getItemClickListener();
    }

    public View.OnClickListener getItemClickListener() {
        return getOnClickListener();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Object item = getItem(position);
        // A row that is neither an ItemBinder's row nor a TextView keeps whatever its layout
        // shows.
        if (item instanceof ItemBinder) {
            ((ItemBinder) item).bind(holder.itemView, getClickHandler());
        } else if (holder.itemView instanceof TextView) {
            ((TextView) holder.itemView).setText(String.valueOf(item));
        }
        // A row listener wins over an ItemListener; the ItemListener is looked up again at tap
        // time, so the listener current at the tap is the one called.
        View.OnClickListener click = getOnClickListener();
        if (click == null && getListener() instanceof ItemListener) {
            click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ItemListener) getListener()).onItemClick(item);
                }
            };
        }
        if (click != null) {
            // This runs after bind, so it replaces any listener an ItemBinder such as ComicSection
            // set on the row.
            holder.itemView.setOnClickListener(click);
        }
    }
}
