/*
 * Keeps comments in one SQLite table of the shared database from DatabaseManager. setComments
 * merges a batch of fetched comments into it, and getComments reads one record's comments back.
 * Every access goes through open(), which creates the table when it is missing, so either method
 * may be called first.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Local copy of the comments fetched from the server, kept in comment_table of the app database.
 * Each fetch brings the comments changed since the previous one; those marked deleted are removed.
 */
public class CommentDatabase {

    /**
     * Created lazily; getInstance is synchronized so that two threads never build two instances.
     */
    private static CommentDatabase instance;

    public static synchronized CommentDatabase getInstance() {
        if (instance == null) {
            instance = new CommentDatabase();
        }
        return instance;
    }

    SQLiteDatabase open() {
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        db.execSQL("create table if not exists comment_table (id text primary key, record_hash_key text,"
                + " user_email text, user_name text, content text, created_at text)");
        return db;
    }

    /**
     * The comments of one record, oldest first.
     */
    public List<Comment> getComments(String recordHashKey) {
        List<Comment> list = new ArrayList<>();
        // created_at is text, so ordering follows its string value, and id breaks ties between
        // comments with the same time.
        Cursor c = open().rawQuery("select id, record_hash_key, user_email, user_name, content, created_at"
                + " from comment_table where record_hash_key = ? order by created_at, id", new String[]{recordHashKey});
        while (c.moveToNext()) {
            // The deleted flag is always false here because deleted comments are never stored.
            list.add(new Comment(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), false));
        }
        c.close();
        return list;
    }

    public void setComments(List<Comment> comments) {
        SQLiteDatabase db = open();
        for (Comment comment : comments) {
            if (comment.isDeleted()) {
                // Deleting a comment that was never stored removes nothing.
                db.delete("comment_table", "id = ?", new String[]{comment.getId()});
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("id", comment.getId());
            values.put("record_hash_key", comment.getRecordHashKey());
            // The user key is stored in the user_email column.
            values.put("user_email", comment.getUserKey());
            values.put("user_name", comment.getUserName());
            values.put("content", comment.getText());
            values.put("created_at", comment.getTime());
            // CONFLICT_REPLACE on the id primary key means a comment fetched again overwrites its
            // earlier row instead of failing.
            db.insertWithOnConflict("comment_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
