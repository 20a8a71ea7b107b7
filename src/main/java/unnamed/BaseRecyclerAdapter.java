package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list adapter whose subclass names the row layout, the items and the listener. Each row shows
 * its item's text (a TextView row) and a tap goes to getItemClickListener, or else, with the item,
 * to a listener that is an ItemListener.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Hears a tap on a row with that row's item. */
    public interface ItemListener {
        void onItemClick(Object item);
    }

    public abstract Object getListener();

    public abstract Object getItem(int position);

    public abstract int getLayoutRes();

    public abstract View.OnClickListener getItemClickListener();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Object item = getItem(position);
        if (holder.itemView instanceof TextView) {
            ((TextView) holder.itemView).setText(String.valueOf(item));
        }
        View.OnClickListener click = getItemClickListener();
        if (click == null && getListener() instanceof ItemListener) {
            click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ItemListener) getListener()).onItemClick(item);
                }
            };
        }
        holder.itemView.setOnClickListener(click);
    }
}
