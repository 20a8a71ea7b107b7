/*
 * Forwards share-record row taps. imagePaths holds the full URLs, and position is the starting
 * image.
 */
package unnamed;

/**
 * Taps on a share-link record: its image, its comments, or the record itself (select).
 */
public interface RecordListener {

    void onImageClicked(int position, String[] imagePaths);

    void onCommentClicked(ShareRecord record);

    void onRecordChecked(ShareRecord record, int position);
}
