/*
 * An immutable value holder whose three values are stored exactly as given. The expiry text is not
 * parsed or checked here.
 */
package unnamed;

/**
 * A share link's title, expiry text ("yyyy-MM-dd HH:mm:ss" or "N/A") and whether records may be
 * added to it.
 */
public class ShareLinkDetail {

    private final String title;
    private final String expiredText;
    private final boolean editable;

    public ShareLinkDetail(String title, String expiredText, boolean editable) {
        this.title = title;
        this.expiredText = expiredText;
        this.editable = editable;
    }

    public String getTitle() {
        return title;
    }

    public String getExpiredText() {
        return expiredText;
    }

    public boolean isEditable() {
        return editable;
    }
}
