/*
 * Receives the book whose row the comic grid reports as tapped.
 */
package unnamed;

/** A tap on a book of the comic list. */
public interface ComicClickListener {
    void onComicClick(ComicBook comicBook);
}
