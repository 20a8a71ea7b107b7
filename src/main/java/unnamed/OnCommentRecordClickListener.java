/*
 * Implementers get the tapped CommentRecordItem itself, not a position or a view.
 */
package unnamed;

/**
 * A tap on a row of the commented-records search.
 */
public interface OnCommentRecordClickListener {
    void onClick(CommentRecordItem record);
}
