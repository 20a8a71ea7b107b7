/*
 * Shows each path in the array as a square 80dp thumbnail in a plain ImageView holder, loaded by
 * Glide, which accepts both file paths and URLs. A tap reports the item's position to the
 * listener. The array is held as given and read on every bind, so its length is the item count.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

/**
 * A strip of square thumbnails, each loaded from a local file path or a URL; a tap reports the
 * image's position.
 */
public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String[] paths;
    private final OnImageClickListener listener;

    public ImageAdapter(String[] paths, OnImageClickListener listener) {
        this.paths = paths;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        // dpToPx turns 80dp into pixels for this screen's density; the same value is used for
        // width and height, which makes the cells square.
        int size = (int) AppUtils.dpToPx(80, parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Glide.with(holder.itemView.getContext()).load(paths[position]).into((ImageView) holder.itemView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not taken from the bind, so it stays
                // correct after items shift. It can be RecyclerView.NO_POSITION (-1) for a holder
                // that is being removed.
                listener.onImageClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.length;
    }
}
