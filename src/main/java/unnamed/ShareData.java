/*
 * Parses the link list response into two lists of ShareLink. The raw body is kept so it can be
 * cached later exactly as received.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The link list's data: the links the user owns and the links shared with them.
 */
public class ShareData {
    /**
     * The body as received. Sorting or editing the lists afterward does not change it.
     */
    private final String json;
    private final List<ShareLink> ownedLinks;
    private final List<ShareLink> sharedLinks;

    private ShareData(String json, List<ShareLink> ownedLinks, List<ShareLink> sharedLinks) {
        this.json = json;
        this.ownedLinks = ownedLinks;
        this.sharedLinks = sharedLinks;
    }

    /** From the server's {"owned": [...], "shared": [...]}. */
    public static ShareData fromJson(String body) throws JSONException {
        JSONObject object = new JSONObject(body);
        // optJSONArray returns null for a missing key, and links turns that into an empty list.
        return new ShareData(body, links(object.optJSONArray("owned")), links(object.optJSONArray("shared")));
    }

    private static List<ShareLink> links(JSONArray array) {
        List<ShareLink> links = new ArrayList<>();
        // The null check sits in the loop condition, so a missing array gives zero iterations.
        for (int i = 0; array != null && i < array.length(); i++) {
            links.add(new ShareLink(array.optJSONObject(i)));
        }
        return links;
    }

    public List<ShareLink> getOwnedLinks() {
        return ownedLinks;
    }

    public List<ShareLink> getSharedLinks() {
        return sharedLinks;
    }

    String toJson() {
        return json;
    }
}
