package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list whose rows are inflated from one layout and filled by their items (ItemBinder) with the
 * list's click handler; a row listener, when given, takes every row's tap.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract Object getItem(int position);

    public abstract int getLayoutId();

    public abstract Object getClickHandler();

    public abstract View.OnClickListener getOnClickListener();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = getItem(position);
        if (item instanceof ItemBinder) {
            ((ItemBinder) item).bind(holder.itemView, getClickHandler());
        }
        if (getOnClickListener() != null) {
            holder.itemView.setOnClickListener(getOnClickListener());
        }
    }
}
