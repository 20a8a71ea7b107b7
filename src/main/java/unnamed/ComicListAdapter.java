/*
 * Shows a grid of comic books from a list it keeps by reference, so changes to that list appear
 * only after the adapter is notified.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jaldavel.android.R;

import java.util.List;

/**
 * The comic grid: each book's cover and name; a tap goes to the listener.
 */
public class ComicListAdapter extends RecyclerView.Adapter<ComicListAdapter.BookHolder> {
    private final List<ComicBook> books;
    private final ComicClickListener listener;

    public ComicListAdapter(List<ComicBook> books, ComicClickListener listener) {
        this.books = books;
        this.listener = listener;
    }

    @Override
    public BookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BookHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comic_book, parent, false));
    }

    @Override
    public void onBindViewHolder(BookHolder holder, int position) {
        final ComicBook book = books.get(position);
        holder.name.setText(book.getName());
        // Glide loads the cover off the main thread and, on a recycled view, replaces the earlier
        // book's load.
        Glide.with(holder.cover.getContext()).load(book.getCoverUrl()).into(holder.cover);
        // The listener is set on every bind, so a recycled row reports the book it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onComicClick(book);
            }
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * Looks up the two views once per inflated row instead of on every bind.
     */
    static class BookHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView name;

        BookHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.item_comic_book_iv);
            name = view.findViewById(R.id.item_comic_book_tv);
        }
    }
}
