/*
 * An immutable value for one record comment, built from a server JSON object by fromJson.
 */
package unnamed;

import org.json.JSONObject;

/**
 * One comment on a record, as the server sends it and the local comment table keeps it.
 */
public class Comment {

    private final String id;
    private final String recordHashKey;
    private final String userKey;
    private final String userName;
    private final String text;
    private final String time;
    /**
     * Comes from is_delete, so a deleted comment is still carried as an object, marked by this
     * flag.
     */
    private final boolean deleted;

    public Comment(String id, String recordHashKey, String userKey, String userName, String text,
                   String time, boolean deleted) {
        this.id = id;
        this.recordHashKey = recordHashKey;
        this.userKey = userKey;
        this.userName = userName;
        this.text = text;
        this.time = time;
        this.deleted = deleted;
    }

    /**
     * Server keys map to differently named fields: user_email to userKey, content to text,
     * created_at to time and is_delete to deleted. The opt getters never throw on a missing key,
     * and a missing is_delete reads as false.
     */
    static Comment fromJson(JSONObject o) {
        return new Comment(o.optString("id"), o.optString("record_hash_key"), o.optString("user_email"),
                o.optString("user_name"), o.optString("content"), o.optString("created_at"),
                o.optBoolean("is_delete"));
    }

    public String getId() {
        return id;
    }

    public String getRecordHashKey() {
        return recordHashKey;
    }

    /**
     * The author's mail, compared with the signed-in user to allow edit and delete.
     */
    public String getUserKey() {
        return userKey;
    }

    public String getUserName() {
        return userName;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
