/*
 * Drives a grid of MediaStore thumbnails and keeps the picked items in the selected list. The
 * constructor seeds the selection from an earlier list, matching by path. Tapping a
 * ThumbnailHolder toggles its item, but nothing is added once MAX_SELECTED is reached. Each change
 * redraws the tile, which is darkened while selected, and notifies the SelectionListener. indexOf
 * is the one matching rule used for seeding, binding and toggling.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.jaldavel.gallery.MediaStoreData;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail grid of the MediaStore's images; a tap selects or unselects one, up to MAX_SELECTED.
 * Images are matched to the preselection by path.
 */
public class SelectedMediaAdapter extends RecyclerView.Adapter<SelectedMediaAdapter.ThumbnailHolder> {

    public interface SelectionListener {
        void onSelectionChanged();

        void onMaxReached();
    }

    public static final int MAX_SELECTED = 5;

    private final Context context;
    private final List<MediaStoreData> data;
    private final ArrayList<MediaStoreData> selected = new ArrayList<>();
    private final RequestManager requestManager;
    private final int columnCount;
    private final SelectionListener listener;

    public SelectedMediaAdapter(Context context, List<MediaStoreData> data, ArrayList<MediaStoreData> previouslySelected,
                                RequestManager requestManager, int columnCount, SelectionListener listener) {
        this.context = context;
        // A null list becomes empty, so getItemCount and binding never see null.
        this.data = data != null ? data : new ArrayList<MediaStoreData>();
        this.requestManager = requestManager;
        this.columnCount = columnCount;
        this.listener = listener;
        // Seeded items are added in grid order, not in the order of previouslySelected. Items no
        // longer in the grid are dropped.
        if (previouslySelected != null) {
            for (MediaStoreData item : this.data) {
                if (indexOf(previouslySelected, item) >= 0) selected.add(item);
            }
        }
    }

    /**
     * Two items match only when both paths are non-null and equal. An item with a null path is
     * never treated as selected.
     */
    private static int indexOf(List<MediaStoreData> list, MediaStoreData item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).path != null && list.get(i).path.equals(item.path)) return i;
        }
        return -1;
    }

    /** The selected images, in the order they were picked. */
    public ArrayList<MediaStoreData> getItems() {
        // Returns the live list, so changes by the caller change this adapter's selection.
        return selected;
    }

    /** Clears the selection. */
    public void refresh() {
        selected.clear();
        notifyDataSetChanged();
        listener.onSelectionChanged();
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        // Each tile is as tall as the screen width divided by the columns. For example, 1080 / 3
        // gives 360 px. Math.max keeps a column count of 0 from dividing by zero.
        int side = context.getResources().getDisplayMetrics().widthPixels / Math.max(1, columnCount);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ThumbnailHolder(view);
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        MediaStoreData item = data.get(position);
        requestManager.load(item.uri).into(holder.image);
        // Selection is read again on every bind, because recycled views keep their previous filter
        // and state.
        boolean isSelected = indexOf(selected, item) >= 0;
        holder.image.setSelected(isSelected);
        if (isSelected) {
            holder.image.setColorFilter(Color.argb(120, 0, 0, 0));
        } else {
            holder.image.clearColorFilter();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;

        ThumbnailHolder(ImageView image) {
            super(image);
            this.image = image;
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // The holder can be tapped while detached or mid-update, and then it has no position.
            if (position == RecyclerView.NO_POSITION) return;
            MediaStoreData item = data.get(position);
            int index = indexOf(selected, item);
            if (index >= 0) {
                selected.remove(index);
            } else if (selected.size() >= MAX_SELECTED) {
                listener.onMaxReached();
                return;
            } else {
                selected.add(item);
            }
            notifyItemChanged(position);
            listener.onSelectionChanged();
        }
    }
}
