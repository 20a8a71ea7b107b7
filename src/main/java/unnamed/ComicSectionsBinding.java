/*
 * Wraps the inflated section-screen root and writes a book's introduction into its text view.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.jaldavel.android.R;

/**
 * The section screen's layout bound to its book: the book's introduction.
 */
public class ComicSectionsBinding {
    private final View root;

    ComicSectionsBinding(View root) {
        this.root = root;
    }

    /**
     * The view is looked up on every call; the root must contain activity_comic_sections_intro_tv.
     */
    public void setComicBook(ComicBook comicBook) {
        ((TextView) root.findViewById(R.id.activity_comic_sections_intro_tv)).setText(comicBook.getIntroduction());
    }
}
