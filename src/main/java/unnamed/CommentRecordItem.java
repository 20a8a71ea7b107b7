/*
 * Builds the row's comment summary once, in the constructor, by reading the record's comments from
 * CommentDatabase; later changes to the stored comments do not reach an existing item. The record
 * itself is kept and handed to the binding.
 */
package unnamed;

import android.content.Context;

import java.util.List;

/**
 * One row of the commented-records search: the record and its latest comment with the count of
 * comments, from the local copy the comment screen keeps.
 */
public class CommentRecordItem {

    /** The latest comment of a record and how many it has. */
    public static class CommentInfo {
        private final String content;
        private final String userName;
        private final int count;

        CommentInfo(String content, String userName, int count) {
            this.content = content;
            this.userName = userName;
            this.count = count;
        }

        public String getContent() {
            return content;
        }

        public String getUserName() {
            return userName;
        }

        public int getCount() {
            return count;
        }
    }

    private final Record record;
    private final CommentInfo commentInfo;

    public CommentRecordItem(Context context, Record record) {
        this.record = record;
        // readRecord puts the record's hash key in the in-payment note.
        List<Comment> comments = CommentDatabase.getInstance().getComments(record.getInPaymentNote());
        // getComments returns the oldest comment first, so the last element is the latest one; an
        // empty list gives null.
        Comment last = comments.isEmpty() ? null : comments.get(comments.size() - 1);
        // Without comments the summary is empty text, an empty name and count 0. With three
        // comments it holds the third one's text and name and a count of 3.
        commentInfo = new CommentInfo(last == null ? "" : last.getText(), last == null ? "" : last.getUserName(),
                comments.size());
    }

    /**
     * Delegates to the record's id.
     */
    public int getId() {
        return record.getId();
    }

    public Record getRecord() {
        return record;
    }

    public CommentInfo getCommentInfo() {
        return commentInfo;
    }
}
