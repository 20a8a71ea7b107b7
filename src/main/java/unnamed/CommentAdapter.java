/*
 * Shows a list of Comment objects in two-line rows from the platform's simple_list_item_2 layout,
 * reading the list by position each time a row is bound. The adapter holds the caller's list
 * itself, so changes to that list appear only after the caller notifies the adapter.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Lists the comments of one record: author and time above the text. A long press goes to the
 * listener.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.Holder> {

    /**
     * Holds the two text views of simple_list_item_2: text1 takes author and time, text2 the
     * comment text.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView text;

        Holder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            text = view.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final List<Comment> comments;
    private final OnCommentLongClickListener listener;

    public CommentAdapter(Context context, List<Comment> comments, OnCommentLongClickListener listener) {
        this.context = context;
        this.comments = comments;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToParent false because the RecyclerView attaches the row itself.
        return new Holder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Comment comment = comments.get(position);
        holder.title.setText(comment.getUserName() + "  " + comment.getTime());
        holder.text.setText(comment.getText());
        // A new listener is set on every bind because holders are reused for other positions. It
        // captures this position's comment, and the listener's return value decides whether the
        // long press is consumed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return listener.onCommentLongClick(view, comment);
            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }
}
