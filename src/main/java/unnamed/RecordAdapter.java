/*
 * Binds a list of ShareRecord objects to RecyclerView rows. When loading is on, it also adds one
 * ProgressBar row after them. The view type splits the two: positions below records.size() are
 * record rows (type 0) and the one extra position is the spinner (type 1). Each record carries its
 * own selected flag, which the adapter reads for highlighting and bulk actions. Taps on the image,
 * the comment button and the row are forwarded to RecordListener, which decides what selecting
 * means.
 */
package unnamed;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jaldavel.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The records of a share link, one row each (first image, text, comments button), plus a spinner
 * row at the end while a load runs. Selected records are highlighted.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the caller's list, not a copy, so removeSelected and clearSelection change the
     * caller's data too.
     */
    private List<ShareRecord> records;
    private final RecordListener listener;
    private boolean loading;

    public RecordAdapter(List<ShareRecord> records, RecordListener listener) {
        this.records = records;
        this.listener = listener;
    }

    public List<ShareRecord> getRecords() {
        return records;
    }

    public void setRecords(List<ShareRecord> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    /**
     * Empties the list before it is loaded again.
     */
    public void refresh() {
        // The new list is a fresh ArrayList, so later Iterator.remove calls in removeSelected are
        // supported.
        setRecords(new ArrayList<ShareRecord>());
    }

    public void showLoading() {
        loading = true;
        notifyDataSetChanged();
    }

    public void hideLoading() {
        loading = false;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        for (ShareRecord record : records) {
            record.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Hash keys of the selected records.
     */
    public List<String> getSelectedIds() {
        List<String> ids = new ArrayList<>();
        for (ShareRecord record : records) {
            if (record.isSelected()) {
                ids.add(record.getInPaymentNote());
            }
        }
        return ids;
    }

    public void removeSelected() {
        // The iterator's remove is used so items can be dropped while walking the list without a
        // ConcurrentModificationException.
        for (Iterator<ShareRecord> it = records.iterator(); it.hasNext(); ) {
            if (it.next().isSelected()) {
                it.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 records and loading on, positions 0 to 2 are type 0 and position 3 is type 1.
        return position < records.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The spinner row is a bare ProgressBar with no layout file, so it has none of the record
        // views.
        View view = viewType == 0
                ? LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_record, parent, false)
                : new ProgressBar(parent.getContext());
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The spinner row has nothing to bind. It must return here, because findViewById would
        // find no text view on it.
        if (position >= records.size()) {
            return;
        }
        final ShareRecord record = records.get(position);
        View view = holder.itemView;
        view.setBackgroundColor(record.isSelected() ? Color.LTGRAY : Color.TRANSPARENT);
        ((TextView) view.findViewById(R.id.item_share_record_tv)).setText(record.getDate() + "  "
                + record.getCategoryName() + "/" + record.getSubcategoryName() + "  "
                + record.getCurrencyCode() + " " + record.getAmount() + "\n" + record.getRemark());
        final String[] paths = new String[record.getImages().length];
        for (int i = 0; i < paths.length; i++) {
            // Each path has its $url1 token replaced with a fixed host, so Glide gets a full URL.
            paths[i] = record.getImages()[i].replace("$url1", "https://s3-ap-northeast-1.amazonaws.com");
        }
        ImageView image = view.findViewById(R.id.item_share_record_iv);
        // Records without images hide the thumbnail. Only the first image is shown, but a tap
        // passes the whole array, starting at index 0.
        image.setVisibility(paths.length > 0 ? View.VISIBLE : View.GONE);
        if (paths.length > 0) {
            Glide.with(image.getContext()).load(paths[0]).into(image);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onImageClicked(0, paths);
            }
        });
        view.findViewById(R.id.item_share_record_comment_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommentClicked(record);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not bind time, so it follows later inserts and
                // removals. It can be NO_POSITION (-1) while the list is changing.
                listener.onRecordChecked(record, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The one extra count is the spinner row, and it exists only while loading is true.
        return records.size() + (loading ? 1 : 0);
    }
}
